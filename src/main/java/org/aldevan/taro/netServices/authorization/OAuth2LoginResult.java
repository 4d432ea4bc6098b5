/*
 * Mutable holder that is filled in while handling redirects of the OAuth 2.0 sign-in page. Callers
 * set the flags as they learn them and call parseLoginError for an error redirect. Every field
 * stays false or null until it is set.
 */
package org.aldevan.taro.netServices.authorization;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.aldevan.taro.model.errors.LoginError;

/**
 * What a redirect of the OAuth 2.0 sign-in page meant: whether it was a sign-in attempt at all,
 * whether it succeeded, whether a different user or server signed in, and the error if it failed.
 */
public class OAuth2LoginResult {

    private boolean mLoginAttemptTaken;
    private boolean mNewUser;
    private boolean mLoginSuccessful;
    private LoginError mLoginError;

    public void setLoginAttemptTaken(boolean loginAttemptTaken) {
        mLoginAttemptTaken = loginAttemptTaken;
    }

    public void setNewUser(boolean newUser) {
        mNewUser = newUser;
    }

    public void setLoginSuccessful(boolean loginSuccessful) {
        mLoginSuccessful = loginSuccessful;
    }

    public boolean isLoginSuccessful() {
        return mLoginSuccessful;
    }

    /**
     * @return the error parsed by {@link #parseLoginError(String, String)}, or null
     */
    public LoginError getLoginError() {
        return mLoginError;
    }

    /**
     * Reads "error" and "error_description" from the fragment of an error redirect, or from its
     * query when it has no fragment, e.g.
     * taroworks://authentication/success#error=access_denied&amp;error_description=end-user+denied+authorization.
     * Without both of them the error is the unexpected login error.
     *
     * @param url the redirect URL, still encoded
     * @param enc the encoding of its parameters
     */
    public void parseLoginError(String url, String enc) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        // Example: for the URL in the comment above, start is the index of '#'. If there is
        // neither '#' nor '?', indexOf gives -1 and the whole URL is split as parameters.
        int start = url.contains("#") ? url.indexOf('#') : url.indexOf('?');
        // Pairs are split before decoding, so an encoded '&' or '=' inside a key or value does not
        // break the split.
        for (String pair : url.substring(start + 1).split("&")) {
            int separator = pair.indexOf('=');
            // Splits each pair at its first '=', so a value containing '=' stays whole. Pairs with
            // no '=' or an empty key (separator 0) are skipped, and a repeated key keeps its last
            // value. URLDecoder turns '+' into a space, so end-user+denied+authorization becomes
            // "end-user denied authorization".
            if (separator > 0) {
                params.put(URLDecoder.decode(pair.substring(0, separator), enc),
                        URLDecoder.decode(pair.substring(separator + 1), enc));
            }
        }
        String error = params.get(LoginError.ERROR_KEY);
        String errorDescription = params.get(LoginError.ERROR_DESCRIPTION_KEY);
        // Both values are required; an error without a description gives the unexpected login
        // error.
        if (error != null && errorDescription != null) {
            mLoginError = new LoginError(error, errorDescription);
        } else {
            mLoginError = LoginError.createUnexpectedError();
        }
    }
}
