/*
 * Uncaught-exception handler that saves each crash's stack trace to a timestamped text file under
 * external storage, then passes the exception to the previous default handler. uncaughtException
 * renders the trace to a string, writes it only when localPath is set, and delegates last.
 */
package com.lantenor.utils;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultUEH;

    public static final File DIR_SD_CARD = Environment.getExternalStorageDirectory();
    private String localPath;
    private String url;

    /*
     * if localPath is null, no stack trace file is written */
    public CustomExceptionHandler(String localPath, String url) {
        this.localPath = localPath;
        this.url = url;
        // Captured once here, so it delegates to whichever handler was the default before this one
        // was installed.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        String timestamp = GlobalData.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd_HH_mm_ss");


        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();

        if (localPath != null) {
            writeToFile(stacktrace, timestamp);
        }
        

        // Delegating only after the file write means the trace is saved before default handling
        // runs.
        defaultUEH.uncaughtException(t, e);
    }


    private void writeToFile(String currentStacktrace, String filename) {
        BufferedWriter bos = null;
        try {

            File f = new File(DIR_SD_CARD, localPath);
            if (!f.exists()) {
                // mkdir creates a single level, so parent folders of localPath must already exist
                // or the writer throws.
                f.mkdir();
            }
            bos = new BufferedWriter(new FileWriter(
                    f.getAbsolutePath() + "/" + filename + ".txt"));
            bos.write(currentStacktrace);
            // The timestamp is appended right after the trace, with no separator.
            bos.write(filename);
            bos.flush();

        } catch (Exception e) {
            // Failures are only printed, so uncaughtException still reaches the delegate.
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
