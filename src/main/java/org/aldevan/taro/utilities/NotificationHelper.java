/*
 * The app's notification plumbing. getNotification builds a base notification on the app's
 * channel, and getChannelId makes sure that channel exists before handing out its id.
 * getBringToForegroundIntent gives a tap action that resumes the app. NotificationProgressHelper
 * also takes its channel id from here.
 */
package org.aldevan.taro.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;

/**
 * Builds the app's status bar notifications.
 */
public final class NotificationHelper {

    /**
     * One channel serves every notification. The id should stay fixed, because a new id makes a
     * new channel with none of the user's settings.
     */
    private static final String CHANNEL_ID = "taro";

    private NotificationHelper() {
    }

    /**
     * A notification with the app icon, the given ticker text and the current time, removed when
     * the user selects it. The caller adds the title, text and intent.
     */
    public static Notification getNotification(String ticker) {
        Taro taro = Taro.getInstance();
        Notification.Builder builder;
        // Channels exist from Android 8.0. From that version the builder needs a channel id; below
        // it the older constructor is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(taro, getChannelId(taro));
        } else {
            builder = new Notification.Builder(taro);
        }
        // The small icon is the launcher icon taken from the application info.
        return builder.setSmallIcon(taro.getApplicationInfo().icon)
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .build();
    }

    /**
     * The app's notification channel, made first on the systems that have channels.
     */
    static String getChannelId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists changes nothing but its name, so this may run
            // before every notification.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        return CHANNEL_ID;
    }

    /**
     * Brings the app's task to the front as the user left it, as the launcher does.
     */
    public static PendingIntent getBringToForegroundIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK is needed to start from outside an activity. Together with the launcher intent,
        // RESET_TASK_IF_NEEDED brings back the existing task instead of stacking a new activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // With request code 0 and FLAG_UPDATE_CURRENT, every call shares one PendingIntent,
        // refreshed with the latest intent. FLAG_IMMUTABLE is required on recent Android versions.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
