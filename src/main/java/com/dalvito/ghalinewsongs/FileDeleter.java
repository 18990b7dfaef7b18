package com.dalvito.ghalinewsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background, then tells its callback on the main thread whether all of them
 * are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            ok &= file.delete() || !file.exists();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        callback.onComplete(ok);
    }
}
