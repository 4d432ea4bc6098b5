/*
 * Runs one-time data migrations on the IntentService worker thread. It steps from the stored last
 * app version code through each later threshold in ascending order. Each step records its own
 * version code when it finishes, and onHandleIntent then stores the current one. Progress is sent
 * as local broadcasts and also kept in static fields, along with a static reference to the live
 * service, so other code can query the last stage even after missing a broadcast.
 */
package org.aldevan.taro.async.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.logic.upgrade.AppUpgradeManager;
import org.syterio.taro.commons.security.Encryptor;
import org.syterio.taro.commons.security.Security;

/**
 * This service handles all app upgrades.
 */
public class AppUpgradeIntentService extends IntentService {

    private static final String TAG = AppUpgradeIntentService.class.getSimpleName();

    /**
     * Sent whole as a Serializable intent extra; the message string is used in the log line.
     */
    public static enum Progress {
        ENCRYPT_FILES_STARTED("encryptFilesStarted"),
        ENCRYPT_SHARED_PREFERENCES_STARTED("encryptSharedPreferencesStarted"),
        ENCRYPT_DATABASES_STARTED("encryptDatabasesStarted"),
        MOVE_DATA_STARTED("movingDirectoriesStarted"),
        MOVE_ODK_DATABASES_STARTED("movingDirectoriesStarted"),
        APP_UPGRADE_COMPLETED("appUpgradeCompleted");

        private String mMessage;

        Progress(String message) {
            mMessage = message;
        }

        public String getMessage() {
            return mMessage;
        }
    }

    private LocalBroadcastManager mLocalBroadcastManager;
    private AppUpgradeManager mAppUpgradeManager;
    private TaroLogger mTaroLogger;
    private Encryptor mEncryptor;

    /**
     * Set in onCreate and cleared in onDestroy; null while no instance exists.
     */
    private static AppUpgradeIntentService sService;

    /**
     * Last progress broadcast; it is not reset when the service is destroyed.
     */
    private static Progress sCurrentProgress;

    public static AppUpgradeIntentService getService() {
        return sService;
    }

    public static Progress getCurrentProgress() {
        return sCurrentProgress;
    }

