/*
 * Keeps one token in a static field for the whole process; it is gone when the process ends.
 */
package org.aldevan.taro.validators;

/**
 * Holds the access token of the last successful password sign-in until the sign-in stores it;
 * sign-out clears it.
 */
public final class SessionTokenValidator {

    /**
     * Null until set; setSessionId(null) clears it.
     */
    private static String sSessionId;

    private SessionTokenValidator() {
    }

    public static String getSessionId() {
        return sSessionId;
    }

    public static void setSessionId(String sessionId) {
        sSessionId = sessionId;
    }
}
