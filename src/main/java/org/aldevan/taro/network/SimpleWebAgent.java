/*
 * Sends HTTP GET and POST requests over HttpURLConnection and then either deserializes the reply
 * through TaroResponseHandler, hands the open connection back, or streams the reply into a file.
 * Every public request method funnels into sendRequestWithOutputStreamingDelegate. That method
 * opens the connection, applies timeouts and merged headers, installs a custom TLS socket factory
 * for API 19 HTTPS connections, and writes the body. A null body leaves the request as GET, while
 * any non-null body, even an empty one, makes it a POST. The deserializing path closes the request
 * stream and disconnects in finally blocks, whereas the streaming methods leave the connection for
 * the caller to read and disconnect.
 */
package org.aldevan.taro.network;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.utilities.IOUtils.IOUtils;
import org.aldevan.taro.utilities.OutputStreamDecorator;

/**
 * SimpleWebAgent is used to send post/get requests with specified url.
 *
 * Note that right behaviour of SimpleWebAgent is dependent on Taro.isRunningGingerbreadVersion method, that identifies whether
 * specified android version is lower then ICS.
 * If android version is ICS or upper, android framework manages Content-Length header, in case of gingerbread version, SimpleWebAgent sets this value itself.
 *
 */
public class SimpleWebAgent extends WebAgent {

    protected final TaroLogger mTaroLogger;
    /**
     * Connect timeout in milliseconds (30 s); the read timeout is set to twice this, 60 s.
     */
    private static final int CONNECTION_TIMEOUT = 30000;
    private static final String HTTP_POST = "POST";
    /**
     * Android API level 19; only connections opened on exactly this level get the custom TLS
     * socket factory.
     */
    private static final int KITKAT_VERSION_CODE = 19;

    /**
     * The tag uses the WebAgent name, not SimpleWebAgent, so log lines from this class are tagged
     * as WebAgent.
     */
    private static final String TAG = WebAgent.class.getSimpleName();

    /**
     * Reads the logger from the Taro singleton, so Taro.getInstance() must already be usable when
     * an agent is constructed.
     */
    public SimpleWebAgent() {
        mTaroLogger = Taro.getInstance().getTaroLogger();
    }

    /**
     * Cancellation is not supported; the call only logs, and any running request continues.
     */
    @Override
    public void stopConnectionIfPossible() {
        mTaroLogger.logAction("Connection cannot be stopped. " + SimpleWebAgent.class.getSimpleName()+
                                        " is not able to stop connection.");
    }

    @Override
    public URL getServerURL(String absoluteApiUrl) throws MalformedURLException {
        // Plain string concatenation joins the server URL and the API path exactly as given, so
        // the slash between them must already be in one of the two parts.
        return new URL(Taro.getInstance().getServerURL() + absoluteApiUrl);
    }

    @Override
    public Response sendGetRequest(URL url, Map<String, String> headers) throws WebOperationException, WebAuthorizationException {
        // A null response type means the body is closed unread and the Response carries null data.
        return sendGetRequest(url, headers, null);
    }

    @Override
    public <T> Response<T> sendGetRequest(URL url, Map<String, String> headers, Class<T> responseType) throws WebOperationException, WebAuthorizationException {
        // The cast picks the InputStream overload; a null stream means no method or body is set,
        // so the connection stays a GET.
        return sendRequestWithDeserializationDelegate(url, headers, (InputStream) null, responseType);
    }

    @Override
    public <T> Response<T> sendPostRequest(URL url, Map<String, String> headers, Class<T> responseType) throws WebOperationException {
        // An empty string still counts as a body, so this sends a POST with no bytes and, on
        // Gingerbread, an explicit Content-Length of 0.
        return sendRequestWithDeserializationDelegate(url, headers, "", responseType);
    }

    @Override
    public <T> Response<T> sendPostRequest(URL url, Map<String, String> headers, String content, Class<T> responseType) throws WebOperationException {
        return sendRequestWithDeserializationDelegate(url, headers, content, responseType);
    }

