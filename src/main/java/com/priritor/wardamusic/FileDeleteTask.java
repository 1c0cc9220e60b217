package com.priritor.wardamusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells the listener whether all were deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteListener {
        void onDeleteResult(boolean result);
    }

    private final DeleteListener listener;

    FileDeleteTask(final DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean result = true;
        for (final String path : paths) {
            result &= (path != null) && new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        if (listener != null) listener.onDeleteResult(result);
    }
}
