/*
 * Checked exception wrapping the cause of a failed request, with or without its own message.
 */
package org.aldevan.taro.exceptions;

/**
 * A request to the server that could not be carried out.
 */
public class WebOperationException extends Exception {

    public WebOperationException(Throwable cause) {
        super(cause);
    }

    public WebOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
