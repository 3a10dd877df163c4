/*
 * Wraps AsyncTask so subclasses write only load. doInBackground calls it and stores any exception.
 * AsyncTask then calls onPostExecute or, once cancel was called, onCancelled, and each of these
 * forwards to the listener. The reason and message for a cancel are stored before cancel runs, so
 * onCancelled can read them.
 */
package com.mivorio.dev453956.app849486;

import android.os.AsyncTask;

/**
 * An AsyncTask that loads one result from its first parameter and reports the outcome to a
 * LoadListener on the UI thread: exactly one of onLoadCompleted, onLoadError or onLoadCanceled.
 * Subclasses implement load; a source that answers with unusable data is given up with
 * cancelLoad, and cancel(true) from outside reports CancellationReason.NONE.
 */
public abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Receives the outcome of a LoadTask.
     */
    public interface LoadListener<T> {
        void onLoadCompleted(T result);

        void onLoadError(String message, Throwable throwable);

        /**
         * A reason other than NONE comes with the source that was given up as message.
         */
        void onLoadCanceled(CancellationReason reason, String message);
    }

    private final LoadListener<R> listener;
    /**
     * These fields are written on the worker thread and read in the UI-thread callbacks, hence
     * volatile.
     */
    private volatile CancellationReason cancelReason = CancellationReason.NONE;
    private volatile String cancelMessage;
    private volatile Throwable error;

    protected LoadTask(LoadListener<R> listener) {
        this.listener = listener;
    }

    /**
     * Runs on the worker thread. Any exception ends in onLoadError.
     */
    protected abstract R load(P param) throws Exception;

    /**
     * Gives up the load from inside load(): the listener gets onLoadCanceled(reason, message).
     */
    protected final void cancelLoad(CancellationReason reason, String message) {
        cancelReason = reason;
        cancelMessage = message;
        // cancel(false) lets load return normally. AsyncTask then calls onCancelled instead of
        // onPostExecute, so any result or stored error is not reported.
        cancel(false);
    }

    @SafeVarargs
    @Override
    protected final R doInBackground(P... params) {
        try {
            return load(params.length > 0 ? params[0] : null);
        } catch (Exception ex) {
            error = ex;
            return null;
        }
    }

    @Override
    protected void onPostExecute(R result) {
        if (error != null) {
            // An exception without a message is reported by toString, such as
            // "java.lang.NullPointerException".
            listener.onLoadError(error.getMessage() != null ? error.getMessage() : error.toString(), error);
        } else {
            listener.onLoadCompleted(result);
        }
    }

    @Override
    protected void onCancelled(R result) {
        // After an outside cancel the reason is still NONE and the message null.
        listener.onLoadCanceled(cancelReason, cancelMessage);
    }
}
