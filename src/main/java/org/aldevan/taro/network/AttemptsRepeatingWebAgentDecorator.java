/*
 * Wraps another web agent so that each request is retried when it throws a WebOperationException,
 * with a growing pause between attempts. Every public request method packs its call to the wrapped
 * agent into a WebOperation and hands it to repeatAttempts, which runs the loop, logs each step
 * and decides whether to rethrow. Besides each call's own attempt count, the instance keeps a
 * count of whole requests that failed in a row, shared by all calls on it. It also keeps a
 * keep-trying flag that stopConnectionIfPossible clears under the object's monitor to cut a pause
 * short.
 */
package org.aldevan.taro.network;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebContinuousOperationFailureException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.Response;

/**
 * Decorator to a {@link WebAgent} which assures that a web request succeeds.
 * If it fails, the request is repeated several times until either success or failure is detected.
 */

public class AttemptsRepeatingWebAgentDecorator extends WebAgentDecorator {

    /**
     * With these defaults a failing request is tried 4 times, with pauses of 4000, 8000 and 12000
     * ms after the first three failures, and every third fully failed request in a row raises
     * WebContinuousOperationFailureException.
     */
    public static final int DEFAULT_MAX_ATTEMPTS = 4;
    public static final long DEFAULT_INTERVAL = 4000;
    public static final int DEFAULT_MAX_FAILS_IN_ROW = 3;

    private static final String TAG = AttemptsRepeatingWebAgentDecorator.class.getSimpleName();

    private int mMaxAttempts;
    private int mMaxFailsInRow;
    /**
     * Number of requests in a row whose attempts all failed. It persists across calls on this
     * instance, is reset by any success, and is reset when it reaches mMaxFailsInRow.
     */
    private int mFailsInRow;
    private long mInterval;
    /**
     * Set at the start of every repeatAttempts call and cleared by a stop or an interrupt. Once
     * false, the next failure ends the loop instead of pausing.
     */
    private boolean mKeepTrying;

    public AttemptsRepeatingWebAgentDecorator(WebAgent decoratedWebAgent) {
        this(decoratedWebAgent, DEFAULT_MAX_ATTEMPTS, DEFAULT_INTERVAL, DEFAULT_MAX_FAILS_IN_ROW);
    }

    public AttemptsRepeatingWebAgentDecorator(WebAgent decoratedWebAgent, int maxAttempts, long interval, int maxFailsInRow) {
        super(decoratedWebAgent);
        mMaxAttempts = maxAttempts;
        mInterval = interval;
        mMaxFailsInRow = maxFailsInRow;
    }

    /**
     * Synchronized because notify needs this object's monitor. It wakes a thread pausing in
     * repeatAttempts, and the cleared flag makes that request's next failure final.
     */
    @Override
    public synchronized void stopConnectionIfPossible() {
        mDecoratedWebAgent.stopConnectionIfPossible();
        mKeepTrying = false;
        notify();
    }

    @Override
    public URL getServerURL(String url) throws MalformedURLException {
        return mDecoratedWebAgent.getServerURL(url);
    }

    @Override
    public Response sendGetRequest(final URL url, final Map<String, String> headers) throws WebOperationException, WebAuthorizationException {
        return repeatAttempts(new WebOperation<Response>() {
            @Override
            public Response execute() throws WebOperationException, WebAuthorizationException {
                return mDecoratedWebAgent.sendGetRequest(url, headers);
            }
        });
    }

    @Override
    public <T> Response<T> sendGetRequest(final URL url, final Map<String, String> headers, final Class<T> responseType) throws WebOperationException, WebAuthorizationException {
        return repeatAttempts(new WebOperation<Response<T>>() {
            @Override
            public Response<T> execute() throws WebOperationException, WebAuthorizationException {
                return mDecoratedWebAgent.sendGetRequest(url, headers, responseType);
            }
        });
    }

