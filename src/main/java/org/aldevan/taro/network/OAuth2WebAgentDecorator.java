/*
 * Wraps another web agent so that a response flagged as session-expired triggers a token refresh
 * and the same request is sent again. Each response-returning method passes its call, together
 * with the caller's header map, to wrapWithSessionExpiryCheck. On expiry that loop calls
 * refreshSession, which posts the stored refresh token through the wrapped agent. On success it
 * stores the new access token in the shared Taro instance and rewrites the session header in that
 * same map, so the repeated call sends it. A failed refresh clears both tokens and throws
 * WebAuthorizationException.
 */
package org.aldevan.taro.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.Response;

public class OAuth2WebAgentDecorator extends WebAgentDecorator {

    //Default number of refresh attempts.
    private static final int DEFAULT_MAX_REFRESH_ATTEMPTS = 3;
    private static final String TAG = OAuth2WebAgentDecorator.class.getSimpleName();

    protected final Taro mTaro = Taro.getInstance();

    /**
     * Bounds how many times wrapWithSessionExpiryCheck runs the request, each expired response
     * being followed by one refresh.
     */
    private int mMaxRefreshAttempts;

    public OAuth2WebAgentDecorator(WebAgent decoratedWebAgent, int maxRefreshAttempts) {
        super(decoratedWebAgent);
        this.mMaxRefreshAttempts = maxRefreshAttempts;
        this.mDecoratedWebAgent = decoratedWebAgent;
    }

    public OAuth2WebAgentDecorator(WebAgent decoratedWebAgent) {
        this(decoratedWebAgent, DEFAULT_MAX_REFRESH_ATTEMPTS);
    }

    @Override
    public void stopConnectionIfPossible() {
        mDecoratedWebAgent.stopConnectionIfPossible();
    }

    @Override
    public URL getServerURL(String url) throws MalformedURLException {
        return mDecoratedWebAgent.getServerURL(url);
    }

    @Override
    public Response sendGetRequest(final URL url, final Map<String, String> headers) throws WebOperationException, WebAuthorizationException {
        return wrapWithSessionExpiryCheck(new WebOperation<Response>() {
            @Override
            public Response execute() throws WebOperationException, WebAuthorizationException {
                return mDecoratedWebAgent.sendGetRequest(url, headers);
            }
        }, headers);
    }

    @Override
    public <T> Response<T> sendGetRequest(final URL url, final Map<String, String> headers, final Class<T> responseType) throws WebOperationException, WebAuthorizationException {
        return wrapWithSessionExpiryCheck(new WebOperation<Response<T>>() {
            @Override
            public Response<T> execute() throws WebOperationException, WebAuthorizationException {
                return mDecoratedWebAgent.sendGetRequest(url, headers, responseType);
            }
        }, headers);
    }

    @Override
    public <T> Response<T> sendPostRequest(final URL url, final Map<String, String> headers, final Class<T> responseType) throws WebOperationException, WebAuthorizationException {
        return wrapWithSessionExpiryCheck(new WebOperation<Response<T>>() {
            @Override
            public Response<T> execute() throws WebOperationException, WebAuthorizationException {
                return mDecoratedWebAgent.sendPostRequest(url, headers, responseType);
            }
        }, headers);
    }

    @Override
    public <T> Response<T> sendPostRequest(final URL url, final Map<String, String> headers, final String content, final Class<T> responseType) throws WebOperationException, WebAuthorizationException {
        return wrapWithSessionExpiryCheck(new WebOperation<Response<T>>() {
            @Override
            public Response<T> execute() throws WebOperationException, WebAuthorizationException {
                return mDecoratedWebAgent.sendPostRequest(url, headers, content, responseType);
            }
        }, headers);
    }

    @Override
    public <T> Response<T> sendPostRequest(final URL url, final Map<String, String> headers, final InputStream content, final Class<T> responseType) throws WebOperationException, WebAuthorizationException {
        // Read once, so that the request sent again after a refresh carries the whole body.
        final byte[] body = readBody(content);
        return wrapWithSessionExpiryCheck(new WebOperation<Response<T>>() {
            @Override
            public Response<T> execute() throws WebOperationException, WebAuthorizationException {
                return mDecoratedWebAgent.sendPostRequest(url, headers,
                        body == null ? null : new ByteArrayInputStream(body), responseType);
            }
        }, headers);
    }

    /**
     * Streaming methods return a connection rather than a response, so they have no expiry flag to
     * check and go straight to the wrapped agent.
     */
    @Override
    public HttpURLConnection sendRequestWithOutputStreaming(URL url) throws WebOperationException {
        return mDecoratedWebAgent.sendRequestWithOutputStreaming(url);
    }

