package com.cylanix.tookbook.library.inapp;

/**
 * Shared pieces of the in-app (reader) screens.
 */
public class InappUtils {

    /**
     * Told on the main thread when the result of a web request is in.
     */
    public interface OnWebResult {
        void notifyResultAvailable();
    }
}
