/*
 * AudioCacheMap uses this to delete an evicted file without holding its lock.
 */
package com.valnenia.alnas;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background. The callback hears on the main thread whether every
 * one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;
        for (final String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure. delete
            // returns false for a missing file or a folder that is not empty.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // A null callback is allowed.
        if (callback != null) {
            callback.onDeleteResult(success);
        }
    }
}
