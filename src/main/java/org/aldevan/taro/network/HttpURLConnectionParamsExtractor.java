/*
 * Wraps the status-line getters of HttpURLConnection so that known failure cases give a usable
 * value instead of an exception. AuthenticationNetService uses both getters to build
 * Response.Basic.
 */
package org.aldevan.taro.network;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Reads the status line of a connection.
 */
public final class HttpURLConnectionParamsExtractor {

    private static final int HTTP_UNAUTHORIZED = 401;
    private static final String AUTHENTICATION_CHALLENGE = "authentication challenge";

    private HttpURLConnectionParamsExtractor() {
    }

    /**
     * Older HttpURLConnection versions throw "No authentication challenges found" for a 401
     * without a WWW-Authenticate header; that case gives 401.
     */
    public static int getStatusCode(HttpURLConnection httpURLConnection) throws IOException {
        try {
            return httpURLConnection.getResponseCode();
        } catch (IOException e) {
            // Matched case-sensitively on part of the message. A null message, or any other
            // IOException, is rethrown unchanged.
            if (e.getMessage() != null && e.getMessage().contains(AUTHENTICATION_CHALLENGE)) {
                return HTTP_UNAUTHORIZED;
            }
            throw e;
        }
    }

    /**
     * @return the reason phrase, or null when it cannot be read
     */
    public static String getResponseMessage(HttpURLConnection httpURLConnection) {
        try {
            return httpURLConnection.getResponseMessage();
        } catch (IOException e) {
            // Unlike getStatusCode, this never throws, so a Basic can still be built with a null
            // reason phrase.
            return null;
        }
    }
}
