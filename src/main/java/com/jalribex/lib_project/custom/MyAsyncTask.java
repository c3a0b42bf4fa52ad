package com.jalribex.lib_project.custom;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;

/**
 * AsyncTask base of the app's web calls. Keep its non-private fields to pd and view: any other one
 * would shadow the same-named fields of the activities whose inner classes extend it.
 */
public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /** The progress dialog a subclass shows while it runs. */
    protected ProgressDialog pd;
    /** The view the task was started from (may be null), e.g. to anchor a Snackbar. */
    protected View view;

    public MyAsyncTask() {
        this(null);
    }

    public MyAsyncTask(View view) {
        this.view = view;
    }

    /** Runs the task on the thread pool; callable from any thread. */
    @SafeVarargs
    public final void executeContent(Params... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
