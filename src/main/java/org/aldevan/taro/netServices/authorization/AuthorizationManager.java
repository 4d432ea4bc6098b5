package org.aldevan.taro.netServices.authorization;

import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.utilities.UrlUtils;
import org.aldevan.taro.validators.SessionTokenValidator;
import org.aldevan.taro.validators.URLValidator;

/**
 * The Class AuthorizationManager implements logging in and logging out of
 * Taro accounts from the Community Server.
 */
public class AuthorizationManager extends AuthenticationNetService {


    private static final String TAG = AuthorizationManager.class.getSimpleName();

    private final Taro mTaro;

    /**
     * Instantiates a new authorization manager.
     */
    public AuthorizationManager() {
        super();
        mTaro = Taro.getInstance();
    }

    public AuthRequestResult login(String username, char[] password, String serverURL) {

        URLValidator.URLValidationResult validation = URLValidator.validateServerURL(serverURL);
        AuthRequestResult requestResult;
        if (validation.isURLValid()) {
            // The validator's normalized URL is used both for the request and for what is stored.
            serverURL = validation.getUrl();
            Response<String> response = null;
            try {
                response = sendLoginRequest(username, password, serverURL);
            } catch (WebOperationException e) {
                response = Response.failure(e);
            } catch (TaroException e) {
                response = Response.failure(e);
            }
            requestResult = AuthRequestResult.forLogin(response);
            if (requestResult.isSuccess()) {
                // Only a sign-in that went through clears local data, and it compares the normalized
                // URL with the stored one.
                clearUserDataIfNecessary(username, serverURL);
                mTaro.setSessionToken(SessionTokenValidator.getSessionId());
                mTaro.setPreferenceString("url", serverURL);
                mTaro.setPreferenceString("username", username);
                // The identity that the next sign-in compares with, as the OAuth sign-in stores its id.
                mTaro.setIdentityUrl(username);
                mTaro.getTaroLogger().logAction(TAG, "User has successfully logged in.");
            }
        } else {
            // An invalid URL is reported as a 404 without any request being sent. The URL is still
            // stored as entered.
            requestResult = AuthRequestResult.failure(Response.<String>onlyStatusCode(404));
            mTaro.setPreferenceString("url", serverURL);
        }
        return requestResult;
    }

