/*
 * Runs File.delete for each given path on a worker thread and hands a single all-succeeded flag to
 * the callback on the UI thread.
 */
package com.mivorio.dev453956.app849486;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and reports the outcome to its callback on the UI thread.
 */
public class FileRemover extends AsyncTask<String, Void, Boolean> {

    /**
     * Called once the deletion was attempted; success is true when every file was removed.
     */
    public interface ResultCallback {
        void onResult(boolean success);
    }

    private final ResultCallback callback;

    public FileRemover(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // A null or empty path counts as a failure. A failure does not stop the loop, so later
            // files are still deleted. With no paths at all the result stays true.
            if (path == null || path.length() == 0 || !new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
