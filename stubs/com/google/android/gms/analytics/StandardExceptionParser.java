/*
 * Ignores the context, extra packages and thread name; always cites the top frame.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

/**
 * Stand-in for the analytics service's exception parser (the service itself is not rebuilt here).
 * It describes an exception by its class, message and the place where it was thrown.
 */
public class StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        StackTraceElement[] trace = t.getStackTrace();
        String where = trace.length > 0 ? " @" + trace[0] : "";
        return t.getClass().getSimpleName() + " (" + t.getMessage() + ")" + where;
    }
}
