/*
 * Tests sign-in and token handling against TestServer, a JUnit rule that serves HTTP on a local
 * port. Tests steer the server through files such as users.properties and expire, and read the
 * requests it received through posted(). AuthorizationManager's password and OAuth logins store
 * the server URL, the user and the tokens in the Taro singleton. Later calls through
 * PerformanceNetService and OAuth2WebAgentDecorator read these values back. An unreachable server
 * is made by binding a ServerSocket to port 0 and closing it, and a raw socket thread checks that
 * request bodies are sent whole on every attempt.
 */
package org.aldevan.taro.netServices.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.exceptions.WebContinuousOperationFailureException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.netServices.PerformanceNetService;
import org.aldevan.taro.network.AttemptsRepeatingWebAgentDecorator;
import org.aldevan.taro.network.OAuth2WebAgentDecorator;
import org.aldevan.taro.network.SimpleWebAgent;
import org.aldevan.taro.network.WebUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.TestServer;

@RunWith(RobolectricTestRunner.class)
public class ServerSignInTest {

    /**
     * The account the tests sign in with successfully, always paired with the password "secret".
     */
    private static final String USER = "agent@example.org";

    @Rule
    public final TestServer mServer = new TestServer();

    /**
     * The app singleton that login writes to; the tests read the stored URL, user and tokens from
     * it.
     */
    private final Taro mTaro = Taro.getInstance();

    @Test
    public void signInStoresTheTokenUrlAndUser() throws Exception {
        // The URL is given with a trailing "/", and the next line expects it stored without one.
        assertTrue(new AuthorizationManager().login(USER, "secret".toCharArray(), mServer.getUrl() + "/").isSuccess());

        assertEquals(mServer.getUrl(), mTaro.getServerURL());
        assertEquals(USER, mTaro.getPreferenceString("username"));
        // The stored token is the one the server issued: an API call with it goes through.
        assertEquals("Farm visits", new PerformanceNetService().downloadPerformanceItems().getTargets().get(0).getTargetName());
    }

    @Test
    public void signingInAgainKeepsTheLocalDataAndAnotherUserClearsIt() throws Exception {
        assertTrue(new AuthorizationManager().login(USER, "secret".toCharArray(), mServer.getUrl()).isSuccess());
        // A file in the forms folder stands for the user's local data; whether it still exists
        // after each login shows whether that data was cleared.
        File form = new File(Taro.FORMS_PATH, "SV0001.xml");
        assertTrue(form.createNewFile());

        assertTrue(new AuthorizationManager().login(USER, "secret".toCharArray(), mServer.getUrl()).isSuccess());
        assertTrue(form.exists());
        // The same server typed with a trailing "/", and another user's mistyped password, keep it too.
        assertTrue(new AuthorizationManager().login(USER, "secret".toCharArray(), mServer.getUrl() + "/").isSuccess());
        assertTrue(form.exists());
        assertFalse(new AuthorizationManager().login("other@example.org", "wrong".toCharArray(), mServer.getUrl()).isSuccess());
        assertTrue(form.exists());

        // Appending a second account to the server's users file lets the other user sign in; a
        // successful sign-in as a different user deletes the form file.
        Files.write(mServer.file("users.properties").toPath(), "other@example.org=secret\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
        assertTrue(new AuthorizationManager().login("other@example.org", "secret".toCharArray(), mServer.getUrl()).isSuccess());
        assertFalse(form.exists());
    }

    @Test
    public void aWrongPasswordAndAnUnreachableUrlEndInTheAppsErrors() throws IOException {
        AuthRequestResult wrongPassword = new AuthorizationManager().login(USER, "wrong".toCharArray(), mServer.getUrl());
        assertFalse(wrongPassword.isSuccess());
        // A rejected password comes back as a failed result that carries the app's error code, not
        // as an exception.
        assertEquals("10001", wrongPassword.getResponse().getResponseError().getErrors().get(0).getErrorCode());

        // Binding port 0 takes a free port, and closing it leaves a port that refuses connections,
        // so the login fails at connect time.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AuthRequestResult unreachable = new AuthorizationManager().login(USER, "secret".toCharArray(),
                "http://127.0.0.1:" + closed.getLocalPort());
        assertFalse(unreachable.isSuccess());
        // A connection failure is reported with a different error code from a rejected password.
        assertEquals("80000", unreachable.getResponse().getResponseError().getErrors().get(0).getErrorCode());
        // The sign-in page redirects a wrong password with its error in the fragment.
        OAuth2LoginResult denied = new AuthorizationManager().loginWithOAuth(signInOnTheServerPage("wrong"), mServer.getUrl());
        assertFalse(denied.isLoginSuccessful());
        assertEquals("access_denied", denied.getLoginError().getError());
        // After the failed attempts above, no user counts as logged in.
        assertFalse(new AuthorizationManager().isUserLoggedIn());
    }

