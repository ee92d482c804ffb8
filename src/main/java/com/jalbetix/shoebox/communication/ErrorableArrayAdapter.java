/*
 * Array adapter that relays request errors to an optional listener. Subclasses call clearError or
 * onError from any thread, and each call is posted to a handler, so the listener runs on the
 * thread that created the adapter rather than on the caller's thread.
 */
package com.jalbetix.shoebox.communication;

import android.content.Context;
import android.os.Handler;
import android.widget.ArrayAdapter;

public class ErrorableArrayAdapter<T> extends ArrayAdapter<T> implements Errorable {
    /**
     * Bound to the looper of the constructing thread, so building the adapter on the UI thread is
     * what makes the posts land there.
     */
    private Handler mainHandler = new Handler();
    private Errorable.ErrorListener errorListener;

    public ErrorableArrayAdapter( Context context, int textViewResourceId ) {
        super( context, textViewResourceId );
    }

    protected void clearError() {
        // Make sure this is running on the main UI thread
        mainHandler.post( new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, not when it was queued, so one set or
                // removed in between is the one used.
                if ( errorListener != null ) {
                    errorListener.clearError();
                }
            }
        } );
    }

    protected void onError() {
        // Make sure this is running on the main UI thread
        mainHandler.post( new Runnable() {
            @Override
            public void run() {
                if ( errorListener != null ) {
                    errorListener.onRequestFailed();
                }
            }
        } );
    }

    @Override
    public void setErrorListener( ErrorListener irErrorListener ) {
        errorListener = irErrorListener;
    }
}
