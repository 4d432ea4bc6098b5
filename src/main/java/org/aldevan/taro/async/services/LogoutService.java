/*
 * Runs logout off the main thread and turns its results into broadcasts, saved sync results and,
 * when unbounded() is true, user notifications. onStartCommand starts a worker thread that creates
 * a LogoutThread wired to mLogoutHandler. That worker either reports that there is no connection
 * and stops the service, or starts the LogoutThread. The LogoutThread reports back through
 * LogoutHandler, whose switch on msg.what decides whether to finish the logout, raise an update or
 * downgrade notification and stop, save and stop, or only forward the message.
 */
package org.aldevan.taro.async.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.DashboardActivity;
import org.aldevan.taro.activities.SettingsActivity;
import org.aldevan.taro.application.Directory;
import org.aldevan.taro.async.threads.LogoutThread;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.exceptions.TaroExceptionHandler;

/**
 * A service class that runs logout on a separate thread.
 */
public class LogoutService extends NetConnectionService  {


    private static final String THERE_IS_NO_INTERNET_CONNECTION_SENDING_MESSAGE_RIGHT_NOW = "There is no internet connection. Sending message right now.";
    private static final String SERVICE_UNBOUNDED_RAISING_NOTIFICATION = "Service unbounded. Raising notification.";
    /**
     * Created along with the service on the main thread, so its messages are handled on the main
     * looper, in order with the service's lifecycle calls.
     */
    private final LogoutHandler mLogoutHandler = new LogoutHandler(this);



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the connectivity check, which asks NetService for 3 attempts, off the main thread.
        mWorkerThread = new Thread() {

            @Override
            public void run() {

                // The LogoutThread is created before the check even when it will not be started,
                // so mTaroThread is set every time this runs.
                mTaroThread = new LogoutThread(new TaroExceptionHandler(Directory.getInstance().getStacktracesPath(), mTaroLogger), mLogoutHandler);
                if (!isInternetConnectionAvailable()){
                    mTaroLogger.logAction(mTag, THERE_IS_NO_INTERNET_CONNECTION_SENDING_MESSAGE_RIGHT_NOW);
                    // With no connection the LogoutThread is never started; the failure is
                    // broadcast and saved, and the service stops itself from this worker thread.
                    broadcastNoInternetConnectionMessage();
                    stopSelf();
                }else{
                    mTaroThread.start();
                }
            }
        };
        mWorkerThread.start();
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Final step of a logout. It puts the result under threadResultKey in a new message with what
     * 4, saves it as the latest sync result and broadcasts it. When unbounded() is true, it clears
     * earlier logout notifications and posts a failed or success notification depending on
     * hasSyncErrors. The service stops in every case.
     */
    private void finalizeLogout(ProcessResultBundle data) {
        Message sendMessage = new Message();
        sendMessage.what = 4;
        Bundle bundle = new Bundle();
        bundle.putSerializable("threadResultKey", data);

        mSyncResultDao.saveSyncResult(data);

        sendMessage.setData(bundle);
        broadcastMessage(sendMessage);
        if (unbounded()) {
            cancelNotifications();
            mTaroLogger.logAction(mTag, SERVICE_UNBOUNDED_RAISING_NOTIFICATION);
            if (data.hasSyncErrors()) {
                riseLogoutFailedNotification(data);
            } else {
                riseLogoutSuccessNotification();
            }
        }
        stopSelf();
    }

