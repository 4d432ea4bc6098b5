/*
 * Resolves and caches the app's storage paths in a process-wide singleton: init(Context) builds
 * every path once from the Context, and getInstance() hands out that instance, throwing until init
 * has run. External paths hang off a Taro folder under the app's external files directory. The
 * internal database, form-backup and shared-preferences directories come from the Context's
 * internal storage. The nested Legacy class holds fixed paths under shared external storage, plus
 * a database path chosen by SDK level.
 */
package org.aldevan.taro.application;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.syterio.taro.commons.exception.TaroIllegalStateException;

public final class Directory {
    private static final String TAG = Directory.class.getSimpleName();
    /**
     * Each suffix starts with the platform separator, so it can be appended straight to a parent
     * path without adding a slash.
     */
    private static final String TARO_DIR_PATH = File.separator + "Taro";
    private static final String DATABASES_DIR_PATH = File.separator + "databases";
    private static final String STACKTRACES_DIR_PATH = File.separator + "stacktraces";
    private static final String MEDIA_RESOURCES_DIR_PATH = File.separator + "media_resources";
    private static final String LOGS_DIR_PATH = File.separator + "logs";

    private final String mTaroExternalDirectoryPath;
    private final String mTaroRoot;
    private final String mDatabasesPath;
    private final String mStacktracesPath;
    private final String mMediaResourcesPath;
    private final String mLogsPath;
    private final String mInternalDatabasesPath;
    private final String mFormInstancesBackupPath;
    private final String mSharedPrefsPath;

    private static Directory sInstance;

    /**
     * All paths are computed once here and never change afterwards; for example, an external files
     * directory of /a/b gives a root of /a/b/Taro and a logs path of /a/b/Taro/logs.
     */
    private Directory(Context context) {

        mTaroExternalDirectoryPath = context.getExternalFilesDir(null).toString();
        mTaroRoot = mTaroExternalDirectoryPath + TARO_DIR_PATH;
        mDatabasesPath = mTaroRoot + DATABASES_DIR_PATH;
        mStacktracesPath = mTaroRoot + STACKTRACES_DIR_PATH;
        mMediaResourcesPath = mTaroRoot + MEDIA_RESOURCES_DIR_PATH;
        mLogsPath = mTaroRoot + LOGS_DIR_PATH;

        // The file name passed here does not matter, since only its parent directory is kept.
        mInternalDatabasesPath = context.getDatabasePath("foobar").getParent();
        mFormInstancesBackupPath = new File(context.getFilesDir(), "instances_backup").getAbsolutePath();
        mSharedPrefsPath = getSharedPrefsPath(context);
    }

    /**
     * Only the first call builds the instance; later calls, even with a different Context, keep
     * the existing paths.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new Directory(context);
        }
    }

    /**
     * Throws TaroIllegalStateException when init has not run, so init must be called before any
     * path is read.
     */
    public static Directory getInstance() {
        if (sInstance == null)
            throw new TaroIllegalStateException(Directory.class.getCanonicalName()
                    + ".init() method must be called first");
        return sInstance;
    }

    public String getTaroExternalDirectoryPath() {
        return mTaroExternalDirectoryPath;
    }

    public String getMediaResourcesPath() {
        return mMediaResourcesPath;
    }

    public String getLogsPath() {
        return mLogsPath;
    }

    public String getStacktracesPath() {
        return mStacktracesPath;
    }

    public String getTaroRoot() {
        return mTaroRoot;
    }

    public String getDatabasesPath() {
        return mDatabasesPath;
    }

    public String getInternalDatabasesPath() {
        return mInternalDatabasesPath;
    }

    public String getFormInstancesBackupPath() {
        return mFormInstancesBackupPath;
    }

    public String getSharedPrefsPath() {
        return mSharedPrefsPath;
    }

    /**
     * Looks up a public getSharedPrefsFile(String) method on the Context's runtime class and keeps
     * the parent directory of the file it returns for the name taro. A missing method, denied
     * access, or an exception thrown inside the call each fall back to a path derived from the
     * files directory.
     */
    private String getSharedPrefsPath(Context context) {

        String result;

        try {
            // Call getSharedPrefsFile(String name) through reflection
            final Method getSharedPrefsMethod = context.getClass().getMethod("getSharedPrefsFile", String.class);
            result = ((File)getSharedPrefsMethod.invoke(context, "taro")).getParent();
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "Failed to call getSharedPrefsFile: " + e.getMessage()
                    + "\n\n" + "Falling back to getSharedPrefsPathFallback method. It may not work on some firmwares.");
            result = getSharedPrefsPathFallback(context);
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Failed to call getSharedPrefsFile: " + e.getMessage()
                    + "\n\n" + "Falling back to getSharedPrefsPathFallback method. It may not work on some firmwares.");
            result = getSharedPrefsPathFallback(context);
        } catch (InvocationTargetException e) {
            Log.w(TAG, "Failed to call getSharedPrefsFile: " + e.getMessage()
                    + "\n\n" + "Falling back to getSharedPrefsPathFallback method. It may not work on some firmwares.");
            result = getSharedPrefsPathFallback(context);
        }

        return result;
    }

    private String getSharedPrefsPathFallback(Context context) {
        // Resolves ../shared_prefs against the files directory, giving a sibling shared_prefs
        // folder; getAbsolutePath keeps the .. segment rather than normalising it.
        return new File(context.getFilesDir(), "../shared_prefs").getAbsolutePath();
    }

    /**
     * These constants are computed when Legacy is first used, from the shared external storage
     * root, independently of init.
     */
    public static class Legacy {
        // legacy paths
        private final static String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getPath();
        private final static String ODK_DIR_PATH = File.separator + "odk";
        private final static String FORMS_DIR_PATH = File.separator + "forms";
        private final static String INSTANCES_DIR_PATH = File.separator + "instances";
        private final static String METADATA_DIR_PATH = File.separator + "metadata";

        /**
         * Reuses the same Taro suffix as the current root, but under shared external storage
         * instead of the app's own directory.
         */
        public final static String TARO_LEGACY_ROOT = EXTERNAL_STORAGE_PATH + TARO_DIR_PATH;
        public final static String ODK_LEGACY_ROOT = EXTERNAL_STORAGE_PATH + ODK_DIR_PATH;
        public final static String LOGS_LEGACY_PATH = TARO_LEGACY_ROOT + LOGS_DIR_PATH;
        public final static String FORMS_LEGACY_PATH = ODK_LEGACY_ROOT + FORMS_DIR_PATH;
        public final static String INSTANCES_LEGACY_PATH = ODK_LEGACY_ROOT + INSTANCES_DIR_PATH;
        public final static String METADATA_LEGACY_PATH = ODK_LEGACY_ROOT + METADATA_DIR_PATH;


        public static String getDatabaseLegacyPath() {
            final String databaseLegacyExternalPath = TARO_LEGACY_ROOT + DATABASES_DIR_PATH;

            // Above GINGERBREAD_MR1 the result is Taro.getAbsoluteDatabasesPath(); at that level
            // or older it is the databases folder under the legacy Taro root.
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1
                                            ? Taro.getAbsoluteDatabasesPath()
                                            : databaseLegacyExternalPath;
        }
    }
}
