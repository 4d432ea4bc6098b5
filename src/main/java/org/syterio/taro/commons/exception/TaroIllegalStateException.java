/*
 * Unchecked IllegalStateException subtype that carries only a message, with no cause.
 */
package org.syterio.taro.commons.exception;

public class TaroIllegalStateException extends IllegalStateException {

    public TaroIllegalStateException(String message) {
        super(message);
    }
}
