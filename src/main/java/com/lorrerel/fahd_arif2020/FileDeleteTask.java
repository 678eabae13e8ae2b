/*
 * Deletes each given path on a background thread and passes the overall result to the callback on
 * the main thread.
 */
package com.lorrerel.fahd_arif2020;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether none of them is left.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onComplete(boolean success);
    }
    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            // The delete result is ignored; success is judged by whether the file still exists
            // afterwards, so a path that never existed counts as deleted.
            file.delete();
            if (file.exists()) ok = false;
        }
        return ok;
    }
    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null) {
            callback.onComplete(ok);
        }
    }
}