    @Override
    public <T> Response<T> sendPostRequest(URL url, Map<String, String> headers, InputStream content, Class<T> responseType) throws WebOperationException {
        return sendRequestWithDeserializationDelegate(url, headers, content, responseType);
    }

    /**
     * Returns the configured connection without reading the reply; the caller owns it and must
     * read the response and disconnect.
     */
    @Override
    public HttpURLConnection sendRequestWithOutputStreaming(URL url) throws WebOperationException {
        return sendRequestWithOutputStreamingDelegate(url, null, null);
    }

    @Override
    public HttpURLConnection sendRequestWithOutputStreaming(URL url, Map<String, String> headers) throws WebOperationException {
        return sendRequestWithOutputStreamingDelegate(url, headers, null);
    }

    @Override
    public HttpURLConnection sendRequestWithOutputStreaming(URL url, Map<String, String> headers, InputStream body) throws WebOperationException {
        return sendRequestWithOutputStreamingDelegate(url, headers, body);
    }

    /**
     * Downloads without a stream decorator; the target file is truncated and filled with the reply
     * body on success.
     */
    @Override
    public Response downloadFile(URL url, Map<String, String> headers, File file) throws WebOperationException {
        return downloadFileDelegate(url, headers, file, null);
    }

    /**
     * getBytes() encodes with the platform default charset. The inner overload already closes the
     * stream, and closing a ByteArrayInputStream a second time has no effect.
     */
    protected  <T> Response<T> sendRequestWithDeserializationDelegate(URL url, Map<String, String> headers, String content, Class<T> responseType) throws WebOperationException {
        InputStream requestBody = null;
        try {
            requestBody = new ByteArrayInputStream(content.getBytes());
            return sendRequestWithDeserializationDelegate(url, headers, requestBody, responseType);

        } finally {
            try {
                if (requestBody != null) {
                    requestBody.close();
                }
            } catch (IOException e) {
                throw new WebOperationException(e);
            }
        }
    }