    /**
     * Interprets a redirect URL. A success URL with a '#' fragment and no error in it logs in, a
     * success URL containing "error" records the login error, and anything else is not treated as
     * an attempt.
     */
    public OAuth2LoginResult loginWithOAuth (String url, String communityUrl) {
        OAuth2LoginResult loginResult = new OAuth2LoginResult();

        if ((url.contains("taroworks://authentication/success")) && (url.contains("#"))
                && !UrlUtils.getFragmentParamsFromURL(url).containsKey("error")) {

            loginResult.setLoginAttemptTaken(true);

            try {

                String decodedUrl = URLDecoder.decode(url, "UTF-8");
                Map<String, String> params = UrlUtils.getFragmentParamsFromURL(decodedUrl);

                String access_token = params.get("access_token");
                String refresh_token = params.get("refresh_token");
                String id = params.get("id");

                // Must run before setIdentityUrl below. Both this and the new-user check compare
                // against the previously stored identity and server.
                clearUserDataIfNecessary (id, communityUrl); //Checks if data needs to be cleared
                loginResult.setNewUser(newUserOrServerUrlChanged(id, communityUrl)); //After checking, whether the previous DB data has been cleared, sets a corresponding flag

                mTaro.setSessionToken(access_token);
                mTaro.setRefreshToken(refresh_token);
                mTaro.setIdentityUrl(id);
                mTaro.setCommunityUrl(communityUrl);

                loginResult.setLoginSuccessful(true);

                mTaro.getTaroLogger().logAction(TAG, "User has successfully logged in.");

            } catch (UnsupportedEncodingException e) {

                mTaro.getTaroLogger().logAction(TAG, "The Character Encoding is not supported.");
                loginResult.setLoginSuccessful(false);
            }
        } else if ((url.contains("taroworks://authentication/success")) && (url.contains("error"))) {

            loginResult.setLoginAttemptTaken(true);

            try {
                loginResult.parseLoginError(url, "UTF-8");
                loginResult.setLoginSuccessful(false);

                mTaro.getTaroLogger().logAction(TAG, "User have not been logged in. Login error occurred.");

            } catch (UnsupportedEncodingException e) {

                mTaro.getTaroLogger().logAction(TAG, "The Character Encoding is not supported.");
                loginResult.setLoginSuccessful(false);
            }
        } else {
            loginResult.setLoginAttemptTaken(false);
        }

        return loginResult;
    }
    /**
     * Logs out of a Taro account. There are no credentials required, only a
     * {@link Taro#getSessionToken()} from {@link Taro} that was retrieved by a
     * {@link Response} from the last successful login attempt.
     *
     * @return the authorization result in case of success the object will only
     * contain the http status code as other response data has semantics
     * applicable only to login calls
     */
    public AuthRequestResult logout() {
        AuthRequestResult requestResult;
        try {
            Response response = sendLogoutRequest(mTaro.getSessionToken());
            requestResult = AuthRequestResult.forLogout(response);
            // Local credentials and cookies are cleared only on a successful logout. A failed
            // logout leaves the session in place.
            if (requestResult.isSuccess()) {
                clearPreferencesData();
                clearCookie();
                mTaro.getTaroLogger().logAction(TAG, "User has successfully logged out.");
                SessionTokenValidator.setSessionId(null);
            }
        } catch (WebOperationException e) {
            requestResult = AuthRequestResult.failure(Response.failure(e));
        } catch (TaroUnexpectedException e) {
            requestResult = AuthRequestResult.failure(Response.failure(e));
        } catch (TaroException e) {
            requestResult = AuthRequestResult.failure(Response.failure(e));
        }
        return requestResult;
    }

    public boolean isUserLoggedIn() {
        // An empty session token means logged out.
        return !mTaro.getSessionToken().isEmpty();
    }

    protected boolean isDataShouldBeCleared(String username, String serverURL) {
        // While the old "session-id" preference exists, local data is never cleared at login. It
        // is removed only by clearPreferencesData() on logout.
        if (isFirstLoginSinceAuthSystemTransition()) {
            return false;
        }
        return newUserOrServerUrlChanged(username, serverURL);
    }

    private boolean newUserOrServerUrlChanged(String user, String serverUrl) {
        return !isTheSameUser(user) || isServerUrlChanged(serverUrl);
    }

    private void clearUserDataIfNecessary(String user, String serverUrl) {
        if (isDataShouldBeCleared(user, serverUrl)) {
            mTaro.clearLocalDataForNewUser();
            mTaro.getTaroLogger().logAction(TAG, "New user logged in, server has changed or "
                + "first time log in, local data has been cleared.");
        }
    }

    private boolean isTheSameUser(String user) {
        return mTaro.getIdentityUrl().equals(user);
    }

    private boolean isFirstLoginSinceAuthSystemTransition() {
        String sessionTokenFromPreviousAuthSystem = Taro.getInstance()
                .getTaroSharedPreferences().getString("session-id", "");
        return !sessionTokenFromPreviousAuthSystem.isEmpty();
    }

    private boolean isServerUrlChanged(String url) {
        return !url.equals(mTaro.getServerURL());
    }

    private void clearCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Removes every WebView cookie, not only this server's.
        cookieManager.removeAllCookie();
    }

    protected void clearPreferencesData() {
        SharedPreferences pref = mTaro.getTaroSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("username");
        editor.remove("access_token");
        editor.remove("refresh_token");
        editor.remove("password");
        editor.remove("choose_image");
        // In order to clear the data on an older app version we need to delete the session-id part, too:
        editor.remove("session-id");

        // commit() writes synchronously. Its success result is not checked.
        editor.commit();
    }

}
