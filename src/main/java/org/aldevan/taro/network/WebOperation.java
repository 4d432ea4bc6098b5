/*
 * Wraps one web call as an operation that can be run again, so a decorator can call execute a
 * second time after a failure. R is the call's result type.
 */
package org.aldevan.taro.network;

import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;

/**
 * One web call, so that a decorator can run it again.
 */
public interface WebOperation<R> {

    R execute() throws WebOperationException, WebAuthorizationException;
}
