package org.aldevan.taro.application;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.aldevan.taro.application.analytics.AnalyticsSupervisor;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.async.geolocation.GeoLocationTracker;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.exceptions.TaroExceptionHandler;
import org.aldevan.taro.utilities.FileUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.database.FormsSQLiteHelper;
import org.raltalor.collect.android.database.InstanceSQLiteHelper;
import org.raltalor.collect.android.database.ODKDBOpenHelper;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;
import org.syterio.taro.commons.security.Security;
import org.syterio.taro.commons.security.SharedPreferencesObfuscationWrapper;

/**
 * The app's Application. It sets the app going and keeps the "taro" preferences, the user's
 * tokens and server URLs, and the logger.
 */
public class Taro extends Collect {

    /**
     * Locale.US keeps the digits and separators the same whatever the device language.
     */
    public static final DateFormat TARO_INTERNAL_DATE_FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private static final String PREFERENCES_NAME = "taro";
    private static final String API_COMMON_PART = "/services/apexrest/taroworks/";
    /**
     * Keys inside the "taro" preferences. Renaming one leaves any value stored under the old key
     * unread.
     */
    private static final String SESSION_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String IDENTITY_URL = "identity_url";
    private static final String URL_PROMPT = "url_prompt";
    private static final String SERVER_URL = "url";
    private static final String COMPANY_NAME = "company_name";
    private static final String CHOOSE_IMAGE = "choose_image";
    private static final String RECORDING_LOGS = "recordingLogsOnDevice";
    private static final String LAST_APP_VERSION_CODE = "lastAppVersionCode";
    private static final String LAST_SYNC_SUCCESSFUL = "lastSyncSuccessful";
    private static final String LAST_SYNC_REDOWNLOADED = "lastSyncRedownloaded";
    private static final String LAST_SUCCESSFUL_SYNC_TIME = "lastSuccessfulSyncTime";
    private static final String LAST_UNSUCCESSFUL_SYNC_TIME = "lastUnsuccessfulSyncTime";

    /**
     * Set in onCreate and null before it. getInstance and getAbsoluteDatabasesPath therefore need
     * the Application to be created first.
     */
    private static Taro sInstance;

    private TaroLogger mTaroLogger;
    // Made in onCreate, on the main thread, whose looper its location listeners need.
    private GeoLocationTracker mGeoLocationTracker;
    private long mAppStartTime;

