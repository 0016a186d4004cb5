package com.mivorio.dev295341.app794002;

import android.os.AsyncTask;

/**
 * Fetches track information in the background and makes exactly one call on its listener on the main thread:
 * onResult with the result, or onError when there is none. A cancelled task calls nothing.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, DownloadResult> {

    public abstract static class Listener {
        public abstract void onResult(DownloadResult result);

        /**
         * code -1: the server answered, but not with a status page; -3: HTTP error status; -2: I/O error or
         * unreadable file. By default an empty result is reported.
         */
        public void onError(String url, int code) {
            onResult(DownloadResult.empty());
        }
    }

    private final Listener listener;
    /** What failed and how, for onError; set when doInBackground returns null. */
    protected String errorUrl;
    protected int errorCode;

    protected InfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result != null) {
            listener.onResult(result);
        } else {
            listener.onError(errorUrl, errorCode);
        }
    }
}