    @Override
    public <T> Response<T> sendPostRequest(final URL url, final Map<String, String> headers, final Class<T> responseType) throws WebOperationException, WebAuthorizationException {
        return repeatAttempts(new WebOperation<Response<T>>() {
            @Override
            public Response<T> execute() throws WebOperationException, WebAuthorizationException {
                return mDecoratedWebAgent.sendPostRequest(url, headers, responseType);
            }
        });
    }

    @Override
    public <T> Response<T> sendPostRequest(final URL url, final Map<String, String> headers, final String content, final Class<T> responseType) throws WebOperationException, WebAuthorizationException {
        return repeatAttempts(new WebOperation<Response<T>>() {
            @Override
            public Response<T> execute() throws WebOperationException, WebAuthorizationException {
                return mDecoratedWebAgent.sendPostRequest(url, headers, content, responseType);
            }
        });
    }

    @Override
    public <T> Response<T> sendPostRequest(final URL url, final Map<String, String> headers, final InputStream content, final Class<T> responseType) throws WebOperationException, WebAuthorizationException {
        // Read once, so that each attempt sends the whole body from a stream of its own.
        final byte[] body = readBody(content);
        return repeatAttempts(new WebOperation<Response<T>>() {
            @Override
            public Response<T> execute() throws WebOperationException, WebAuthorizationException {
                return mDecoratedWebAgent.sendPostRequest(url, headers,
                        body == null ? null : new ByteArrayInputStream(body), responseType);
            }
        });
    }

    /**
     * Interface form does not declare WebAuthorizationException, so one coming out of the retry
     * loop is rethrown wrapped in an unchecked TaroUnexpectedException.
     */
    @Override
    public HttpURLConnection sendRequestWithOutputStreaming(final URL url) throws WebOperationException {
        try {
            return repeatAttempts(new WebOperation<HttpURLConnection>() {
                @Override
                public HttpURLConnection execute() throws WebOperationException {
                    return mDecoratedWebAgent.sendRequestWithOutputStreaming(url);
                }
            });
        } catch (WebAuthorizationException e) {
            throw new TaroUnexpectedException(e);
        }
    }

    @Override
    public HttpURLConnection sendRequestWithOutputStreaming(final URL url, final Map<String, String> headers) throws WebOperationException {
        try {
            return repeatAttempts(new WebOperation<HttpURLConnection>() {
                @Override
                public HttpURLConnection execute() throws WebOperationException {
                    return mDecoratedWebAgent.sendRequestWithOutputStreaming(url, headers);
                }
            });
        } catch (WebAuthorizationException e) {
            throw new TaroUnexpectedException(e);
        }
    }

    @Override
    public HttpURLConnection sendRequestWithOutputStreaming(final URL url, final Map<String, String> headers, final InputStream body) throws WebOperationException {
        final byte[] content = readBody(body);
        try {
            return repeatAttempts(new WebOperation<HttpURLConnection>() {
                @Override
                public HttpURLConnection execute() throws WebOperationException {
                    return mDecoratedWebAgent.sendRequestWithOutputStreaming(url, headers,
                            content == null ? null : new ByteArrayInputStream(content));
                }
            });
        } catch (WebAuthorizationException e) {
            throw new TaroUnexpectedException(e);
        }
    }

    @Override
    public Response downloadFile(final URL url, final Map<String, String> headers, final File file) throws WebOperationException, WebAuthorizationException {
        return repeatAttempts(new WebOperation<Response>() {
            @Override
            public Response execute() throws WebOperationException, WebAuthorizationException {
                return mDecoratedWebAgent.downloadFile(url, headers, file);
            }
        });
    }

    /**
     * Allows to use this feature for a custom web operation.
     * @param operation
     * @return operation result
     * @throws WebOperationException
     * @throws WebAuthorizationException
     */
    public static <R> R repeatCustomOperation(WebOperation<R> operation) throws WebOperationException, WebAuthorizationException {
        // A fresh instance is built for each call, so its count of failures in a row starts at 0
        // and is not shared with other calls.
        return new AttemptsRepeatingWebAgentDecorator(null).repeatAttempts(operation);
    }

