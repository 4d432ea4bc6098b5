/*
 * Defines the operations every agent layer offers: typed GET and POST calls that return a
 * Response, file downloads, raw streaming connections, and resolving API paths against the
 * signed-in server. newWebAgent stacks the layers, so a call enters the OAuth 2.0 decorator first,
 * passes through the repeating decorator, and reaches SimpleWebAgent last. readBody lets a layer
 * turn a one-shot request stream into bytes that it can send again.
 */
package org.aldevan.taro.network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.utilities.IOUtils.IOUtils;

/**
 * Sends the app's requests to the server. {@link SimpleWebAgent} does the HTTP work and the
 * decorators add token refreshing and retries around it.
 */
public abstract class WebAgent {

    /**
     * Builds the agent that the net services use: OAuth 2.0 token refreshing over repeated
     * attempts over the plain HTTP agent.
     */
    public static WebAgent newWebAgent() {
        // Each call builds a new stack of three new agents, so no agent instance is shared between
        // net services.
        return new OAuth2WebAgentDecorator(new AttemptsRepeatingWebAgentDecorator(new SimpleWebAgent()));
    }

    public abstract void stopConnectionIfPossible();

    /**
     * @param absoluteApiUrl path on the server, starting with "/"
     * @return the server URL the user signed in to, followed by the path
     */
    public abstract URL getServerURL(String absoluteApiUrl) throws MalformedURLException;

    /**
     * The untyped variant; the typed overloads below deserialize the body into responseType.
     */
    public abstract Response sendGetRequest(URL url, Map<String, String> headers) throws WebOperationException, WebAuthorizationException;

    public abstract <T> Response<T> sendGetRequest(URL url, Map<String, String> headers, Class<T> responseType) throws WebOperationException, WebAuthorizationException;

    public abstract <T> Response<T> sendPostRequest(URL url, Map<String, String> headers, Class<T> responseType) throws WebOperationException, WebAuthorizationException;

    public abstract <T> Response<T> sendPostRequest(URL url, Map<String, String> headers, String content, Class<T> responseType) throws WebOperationException, WebAuthorizationException;

    public abstract <T> Response<T> sendPostRequest(URL url, Map<String, String> headers, InputStream content, Class<T> responseType) throws WebOperationException, WebAuthorizationException;

    /**
     * The returned connection belongs to the caller, who reads it and disconnects it.
     */
    public abstract HttpURLConnection sendRequestWithOutputStreaming(URL url) throws WebOperationException;

    public abstract HttpURLConnection sendRequestWithOutputStreaming(URL url, Map<String, String> headers) throws WebOperationException;

    /**
     * The agent reads the body stream while sending. AuthenticationNetService passes a
     * ByteArrayInputStream of the url-encoded form here.
     */
    public abstract HttpURLConnection sendRequestWithOutputStreaming(URL url, Map<String, String> headers, InputStream body) throws WebOperationException;

    public abstract Response downloadFile(URL url, Map<String, String> headers, File file) throws WebOperationException, WebAuthorizationException;

    /**
     * Reads a request body whole: a stream is used up by the first request that reads it, and its
     * available() need not tell its full length. A null body stays null.
     */
    protected static byte[] readBody(InputStream body) throws WebOperationException {
        // Null means there is no body, and it is passed through so that callers can send requests
        // without one.
        if (body == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Reads the stream to its end, so the caller's stream cannot be read again afterwards;
            // the returned bytes are what gets reused.
            IOUtils.copyStreams(body, bytes);
        } catch (IOException e) {
            throw new WebOperationException(e);
        }
        return bytes.toByteArray();
    }
}
