/*
 * Signs users in and out against the OAuth 2.0 token and revoke endpoints by posting url-encoded
 * forms. Both requests go through postForm, which sends the body over a raw connection and builds
 * a Response.Basic from the status line. It returns either the raw body or a ResponseError built
 * from the OAuth error JSON, and always disconnects the connection. Sign-in then pulls the access
 * token out of the JSON body and replaces the raw body with it, while sign-out returns the
 * postForm result unchanged. URL problems surface as TaroException and I/O failures as
 * WebOperationException.
 */
package org.aldevan.taro.netServices.authorization;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.errors.LoginError;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.netServices.AbstractNetService;
import org.aldevan.taro.network.HttpURLConnectionParamsExtractor;
import org.aldevan.taro.network.SimpleWebAgent;
import org.aldevan.taro.network.WebUtils;
import org.aldevan.taro.utilities.IOUtils.IOUtils;
import org.aldevan.taro.validators.SessionTokenValidator;

/**
 * Sign-in and sign-out requests to the server's OAuth 2.0 endpoints. They go through a plain
 * {@link SimpleWebAgent}: there is no token to refresh yet, and the user waits for the answer.
 * Errors are read from the OAuth error body ("error", "error_description") as {@link LoginError}s.
 */
public class AuthenticationNetService extends AbstractNetService {

    /**
     * The app's OAuth 2.0 client id, sent by both sign-ins.
     */
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";

    private static final String TAG = AuthenticationNetService.class.getSimpleName();

    /**
     * Both paths are relative to the server: sign-in puts its serverURL argument in front, and
     * sign-out uses getServerURL.
     */
    private static final String TOKEN_URL = "/services/oauth2/token";
    private static final String REVOKE_URL = "/services/oauth2/revoke";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    public AuthenticationNetService() {
        super(new SimpleWebAgent());
    }

    /**
     * Asks the server for an access token with the user's name and password (grant_type
     * password). On success the body of the response is the access token, which is also handed to
     * {@link SessionTokenValidator}.
     *
     * @param serverURL the server, without a trailing "/"
     */
    protected Response<String> sendLoginRequest(String username, char[] password, String serverURL) throws WebOperationException {
        // Every value passes through convertMapToFormPayload, so the user name and password are
        // url-encoded. Because this is a HashMap, the order of fields in the body is not fixed.
        Map<String, String> payload = new HashMap<>();
        payload.put("grant_type", "password");
        payload.put("client_id", CLIENT_ID);
        payload.put("username", username);
        payload.put("password", new String(password));

        Response<String> response;
        try {
            // A non-2xx answer already comes back from postForm as a failure and skips the token
            // step below.
            response = postForm(new URL(serverURL + TOKEN_URL), payload);
        } catch (MalformedURLException e) {
            throw new TaroException(e);
        }
        // On 2xx the body is still raw JSON. It is replaced by the bare token, so get() returns
        // the token itself.
        if (response.basic().success()) {
            String accessToken = readAccessToken(response.get());
            if (accessToken == null) {
                // A 2xx answer without a readable token becomes a failure carrying the unexpected
                // login error, but keeps the 2xx status line. AuthRequestResult.forLogin still
                // reports failure because hasErrors() is true.
                response = Response.failure(response.basic(),
                        LoginError.createUnexpectedError().internationalize(Taro.getInstance()).toResponseError());
            } else {
                SessionTokenValidator.setSessionId(accessToken);
                response = Response.success(response.basic(), accessToken);
            }
        }
        mTaroLogger.logAction(TAG, "Login request finished with status " + response.basic().getStatusCode() + ".");
        return response;
    }

    /**
     * Revokes the token on the server the user signed in to.
     */
    public Response sendLogoutRequest(String token) throws WebOperationException {
        Map<String, String> payload = new HashMap<>();
        payload.put("token", token);

        Response<String> response;
        try {
            // Uses the agent's server, unlike sign-in, which takes the server as an argument.
            response = postForm(mWebAgent.getServerURL(REVOKE_URL), payload);
        } catch (MalformedURLException e) {
            throw new TaroException(e);
        }
        mTaroLogger.logAction(TAG, "Logout request finished with status " + response.basic().getStatusCode() + ".");
        return response;
    }

    /**
     * Posts the form and gives the raw body on success, or the OAuth error of the body on failure.
     */
    private Response<String> postForm(URL url, Map<String, String> payload) throws WebOperationException {
        // Starts from an empty map, so no Authorization header is added here; the form content
        // type is the only header.
        Map<String, String> headers = WebUtils.getEmptyHeaders();
        headers.put("Content-Type", FORM_CONTENT_TYPE);
        // getBytes() uses the platform charset, but url-encoded output is plain ASCII, so the
        // bytes come out the same under any ASCII-compatible charset.
        InputStream body = new ByteArrayInputStream(WebUtils.convertMapToFormPayload(payload).getBytes());

        // From here on, this method owns the connection and must disconnect it, which the finally
        // block does on every path.
        HttpURLConnection connection = mWebAgent.sendRequestWithOutputStreaming(url, headers, body);
        try {
            Response.Basic basic = new Response.Basic(HttpURLConnectionParamsExtractor.getStatusCode(connection),
                    HttpURLConnectionParamsExtractor.getResponseMessage(connection), null, connection.getContentType());
            // getInputStream throws for error statuses, so failures read getErrorStream instead,
            // which may be null.
            if (basic.success()) {
                return Response.success(basic, readBody(connection.getInputStream()));
            }
            // A missing error body becomes "", and parseLoginError then falls back to the
            // unexpected error.
            String errorBody = readBody(connection.getErrorStream());
            return Response.failure(basic, parseLoginError(errorBody).internationalize(Taro.getInstance()).toResponseError());
        } catch (IOException e) {
            // Any I/O failure, including a status code that cannot be read, becomes a
            // WebOperationException.
            throw new WebOperationException(e);
        } finally {
            connection.disconnect();
        }
    }

    private String readBody(InputStream inputStream) throws IOException {
        // getErrorStream gives null when the server sent no error body. Returning "" lets the JSON
        // parsers fail normally and take their fallback.
        if (inputStream == null) {
            return "";
        }
        try {
            return IOUtils.streamToString(inputStream);
        } finally {
            // Closed here whether or not reading succeeds; postForm disconnects the connection
            // itself.
            inputStream.close();
        }
    }

    /**
     * @return the access token of a token response, or null when the body has none
     */
    private String readAccessToken(String body) {
        try {
            JSONObject json = new JSONObject(body);
            // A body without access_token, such as {"token_type":"Bearer"}, gives null, and
            // sendLoginRequest turns that into a failure.
            return json.has(ACCESS_TOKEN) ? json.getString(ACCESS_TOKEN) : null;
        } catch (JSONException e) {
            // An empty or non-JSON body also gives null. The body itself is not logged.
            mTaroLogger.logAction(TAG, "Token response is not JSON.");
            return null;
        }
    }

    /**
     * An OAuth error body gives its own error; anything else gives the unexpected login error.
     */
    private LoginError parseLoginError(String body) {
        try {
            JSONObject json = new JSONObject(body);
            // Both keys are required, so a body with only "error" gives the unexpected error.
            if (json.has(LoginError.ERROR_KEY) && json.has(LoginError.ERROR_DESCRIPTION_KEY)) {
                return new LoginError(json.getString(LoginError.ERROR_KEY), json.getString(LoginError.ERROR_DESCRIPTION_KEY));
            }
        } catch (JSONException e) {
            mTaroLogger.logAction(TAG, "Error response is not JSON.");
        }
        return LoginError.createUnexpectedError();
    }
}
