/*
 * A subclass of WebOperationException, so handlers of that type also catch this one.
 */
package org.aldevan.taro.exceptions;

/**
 * Several requests in a row failed after all their attempts.
 */
public class WebContinuousOperationFailureException extends WebOperationException {

    public WebContinuousOperationFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
