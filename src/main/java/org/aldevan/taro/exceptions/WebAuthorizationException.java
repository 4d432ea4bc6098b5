/*
 * Checked, so every caller of a method that throws it must catch it or declare it.
 */
package org.aldevan.taro.exceptions;

/**
 * The server refused the user's tokens and they could not be refreshed.
 */
public class WebAuthorizationException extends Exception {

    public WebAuthorizationException(String message) {
        super(message);
    }

    public WebAuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
