/*
 * Reads an HTTP reply from a connection that has already been configured and, if needed, written
 * to. Both entry points first build a Basic from the status code, message, submissionId header and
 * content type, then branch on Basic.success(). On success, handle deserializes the body into the
 * target type, while handleStream copies it raw into a caller-supplied stream. In either method a
 * failure reply is read as text and turned into a ResponseError by TaroErrorParser. IOExceptions
 * are wrapped in WebOperationException, and the connection is never disconnected here.
 */
package org.aldevan.taro.network;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.model.responses.Response.Basic;
import org.aldevan.taro.utilities.IOUtils.IOUtils;
import org.aldevan.taro.utilities.JsonUtils;

/**
 * TaroResponseHandler is used to handle HttpURLConnection for getting {@link org.aldevan.taro.model.responses.Response}.
 * It creates {@link org.aldevan.taro.model.responses.Response} and deserializes JSON formatted response data.
 */
public class TaroResponseHandler<T> {

    private static final String TAG = TaroResponseHandler.class.getSimpleName();
    /**
     * Target class for deserialization: String.class returns the raw body text, and null skips
     * reading the body.
     */
    private final Class<T> mTargetType;
    private final TaroLogger mTaroLogger;

    public TaroResponseHandler(Class<T> targetType){
        mTargetType = targetType;
        mTaroLogger = Taro.getInstance().getTaroLogger();
    }

    /**
     * createBasicResponse triggers the network exchange, so a connection failure surfaces as a
     * WebOperationException rather than as a failure Response.
     */
    public Response<T> handle(HttpURLConnection httpURLConnection) throws WebOperationException {
        try {
            Response<T> response;
            Basic basicResponse = createBasicResponse(httpURLConnection);
            if (basicResponse.success()) {
                mTaroLogger.logAction(TAG, "Response is successful.");
                T deserializedResponse = handleSuccess(httpURLConnection);
                response = Response.success(basicResponse, deserializedResponse);

            } else {
                mTaroLogger.logAction(TAG, "Response is unsuccessful.");
                response = handleProblems(basicResponse,httpURLConnection);
            }
            return response;
        } catch (IOException e) {
            throw new WebOperationException(e);
        }
    }

    /**
     * The output stream is neither flushed nor closed here; its owner closes it.
     */
    public Response handleStream(HttpURLConnection httpURLConnection, OutputStream outputStream) throws WebOperationException{
        try {
            Response response;
            Basic basicResponse = createBasicResponse(httpURLConnection);
            if (basicResponse.success()) {
                InputStream inputStream = null;
                try {
                    inputStream = httpURLConnection.getInputStream();
                    IOUtils.copyStreams(inputStream,outputStream);
                    // The success Response carries no data; the payload is already in
                    // outputStream.
                    response = Response.success(basicResponse, null);

                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } else {
                response = handleProblems(basicResponse,httpURLConnection);
            }
            return response;
        } catch (IOException e) {
            throw new WebOperationException(e);
        }
    }


    /**
     * submissionId comes from a response header of exactly that name and is null when the header
     * is absent.
     */
    private Basic createBasicResponse(HttpURLConnection httpURLConnection) throws IOException {
        int statusCode = HttpURLConnectionParamsExtractor.getStatusCode(httpURLConnection);
        String responseMessage = HttpURLConnectionParamsExtractor.getResponseMessage(httpURLConnection);
        String submissionId = httpURLConnection.getHeaderField("submissionId");
        String contentType = httpURLConnection.getContentType();
        return new Basic(statusCode, responseMessage, submissionId, contentType);
    }

    private T handleSuccess(HttpURLConnection httpURLConnection) throws IOException {
        mTaroLogger.logAction(TAG, "Response deserialization started.");
        InputStream responseStream = httpURLConnection.getInputStream();
        T deserializedResponse = null;
        // With a null target type the body is not deserialized, its stream is closed and null is
        // returned.
        if(mTargetType != null ){
            try {
                // For example, a body of {"a":1} with String.class comes back as that literal
                // text.
                if (mTargetType.equals(String.class)) {
                    deserializedResponse = (T) IOUtils.streamToString(responseStream);
                }else{
                    deserializedResponse = JsonUtils.getObj(responseStream,mTargetType);
                }
            } catch (JsonSyntaxException e) {
                // A JSON error caused by a dropped connection is rethrown as its original
                // IOException, so callers see a network failure. A malformed body instead becomes
                // a TaroUnexpectedException, which handle does not catch.
                if(checkIfIsIOExceptionThrownDueToConnectionIssues(e.getCause())){
                    throw (IOException)e.getCause();
                }else{
                    throw new TaroUnexpectedException(e);
                }
            } catch (JsonIOException e) {
                // Gson I/O failures are rewrapped so that handle turns them into
                // WebOperationException.
                throw new IOException(e);
            } finally {
                if(responseStream != null)
                    responseStream.close();
            }
        } else if (responseStream != null) {
            responseStream.close();
        }

        // When ResponseError is the success target, a null result is replaced by an empty
        // ResponseError so callers never get null, and a non-null result is logged as error
        // content.
        if(ResponseError.class.equals(mTargetType)){
            if(deserializedResponse == null){
                deserializedResponse = (T) new ResponseError();
            }else{
                mTaroLogger.logErrorContent(TAG, (ResponseError)deserializedResponse);
            }
        }

        mTaroLogger.logAction(TAG, "Response deserialization finished.");
        return deserializedResponse;
    }

    private boolean checkIfIsIOExceptionThrownDueToConnectionIssues(Throwable e){
        // MalformedJsonException extends IOException, so it is excluded to keep bad JSON from
        // being treated as a network failure.
        return e instanceof IOException && !(e instanceof MalformedJsonException);
    }

    /**
     * The body text comes from getInputStream when that succeeds, and otherwise from
     * getErrorStream, since HttpURLConnection throws from getInputStream for error statuses such
     * as 404. With no error stream, the original IOException is rethrown.
     */
    private Response handleProblems(Basic basicResponse,HttpURLConnection httpURLConnection) throws IOException {
        mTaroLogger.logAction(TAG, "Response Error fetching started.");
        InputStream responseStream = null;
        InputStream responseErrorStream = null;
        String body;
        try {
            responseStream = httpURLConnection.getInputStream();
            body = IOUtils.streamToString(responseStream);
        } catch (IOException e) {
            try {
                responseErrorStream = httpURLConnection.getErrorStream();
                if(responseErrorStream != null){
                    body = IOUtils.streamToString(responseErrorStream);
                }else{
                    throw e;
                }
            } finally {
                if(responseErrorStream != null){
                    responseErrorStream.close();
                }
            }
        } finally {
            if(responseStream != null) responseStream.close();
        }
        mTaroLogger.logAction(TAG, "Response Error fetching finished.");

        // Build the ResponseError object using the JSON response body
        TaroErrorParser taroErrorParser = new TaroErrorParser(basicResponse,body);
        // The parser applies the 509 shortcut and the status-specific SF mappings to this status
        // and body.
        ResponseError responseError = taroErrorParser.parse();
        mTaroLogger.logErrorContent(TAG, responseError);

        // Even an unparseable body still yields a failure Response that carries the fallback
        // ResponseError.
        return Response.failure(basicResponse, responseError);
    }
}