    @Test
    public void anExpiredTokenIsRefreshedOnce() throws Exception {
        // An OAuth login through the server's page, so that both an access token and a refresh
        // token are stored.
        assertTrue(new AuthorizationManager().loginWithOAuth(signInOnTheServerPage(), mServer.getUrl()).isLoginSuccessful());
        String accessToken = mTaro.getSessionToken();
        assertTrue(mServer.file("expire").createNewFile());

        // The call meets the expired token, and the decorator refreshes it and retries, so the
        // data still arrives.
        assertEquals("Farm visits", new PerformanceNetService().downloadPerformanceItems().getTargets().get(0).getTargetName());

        assertNotEquals(accessToken, mTaro.getSessionToken());
        List<String> tokenRequests = mServer.posted("oauth2-token");
        // Exactly one token request is made, and it is a refresh_token grant: the refresh is not
        // repeated.
        assertEquals(1, tokenRequests.size());
        assertTrue(tokenRequests.get(0).contains("grant_type=refresh_token"));
    }

    @Test
    public void aRefreshThatCannotReachTheServerKeepsTheTokens() throws Exception {
        assertTrue(new AuthorizationManager().loginWithOAuth(signInOnTheServerPage(), mServer.getUrl()).isLoginSuccessful());
        String refreshToken = mTaro.getRefreshToken();
        assertTrue(mServer.file("expire").createNewFile());
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // With the community URL at a closed port, the token refresh cannot be sent.
        mTaro.setCommunityUrl("http://127.0.0.1:" + closed.getLocalPort());

        try {
            new OAuth2WebAgentDecorator(new SimpleWebAgent()).sendGetRequest(
                    new URL(mServer.getUrl() + "/services/apexrest/taroworks/performance"), WebUtils.getRequestHeaders(), String.class);
            fail();
        } catch (WebOperationException e) {
            // the token request could not be sent
        }
        // A refresh that failed leaves the stored refresh token unchanged, so a later attempt can
        // still use it.
        assertEquals(refreshToken, mTaro.getRefreshToken());
    }

