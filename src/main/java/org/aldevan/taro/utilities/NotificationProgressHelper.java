/*
 * Takes one progress notification through its life: createNotification builds and shows it,
 * progressUpdate reuses the same builder to redraw the bar, and completed removes it.
 * createNotification must run before progressUpdate, since the builder only exists after it. Both
 * ids are fixed, so two helpers at once share and overwrite the same notification.
 */
package org.aldevan.taro.utilities;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import org.aldevan.taro.R;

/**
 * The ongoing notification with a progress bar that the app update download shows while it runs.
 */
public class NotificationProgressHelper {

    /**
     * Id of the progress notification.
     */
    private static final int PROGRESS_NOTIFICATION_ID = 80020;

    /**
     * Id of the notification the download leaves when it ends (downloaded, or failed).
     */
    private static final int DOWNLOAD_RESULT_NOTIFICATION_ID = 80015;

    private final Context mContext;
    private final NotificationManager mNotificationManager;
    /**
     * Set by createNotification and kept so that updates change only the progress, not the rest of
     * the notification.
     */
    private NotificationCompat.Builder mBuilder;

    public NotificationProgressHelper(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Shows the progress notification at 0%.
     */
    public void createNotification() {
        String title = mContext.getString(R.string.notification_taro_works_update_downloading);
        // getChannelId also creates the channel on systems that have channels, before the builder
        // uses its id.
        mBuilder = new NotificationCompat.Builder(mContext, NotificationHelper.getChannelId(mContext))
                .setSmallIcon(mContext.getApplicationInfo().icon)
                .setTicker(title)
                .setContentTitle(title)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, false);
        mNotificationManager.notify(PROGRESS_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Removes what an earlier download left, so it is not mistaken for this download's result.
     */
    public void removeDownloadSuccessNotification() {
        mNotificationManager.cancel(DOWNLOAD_RESULT_NOTIFICATION_ID);
    }

    /**
     * @param progress percent done
     */
    public void progressUpdate(int progress) {
        // The value is passed on as it is, with no clamping to 0..100.
        mBuilder.setProgress(100, progress, false);
        // Posting under the same id replaces the notification in place instead of adding a new
        // one.
        mNotificationManager.notify(PROGRESS_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Removes the progress notification.
     */
    public void completed() {
        // Only the progress id is cancelled; the result id is left untouched.
        mNotificationManager.cancel(PROGRESS_NOTIFICATION_ID);
    }
}
