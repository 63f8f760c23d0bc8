/*
 * Removes one file off the main thread with an AsyncTask. It passes the result of File.delete to
 * an optional listener back on the main thread.
 */
package com.obsalia.jordandev;

import android.os.AsyncTask;

import java.io.File;

/**
 * <p>
 * Deletes a file in the background and tells its listener on the main thread whether it was
 * deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteListener listener;

    public FileDeleter(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete returns false for a missing file as well as for a
        // failed delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onDeleted(deleted);
        }
    }
}
