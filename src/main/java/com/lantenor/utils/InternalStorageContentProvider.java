/*
 * Serves one file, temp_photo.jpg in the app's private files directory, through whatever Uri is
 * opened. openFile creates that file if needed and returns a read-write descriptor to it. getType
 * answers image/jpeg for every Uri, and query, insert, delete and update change nothing.
 */
package com.lantenor.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// lets the camera write its picture into app-private files when there is no external storage
public class InternalStorageContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.lantenor.utils.InternalStorageContentProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");
    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The Uri and the requested mode are ignored, so every open reaches this same file, and
        // later pictures land where earlier ones were.
        File file = new File(getContext().getFilesDir(), TEMP_PHOTO_FILE_NAME);
        try {
            if (!file.exists() && !file.createNewFile()) {
                throw new FileNotFoundException(file.getPath());
            }
        } catch (IOException e) {
            // The IOException is rewrapped because openFile's signature lets it throw only
            // FileNotFoundException.
            throw new FileNotFoundException(e.getMessage());
        }
        // The file is opened read-write whatever mode the caller asked for, so an outside writer
        // such as a camera app can fill it.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
