/*
 * Lets a component accept a listener that is told when a request fails and when that error should
 * be cleared.
 */
package com.jalbetix.shoebox.communication;

public interface Errorable {
    public interface ErrorListener {
        public void clearError();
        public void onRequestFailed();
    }

    public void setErrorListener( ErrorListener irErrorListener );
}
