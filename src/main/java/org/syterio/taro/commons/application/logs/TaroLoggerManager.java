/*
 * Holds one process-wide Logger that init sets. getLogger throws until init has stored a non-null
 * logger, and a later init call replaces it.
 */
package org.syterio.taro.commons.application.logs;

import org.syterio.taro.commons.exception.TaroIllegalStateException;

public class TaroLoggerManager {
    private static Logger sLogger;

    public static void init(Logger l) {
        sLogger = l;
    }

    public static Logger getLogger() {
        if (sLogger == null) {
            throw new TaroIllegalStateException(TaroLoggerManager.class.getSimpleName() + ".init() must be called first.");
        }
        return sLogger;
    }
}
