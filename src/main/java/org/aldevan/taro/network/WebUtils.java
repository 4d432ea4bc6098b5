/*
 * Builds request headers and form bodies for the net services. The API header builders all start
 * from getRequestHeaders, which reads the stored access token from the application each time, so
 * new headers carry the current token. The variants add one id header on top of that base.
 * convertMapToFormPayload serves the OAuth form posts of AuthenticationNetService.
 */
package org.aldevan.taro.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.exceptions.TaroException;

/**
 * Request headers and payloads. Every map returned here is a new mutable HashMap, so callers may
 * add to it.
 */
public final class WebUtils {

    private static final String SESSION_TOKEN_HEADER = "Authorization";
    private static final String SESSION_TOKEN_PREFIX = "Bearer ";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final String CASCADING_SELECT_ID_HEADER = "cascadingSelectId";
    private static final String RESOURCE_ID_HEADER = "resourceId";
    private static final String UTF_8 = "UTF-8";

    private WebUtils() {
    }

    /**
     * Headers of the app's API calls: the access token and a JSON body.
     */
    public static Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The token is read when the map is built, so a map built before a token change still
        // carries the old token.
        headers.put(getSessionTokenHeader(), getSessionTokenWithPrefixIfNeeded());
        headers.put(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        return headers;
    }

    public static Map<String, String> getRequestHeaders(String cascadingId) {
        Map<String, String> headers = getRequestHeaders();
        // Added over the base map; a null id is stored as a null value, which HashMap allows.
        headers.put(CASCADING_SELECT_ID_HEADER, cascadingId);
        return headers;
    }

    public static Map<String, String> getResourceHeaders(String resourceId) {
        Map<String, String> headers = getRequestHeaders();
        headers.put(RESOURCE_ID_HEADER, resourceId);
        return headers;
    }

    public static Map<String, String> getEmptyHeaders() {
        return new HashMap<>();
    }

    /**
     * Headers sent with every request; the caller's headers are put over them.
     */
    public static Map<String, String> getGeneralHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Charset", UTF_8);
        return headers;
    }

    /**
     * Encodes the map as an application/x-www-form-urlencoded body.
     */
    public static String convertMapToFormPayload(Map<String, String> payload) {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : payload.entrySet()) {
                // An '&' goes before every pair except the first. Example: {a=1, b=x y} gives
                // a=1&b=x+y, in HashMap order.
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), UTF_8))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), UTF_8));
            }
        } catch (UnsupportedEncodingException e) {
            // Java guarantees that UTF-8 is supported, so this branch is not expected to run.
            throw new TaroException(e);
        }
        return builder.toString();
    }

    public static String getSessionTokenHeader() {
        return SESSION_TOKEN_HEADER;
    }

    /**
     * The stored access token as an Authorization value, with "Bearer " put in front unless it is
     * already there.
     */
    public static String getSessionTokenWithPrefixIfNeeded() {
        String sessionToken = Taro.getInstance().getSessionToken();
        // Example: "abc" gives "Bearer abc", and "Bearer abc" is left as it is. The check is
        // case-sensitive, so "bearer abc" gets a second prefix.
        return sessionToken.startsWith(SESSION_TOKEN_PREFIX) ? sessionToken : SESSION_TOKEN_PREFIX + sessionToken;
    }
}
