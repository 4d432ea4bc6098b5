/*
 * Unchecked, so methods that throw it need no throws clause. The constructors mirror
 * RuntimeException's: message, cause, or both.
 */
package org.aldevan.taro.exceptions;

/**
 * Unchecked exception of the app's own layers.
 */
public class TaroException extends RuntimeException {

    public TaroException() {
        super();
    }

    public TaroException(String message) {
        super(message);
    }

    public TaroException(Throwable cause) {
        super(cause);
    }

    public TaroException(String message, Throwable cause) {
        super(message, cause);
    }
}
