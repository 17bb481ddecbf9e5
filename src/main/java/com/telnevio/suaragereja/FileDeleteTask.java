package com.telnevio.suaragereja;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute in the background and tells the listener whether
 * it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onDeleteResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is whatever File.delete reports.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // onPostExecute runs on the main thread. A null listener is allowed.
        if (listener != null) {
            listener.onDeleteResult(result);
        }
    }
}
