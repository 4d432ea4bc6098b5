/*
 * Stand-in for the app's server (the community server with its REST API and its OAuth 2.0 sign-in),
 * which can't be had here. A small working replacement on the JDK's com.sun.net.httpserver: it
 * answers each request from its data folder and stores every posted body in <data>/posted/.
 * Sign-in, token refresh, revoke and the authorize page are a plain stand-in (tokens live in
 * memory). The data folder layout is described in stubs/server/README.md.
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TaroServerStandIn {

    /** Same as Taro.getApiCommonPart(); kept here so the stand-in needs no app class. */
    private static final String API = "/services/apexrest/taroworks/";
    private static final String TOKEN_PATH = "/services/oauth2/token";
    private static final String REVOKE_PATH = "/services/oauth2/revoke";
    private static final String AUTHORIZE_PATH = "/services/oauth2/authorize";

    private static final String UTF_8 = "UTF-8";
    private static final String JSON = "application/json;charset=UTF-8";
    private static final String APK = "application/vnd.android.package-archive";

    private final File mDataDir;
    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final AtomicInteger mPostCounter;

    /** access token -> user, refresh token -> user. */
    private final Map<String, String> mAccessTokens = new HashMap<String, String>();
    private final Map<String, String> mRefreshTokens = new HashMap<String, String>();

    private TaroServerStandIn(int port, File dataDir) throws IOException {
        mDataDir = dataDir;
        File posted = new File(dataDir, "posted");
        posted.mkdirs();
        String[] postedFiles = posted.list();
        // Numbers go on from what an earlier run left, so nothing posted is overwritten.
        mPostCounter = new AtomicInteger(postedFiles == null ? 0 : postedFiles.length);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, JSON, errorJson("UNKNOWN_EXCEPTION", String.valueOf(e)));
                } finally {
                    exchange.close();
                }
            }
        });
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes any free port. */
    static TaroServerStandIn start(int port, File dataDir) throws IOException {
        return new TaroServerStandIn(port, dataDir);
    }

    /** Base URL without a trailing slash, e.g. http://127.0.0.1:8080. */
    String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Usage: TaroServerStandIn PORT DATA_FOLDER. Prints the base URL and serves until killed. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: TaroServerStandIn PORT DATA_FOLDER (port 0 = any free port)");
            System.exit(2);
        }
        TaroServerStandIn server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println(server.getUrl());
        System.out.flush();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());

        if (path.equals(TOKEN_PATH)) {
            store("oauth2-token", exchange, body);
            handleToken(exchange, parseForm(new String(body, UTF_8)));
        } else if (path.equals(REVOKE_PATH)) {
            store("oauth2-revoke", exchange, body);
            handleRevoke(exchange, new String(body, UTF_8));
        } else if (path.equals(AUTHORIZE_PATH)) {
            handleAuthorize(exchange, method, body);
        } else if (path.startsWith(API + "apk/")) {
            // The app fetches the new APK with no session headers.
            sendFile(exchange, new File(mDataDir, "apk/" + path.substring((API + "apk/").length())), APK);
        } else if (path.startsWith(API)) {
            handleApi(exchange, method, path.substring(API.length()), body);
        } else if (path.equals("/") && "GET".equals(method)) {
            // The server-URL check only needs the address to answer.
            send(exchange, 200, "text/plain;charset=UTF-8", "server stand-in".getBytes(UTF_8));
        } else {
            sendNotFound(exchange);
        }
    }

    // ---------------------------------------------------------------- OAuth 2.0 stand-in

    private void handleToken(HttpExchange exchange, Map<String, String> form) throws IOException {
        // The form's client_id and client_secret are never read here, whereas an OAuth 2.0 token
        // endpoint authenticates a confidential client before it issues tokens.
        String grantType = form.get("grant_type");
        if ("password".equals(grantType)) {
            String user = form.get("username");
            if (user != null && passwordMatches(user, form.get("password"))) {
                sendJson(exchange, 200, tokenJson(user, newSession(user)));
            } else {
                sendJson(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"authentication failure\"}");
            }
        } else if ("refresh_token".equals(grantType)) {
            String user;
            synchronized (this) {
                user = mRefreshTokens.get(form.get("refresh_token"));
            }
            if (user != null) {
                String accessToken = newToken();
                synchronized (this) {
                    mAccessTokens.put(accessToken, user);
                }
                sendJson(exchange, 200, tokenJson(user, new String[]{accessToken, null}));
            } else {
                sendJson(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"expired access/refresh token\"}");
            }
        } else {
            sendJson(exchange, 400, "{\"error\":\"unsupported_grant_type\",\"error_description\":\"grant type not supported\"}");
        }
    }

    /**
     * Revokes the session a token belongs to (access or refresh token), given as the form field
     * "token".
     */
    private void handleRevoke(HttpExchange exchange, String body) throws IOException {
        String token = parseForm(body).get("token");
        boolean revoked = false;
        synchronized (this) {
            String user = mAccessTokens.containsKey(token) ? mAccessTokens.get(token) : mRefreshTokens.get(token);
            if (user != null) {
                // All of the user's tokens go, so a sign-out also ends the refresh token.
                mAccessTokens.values().removeAll(Collections.singleton(user));
                mRefreshTokens.values().removeAll(Collections.singleton(user));
                revoked = true;
            }
        }
        if (revoked) {
            send(exchange, 200, null, new byte[0]);
        } else {
            // An unknown or missing token gets 400 unsupported_token_type here, unlike OAuth 2.0
            // token revocation, which answers 200 for a token it does not know.
            sendJson(exchange, 400, "{\"error\":\"unsupported_token_type\",\"error_description\":\"this token type is not supported\"}");
        }
    }

    /**
     * The browser sign-in: GET shows a user/password form, POST checks it and redirects to
     * redirect_uri with the tokens in the fragment, or with error parameters there on a wrong password.
     */
    private void handleAuthorize(HttpExchange exchange, String method, byte[] body) throws IOException {
        if ("POST".equals(method)) {
            Map<String, String> form = parseForm(new String(body, UTF_8));
            String redirectUri = form.get("redirect_uri");
            String user = form.get("username");
            String location;
            if (user != null && passwordMatches(user, form.get("password"))) {
                String[] tokens = newSession(user);
                // No state parameter is carried back in this redirect, whereas OAuth 2.0 requires
                // the authorization response to return state whenever the request held one.
                location = redirectUri + "#access_token=" + enc(tokens[0]) + "&refresh_token=" + enc(tokens[1])
                        + "&id=" + enc(identityUrl(user)) + "&instance_url=" + enc(getUrl()) + "&token_type=Bearer";
            } else {
                // The token (user-agent) flow carries its error in the fragment too.
                location = redirectUri + "#error=access_denied&error_description=" + enc("authentication failure");
            }
            exchange.getResponseHeaders().set("Location", location);
            send(exchange, 302, null, new byte[0]);
        } else {
            // Only redirect_uri is read: response_type and client_id are not checked and any
            // redirect address is taken, whereas an OAuth 2.0 authorization server checks them
            // against the registered client.
            String redirectUri = parseForm(exchange.getRequestURI().getRawQuery()).get("redirect_uri");
            if (redirectUri == null) {
                redirectUri = "";
            }
            String page = "<html><body><form method=\"post\" action=\"" + AUTHORIZE_PATH + "\">"
                    + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + redirectUri.replace("\"", "&quot;") + "\"/>"
                    + "<input type=\"text\" name=\"username\"/><input type=\"password\" name=\"password\"/>"
                    + "<input type=\"submit\" value=\"Log In\"/></form></body></html>";
            send(exchange, 200, "text/html;charset=UTF-8", page.getBytes(UTF_8));
        }
    }

    private boolean passwordMatches(String user, String password) throws IOException {
        Properties users = new Properties();
        File file = new File(mDataDir, "users.properties");
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                users.load(in);
            } finally {
                in.close();
            }
        }
        return password != null && password.equals(users.getProperty(user));
    }

    /** Returns {access token, refresh token} of a new session for the user. */
    private synchronized String[] newSession(String user) {
        String[] tokens = {newToken(), newToken()};
        mAccessTokens.put(tokens[0], user);
        mRefreshTokens.put(tokens[1], user);
        return tokens;
    }

    private String tokenJson(String user, String[] tokens) {
        StringBuilder json = new StringBuilder("{\"access_token\":\"").append(tokens[0]).append('"');
        if (tokens[1] != null) {
            json.append(",\"refresh_token\":\"").append(tokens[1]).append('"');
        }
        json.append(",\"id\":\"").append(identityUrl(user)).append('"')
                .append(",\"instance_url\":\"").append(getUrl()).append('"')
                .append(",\"token_type\":\"Bearer\"")
                .append(",\"issued_at\":\"").append(System.currentTimeMillis()).append("\"}");
        return json.toString();
    }

    private String identityUrl(String user) {
        return getUrl() + "/id/" + user;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The value of the Authorization header without its scheme ("Bearer ", "OAuth "). */
    private static String bearerToken(Headers headers) {
        String value = headers.getFirst("Authorization");
        if (value == null) {
            return null;
        }
        value = value.trim();
        int space = value.indexOf(' ');
        return space < 0 ? value : value.substring(space + 1).trim();
    }

    /**
     * The file "expire" in the data folder is a one-shot switch: the next API call finds it,
     * deletes it and drops every access token (refresh tokens stay), so that call answers 401.
     */
    private synchronized boolean isAuthorized(Headers headers) {
        File expire = new File(mDataDir, "expire");
        if (expire.exists()) {
            expire.delete();
            mAccessTokens.clear();
        }
        String token = bearerToken(headers);
        return token != null && mAccessTokens.containsKey(token);
    }

    // ---------------------------------------------------------------- API

    private void handleApi(HttpExchange exchange, String method, String endpoint, byte[] body) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        if (!isAuthorized(headers)) {
            send(exchange, 401, JSON, errorJson("INVALID_SESSION_ID", "Session expired or invalid"));
            return;
        }
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());

        if (endpoint.equals("surveysubmission")) {
            handleSurveySubmission(exchange, body);
            return;
        }
        if ("POST".equals(method)) {
            store(endpoint.replaceAll("[^A-Za-z0-9]", ""), exchange, body);
        }
        if (endpoint.equals("formList")) {
            sendFile(exchange, new File(mDataDir, "forms/" + query.get("id") + ".xml"), "text/xml;charset=UTF-8");
        } else if (endpoint.startsWith("cascadingSelect/")) {
            String id = endpoint.substring("cascadingSelect/".length());
            sendFile(exchange, new File(mDataDir, "cascadingSelects/" + id + ".csv"), "text/csv;charset=UTF-8");
        } else if (endpoint.equals("resources/")) {
            sendResource(exchange, headers.getFirst("resourceId"));
        } else if (endpoint.equals("appupdate")) {
            // The APK address depends on the port, so the file writes it as {baseUrl}.
            File file = new File(mDataDir, "appupdate.json");
            if (file.exists()) {
                String json = new String(Files.readAllBytes(file.toPath()), UTF_8).replace("{baseUrl}", getUrl());
                sendJson(exchange, 200, json);
            } else {
                sendNotFound(exchange);
            }
        } else {
            // jobtemplates, formDetails/, scoring/, jobs, performance: <endpoint>.json
            String name = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
            sendFile(exchange, new File(mDataDir, name + ".json"), JSON);
        }
    }

    /**
     * The instance XML comes first (stage "init" when media follow, no stage when it is alone) and
     * gets a new submission id; each media file then comes with stage "media", the same
     * submissionId, its filename and "last" on the final one. Every answer carries the submission
     * id in a response header, and its body is surveysubmission.json.
     */
    private void handleSurveySubmission(HttpExchange exchange, byte[] body) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String submissionId = headers.getFirst("submissionId");
        if (!"media".equals(headers.getFirst("stage")) || submissionId == null) {
            submissionId = "sub" + newToken().substring(0, 12);
        }
        store("surveysubmission-" + submissionId, exchange, body);
        exchange.getResponseHeaders().set("submissionId", submissionId);
        sendFile(exchange, new File(mDataDir, "surveysubmission.json"), JSON);
    }

    /** Serves resources/<id>.<ext>; the content type follows the extension. */
    private void sendResource(HttpExchange exchange, String resourceId) throws IOException {
        File dir = new File(mDataDir, "resources");
        File[] files = dir.listFiles();
        if (files != null && resourceId != null) {
            for (File file : files) {
                if (file.getName().startsWith(resourceId + ".")) {
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    sendFile(exchange, file, type == null ? "application/octet-stream" : type);
                    return;
                }
            }
        }
        sendNotFound(exchange);
    }

    /**
     * Writes posted/<NNNN>-<name>.body and posted/<NNNN>-<name>.headers (one "Name: value" a line).
     */
    private void store(String name, HttpExchange exchange, byte[] body) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            return;
        }
        File posted = new File(mDataDir, "posted");
        posted.mkdirs();
        String prefix = String.format("%04d-%s", mPostCounter.incrementAndGet(), name);
        StringBuilder headerText = new StringBuilder();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            for (String value : header.getValue()) {
                headerText.append(header.getKey()).append(": ").append(value).append('\n');
            }
        }
        write(new File(posted, prefix + ".headers"), headerText.toString().getBytes(UTF_8));
        write(new File(posted, prefix + ".body"), body);
    }

    // ---------------------------------------------------------------- helpers

    /** An answer file's place may hold <name>.error.json instead: the server's error list, sent with 400. */
    private void sendFile(HttpExchange exchange, File file, String contentType) throws IOException {
        File error = new File(file.getPath() + ".error.json");
        if (file.isFile()) {
            send(exchange, 200, contentType, Files.readAllBytes(file.toPath()));
        } else if (error.isFile()) {
            send(exchange, 400, JSON, Files.readAllBytes(error.toPath()));
        } else {
            sendNotFound(exchange);
        }
    }

    /** The server's own 404 answer names the request's path, which the app shows as the missing service. */
    private void sendNotFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, JSON, errorJson("NOT_FOUND",
                "No HTTP resource was found that matches the request URI '" + exchange.getRequestURI().getPath() + "'."));
    }

    private static byte[] errorJson(String code, String message) throws UnsupportedEncodingException {
        String json = "[{\"errorCode\":\"" + code + "\",\"message\":\""
                + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}]";
        return json.getBytes(UTF_8);
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, JSON, json.getBytes(UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static Map<String, String> parseForm(String text) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return map;
    }

    private static String enc(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    private static void write(File file, byte[] bytes) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
