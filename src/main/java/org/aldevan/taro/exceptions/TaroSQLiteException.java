/*
 * Unchecked like its parent; built from either a message or the underlying cause.
 */
package org.aldevan.taro.exceptions;

/**
 * A failed write to a local database.
 */
public class TaroSQLiteException extends TaroException {

    public TaroSQLiteException(String message) {
        super(message);
    }

    public TaroSQLiteException(Throwable cause) {
        super(cause);
    }
}