    public AppUpgradeIntentService() {
        // The name is passed to IntentService for its worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mAppUpgradeManager = new AppUpgradeManager();
        mTaroLogger = Taro.getInstance().getTaroLogger();
        mEncryptor = Security.getInstance().getEncryptor();
        sService = this;

        mTaroLogger.logAction(TAG, "Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sService = null;
        mTaroLogger.logAction(TAG, "Service destroyed");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // For example, a last code of 25000 skips the 22800 step and runs the 30000 and 40400
        // steps.
        int lastAppVersionCode = Taro.getInstance().getLastAppVersionCode();

        // Independent ifs, not else-if, so a device several versions behind runs every missing
        // step in order.
        if (lastAppVersionCode < 22800) {
            toVersion22800();
        }

        if (lastAppVersionCode < 30000) {
            toVersion30000();
        }

        if (lastAppVersionCode < 40400) {
            toVersion40400();
        }

        // Stored after all steps, so the next start skips every migration.
        Taro.getInstance().setLastAppVersionCodeToCurrentOne();

        // Sent last, after the version code is stored.
        broadcastProgress(Progress.APP_UPGRADE_COMPLETED);
    }

    private void toVersion22800() {
        mTaroLogger.logAction(TAG, "App upgrade to version 2.28 started");

        // Files, then databases, then shared preferences, each announced by its own progress
        // broadcast.
        encryptFiles();
        encryptDatabases();
        encryptSharedPreferences();

        // Recorded only after all three encryption passes return.
        Taro.getInstance().setLastAppVersionCode(22800);

        mTaroLogger.logAction(TAG, "App upgrade to version 2.28 completed");
    }

    private void toVersion30000() {
        mTaroLogger.logAction(TAG, "App upgrade to version 3.00 started");

        moveDataToPackageDirectory();
        // Runs after the data move.
        setCommunityURLPreferenceIfNeeded();

        Taro.getInstance().setLastAppVersionCode(30000);

        mTaroLogger.logAction(TAG, "App upgrade to version 3.00 completed");
    }

    private void toVersion40400() {
        mTaroLogger.logAction(TAG, "App upgrade to version 4.40 started");

        // Announced before the move starts, since the move itself sends no progress.
        broadcastProgress(Progress.MOVE_ODK_DATABASES_STARTED);
        mAppUpgradeManager.moveODKDatabasesToInternalStorage();

        Taro.getInstance().setLastAppVersionCode(40400);

        mTaroLogger.logAction(TAG, "App upgrade to version 4.40 completed");
    }

    private void encryptFiles() {
        // The list is built before the progress broadcast so its size can be logged.
        List<File> files = AppUpgradeManager.prepareFilesToEncrypt();

        broadcastProgress(Progress.ENCRYPT_FILES_STARTED);
        mTaroLogger.logAction(TAG, "Encrypting " + files.size() + " files started");

        mAppUpgradeManager.encryptFiles(files);

        mTaroLogger.logAction(TAG, "Encrypting files completed");
    }

    private void encryptDatabases() {
        List<File> dbs = AppUpgradeManager.prepareDatabasesToEncrypt();

        broadcastProgress(Progress.ENCRYPT_DATABASES_STARTED);
        mTaroLogger.logAction(TAG, "Encrypting " + dbs.size() + " databases started");

        mAppUpgradeManager.encryptDatabases(dbs);

        mTaroLogger.logAction(TAG, "Encrypting databases completed");
    }

    private void encryptSharedPreferences() {
        mTaroLogger.logAction(TAG, "Preparing list of shared preferences.");

        List<SharedPreferences> sharedPreferencesList = AppUpgradeManager
                .prepareListOfSharedPreferencesToEncrypt(this);

        mTaroLogger.logAction(TAG, "Finished preparing list of shared preferences.\n");
        mTaroLogger.logAction(TAG, "Start encryption of existing key-value pairs in shared preferences.");

        broadcastProgress(Progress.ENCRYPT_SHARED_PREFERENCES_STARTED);

        // Uses the Encryptor taken from Security in onCreate.
        mAppUpgradeManager.encryptSharedPreferencesFiles(sharedPreferencesList, mEncryptor);

        mTaroLogger.logAction(TAG, "Encrypting completed");
    }

    private void moveDataToPackageDirectory() {
        broadcastProgress(Progress.MOVE_DATA_STARTED);

        mTaroLogger.logAction(TAG, "Moving application files to Android/data/org.aldevan.taro");
        mAppUpgradeManager.moveAppFilesToPackageDir();
        mTaroLogger.logAction(TAG, "Moving files completed");

        mTaroLogger.logAction(TAG, "Updating paths in databases and preferences");
        // Paths are rewritten only after the files have been moved.
        mAppUpgradeManager.updatePathsInDatabases();
        mAppUpgradeManager.updatePathsInPreferences();
        mTaroLogger.logAction(TAG, "Updating paths completed");
    }

    private void setCommunityURLPreferenceIfNeeded() {
        Taro app = Taro.getInstance();

        String communityIdentityUrl = app.getIdentityUrl();

        // Only when an identity URL is set does it copy the "url" preference into both the
        // community URL and the URL prompt.
        if (communityIdentityUrl != null && !communityIdentityUrl.isEmpty()) {
            String url = app.getPreferenceString("url");
            app.setCommunityUrl(url);
            app.setUrlPrompt(url);
        }
    }

    private void broadcastProgress(Progress progress) {
        mTaroLogger.logAction(TAG, "Sending local broadcast progress: " + progress.getMessage());
        // Sent through LocalBroadcastManager, so only receivers registered with it get the action.
        Intent intent = new Intent("org.aldevan.taro.intent.action.APP_UPGRADE_PROGRESS");
        intent.putExtra("progress", progress);
        // Cached before sending, so getCurrentProgress already returns this stage when receivers
        // run.
        sCurrentProgress = progress;
        mLocalBroadcastManager.sendBroadcast(intent);
    }
}
