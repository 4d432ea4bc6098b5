/*
 * Holds the outcome of one web call as a fixed status line, body and error, built only through the
 * static factories. Success keeps the body and no error, while the failure variants keep an error
 * and no body. A call that never got a response gets status code 0, with the exception message as
 * its reason phrase. Callers check hasErrors before reading get. The session check reads the
 * status code first, then the first parsed error. Basic and StatusCode are small value holders for
 * the status line and for the code alone.
 */
package org.aldevan.taro.model.responses;

import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.network.OAuth2SessionExpirable;

/**
 * The result of a web call: the status line ({@link Basic}), the deserialized body on success
 * and the parsed errors on failure.
 *
 * @param <T> type of the body
 */
public class Response<T> implements OAuth2SessionExpirable {

    /**
     * Compared in sessionExpired, where any response with this code counts as an expired session
     * whatever its body holds.
     */
    private static final int HTTP_UNAUTHORIZED = 401;

    /**
     * Status code of a response that was never received, as in {@link #failure(WebOperationException)}.
     */
    private static final int NO_STATUS_CODE = 0;

    /**
     * Never null, because every factory builds a Basic, so basic(), getStatusCode() and
     * sessionExpired() dereference it without a check.
     */
    private final Basic mBasic;
    private final T mBody;
    /**
     * Null on success and for onlyStatusCode, which is why hasErrors tests it for null before
     * asking it anything.
     */
    private final ResponseError mResponseError;

    private Response(Basic basic, T body, ResponseError responseError) {
        mBasic = basic;
        mBody = body;
        mResponseError = responseError;
    }

    public static <T> Response<T> success(Basic basic, T body) {
        return new Response<T>(basic, body, null);
    }

    public static <T> Response<T> failure(Basic basic, ResponseError responseError) {
        return new Response<T>(basic, null, responseError);
    }

    /**
     * A call that failed before a response came; the error is chosen from the exception's cause.
     */
    public static <T> Response<T> failure(WebOperationException exception) {
        // Status 0 makes basic().success() false, so callers that only test the status line also
        // see this call as failed.
        return new Response<T>(new Basic(NO_STATUS_CODE, exception.getMessage(), null, null), null,
                new TaroUnexpectedException(exception).getResponseError());
    }

    /**
     * A TaroUnexpectedException keeps its own error; any other TaroException gives the unknown
     * error.
     */
    public static <T> Response<T> failure(TaroException exception) {
        // Example: a TaroUnexpectedException built from a ResponseError keeps that error, while a
        // plain TaroException is wrapped first and yields whatever error the wrapper derives.
        ResponseError responseError = exception instanceof TaroUnexpectedException
                ? ((TaroUnexpectedException) exception).getResponseError()
                : new TaroUnexpectedException(exception).getResponseError();
        return new Response<T>(new Basic(NO_STATUS_CODE, exception.getMessage(), null, null), null, responseError);
    }

    /**
     * A response that carries only a status code, with no body and no errors.
     */
    public static <T> Response<T> onlyStatusCode(int statusCode) {
        // No error is set, so hasErrors() is false even for a 4xx or 5xx code, and callers have to
        // read the code itself.
        return new Response<T>(new Basic(statusCode, null, null, null), null, null);
    }

    public T get() {
        return mBody;
    }

    public T getBody() {
        return mBody;
    }

    public Basic basic() {
        return mBasic;
    }

    public StatusCode getStatusCode() {
        // A new StatusCode is made on each call, so compare by getCode() rather than by reference.
        return new StatusCode(mBasic.getStatusCode());
    }

    public ResponseError getResponseError() {
        return mResponseError;
    }

    public boolean hasErrors() {
        // Having an error object is not enough: it must report errors itself, so an empty
        // ResponseError counts as no errors.
        return mResponseError != null && mResponseError.hasErrors();
    }

    /**
     * The server rejects an expired or invalid access token with 401 and the INVALID_SESSION_ID
     * error code; either of them counts.
     */
    @Override
    public boolean sessionExpired() {
        // hasErrors() is evaluated before get(0), so a response without errors never reaches the
        // list. Only the first error's code is examined.
        return mBasic.getStatusCode() == HTTP_UNAUTHORIZED
                || (hasErrors() && mResponseError.getErrors().get(0).isInvalidSessionIdErrorCode());
    }

    /**
     * The status line and the headers the app reads.
     */
    public static class Basic {

        private final int mStatusCode;
        private final String mReasonPhrase;
        private final String mSubmissionId;
        private final String mContentType;

        public Basic(int statusCode, String reasonPhrase, String submissionId, String contentType) {
            mStatusCode = statusCode;
            mReasonPhrase = reasonPhrase;
            mSubmissionId = submissionId;
            mContentType = contentType;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        /**
         * True for a 2xx status.
         */
        public boolean success() {
            // Example: 204 passes, while 199 and 300 fail, as does the 0 of a response that was
            // never received.
            return mStatusCode >= 200 && mStatusCode < 300;
        }

        public String getReasonPhrase() {
            return mReasonPhrase;
        }

        public String getSubmissionId() {
            return mSubmissionId;
        }

        public String getContentType() {
            return mContentType;
        }
    }

    /**
     * The status code in the form {@link #getStatusCode()} gives it.
     */
    public static class StatusCode {

        private final int mCode;

        public StatusCode(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }
}
