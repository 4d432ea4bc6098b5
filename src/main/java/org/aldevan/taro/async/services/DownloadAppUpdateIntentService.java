/*
 * Downloads an APK update in the background and offers it for installation. onStartCommand records
 * the URL of each start request and prepares the progress notification. onHandleIntent then runs
 * on the IntentService worker thread: it passes downloadFile through
 * AttemptsRepeatingWebAgentDecorator, reduces the outcome to an AppUpdateDownloadResult, and
 * either posts an install notification and opens the installer, or posts a failure notification.
 * mTaskStartedOnceFlag lets only the first handled intent in a service lifetime do this work, and
 * onDestroy clears it. Both outcome notifications share id 80015, so each replaces the other.
 */
package org.aldevan.taro.async.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Directory;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.network.AttemptsRepeatingWebAgentDecorator;
import org.aldevan.taro.network.SimpleWebAgent;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebOperation;
import org.aldevan.taro.utilities.NotificationProgressHelper;

public class DownloadAppUpdateIntentService extends IntentService {

    private static final String TAG = DownloadAppUpdateIntentService.class.getSimpleName();

    private TaroLogger mTaroLogger;
    /**
     * Created in onCreate; downloadFile uses it to open the HTTP connection.
     */
    private WebAgent mWebAgent;

    /**
     * Drives the in-progress notification: it is created on every start command, updated as the
     * download percentage changes, and marked completed before the outcome notification is posted.
     */
    private NotificationProgressHelper mNotificationHelper;
    /**
     * Added to every outcome notification; FLAG_NO_CLEAR keeps the user's clear-all action from
     * removing them.
     */
    private int mNotificationFlags;
    /**
     * Written in onStartCommand on the main thread and read in onHandleIntent on the worker
     * thread, so it holds the URL of the latest start request, not necessarily that of the intent
     * being handled.
     */
    private String mDownloadUrl;
    /**
     * Once set, later intents delivered in the same service lifetime are logged and ignored until
     * onDestroy resets it.
     */
    private boolean mTaskStartedOnceFlag;

    /**
     * Resource id of the application's icon, used as the small icon of both outcome notifications.
     */
    private int mAppIcon;

