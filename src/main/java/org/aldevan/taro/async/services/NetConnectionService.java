/*
 * Base for services whose worker thread talks to the network, holding the shared means they use to
 * report outcomes. It checks connectivity through NetService, broadcasts and stores a
 * no-connection failure, and saves results through a single SyncResultDao. It also builds the
 * update-required, downgrade-required, sync-failed and authentication-error notifications. Each
 * request code constant serves both as the PendingIntent request code and as the notification id,
 * so a new notification of one kind replaces the previous one. Subclasses override
 * cancelNotifications and the notification methods to use their own ids and screens.
 */
package org.aldevan.taro.async.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.DashboardActivity;
import org.aldevan.taro.activities.LastSyncResultActivity;
import org.aldevan.taro.activities.SettingsActivity;
import org.aldevan.taro.async.threads.TaroThread;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.dao.SyncResultDao;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.netServices.NetService;
import org.aldevan.taro.utilities.NotificationHelper;

public abstract class NetConnectionService<T extends TaroThread> extends TaroService<T> {

    /**
     * Values must stay distinct from each other and from the 80015 id used for update download
     * notifications, or notifications would replace one another.
     */
    protected static final int SYNC_SUCCESS_REQUEST_CODE = 80001;
    protected static final int AUTHENTICATION_ERROR_REQUEST_CODE = 80018;
    protected static final int LOGOUT_FAILED_REQUEST_CODE = 80013;
    protected static final int LOGOUT_SUCCESS_REQUEST_CODE = 80014;
    protected static final int SYNCHRONIZATION_FAILED_REQUEST_CODE = 80002;
    protected static final int APPLICATION_UPDATE_REQUIRED_REQUEST_CODE = 80016;
    protected static final int APPLICATION_DOWNGRADE_REQUIRED_REQUEST_CODE = 80017;


    private static final String SERVICE_UNBOUNDED_RAISING_NOTIFICATION = "Service unbounded. Raising notification.";

    /**
     * Passed to NetService as the number of connectivity attempts.
     */
    private static final int INTERNET_CONNECTION_ATTEMPTS = 3;
    /**
     * One DAO per service instance; this class and its subclasses save every final result through
     * it.
     */
    protected SyncResultDao mSyncResultDao = new SyncResultDao();

    protected boolean isInternetConnectionAvailable() {
        return new NetService().isInternetConnectionAvailable(INTERNET_CONNECTION_ATTEMPTS);
    }

    /**
     * Builds a what 6 message that carries only the no-connection error, under singleErrorKey,
     * with no threadResultKey. The same error, wrapped as the only sync error of a
     * ProcessResultBundle, is saved as the latest sync result. When unbounded() is true, that
     * bundle is also shown in a sync-failed notification after older ones are cancelled.
     */
    protected void broadcastNoInternetConnectionMessage() {
        Message sendMessage = new Message();
        sendMessage.what = 6;
        Bundle bundle = new Bundle();
        ResponseError responseError = TaroUnexpectedException.createNoInternetConnectionException().getResponseError();

        List<ResponseError> fieldsError = new ArrayList<ResponseError>();
        fieldsError.add(responseError);

        bundle.putSerializable("singleErrorKey", responseError);
        ProcessResultBundle data = new ProcessResultBundle();
        data.putSyncErrors(fieldsError);
        mSyncResultDao.saveSyncResult(data);
        sendMessage.setData(bundle);
        broadcastMessage(sendMessage);
        if (unbounded()) {
            cancelNotifications();
            mTaroLogger.logAction(mTag, SERVICE_UNBOUNDED_RAISING_NOTIFICATION);
            riseSyncFailedNotification(data);
        }
    }


