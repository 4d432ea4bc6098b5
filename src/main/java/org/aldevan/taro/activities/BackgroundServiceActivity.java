/*
 * Provides an abstract activity base that binds to one background service type, chosen by the
 * subclass through the constructor, and reacts to that service's local broadcasts. Binding happens
 * in onStart and unbinding in onStop; mConnection fills the shared mService and mBound fields that
 * the status helpers read. Receivers are registered in onCreate and unregistered in onDestroy, so
 * they stay active while the activity is stopped. Incoming broadcasts with codes 9 and 10, or code
 * 7 carrying an authentication error, are turned into built-in dialogs here; every other broadcast
 * goes to the subclass's handleBroadcast.
 */
package org.aldevan.taro.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.Arrays;

import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.application.Directory;
import org.aldevan.taro.appupgrade.NewAppVersionDownloadHandler;
import org.aldevan.taro.async.LocalBinder;
import org.aldevan.taro.async.services.LogoutService;
import org.aldevan.taro.async.services.ReDownloadJobsDataService;
import org.aldevan.taro.async.services.SyncService;
import org.aldevan.taro.async.services.TaroService;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.logic.AppVersion;
import org.aldevan.taro.logic.SyncBroadcastToMessageResolver;
import org.aldevan.taro.model.errors.ResponseError;

public abstract class BackgroundServiceActivity<T extends TaroService> extends TaroActivity {

    /**
     * Chooses which service is bound and stopped, which broadcast action onCreate listens for, and
     * which notifications cancelOngoingSyncNotifications removes.
     */
    protected Class<T> mServiceClass;
    /**
     * Set only in onServiceConnected; onServiceDisconnected and onStop clear mBound but leave this
     * reference as it was.
     */
    protected TaroService mService;
    /**
     * True from onServiceConnected until onServiceDisconnected fires or onStop unbinds.
     */
    protected boolean mBound;
    /**
     * Saved under "processNewIntent" in onSaveInstanceState and restored in onCreate; onNewIntent
     * sets it back to true.
     */
    protected boolean mProcessNewIntent = true;

