/*
 * Signs in to a community with OAuth 2.0 in two stages that share one screen. First the typed URL
 * is checked offline by URLValidator and then online by UrlServerValidatorAsyncTask, whose answer
 * comes back in onTaskCompleted. Then the URL form is hidden and a WebView loads the authorize
 * page with response_type=token. OAuthWebViewClient catches the navigation to REDIRECT_URI and
 * passes the whole redirect URL to onSignInRedirect. mCommunityUrl is set before the check starts
 * and is read again when the page opens and when the redirect arrives, so both later steps use the
 * URL that passed the check.
 */
package org.aldevan.taro.activities.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.DashboardActivity;
import org.aldevan.taro.activities.TaroActivity;
import org.aldevan.taro.async.asynctasks.UrlServerValidatorAsyncTask;
import org.aldevan.taro.async.listeners.ActivityGoesToBackgroundListener;
import org.aldevan.taro.async.listeners.AsyncTaskListener;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.model.errors.LoginError;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.netServices.authorization.AuthenticationNetService;
import org.aldevan.taro.netServices.authorization.AuthorizationManager;
import org.aldevan.taro.netServices.authorization.OAuth2LoginResult;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;
import org.aldevan.taro.validators.URLValidator;

/**
 * The community (OAuth 2.0) sign-in: asks for the community URL, checks that the server answers
 * (UrlServerValidatorAsyncTask), then shows the community's sign-in page. The page's redirect
 * carries the tokens, which {@link AuthorizationManager#loginWithOAuth(String, String)} stores;
 * then the dashboard syncs.
 */
public class OAuthUrlSettingActivity extends TaroActivity implements AsyncTaskListener, ActivityGoesToBackgroundListener {

    private static final String AUTHORIZE_PATH = "/services/oauth2/authorize";
    /**
     * Sent, URL-encoded, as redirect_uri and also matched by prefix in shouldOverrideUrlLoading,
     * so both uses rely on this one value; if the server redirected anywhere else, the sign-in
     * would never be caught.
     */
    private static final String REDIRECT_URI = "taroworks://authentication/success";

    private EditText mCommunityUrlEditText;
    private View mUrlSettingLayout;
    private WebView mWebView;

    /**
     * The community URL being checked or signed in to, normalized by URLValidator.
     */
    private String mCommunityUrl;