    @Test
    public void theRetryDecoratorSendsTheWholeBodyEachTimeAndGivesUpAfterItsCount() throws Exception {
        // A local server that drops every request. bodies is a CopyOnWriteArrayList because the
        // server thread adds to it while the test thread reads it.
        final ServerSocket dropping = new ServerSocket(0);
        final List<String> bodies = new CopyOnWriteArrayList<String>();
        new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Reads a request's body, then drops the connection unanswered.
                        Socket socket = dropping.accept();
                        // ISO-8859-1 maps every byte to one char, so the Content-Length in bytes
                        // equals the number of chars to read.
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                        int length = 0;
                        // Reads header lines up to the blank line and takes Content-Length
                        // case-insensitively; if the header is missing, the length stays 0 and the
                        // body is empty.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                            if (line.toLowerCase().startsWith("content-length:")) {
                                length = Integer.parseInt(line.substring("content-length:".length()).trim());
                            }
                        }
                        char[] body = new char[length];
                        int read = 0;
                        // A read call may return fewer chars than asked for, so reading repeats
                        // until length chars have arrived or the stream ends.
                        for (int n = 0; n != -1 && read < length; read += n) {
                            n = in.read(body, read, length - read);
                        }
                        bodies.add(new String(body, 0, read));
                        socket.close();
                    }
                } catch (IOException e) {
                    // closed by the test
                }
            }
        }.start();
        // With this decorator, each call reaches the server three times, as the bodies asserted
        // below show.
        AttemptsRepeatingWebAgentDecorator agent = new AttemptsRepeatingWebAgentDecorator(new SimpleWebAgent(), 3, 10, 2);
        URL url = new URL("http://127.0.0.1:" + dropping.getLocalPort() + "/");

        try {
            // The body is given as a stream, yet each of the three attempts arrives with the full
            // "body".
            agent.sendPostRequest(url, WebUtils.getEmptyHeaders(), new ByteArrayInputStream("body".getBytes("UTF-8")), String.class);
            fail();
        } catch (WebOperationException e) {
            // The first call that uses up its attempts throws a plain WebOperationException, not
            // the continuous-failure subtype.
            assertFalse(e instanceof WebContinuousOperationFailureException);
        }
        assertEquals(Arrays.asList("body", "body", "body"), bodies);
        try {
            // A second exhausted call in a row, this time with a String body, throws the
            // continuous-failure exception, which brings the total to six bodies.
            agent.sendPostRequest(url, WebUtils.getEmptyHeaders(), "body", String.class);
            fail();
        } catch (WebContinuousOperationFailureException e) {
            // the second call in a row that used up its attempts
        }
        assertEquals(6, bodies.size());
        // A stream that tells only part of its length by available() is sent whole as well.
        try {
            // SequenceInputStream.available() reports only the bytes left in its current
            // sub-stream (2 here), but the server must still receive all four bytes.
            new SimpleWebAgent().sendPostRequest(url, WebUtils.getEmptyHeaders(), new SequenceInputStream(
                    new ByteArrayInputStream("bo".getBytes("UTF-8")), new ByteArrayInputStream("dy".getBytes("UTF-8"))), String.class);
            fail();
        } catch (WebOperationException e) {
            // dropped unanswered
        }
        assertEquals("body", bodies.get(6));
        // Closing the socket makes accept throw IOException, which ends the server thread.
        dropping.close();
    }

    @Test
    public void signOutClearsTheUsersData() throws Exception {
        AuthorizationManager authorizationManager = new AuthorizationManager();
        assertTrue(authorizationManager.loginWithOAuth(signInOnTheServerPage(), mServer.getUrl()).isLoginSuccessful());

        // Logout clears the refresh token to an empty string and posts once to the revoke
        // endpoint.
        assertTrue(authorizationManager.logout().isSuccess());

        assertFalse(authorizationManager.isUserLoggedIn());
        assertEquals("", mTaro.getRefreshToken());
        assertEquals(1, mServer.posted("oauth2-revoke").size());
    }

    /** What the sign-in page in the app's browser does: posts the user's form and gets the redirect. */
    private String signInOnTheServerPage() throws IOException {
        return signInOnTheServerPage("secret");
    }

    /**
     * Posts the login form straight to the authorize endpoint and returns the Location header: the
     * redirect URI the app would receive, which carries the error when the password is wrong.
     */
    private String signInOnTheServerPage(String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mServer.getUrl() + "/services/oauth2/authorize").openConnection();
        // Redirects are not followed, so the 302 response and its Location header can be read
        // instead of a request being made to the custom scheme.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(("username=" + URLEncoder.encode(USER, "UTF-8") + "&password=" + password + "&redirect_uri="
                + URLEncoder.encode("taroworks://authentication/success", "UTF-8")).getBytes("UTF-8"));
        out.close();
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }
}
