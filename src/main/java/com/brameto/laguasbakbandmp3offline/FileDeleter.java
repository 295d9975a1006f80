/*
 * The callback runs on the main thread with the combined result, and with no paths at all it gets
 * true.
 */
package com.brameto.laguasbakbandmp3offline;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread, then tells whether all of them went
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean status);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= operator calls delete every time, so one failure, such as a missing file,
            // makes the result false without skipping the later paths.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.callback.onResult(deleted);
    }
}
