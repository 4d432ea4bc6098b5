/*
 * Checks on a background thread whether a server URL answers, and reports the resulting response
 * to a listener. It first clears its connection-error notification. If an internet connection is
 * found within two attempts, it sends a request to the URL and wraps the HTTP status code, or the
 * failure, in a response; with no connection it builds a no-internet failure instead. When that
 * response has errors and the listening activity is in the background, it posts a notification
 * whose tap opens the URL setting screen. Posting and clearing use the same notification id, so
 * each run replaces any earlier error notification.
 */
package org.aldevan.taro.async.asynctasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.authentication.OAuthUrlSettingActivity;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.async.listeners.ActivityGoesToBackgroundListener;
import org.aldevan.taro.async.listeners.AsyncTaskListener;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.netServices.NetService;
import org.aldevan.taro.network.SimpleWebAgent;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.utilities.NotificationHelper;

public class UrlServerValidatorAsyncTask extends AsyncTask<String, Void, Response> {

    private static final String TAG = UrlServerValidatorAsyncTask.class.getSimpleName();

    /**
     * Number of attempts passed to the internet availability check.
     */
    private static final int INTERNET_CONNECTION_ATTEMPTS = 2;

    /**
     * Fixed id for the connection-error notification, shared by notify and cancel.
     */
    private static final int NOTIFICATION_CONNECTION_ERROR = 80019;

    private Taro mContext;

    private TaroLogger mTaroLogger;

    /**
     * Static, so all instances of this task share it; doInBackground sets it just before
     * getServerUrlResponse reads it.
     */
    private static String mUrl;

    private AsyncTaskListener mAsyncTaskListener;

    private ActivityGoesToBackgroundListener mActivityGoesToBackgroundListener;

    private NotificationManager mNotificationManager;

    private WebAgent mWebAgent;

    public UrlServerValidatorAsyncTask(AsyncTaskListener asyncTaskListener, ActivityGoesToBackgroundListener activityGoesToBackgroundListener) {

        mContext        = Taro.getInstance();
        mTaroLogger     = mContext.getTaroLogger();
        mAsyncTaskListener      = asyncTaskListener;
        mActivityGoesToBackgroundListener
                = activityGoesToBackgroundListener;
        mWebAgent       = new SimpleWebAgent();
        mNotificationManager    = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

    }

    @Override
    protected Response doInBackground(String... params) {

        Response urlResponse;
        NetService netService = new NetService();

        // Clears any error notification left by an earlier run before checking again.
        clearNotification();

        if (netService.isInternetConnectionAvailable(INTERNET_CONNECTION_ATTEMPTS)) {

            mUrl = params[0];

            urlResponse = getServerUrlResponse();

        } else {

            mTaroLogger.logAction(TAG, "There is no internet connection. Sending message right now.");
            // No request is made in this case; the failure response carries the no-internet
            // exception.
            urlResponse = Response.failure(TaroUnexpectedException.createNoInternetConnectionException());
        }

        // Notifies only when the activity is in the background; in the foreground the listener
        // alone reports the error.
        if (mActivityGoesToBackgroundListener.isActivityInBackground() && urlResponse.hasErrors()) {
            raiseNotificationNetConnectionError();
        }

        return urlResponse;
    }

    @Override
    protected void onPostExecute(Response serverResponse) {

        super.onPostExecute(serverResponse);

        // Runs on the UI thread and passes the response, whether success or failure, to the
        // listener.
        mAsyncTaskListener.onTaskCompleted(serverResponse);
    }

    private Response getServerUrlResponse() {

        Response response = null;
        HttpURLConnection urlConnection = null;

        try {
            // The response holds only the status code, so a server that answers with, for example,
            // 500 gives a status-only response rather than a failure.
            urlConnection = mWebAgent.sendRequestWithOutputStreaming(new URL(mUrl));

            response = Response.onlyStatusCode(urlConnection.getResponseCode());

        } catch (MalformedURLException e) {

            // A malformed URL is reported as status 404, the same as a missing page, rather than
            // as a failure.
            response    = Response.onlyStatusCode(404);

        } catch (WebOperationException exception) {

            response = Response.failure(exception);

        } catch (IOException ioException) {

            // Other I/O errors are wrapped in WebOperationException, so every failure response
            // here carries that exception type.
            response = Response.failure(new WebOperationException(ioException));

        } finally {

            // Disconnects whenever a connection was obtained, whether or not reading the status
            // succeeded.
            if (urlConnection != null) urlConnection.disconnect();

        }

        return response;

    }

    private void raiseNotificationNetConnectionError() {

        // Cancels first so the new notification replaces the old one.
        clearNotification();

        Notification notification = NotificationHelper.getNotification(mContext.getString(R.string.notification_connection_error_text));
        // recoverBuilder rebuilds a builder from the helper's notification so the title, text and
        // tap intent can be set on top of it.
        notification = Notification.Builder.recoverBuilder(Taro.getInstance(), notification).setContentTitle(mContext.getString(R.string.notification_connection_error)).setContentText(mContext.getString(R.string.notification_connection_error_text)).setContentIntent(getUrlSettingIntent()).build();

        mNotificationManager.notify(NOTIFICATION_CONNECTION_ERROR, notification);

    }

    private void clearNotification() {
        mNotificationManager.cancel(NOTIFICATION_CONNECTION_ERROR);
    }

    private PendingIntent getUrlSettingIntent() {
        Intent toLaunch = new Intent(Taro.getInstance(), OAuthUrlSettingActivity.class);
        // Request code 0 and flags 0.
        return PendingIntent.getActivity(Taro.getInstance(), 0, toLaunch, 0);
    }

}