    /**
     * Tapping opens DashboardActivity with the result under threadResultKey; LogoutService
     * overrides this method to open SettingsActivity instead.
     */
    protected void raiseAppUpdateIsRequiredNotification(ProcessResultBundle data) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("threadResultKey", data);
        Notification notification = getNotification(getString(R.string.notification_sync_process_cancelled));
        PendingIntent intentBack = getDashboardIntent(APPLICATION_UPDATE_REQUIRED_REQUEST_CODE, bundle);
        notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setContentTitle(getString(R.string.notification_sync_process_cancelled)).setContentText(getString(R.string.notification_application_update_required)).setContentIntent(intentBack).build();
        mManager.notify(APPLICATION_UPDATE_REQUIRED_REQUEST_CODE, notification);
    }

    /**
     * Same shape as the update version, with the downgrade text and its own id.
     */
    protected void raiseAppDowngradeIsRequiredNotification(ProcessResultBundle data) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("threadResultKey", data);
        Notification notification = getNotification(getString(R.string.notification_sync_process_cancelled));
        PendingIntent intentBack = getDashboardIntent(APPLICATION_DOWNGRADE_REQUIRED_REQUEST_CODE, bundle);
        notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setContentTitle(getString(R.string.notification_sync_process_cancelled)).setContentText(getString(R.string.notification_application_downgrade_required)).setContentIntent(intentBack).build();
        mManager.notify(APPLICATION_DOWNGRADE_REQUIRED_REQUEST_CODE, notification);
    }

    /**
     * Tapping opens LastSyncResultActivity with the result attached.
     */
    protected void riseSyncFailedNotification(ProcessResultBundle data) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("threadResultKey", data);
        PendingIntent intentBack = getLasSyncResultIntent(SYNCHRONIZATION_FAILED_REQUEST_CODE, bundle);
        Notification notification = getNotification(getString(R.string.notification_sync_ended_errors));
        notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setContentTitle(getString(R.string.notification_sync_process_ended)).setContentText(getString(R.string.notification_sync_ended_errors)).setContentIntent(intentBack).build();
        mManager.notify(SYNCHRONIZATION_FAILED_REQUEST_CODE, notification);
    }

    /**
     * Forwards the message and, only when unbounded() is true, notifies with an intent that brings
     * the app to the foreground; it always stops the service and saves no result.
     */
    protected void handleAuthenticationError(Message msg) {
        broadcastMessage(msg);
        if (unbounded()) {
            Notification notification = getNotification(getString(R.string.notification_authorization_error));
            notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setContentTitle(getString(R.string.notification_authorization_error)).setContentText(getString(R.string.notification_authorization_error_text)).setContentIntent(NotificationHelper.getBringToForegroundIntent(getApplicationContext())).build();
            mManager.notify(AUTHENTICATION_ERROR_REQUEST_CODE, notification);
        }
        stopSelf();
    }

    protected PendingIntent getDashboardIntent(int requestCode, Bundle bundle) {
        return getIntent(DashboardActivity.class, requestCode, bundle);
    }

    protected PendingIntent getDashboardIntent(int requestCode) {
        return getDashboardIntent(requestCode, null);
    }

    protected PendingIntent getSettingsIntent(int requestCode, Bundle bundle) {
        return getIntent(SettingsActivity.class, requestCode, bundle);
    }

    protected PendingIntent getLasSyncResultIntent(int requestCode) {
        return getLasSyncResultIntent(requestCode, null);
    }

    protected PendingIntent getLasSyncResultIntent(int requestCode, Bundle bundle) {
        Intent intent = new Intent(getApplicationContext(), LastSyncResultActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing LastSyncResultActivity
        // in the task instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Shared builder for activity pending intents: a null bundle adds no extras, and
     * FLAG_UPDATE_CURRENT replaces the extras of a pending intent already created with the same
     * request code.
     */
    protected PendingIntent getIntent(Class activityClass, int requestCode, Bundle bundle) {
        Intent intent = new Intent(getApplicationContext(), activityClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        return PendingIntent.getActivity(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected Notification getNotification(String message) {
        return NotificationHelper.getNotification(message);
    }

    /**
     * Default set cleared before a sync-failed notification is posted: sync success, sync failure
     * and authentication error.
     */
    protected void cancelNotifications() {
        if (mManager != null) {
            mManager.cancel(SYNC_SUCCESS_REQUEST_CODE);
            mManager.cancel(SYNCHRONIZATION_FAILED_REQUEST_CODE);
            mManager.cancel(AUTHENTICATION_ERROR_REQUEST_CODE);
        }
    }
}