    public DownloadAppUpdateIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mTaroLogger = Taro.getInstance().getTaroLogger();
        mTaroLogger.logAction(TAG, "Service created.");
        mNotificationHelper = new NotificationProgressHelper(this);
        mNotificationFlags = Notification.FLAG_NO_CLEAR;
        mAppIcon = Taro.getInstance().getApplicationInfo().icon;
        mWebAgent = new SimpleWebAgent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTaroLogger.logAction(TAG, "Service stopped.");
        mTaskStartedOnceFlag = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mNotificationHelper.createNotification();
        mNotificationHelper.removeDownloadSuccessNotification();
        // The intent's data string is taken as the download URL.
        mDownloadUrl = intent.getDataString();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mTaroLogger.logAction(TAG, "onHandleIntent() called.");
        if (!mTaskStartedOnceFlag) {
            mTaroLogger.logAction(TAG, "onHandleIntent() called for first time after task has been started. Keeping service alive till task is finished.");
            // Set before the download starts, so any intent already queued behind this one finds
            // it true and returns at once.
            mTaskStartedOnceFlag = true;

            AppUpdateDownloadResult result;

            Taro.getInstance().getTaroLogger().logAction(TAG, "Starting application update download");

            try {
                // The download is wrapped as a WebOperation so the decorator can drive it; execute
                // may only throw WebOperationException, so the IOException from downloadFile is
                // wrapped.
                String downloadedFilePath = AttemptsRepeatingWebAgentDecorator.repeatCustomOperation(new WebOperation<String>() {
                    @Override
                    public String execute() throws WebOperationException {
                        try {
                            return downloadFile(mDownloadUrl);
                        } catch (IOException e) {
                            throw new WebOperationException(e);
                        }
                    }
                });

                // downloadFile returns null when the response is not an APK, so a null or empty
                // path counts as failure even though no exception was thrown.
                if (downloadedFilePath == null || downloadedFilePath.isEmpty()) {
                    result = AppUpdateDownloadResult.updateDownloadFailed();
                    Taro.getInstance().getTaroLogger().logAction(TAG, "Finished downloading. App update download failed.");
                } else {
                    result = AppUpdateDownloadResult.updateDownloaded(downloadedFilePath);
                    Taro.getInstance().getTaroLogger().logAction(TAG, "Finished downloading. App update downloaded successfully.");
                }

            } catch (WebOperationException ex) {
                // Both exception types end the same way, so result is always assigned before it is
                // used below.
                result = handleAppUpdateDownloadFail(ex);
            } catch (WebAuthorizationException ex) {
                result = handleAppUpdateDownloadFail(ex);
            }

            mNotificationHelper.completed();

            // isSuccess also requires a non-null path, so a success result always has a file to
            // install.
            if (result.isSuccess()) {
                raiseNotificationAppUpdateDownloadSuccess(result.getDownloadedFilePath());
                // The installer is opened immediately as well as through the notification, so the
                // user can still install later by tapping the notification.
                createApproveInstallDialog(result.getDownloadedFilePath());
            } else {
                raiseNotificationAppUpdateDownloadFailed();
            }
        }
    }

    /**
     * Replaces any earlier outcome notification under the same id with an error notification; its
     * content intent wraps an empty Intent.
     */
    private void raiseNotificationAppUpdateDownloadFailed() {
        Taro context = Taro.getInstance();

        context.getTaroLogger().logAction(TAG, "Update download failed.");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(80015);

        CharSequence contentTitle = context.getString(R.string.notification_taro_works_update_download_error);
        CharSequence contentText = context.getString(R.string.notification_taro_works_update_please_re_sync);

        // Title and text are joined with a newline so the expanded BigTextStyle view shows both.
        CharSequence tickerText = contentTitle + "\n" + contentText;

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(tickerText);
        Notification notification = new NotificationCompat.Builder(context)
                .setTicker(context.getString(R.string.notification_taro_works_update_error))
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setStyle(bigTextStyle)
                .setSmallIcon(mAppIcon)
                .setWhen(System.currentTimeMillis()).setContentIntent(contentIntent).build();
        notification.flags |= mNotificationFlags;

        manager.notify(80015, notification);
    }

    /**
     * Posts the update-available notification, whose tap opens the package installer on the
     * downloaded file. It is built with the legacy Notification constructor, then turned back into
     * a builder with recoverBuilder to set the title, text and content intent.
     */
    private void raiseNotificationAppUpdateDownloadSuccess(String appUpdateFilePath) {
        Taro context = Taro.getInstance();

        context.getTaroLogger().logAction(TAG, "Update downloaded successfully.");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(80015);

        Notification notification = new Notification(mAppIcon, context.getString(R.string.notification_taro_works_update), System.currentTimeMillis());
        notification.flags |= mNotificationFlags;

        CharSequence contentTitle = context.getString(R.string.notification_taro_works_update_available);
        CharSequence contentText = context.getString(R.string.notification_taro_works_update_select_to_install);

        Intent notificationIntent = createPackageInstallerIntent(appUpdateFilePath);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();

        manager.notify(80015, notification);
    }

    private void createApproveInstallDialog(String appUpdateFilePath) {
        Intent intent = createPackageInstallerIntent(appUpdateFilePath);
        // Required because the activity is started from a Service context rather than an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private Intent createPackageInstallerIntent(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://"+filePath), "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * Returns the saved file path, or null when the connection is null or its content type does
     * not contain the APK MIME type; nothing is written in that case. The file always gets the
     * same name under the Taro root, so each download overwrites the previous one.
     */
    private String downloadFile(String appUpdateDownloadUrl) throws WebOperationException, IOException {
        String downloadedFilePath = null;
        FileOutputStream fileOutputStream = null;
        HttpURLConnection connection = null;

        try {
            connection = mWebAgent.sendRequestWithOutputStreaming(new URL(appUpdateDownloadUrl));
            if (connection != null && connection.getContentType()!= null && connection.getContentType().contains("application/vnd.android.package-archive")) {
                String dirName = Directory.getInstance().getTaroRoot();
                String fileName = "TaroWorksNewVersion.apk";
                // The result of mkdirs is ignored; if the directory is still missing, the failure
                // surfaces as an IOException from FileOutputStream.
                new File(dirName).mkdirs();
                downloadedFilePath = dirName + File.separator + fileName;
                File apkFile = new File(downloadedFilePath);
                // This is -1 when the server sends no length, and the progress check below skips
                // updates in that case.
                int length = connection.getContentLength();

                fileOutputStream = new FileOutputStream(apkFile);
                InputStream is = connection.getInputStream();

                int count = 0;
                int numberRead;

                byte buf[] = new byte[8192];

                int oldProgress = 0;
                int actualProgress = 0;
                do {
                    numberRead = is.read(buf);
                    count += numberRead;
                    // Percentage of bytes received so far. For example, a count of 4096 out of a
                    // length of 16384 gives 25.
                    actualProgress = (int)(((float)count / (float)length) * 100f);
                    // Without a content length (-1) there is no progress to show.
                    if (length > 0 && actualProgress != oldProgress) {
                        // Only a changed percentage reaches the notification, so it updates about
                        // a hundred times at most rather than on every 8 KB chunk.
                        oldProgress = actualProgress;
                        mNotificationHelper.progressUpdate(actualProgress);
                    }

                    // read returns -1 at end of stream; only positive counts are written, and the
                    // loop ends on the first non-positive count.
                    if (numberRead > 0) {

                        fileOutputStream.write(buf, 0, numberRead);
                    }
                } while (numberRead > 0);
            }
        } finally {
            // The finally block runs even when reading throws, so the file stream is closed and
            // the connection disconnected on every attempt.
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return downloadedFilePath;
    }


    /**
     * Shared by both catch blocks: it writes the throwable's stack trace to file, logs the failure
     * and returns a failed result.
     */
    private AppUpdateDownloadResult handleAppUpdateDownloadFail(Throwable e) {
        Taro.getInstance().writeStackTraceToFile(e);
        Taro.getInstance().getTaroLogger().logAction(TAG, "Finished downloading. App update download failed.");
        return AppUpdateDownloadResult.updateDownloadFailed();
    }

    /**
     * Immutable outcome of one download attempt, created only through its two factory methods.
     */
    static final class AppUpdateDownloadResult {
        private final boolean mSuccess;
        private final String mDownloadedFilePath;

        public static AppUpdateDownloadResult updateDownloadFailed() {
            return new AppUpdateDownloadResult(false, null);
        }

        public static AppUpdateDownloadResult updateDownloaded(String downloadedFilePath) {
            return new AppUpdateDownloadResult(true, downloadedFilePath);
        }

        private AppUpdateDownloadResult(boolean success, String downloadedFilePath) {
            mSuccess = success;
            mDownloadedFilePath = downloadedFilePath;
        }

        public String getDownloadedFilePath() {
            return mDownloadedFilePath;
        }

        /**
         * Success needs both the flag and a path, so a success created with a null path still
         * reads as a failure.
         */
        public boolean isSuccess() {
            return mSuccess && mDownloadedFilePath != null;
        }
    }

}
