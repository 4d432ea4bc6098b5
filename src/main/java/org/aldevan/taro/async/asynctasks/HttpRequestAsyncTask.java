/*
 * Runs one HTTP GET on a background thread through a web agent, then hands the resulting response
 * to a listener on the UI thread. The URL is the first execute argument; headers are empty and the
 * body is requested as a String. Any exception is logged and leaves the response null, except one
 * whose message mentions an authentication challenge, which becomes a bare 401 status response.
 * Cancelling asks the web agent to stop its connection.
 */
package org.aldevan.taro.async.asynctasks;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import java.net.URL;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.async.listeners.AsyncTaskListener;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.network.SimpleWebAgent;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;

/**
 * Async task which performs an http request.
 */

public class HttpRequestAsyncTask extends AsyncTask<String, Void, Response> {

    private static final String TAG = HttpRequestAsyncTask.class.getSimpleName();

    private AsyncTaskListener mAsyncTaskListener;

    private TaroLogger mTaroLogger;

    private WebAgent mWebAgent;

    /**
     * Base listener for callers of this task, holding a typed context and the system notification
     * manager looked up from it at construction.
     */
    public static abstract class HttpRequestAsyncTaskListener<T extends Context> implements AsyncTaskListener {

        protected T mContext;

        protected NotificationManager mNotificationManager;

        public HttpRequestAsyncTaskListener(T context) {
            this.mContext = context;
            this.mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    public HttpRequestAsyncTask(AsyncTaskListener asyncTaskListener, WebAgent webAgent) {

        mTaroLogger         = Taro.getInstance().getTaroLogger();

        mAsyncTaskListener  = asyncTaskListener;

        mWebAgent           = webAgent;
    }

    public HttpRequestAsyncTask(AsyncTaskListener asyncTaskListener) {
        // Uses a new SimpleWebAgent when no agent is given.
        this(asyncTaskListener, new SimpleWebAgent());
    }

    @Override
    protected Response doInBackground(String... params) {

        Response serverResponse = null;

        try {

            // Only params[0] is used; a missing argument throws inside the try and yields a null
            // response.
            serverResponse = mWebAgent.sendGetRequest(new
                    URL(params[0]), WebUtils.getEmptyHeaders(), String.class);

        } catch (Exception e) {

            mTaroLogger.logAction(TAG, "Exception was thrown during performing HttpRequest");

            mTaroLogger.logExceptionToLogCat(e);

            if (e.getMessage() != null) {

                // Maps the authentication-challenge failure to status 401 so the listener can tell
                // it apart from other failures, which leave the response null.
                if (e.getMessage().contains("authentication challenge")) serverResponse = Response.onlyStatusCode(401);
            }

        }

        return serverResponse;

    }

    @Override
    protected void onPostExecute(Response serverResponse) {

        // A null listener is allowed, and the response is then dropped.
        if (mAsyncTaskListener != null) mAsyncTaskListener.onTaskCompleted(serverResponse);

    }

    @Override
    protected void onCancelled() {

        super.onCancelled();

        // Asks the agent to stop its connection so a cancelled request does not keep running.
        mWebAgent.stopConnectionIfPossible();

    }
}