    /**
     * Sends the request, then lets a TaroResponseHandler read the status, headers and body before
     * the finally block closes the request stream and disconnects. The connection never leaves
     * this method, so the Response must hold everything the caller needs.
     */
    protected <T> Response<T> sendRequestWithDeserializationDelegate(URL url, Map<String, String> headers, InputStream requestBody, Class<T> responseType) throws WebOperationException {
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = sendRequestWithOutputStreamingDelegate(url, headers, requestBody);
            TaroResponseHandler<T> taroResponseHandler = new TaroResponseHandler<T>(responseType);
            return taroResponseHandler.handle(httpURLConnection);

        } finally {
            try {
                if (requestBody != null) {
                    requestBody.close();
                }
                if(httpURLConnection !=null){
                    httpURLConnection.disconnect();
                }
            } catch (IOException e) {
                // A failure while closing the request stream becomes a WebOperationException and
                // replaces whatever the try block returned or threw.
                throw new WebOperationException(e);
            }
        }
    }

    /**
     * URLConnection contacts the server only when output or the response is requested, so timeouts
     * and headers must be set before the body is written.
     */
    protected HttpURLConnection sendRequestWithOutputStreamingDelegate(URL url, Map<String, String> headers, InputStream body) throws WebOperationException {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(CONNECTION_TIMEOUT * 2);
            // addHeaders changes and returns the same object, so the reassignment keeps the same
            // connection.
            urlConnection = addHeaders(urlConnection, headers);

            // If building the custom factory fails, the error is only logged and the platform's
            // default socket factory stays in place.
            if(Build.VERSION.SDK_INT == KITKAT_VERSION_CODE && urlConnection instanceof HttpsURLConnection){
                try {
                    ((HttpsURLConnection) urlConnection)
                            .setSSLSocketFactory(TaroWorksTLSSocketFactory.getInstance());
                } catch (KeyManagementException e) {
                    mTaroLogger.logAction(TAG, "Creating custom SSL socket factory failed: " + e.getMessage());
                } catch (NoSuchAlgorithmException e) {
                    mTaroLogger.logAction(TAG, "Creating custom SSL socket factory failed: " + e.getMessage());
                }
            }

            if(body != null){
                // Any non-null body, empty or not, makes this a POST.
                urlConnection.setRequestMethod(HTTP_POST);
                // The body is read whole first, and its length is the one sent: fixed-length mode
                // expects exactly that many bytes to be copied.
                byte[] content = readBody(body);
                // For example, a 12-byte body sets fixed-length mode to 12 and copies those 12
                // bytes; getOutputStream is the point where the request is actually sent.
                if(content.length > 0){
                    urlConnection.setDoOutput(true);
                    urlConnection.setFixedLengthStreamingMode(content.length);
                    IOUtils.copyStreams(new ByteArrayInputStream(content), urlConnection.getOutputStream());
                }else{
                    // On Gingerbread this sends "Content-Length: 0" for an empty POST body.
                    addContentLengthPropertyForGingerbreadAndLower(urlConnection,content.length);
                }
            }


            // The response is not read here; the status and body are fetched later by
            // TaroResponseHandler or by the caller.
            return urlConnection;
        } catch (IOException e) {
            throw new WebOperationException(e);
        }
    }

    /**
     * Creates the target file and its parent directories, then lets TaroResponseHandler copy the
     * body into the file only when the response is successful. On failure the file is left
     * existing but empty, and an error Response is returned.
     */
    protected Response downloadFileDelegate(URL url,Map<String, String> headers,File file,OutputStreamDecorator streamDecorator) throws WebOperationException{
        // With a null body nothing is written, so the server is first contacted later, inside
        // handleStream, after the file has been created.
        HttpURLConnection urlConnection =sendRequestWithOutputStreamingDelegate(url,headers,null);
        OutputStream outputStream = null;
        try {
            // getParentFile() returns null for a bare file name with no directory part, so file
            // must carry a parent path.
            if(!file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }

            try {
                // createNewFile returns false for an existing file, and that result is ignored;
                // FileOutputStream then truncates the file to zero length.
                file.createNewFile();
                if(streamDecorator != null){
                    // The wrapper is what gets closed in the finally block, so it must pass close
                    // on to the underlying file stream.
                    outputStream = streamDecorator.decorate(new FileOutputStream(file));
                }else {
                    outputStream = new FileOutputStream(file);
                }
            } catch (IOException e) {
                throw new WebOperationException(e);
            }
            // A null target type is enough here because handleStream only copies bytes and never
            // deserializes.
            TaroResponseHandler<Void> taroResponseHandler = new TaroResponseHandler<Void>(null);
            return taroResponseHandler.handleStream(urlConnection,outputStream);
        } finally {
            if(outputStream != null){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // A close failure is only logged and does not change the Response that is
                    // returned.
                    mTaroLogger.logExceptionToLogCat(e);
                }
            }
        }
    }

    /**
     * Starts from WebUtils.getGeneralHeaders() and lets caller headers override entries with the
     * same key, for example a caller's Content-Type replaces the general one. putAll writes into
     * whatever map getGeneralHeaders returned.
     */
    private HttpURLConnection addHeaders(HttpURLConnection httpURLConnection,Map<String, String> headers){
        Map<String, String> generalHeaders = WebUtils.getGeneralHeaders();
        if(headers != null){
            generalHeaders.putAll(headers);
        }

        for(String key : generalHeaders.keySet()){
            // addRequestProperty appends rather than replaces, so a header already present on the
            // connection would gain a second value.
            httpURLConnection.addRequestProperty(key,generalHeaders.get(key));
        }

        return httpURLConnection;
    }

    /**
     * Reached only for empty bodies, and it does nothing unless Taro reports a Gingerbread
     * version.
     */
    private void addContentLengthPropertyForGingerbreadAndLower(HttpURLConnection httpURLConnection,long contentLength){
        if(Taro.getInstance().isRunningGingerbreadVersion()){
            httpURLConnection.setRequestProperty("Content-Length", Long.toString(contentLength));
        }
    }
}
