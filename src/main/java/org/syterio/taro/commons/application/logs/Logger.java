/*
 * Contract for reporting tagged exceptions and action messages to a logging backend.
 */
package org.syterio.taro.commons.application.logs;

public interface Logger {

    void logException(String tag, Throwable ex);
    void logAction(String tag, String message);
}
