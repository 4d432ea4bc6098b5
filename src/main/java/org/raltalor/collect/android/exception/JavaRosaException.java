/*
 * Checked exception that wraps a runtime failure thrown by JavaRosa and keeps it as the cause, so
 * callers must handle it.
 */
package org.raltalor.collect.android.exception;

/**
 * A failure inside JavaRosa (a broken XPath expression, a bad form index...) while the form is
 * stepped through or answered. Its message is the cause's description.
 */
public class JavaRosaException extends Exception {

    public JavaRosaException(Throwable cause) {
        super(cause);
    }
}