    /**
     * Allows to use this feature for a custom web operation.
     * @param operation
     * @param maxAttempts
     * @param interval
     * @return operation result
     * @throws WebOperationException
     * @throws WebAuthorizationException
     */
    public static <R> R repeatCustomOperation(WebOperation<R> operation, int maxAttempts, long interval) throws WebOperationException, WebAuthorizationException {
        return new AttemptsRepeatingWebAgentDecorator(null, maxAttempts, interval, DEFAULT_MAX_FAILS_IN_ROW).repeatAttempts(operation);
    }

    /**
     * Main method for this decorator - repeats everything placed inside <i>operation.execute()</i>
     * whenever it throws a {@link WebOperationException}, waiting longer after each failed attempt.
     * Once the attempts are used up (or stopping was requested) the exception is rethrown, or,
     * if this was the configured number of failed requests in a row,
     * a <i>WebContinuousOperationFailureException</i> is thrown instead.
     * @param operation
     * @return operation result
     * @throws WebOperationException
     * @throws WebAuthorizationException
     */
    private <R> R repeatAttempts(WebOperation<R> operation) throws WebOperationException, WebAuthorizationException  {
        // Reset here, so a stop that came before this call began has no effect on it.
        mKeepTrying = true;
        int attempt = 0;
        while (true) {
            try {
                mTaroLogger.logAction(TAG, "Trying to perform a request (attempt " + (attempt + 1)  + ").");
                // Only WebOperationException and its subtypes lead to another attempt; anything
                // else thrown here leaves the loop at once.
                R ret = operation.execute();
                mTaroLogger.logAction(TAG, "Attempt successful!");
                mFailsInRow = 0;
                return ret;
            } catch (WebOperationException e) {
                attempt++;
                // Pause grows linearly: with mInterval 4000 the first failure gives attempt 1 and
                // a 4000 ms wait, the second gives 8000, and so on. A stop also leads to the else
                // branch, so a stopped request counts toward the failures in a row.
                if (attempt != mMaxAttempts && mKeepTrying) {
                    mTaroLogger.logAction(TAG, "Attempt failed. Sleeping for " + mInterval * attempt + "ms.");
                    synchronized (this) {
                        try {
                            // Checked again under the monitor, so a stop that came just before
                            // the wait is not missed.
                            if (mKeepTrying) {
                                // Ends on timeout or on notify from stopConnectionIfPossible.
                                // Either way the loop then makes its next attempt, and a stop only
                                // takes effect when that attempt fails.
                                wait(mInterval * attempt);
                            }
                        } catch (InterruptedException ie) {
                            // An interrupt counts as a stop, and the thread keeps its interrupt
                            // status.
                            mTaroLogger.logExceptionToLogCat(ie);
                            mKeepTrying = false;
                            Thread.currentThread().interrupt();
                        }
                    }
                } else {
                    // Runs after the last attempt of a request fails. With mMaxFailsInRow 3 the
                    // first two such requests rethrow their own exception, and the third resets
                    // the count and throws the continuous-failure exception with that cause.
                    if ((++mFailsInRow) == mMaxFailsInRow) {
                        mFailsInRow = 0;
                        mTaroLogger.logAction(TAG, attempt + " attempts to perform the request have failed. " +
                                mMaxFailsInRow + " subsequent request have failed. Throwing exception.");
                        throw new WebContinuousOperationFailureException(mMaxFailsInRow +
                                " subsequent web requests have failed", e);
                    } else {
                        mTaroLogger.logAction(TAG, attempt + " attempts to perform the request have failed. Throwing exception.");
                        throw e;
                    }
                }
            }
        }
    }
}