    public static Taro getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set right after super.onCreate, so code run by the steps below can already reach
        // getInstance.
        sInstance = this;
        mAppStartTime = System.currentTimeMillis();
        // Directory has to be initialised before createTaroDirs and the exception handler read its
        // paths.
        Directory.init(this);
        DeviceInfo.init(new BuildDeviceInfo());
        // The folders exist before the logger opens and before the crash handler is given the
        // stack trace folder.
        createTaroDirs();
        createODKDirs();
        mTaroLogger = new TaroLogger();
        mTaroLogger.open();
        TaroLoggerManager.init(mTaroLogger);
        mGeoLocationTracker = new GeoLocationTracker(this);
        // Installed last, so a throw in any earlier step still goes to the previous default
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(
                new TaroExceptionHandler(Directory.getInstance().getStacktracesPath(), mTaroLogger));
    }

    public static String getApiCommonPart() {
        return API_COMMON_PART;
    }

    /**
     * Static, so clearLocalDataForNewUser can call it again after deleting folders. mkdirs leaves
     * folders that already exist as they are, and its result is ignored.
     */
    public static void createTaroDirs() {
        Directory directory = Directory.getInstance();
        for (String dir : new String[]{directory.getTaroRoot(), directory.getDatabasesPath(),
                directory.getStacktracesPath(), directory.getMediaResourcesPath(), directory.getLogsPath(),
                directory.getFormInstancesBackupPath()}) {
            new File(dir).mkdirs();
        }
    }

    public static String getAbsoluteDatabasesPath() {
        // Gives the folder in which Android keeps the app's databases, taken as the parent of the
        // path for a database named "taro". That file need not exist.
        return sInstance.getDatabasePath(PREFERENCES_NAME).getParent();
    }

    public TaroLogger getTaroLogger() {
        return mTaroLogger;
    }

    public GeoLocationTracker getGeoLocationTracker() {
        return mGeoLocationTracker;
    }

    public long getAppStartTime() {
        return mAppStartTime;
    }

    /**
     * The "taro" preferences, kept obfuscated since the upgrade to 2.28.
     */
    public SharedPreferences getTaroSharedPreferences() {
        // Every call builds a new wrapper, but over the same private file, so a value written
        // through one wrapper is read through the next.
        return new SharedPreferencesObfuscationWrapper(getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
                Security.getInstance().getEncryptor());
    }

    /**
     * Gives "" for a key that is not set.
     */
    public String getPreferenceString(String key) {
        return getTaroSharedPreferences().getString(key, "");
    }

    public void setPreferenceString(String key, String value) {
        getTaroSharedPreferences().edit().putString(key, value).apply();
    }

    public String getSessionToken() {
        return getPreferenceString(SESSION_TOKEN);
    }

    public void setSessionToken(String sessionToken) {
        setPreferenceString(SESSION_TOKEN, sessionToken);
    }

    public String getRefreshToken() {
        return getPreferenceString(REFRESH_TOKEN);
    }

    public void setRefreshToken(String refreshToken) {
        setPreferenceString(REFRESH_TOKEN, refreshToken);
    }

    public String getIdentityUrl() {
        return getPreferenceString(IDENTITY_URL);
    }

    public void setIdentityUrl(String identityUrl) {
        setPreferenceString(IDENTITY_URL, identityUrl);
    }

    /**
     * An OAuth sign-in's community is the server from then on, as a password sign-in's URL is.
     */
    public void setCommunityUrl(String communityUrl) {
        setPreferenceString(SERVER_URL, communityUrl);
    }

    public void setUrlPrompt(String urlPrompt) {
        setPreferenceString(URL_PROMPT, urlPrompt);
    }

    public void setCompanyName(String companyName) {
        setPreferenceString(COMPANY_NAME, companyName);
    }

    /**
     * The server of the last sign-in.
     */
    public String getServerURL() {
        return getPreferenceString(SERVER_URL);
    }

    public int getChooseImageFlag() {
        // -1 when no flag has been stored yet.
        return getTaroSharedPreferences().getInt(CHOOSE_IMAGE, -1);
    }

    public void setChooseImageFlag(int flag) {
        getTaroSharedPreferences().edit().putInt(CHOOSE_IMAGE, flag).apply();
    }

    public boolean isRecordingLogsOnDevice() {
        // Recording is on until someone turns it off.
        return getTaroSharedPreferences().getBoolean(RECORDING_LOGS, true);
    }

    public void setRecordingLogsOnDevice(boolean recording) {
        getTaroSharedPreferences().edit().putBoolean(RECORDING_LOGS, recording).apply();
    }

    public int getAppVersionCode() {
        return getPackageInfo().versionCode;
    }

    public String getAppVersionName() {
        return getPackageInfo().versionName;
    }

    /**
     * Versions before 2.28 kept it in plain text, which counts until the upgrade obfuscates it.
     */
    public int getLastAppVersionCode() {
        int plainVersionCode = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(LAST_APP_VERSION_CODE, 0);
        return getTaroSharedPreferences().getInt(LAST_APP_VERSION_CODE, plainVersionCode);
    }

    public void setLastAppVersionCode(int versionCode) {
        getTaroSharedPreferences().edit().putInt(LAST_APP_VERSION_CODE, versionCode).apply();
    }

    public void setLastAppVersionCodeToCurrentOne() {
        setLastAppVersionCode(getAppVersionCode());
    }

    public void markSyncAsSuccessful() {
        // Both outcomes clear the redownloaded mark. markLastSyncAsRedownloaded can set it
        // afterwards for the sync just recorded.
        getTaroSharedPreferences().edit().putBoolean(LAST_SYNC_SUCCESSFUL, true)
                .putBoolean(LAST_SYNC_REDOWNLOADED, false).apply();
    }

    public void markSyncAsUnsuccessful() {
        getTaroSharedPreferences().edit().putBoolean(LAST_SYNC_SUCCESSFUL, false)
                .putBoolean(LAST_SYNC_REDOWNLOADED, false).apply();
    }

    public void markLastSyncAsRedownloaded() {
        getTaroSharedPreferences().edit().putBoolean(LAST_SYNC_REDOWNLOADED, true).apply();
    }

    public void updateLastSuccessfulSyncTime() {
        // Uses wall-clock milliseconds, so a change to the device clock shifts the stored time.
        getTaroSharedPreferences().edit().putLong(LAST_SUCCESSFUL_SYNC_TIME, System.currentTimeMillis()).apply();
    }

    public void updateLastUnsuccessfulSyncTime() {
        getTaroSharedPreferences().edit().putLong(LAST_UNSUCCESSFUL_SYNC_TIME, System.currentTimeMillis()).apply();
    }

    public boolean isRunningGingerbreadVersion() {
        // True on API level 10 and below.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    public ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * Shown in the centre of the screen instead of at the default toast position.
     */
    public void showCustomToast(int resId, int duration) {
        Toast toast = Toast.makeText(this, resId, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public String writeStackTraceToFile(Throwable throwable) {
        // Writes into the stack trace folder that createTaroDirs makes.
        return writeStackTraceToFile(throwable, Directory.getInstance().getStacktracesPath());
    }

    public String writeStackTraceToFile(Throwable throwable, String localPath) {
        return FileUtils.writeStackTraceToFile(throwable, localPath);
    }

    /**
     * Removes what the previous user left on the device before another user, or the same user on
     * another server, signs in: the app's databases (all but the logs), the downloaded forms,
     * cascading selects and media, the form instances, and the last sync time, so the next sync
     * downloads everything again.
     */
    public void clearLocalDataForNewUser() {
        TaroDBOpenHelper taroDBs = TaroDBOpenHelper.getInstance();
        ODKDBOpenHelper odkDBs = ODKDBOpenHelper.getInstance();
        // Each helper is closed first, so no open connection holds a database while its file is
        // deleted.
        for (TaroSQLiteOpenHelper helper : new TaroSQLiteOpenHelper[]{
                taroDBs.getJobTemplatesSQLiteHelper(), taroDBs.getTargetSQLiteHelper(), taroDBs.getIndicatorSQLiteHelper(),
                taroDBs.getSubmissionSQLiteHelper(), taroDBs.getFormsMetadataSQLiteHelper(), taroDBs.getScoringSQLiteHelper(),
                taroDBs.getMediaResourcesSQLiteHelper(), odkDBs.getFormsSQLiteHelper(), odkDBs.getInstanceSQLiteHelper()}) {
            helper.close();
        }
        // The Taro databases are deleted by file under the databases folder; the two ODK ones
        // below are deleted by name through the Context.
        for (String database : new String[]{"job_templates.db", "metadata.db", "submission.db", "targetPerformance.db",
                "indicatorPerformance.db", "forms_metadata.db", "scoring.db", "media_resources.db"}) {
            SQLiteDatabase.deleteDatabase(new File(Directory.getInstance().getDatabasesPath(), database));
        }
        deleteDatabase(FormsSQLiteHelper.DATABASE_NAME);
        deleteDatabase(InstanceSQLiteHelper.DATABASE_NAME);
        // FORMS_PATH, INSTANCES_PATH and CASCADING_SELECTS_PATH are inherited from Collect.
        for (String dir : new String[]{FORMS_PATH, INSTANCES_PATH, CASCADING_SELECTS_PATH,
                Directory.getInstance().getMediaResourcesPath()}) {
            FileUtils.deleteRecursive(new File(dir));
        }
        // The folders just deleted are created again, empty, so later writes find them in place.
        createTaroDirs();
        createODKDirs();
        getTaroSharedPreferences().edit().remove("timestamp").remove("performanceSync").commit();
    }

    public void addExceptionToAnalytics(String description) {
        // Always sent as fatal, whatever the description says.
        AnalyticsSupervisor.getTracker().send(
                new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(true).build());
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package name resolves while the app runs. The checked exception is
            // wrapped as unchecked so the version getters need no try.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Tells the device from the Build fields that the MACH 1 reports.
     */
    private static class BuildDeviceInfo extends DeviceInfo {
        @Override
        public boolean isBeWoMACH1() {
            // equalsIgnoreCase is called on the literals, so a null Build field gives false
            // instead of throwing.
            return "BeWo".equalsIgnoreCase(Build.MANUFACTURER) && "MACH1".equalsIgnoreCase(Build.MODEL);
        }
    }
}
