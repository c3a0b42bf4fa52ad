/*
 * Two independent static helpers for files. openFile maps the file's extension to a MIME type and
 * sends a view intent, showing a toast instead of throwing when no app handles it.
 * writeBitmapToFile creates a folder under external storage, picks PNG or JPEG from the file name
 * and compresses the bitmap into that file. The writer returns the path on success and null on any
 * failure, logging I/O errors through CommonUtil.printError.
 */
package com.jalribex.lib_project;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/** Opening files in a viewer and writing bitmaps to external storage. */
public class FileHandler {

    /** Opens the file in an app that can show its type (ACTION_VIEW). */
    public static void openFile(Context context, File file) throws IOException {
        // isFile() is false both for a missing path and for a directory, and both raise
        // FileNotFoundException.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        String name = file.getName();
        String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US) : "";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mime != null ? mime : "*/*");
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app accepts the intent, the user sees a toast and the method
            // returns normally.
            Toast.makeText(context, "No app found to open " + name, Toast.LENGTH_LONG).show();
        }
    }

    /** Writes the bitmap as <external storage>/folder/name and returns its path, or null on failure. */
    public static String writeBitmapToFile(String folder, String name, Bitmap bitmap) {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        // An existing directory is reused; if it is missing and mkdirs() fails, the result is
        // null.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, name);
        // The check ignores case, so "a.PNG" is written as PNG; every other name is written as
        // JPEG. PNG encoding ignores the quality value of 90.
        Bitmap.CompressFormat format = name.toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // compress() reports an encoder failure as false rather than throwing, and that is
            // turned into a null result.
            if (!bitmap.compress(format, 90, out)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            CommonUtil.printError(e);
            return null;
        } finally {
            // The stream is closed on every path, and errors while closing are dropped so they
            // don't replace the result.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