    /**
     * The class passed here must be SyncService, LogoutService or ReDownloadJobsDataService, or
     * onCreate throws.
     */
    public BackgroundServiceActivity(Class<T> serviceClass) {
        mServiceClass = serviceClass;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP means that if DashboardActivity is already in the task, the
     * activities above it are finished and that instance comes to the front.
     */
    public void performLoginProcess() {
        mTaroLogger.logAction(mTag, "Authorization exception occurred. Performing login process.");

        Intent intent = new Intent();
        intent.setClass(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter;

        // The listened action depends on the service class; any other TaroService subclass makes
        // onCreate throw a TaroException, so the activity cannot be created.
        if (SyncService.class.equals(mServiceClass)) {
            intentFilter = new IntentFilter("org.aldevan.taro.intent.action.SYNC_BROADCAST");
        } else if (LogoutService.class.equals(mServiceClass)) {
            intentFilter = new IntentFilter("org.aldevan.taro.intent.action.LOGOUT_BROADCAST");
        } else if (ReDownloadJobsDataService.class.equals(mServiceClass)){
            intentFilter = new IntentFilter("org.aldevan.taro.intent.action.RE_DOWNLOAD_JOBS_DATA_BROADCAST");
        } else {
            throw new TaroException("Unknown TaroService implementation class !");
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(mSyncMessageReceiver, intentFilter);

        LocalBroadcastManager.getInstance(this).registerReceiver(mLastSyncResultClosedReceiver,
                new IntentFilter("org.aldevan.taro.intent.action.LAST_SYNC_RESULT_ACTIVITY_FINISHED_BROADCAST"));

        // Only a recreated activity restores the flag; a fresh start keeps the default of true.
        if (savedInstanceState != null) {
            mProcessNewIntent = savedInstanceState.getBoolean("processNewIntent");
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // A non-cancelable dialog blocks the activity UI; drop it when no service instance exists anymore
        if (!TaroService.isInstanceCreated()
                && getCurrentDialog() != null && !getCurrentDialog().isCancelable()) {
            getCurrentDialog().dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putBoolean("processNewIntent", mProcessNewIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if it is not running; mService and mBound are set
        // later by the mConnection callback, not when this call returns.
        bindService(getServiceIntent(), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        mTaroLogger.logAction(mTag, "onNewIntent");
        if (!mProcessNewIntent) {
            mProcessNewIntent = true;
        }
        // Replace the activity's intent so getIntent() returns the newly received one
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLastSyncResultClosedReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbinds only after a connection was reported, then clears the flag so the helpers below
        // treat the service as unbound.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    protected ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the service's onBind to return a LocalBinder.
            LocalBinder binder = (LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }


        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };

    /**
     * Explicit intent for mServiceClass; used both for binding in onStart and for stopService in
     * the broadcast receiver.
     */
    protected Intent getServiceIntent() {
        return new Intent(this, mServiceClass);
    }

    /**
     * Which notification IDs are cancelled depends on the service class; for
     * ReDownloadJobsDataService none are cancelled.
     */
    protected void cancelOngoingSyncNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (LogoutService.class.equals(mServiceClass)) {
            notificationManager.cancel(80013);
            notificationManager.cancel(80014);

        } else if (SyncService.class.equals(mServiceClass)) {
            notificationManager.cancel(80016);

        }
    }

    /**
     * Launches the installer for an APK already stored at a fixed path under the Taro root, but
     * only if it parses and its versionName equals the version taken from the download URL. A
     * missing file, an unparseable file or a version mismatch is logged, and control falls through
     * to the update-required dialog.
     */
    private void checkAlreadyDownloadedApkVersion(String appDownloadUrl) {
        String apkFilePath = Directory.getInstance().getTaroRoot() + File.separator + "TaroWorksNewVersion.apk";
        File apkFile = new File(apkFilePath);

        if (apkFile.exists()) {
            // getPackageArchiveInfo returns null when the file cannot be parsed as a package; that
            // case is logged as a corrupted file.
            PackageInfo info = getPackageManager().getPackageArchiveInfo(apkFilePath, 0);

            mTaroLogger.logAction(mTag, "Apk update file already exists.");

            if (info != null) {
                String versionName = info.versionName;
                String expectedAppVersionName = AppVersion.getAppVersionNameFromURL(appDownloadUrl);

                if (expectedAppVersionName.equals(versionName)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(
                            "file://" + apkFilePath),
                            "application/vnd.android.package-archive"
                    );

                    // NEW_TASK starts the installer in its own task, separate from this activity's
                    // task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return;
                }

                mTaroLogger.logAction(mTag, "Invalid apk update file version.");
            } else {
                mTaroLogger.logAction(mTag, "Apk update file corrupted.");
            }
        } else {
            mTaroLogger.logAction(mTag, "Apk update file not exists.");
        }

        buildApplicationUpdateRequiredDialog(appDownloadUrl);
    }

    /**
     * Synchronized on the activity instance; each call creates a fresh handler and starts its own
     * download.
     */
    public synchronized void startDownloadAppTask(String appDownloadUrl) {
        NewAppVersionDownloadHandler handler = new NewAppVersionDownloadHandler();
        handler.download(BackgroundServiceActivity.this, appDownloadUrl);
    }

    /**
     * The resolver maps the broadcast code to a text message, which is shown only when a dialog is
     * available and has a text view.
     */
    protected void setCurrentSyncProgressInfo(int messageCode) {
        SyncBroadcastToMessageResolver syncBroadcastToMessageResolver = new SyncBroadcastToMessageResolver(this);
        String textMessage = syncBroadcastToMessageResolver.resolveTextMessage(messageCode);

        if (isDialogAvailable() && getCurrentDialog().getTextView() != null) {
            getCurrentDialog().getTextView().setText(textMessage);
        }
    }

    /**
     * Runs when the last-sync-result activity reports that it closed; the dialog is kept while the
     * service still reports a running process.
     */
    protected void dismissDialogAfterGettingBackFromLastSyncResultActivity() {
        if (!mService.isBackgroundProcessRunning()) {
            dismiss();
        }
    }

    /**
     * Returns true only when the service is unbound and also reports no running background
     * process.
     */
    protected boolean backgroundServiceUnboundedAndProcessNotRunning() {
        return !mBound && !mService.isBackgroundProcessRunning();
    }

    /**
     * Returns false only when the service is bound and reports a running process; unbound or
     * absent services count as not running.
     */
    protected boolean backgroundProcessIsNotRunning() {
        return (mBound && !mService.isBackgroundProcessRunning())
                || !mBound
                || mService == null;
    }

    /**
     * Dismisses the current dialog first, then either starts installing a matching stored APK or
     * shows the update-required dialog.
     */
    protected void setAppUpdateAvailableDialog(String appDownloadUrl) {
        dismiss();
        checkAlreadyDownloadedApkVersion(appDownloadUrl);
    }

    protected void setAppDowngradeRequiredDialog(String appDownloadUrl) {
        dismiss();
        buildApplicationDowngradeRequiredDialog(appDownloadUrl);
    }

    /**
     * Receives every broadcast that is not code 9, code 10 or code 7 with an authentication error.
     */
    protected abstract void handleBroadcast(Intent intent);

    private BroadcastReceiver mSyncMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            logReceivedBroadcast(intent);

            // A missing code reads as 0, which falls to the default branch.
            int messageCode = intent.getIntExtra("broadcastMessageCode", 0);
            ProcessResultBundle syncResultBundle = (ProcessResultBundle) intent.getExtras().getSerializable("threadResultKey");

            switch (messageCode) {
                case 7:
                    // An authentication error dismisses the current dialog and shows an
                    // expired-token error whose two actions both perform the login process.
                    if (syncResultBundle.isAuthenticationError()) {
                        dismiss();
                        buildShowErrorWithCustomActionDialog(Arrays.asList(
                                        ResponseError.createStaticResponseError(
                                                org.aldevan.taro.model.errors.
                                                        Error.createOAuth2RefreshTokenExpiredError()
                                        )
                        ),
                                CustomTaroDialogFragment.Action.PERFORM_LOGIN_PROCESS,
                                CustomTaroDialogFragment.Action.PERFORM_LOGIN_PROCESS);
                    } else {
                        handleBroadcast(intent);
                    }
                    break;

                case 9:
                    // For codes 9 and 10 the dialog is shown first and then the bound service is
                    // stopped through the same explicit intent.
                    setAppUpdateAvailableDialog(syncResultBundle.getAppUpdateDownloadUrl());
                    stopService(getServiceIntent());
                    break;

                case 10:
                    setAppDowngradeRequiredDialog(syncResultBundle.getAppUpdateDownloadUrl());
                    stopService(getServiceIntent());
                    break;

                default:
                    handleBroadcast(intent);
                    break;
            }
        }
    };

    private BroadcastReceiver mLastSyncResultClosedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissDialogAfterGettingBackFromLastSyncResultActivity();
        }
    };

    private void logReceivedBroadcast(Intent intent) {
        int messageCode = intent.getIntExtra("broadcastMessageCode", 0);
        String action = intent.getAction();

        // A null action is logged as "unknown action" rather than as "null".
        if (action == null) {
            action = "unknown action";
        }

        mTaroLogger.logAction(mTag,
                "Received broadcast with action " + action + " and message code "
                        + messageCode + ".");
    }
}