    @Override
    public HttpURLConnection sendRequestWithOutputStreaming(URL url, Map<String, String> headers) throws WebOperationException {
        return mDecoratedWebAgent.sendRequestWithOutputStreaming(url, headers);
    }

    @Override
    public HttpURLConnection sendRequestWithOutputStreaming(URL url, Map<String, String> headers, InputStream body) throws WebOperationException {
        return mDecoratedWebAgent.sendRequestWithOutputStreaming(url, headers, body);
    }

    @Override
    public Response downloadFile(final URL url, final Map<String, String> headers, final File file) throws WebOperationException, WebAuthorizationException {
        return wrapWithSessionExpiryCheck(new WebOperation<Response>() {
            @Override
            public Response execute() throws WebOperationException, WebAuthorizationException {
                return mDecoratedWebAgent.downloadFile(url, headers, file);
            }
        }, headers);
    }

    /**
     * With mMaxRefreshAttempts 3 and a session that stays expired, the sequence is execute,
     * refresh, execute, refresh, execute, refresh. The third expired response is then returned to
     * the caller. The do-while runs at least once, so a limit of 0 or less still sends one
     * request.
     */
    private <R extends OAuth2SessionExpirable> R wrapWithSessionExpiryCheck(WebOperation<R> operation, Map<String, String> requestHeaders) throws WebOperationException, WebAuthorizationException {
        int refreshAttempts = 0;
        R response;

        do {
            response = operation.execute();

            if(!response.sessionExpired()) {
                return response;
            } else {
                // The operation captured this same map, so the header written here is what the
                // next execute sends.
                refreshSession(requestHeaders);
            }

            refreshAttempts++;
        } while (refreshAttempts < mMaxRefreshAttempts);

        return response;
    }

    private void refreshSession(Map<String, String> requestHeaders) throws WebOperationException, WebAuthorizationException {
        try {
            mTaroLogger.logAction(TAG, "Access token expired. Refreshing token.");
            // Sent through the wrapped agent, not this decorator, so the token request is not
            // itself checked for expiry and cannot start a nested refresh.
            Response<JsonElement> refreshResponse = mDecoratedWebAgent.sendPostRequest(
                getServerURL("/services/oauth2/token"),
                WebUtils.getEmptyHeaders(),
                WebUtils.convertMapToFormPayload(getRefreshTokenPayload()),
                JsonElement.class);

            if(refreshResponse.basic().success()) {
                // If the body is not a JSON object, Gson throws IllegalStateException, and a
                // missing access_token field gives a null that fails on getAsString. Both land in
                // the final catch below, which clears the tokens.
                JsonObject jsonBody = refreshResponse.get().getAsJsonObject();
                mTaro.setSessionToken(jsonBody.get("access_token").getAsString());
                // Caller's map must be mutable, since it is changed in place.
                requestHeaders.put(WebUtils.getSessionTokenHeader(), WebUtils.getSessionTokenWithPrefixIfNeeded());
            } else {
                mTaroLogger.logAction(TAG, "Refreshing token unsuccessful.");
                invalidateTokens();
                throw new WebAuthorizationException("Refreshing access token unsuccessful.");
            }
        } catch (MalformedURLException e) {
            mTaroLogger.logAction(TAG, "Refreshing access token unsuccessful. Malformed URL.");
            // Thrown from a catch block, so it is not caught by the later catches and the tokens
            // are kept.
            throw new TaroException("Malformed token refresh url", e);
        } catch (WebAuthorizationException e) {
            throw e;
        } catch (WebOperationException e) {
            // The token request did not get through: the tokens stay for the next try.
            throw e;
        } catch (Exception e) {
            mTaroLogger.logAction(TAG, "Refreshing access token unsuccessful. Invalid response JSON.");
            invalidateTokens();
            throw new WebAuthorizationException("Refreshing token unsuccessful. Invalid response JSON.", e);
        }
    }

    /**
     * Called on every refresh failure except a malformed URL and a failed connection. Both the
     * session token and the refresh token are overwritten.
     */
    private void invalidateTokens() {
        mTaroLogger.logAction(TAG, "Invalidating tokens");
        mTaro.setSessionToken("");
        mTaro.setRefreshToken("");
    }

    /**
     * Form fields for the refresh-token grant. The refresh token is read from Taro at each
     * refresh, so a token replaced elsewhere is picked up.
     */
    private Map<String, String> getRefreshTokenPayload() {
        Map<String, String> payload = new HashMap<>();
        payload.put("grant_type", "refresh_token");
        payload.put("client_id", "YOUR_CLIENT_ID");
        payload.put("refresh_token", mTaro.getRefreshToken());
        return payload;
    }
}
