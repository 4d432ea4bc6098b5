package org.aldevan.taro.application.logs;

import org.syterio.taro.commons.application.logs.Logger;

/**
 * This is stub logger that does nothing.
 *
 */
public class StubLogger  implements Logger {

    /**
     * Both methods ignore their arguments, so nothing passed to this logger is ever recorded.
     */
    @Override
    public void logAction(String logType, String logMessage) {
        // Not implemented
    }

    @Override
    public void logException(String logType, Throwable exception) {
        // Not implemented
    }
}