    /**
     * Tapping opens SettingsActivity with the result attached; FLAG_UPDATE_CURRENT gives a pending
     * intent already held under this request code the new extras.
     */
    private void riseLogoutFailedNotification(ProcessResultBundle data) {
        Intent intentBack = new Intent(getApplicationContext(), SettingsActivity.class);
        intentBack.putExtra("threadResultKey", data);
        PendingIntent pendingIntentBack = PendingIntent.getActivity(getApplicationContext(), LOGOUT_FAILED_REQUEST_CODE, intentBack, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = getNotification(getString(R.string.notification_logout_ended));
        notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setContentTitle(getString(R.string.notification_logout_ended)).setContentText(getString(R.string.notification_logout_ended_errors)).setContentIntent(pendingIntentBack).build();
        mManager.notify(LOGOUT_FAILED_REQUEST_CODE, notification);
    }

    /**
     * Tapping opens DashboardActivity without extras.
     */
    private void riseLogoutSuccessNotification() {
        Intent intentSuccess = new Intent(getApplicationContext(), DashboardActivity.class);
        PendingIntent pendingIntentSuccess = PendingIntent.getActivity(getApplicationContext(), LOGOUT_SUCCESS_REQUEST_CODE, intentSuccess, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = getNotification(getString(R.string.notification_logout_ended));
        notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setContentTitle(getString(R.string.notification_logout_ended)).setContentText(getString(R.string.notification_logout_ended_success)).setContentIntent(pendingIntentSuccess).build();
        mManager.notify(LOGOUT_SUCCESS_REQUEST_CODE, notification);
    }

    /**
     * Same notification as the base version, except that tapping opens SettingsActivity instead of
     * DashboardActivity.
     */
    @Override
    protected void raiseAppUpdateIsRequiredNotification(ProcessResultBundle data) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("threadResultKey", data);
        Notification notification = getNotification(getString(R.string.notification_sync_process_cancelled));
        PendingIntent intentBack = getSettingsIntent(APPLICATION_UPDATE_REQUIRED_REQUEST_CODE, bundle);
        notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setContentTitle(getString(R.string.notification_sync_process_cancelled)).setContentText(getString(R.string.notification_application_update_required)).setContentIntent(intentBack).build();
        mManager.notify(APPLICATION_UPDATE_REQUIRED_REQUEST_CODE, notification);
    }

    @Override
    protected void cancelNotifications() {
        if (mManager != null) {
            mManager.cancel(LOGOUT_SUCCESS_REQUEST_CODE);
            mManager.cancel(LOGOUT_FAILED_REQUEST_CODE);
            mManager.cancel(AUTHENTICATION_ERROR_REQUEST_CODE);
        }
    }


    /**
     * Static and holding only a weak reference, so a queued message does not keep a destroyed
     * service alive; messages that arrive after the service has been collected are dropped.
     */
    private static class LogoutHandler extends Handler {
        private final WeakReference<LogoutService> mLogoutService;

        public LogoutHandler(LogoutService logoutService) {
            this.mLogoutService = new WeakReference<LogoutService>(logoutService);
        }

        @Override
        public void handleMessage(Message msg) {
            LogoutService logoutService = mLogoutService.get();
            if (logoutService != null) {
                // Messages without threadResultKey give null here; only the branches for 4, 9, 10
                // and 7 use data.
                ProcessResultBundle data = (ProcessResultBundle)msg.getData().getSerializable("threadResultKey");
                switch (msg.what) {

                    // finalizeLogout builds and broadcasts its own message instead of forwarding
                    // this one.
                    case 4:
                        logoutService.finalizeLogout(data);
                        break;
                    case 5:
                        logoutService.broadcastMessage(msg);
                        break;
                    // Cases 9 and 10 differ only in the notification raised: each broadcasts
                    // first, notifies only when unbounded() is true, then saves the result and
                    // stops the service.
                    case 9:
                        logoutService.broadcastMessage(msg);
                        if (logoutService.unbounded()) {
                            logoutService.mTaroLogger.logAction(logoutService.mTag, SERVICE_UNBOUNDED_RAISING_NOTIFICATION);
                            logoutService.raiseAppUpdateIsRequiredNotification(data);
                        }
                        logoutService.mSyncResultDao.saveSyncResult(data);
                        logoutService.stopSelf();
                        break;
                    case 10:
                        logoutService.broadcastMessage(msg);
                        if (logoutService.unbounded()) {
                            logoutService.mTaroLogger.logAction(logoutService.mTag, SERVICE_UNBOUNDED_RAISING_NOTIFICATION);
                            logoutService.raiseAppDowngradeIsRequiredNotification(data);
                        }
                        logoutService.mSyncResultDao.saveSyncResult(data);
                        logoutService.stopSelf();
                        break;
                    // Case 7 saves before broadcasting and stops without a notification; what 5
                    // and unknown codes are only forwarded and leave the service running.
                    case 7:
                        logoutService.mSyncResultDao.saveSyncResult(data);
                        logoutService.broadcastMessage(msg);
                        logoutService.stopSelf();
                        break;
                    default:
                        logoutService.broadcastMessage(msg);
                        break;
                }
            }
        }
    }
}
