/*
 * Logs one info-level line per user action, under the tag ActivityLogger.
 */
package org.raltalor.collect.android.application;

import android.util.Log;

/**
 * Writes what the user does in a form to the log.
 */
public class ActivityLogger {

    private static final String TAG = "ActivityLogger";

    /**
     * @param t       the object that acts (an activity, a listener...)
     * @param context where it happens, e.g. the dialog's name
     * @param action  what is done
     */
    public void logInstanceAction(Object t, String context, String action) {
        // Example: an object of class a.B, context "dialog" and action "show" give "a.B dialog:
        // show".
        Log.i(TAG, t.getClass().getName() + " " + context + ": " + action);
    }
}
