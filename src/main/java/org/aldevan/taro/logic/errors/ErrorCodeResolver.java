/*
 * Looks codes up in a fixed static table filled once when the class loads and never written to
 * afterwards. Callers first turn the server's description into a key, then get back a boxed code
 * or null.
 */
package org.aldevan.taro.logic.errors;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the app's error code for an OAuth 2.0 sign-in error. The key is the server's
 * error_description with separators turned into "_" and upper-cased, as
 * {@link org.aldevan.taro.model.errors.LoginError} builds it ("authentication failure" gives
 * AUTHENTICATION_FAILURE). The codes are in the authentication family (1xxxx).
 */
public final class ErrorCodeResolver {

    /**
     * Only the static block writes to it; getErrorCode only reads.
     */
    private static final Map<String, Integer> ERROR_CODES = new HashMap<>();

    static {
        ERROR_CODES.put("AUTHENTICATION_FAILURE", 10001);
        ERROR_CODES.put("INVALID_CLIENT_CREDENTIALS", 10002);
        ERROR_CODES.put("CLIENT_IDENTIFIER_INVALID", 10003);
        ERROR_CODES.put("INACTIVE_USER", 10004);
        ERROR_CODES.put("INACTIVE_ORGANIZATION", 10005);
        ERROR_CODES.put("IP_RESTRICTED_OR_INVALID_LOGIN_HOURS", 10006);
        ERROR_CODES.put("USER_LOCKED_OUT", 10007);
        ERROR_CODES.put("END_USER_DENIED_AUTHORIZATION", 10008);
        ERROR_CODES.put("INVALID_AUTHORIZATION_CODE", 10009);
        ERROR_CODES.put("EXPIRED_AUTHORIZATION_CODE", 10010);
        // The apostrophe is part of the key, so a key built from the description must keep it.
        ERROR_CODES.put("USER_HASN'T_APPROVED_THIS_CONSUMER", 10011);
        ERROR_CODES.put("REDIRECT_URI_MUST_MATCH_CONFIGURATION", 10012);
        ERROR_CODES.put("SECURE_CONNECTION_REQUIRED", 10013);
        // The same code as Error.createOAuth2RefreshTokenExpiredError.
        ERROR_CODES.put("EXPIRED_ACCESS_REFRESH_TOKEN", 10016);
    }

    private ErrorCodeResolver() {
    }

    /**
     * @return the code, or null for a key that is not known
     */
    public static Integer getErrorCode(String key) {
        // Exact, case-sensitive match: lower-case "authentication_failure" gives null, and so does
        // a null key.
        return ERROR_CODES.get(key);
    }
}