    /**
     * Set to true in onPause and to false in onResume, and reported through isActivityInBackground
     * as the ActivityGoesToBackgroundListener contract requires.
     */
    private boolean mActivityInBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oauth_url_setting_view);

        RobotoFontsUtil.setRobotoFont(findViewById(R.id.headerLabel), RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.cancelButton), RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.continueButton), RobotoFonts.ROBOTO_BOLD);

        mUrlSettingLayout = findViewById(R.id.urlSettingLayout);
        mCommunityUrlEditText = (EditText) findViewById(R.id.communityUrlEditText);
        RobotoFontsUtil.setRobotoFont(mCommunityUrlEditText, RobotoFonts.ROBOTO_REGULAR);

        mWebView = (WebView) findViewById(R.id.oauthWebView);
        // The custom client is what routes the redirect to onSignInRedirect; without it the
        // WebView would never hand the redirect to this activity.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new OAuthWebViewClient());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityInBackground = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityInBackground = true;
    }

    /**
     * From the sign-in page, back returns to the URL.
     */
    @Override
    public void onBackPressed() {
        // The WebView's visibility is the only record of which stage is showing. showUrlSetting
        // also stops any page that is still loading.
        if (mWebView.getVisibility() == View.VISIBLE) {
            showUrlSetting();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean isActivityInBackground() {
        return mActivityInBackground;
    }

    public void onContinue(View view) {
        onContinueCallback();
    }

    public void onBack(View view) {
        finish();
    }

    /**
     * Checks the entered URL and, if the server answers, opens its sign-in page. Also the retry of
     * the error dialogs.
     */
    public void onContinueCallback() {
        // A URL that fails the offline check gets the same server-not-found dialog as a server
        // that doesn't answer, and no network request is made.
        URLValidator.URLValidationResult validation = URLValidator.validateServerURL(mCommunityUrlEditText.getText().toString());
        if (!validation.isURLValid()) {
            buildErrorDialog(Arrays.asList(ResponseError.getSFServerNotFoundError()));
            return;
        }

        mCommunityUrl = validation.getUrl();
        // onTaskCompleted dismisses this dialog by PROGRESS_DIALOG_TAG before it reads the result.
        buildProgressDialogWithCustomMessage(getString(R.string.checking_server_url));
        new UrlServerValidatorAsyncTask(this, this).execute(mCommunityUrl);
    }

    /**
     * The server check's answer: a Response with the status code, or with the error.
     */
    @Override
    public void onTaskCompleted(Object... results) {
        // If the screen closed while the check ran, no dialog or page is opened on it.
        if (isFinishing()) {
            return;
        }
        dismissNamedDialog(PROGRESS_DIALOG_TAG);

        Response response = (Response) results[0];
        int statusCode = response.basic().getStatusCode();
        // Errors are checked first, so a failed request never reaches the status test. Any status
        // from 200 to 399 passes: 200 or 302 opens the page, while 404 or 500 shows
        // server-not-found.
        if (response.hasErrors()) {
            buildErrorDialog(Arrays.asList(response.getResponseError()));
        } else if (statusCode < 200 || statusCode >= 400) {
            buildErrorDialog(Arrays.asList(ResponseError.getSFServerNotFoundError()));
        } else {
            openSignInPage();
        }
    }

    private void openSignInPage() {
        String signInUrl;
        try {
            // The redirect URI goes through URLEncoder, so the query carries it as
            // taroworks%3A%2F%2Fauthentication%2Fsuccess. The path is appended to mCommunityUrl
            // exactly as URLValidator returned it.
            signInUrl = mCommunityUrl + AUTHORIZE_PATH + "?response_type=token&client_id="
                    + AuthenticationNetService.CLIENT_ID + "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8, so this branch is not expected to run; it is wrapped as an
            // unchecked TaroException.
            throw new TaroException(e);
        }

        mTaroLogger.logAction(mTag, "Opening the sign-in page of " + mCommunityUrl);
        mUrlSettingLayout.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        mWebView.loadUrl(signInUrl);
    }

    private void showUrlSetting() {
        // Stopping the load keeps the hidden WebView from finishing the page or redirecting in the
        // background after the user goes back.
        mWebView.stopLoading();
        mWebView.setVisibility(View.GONE);
        mUrlSettingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A successful sign-in goes to the dashboard, which syncs; a sign-in error shows the error.
     */
    private void onSignInRedirect(String url) {
        // Runs from the WebView callback. The redirect URL, which carries the token fragment, is
        // paired with the community URL that was checked.
        OAuth2LoginResult loginResult = new AuthorizationManager().loginWithOAuth(url, mCommunityUrl);

        if (loginResult.isLoginSuccessful()) {
            Intent intent = new Intent(this, DashboardActivity.class);
            // With CLEAR_TOP, an existing dashboard deeper in the stack has the screens above it
            // removed and, because SINGLE_TOP is not set, it is re-created, so the startSyncTask
            // extra reaches a fresh instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("startSyncTask", true);
            startActivity(intent);
            // Finishing removes the sign-in screen, so back from the dashboard doesn't return
            // here.
            finish();
        } else {
            // The URL form is shown again before the dialog, so the user can retry or edit the
            // URL.
            showUrlSetting();
            LoginError loginError = loginResult.getLoginError();
            // A missing LoginError falls back to the generic something-went-wrong dialog.
            if (loginError != null) {
                buildErrorDialog(Arrays.asList(loginError.internationalize(this).toResponseError()));
            } else {
                buldSomethingWentWrongDialog();
            }
        }
    }

    private class OAuthWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A prefix match, so the redirect still matches with the token fragment or query
            // attached. Returning true stops the WebView from loading the custom scheme, while
            // returning false lets every other page of the sign-in flow load normally.
            if (url.startsWith(REDIRECT_URI)) {
                onSignInRedirect(url);
                return true;
            }
            return false;
        }
    }
}
