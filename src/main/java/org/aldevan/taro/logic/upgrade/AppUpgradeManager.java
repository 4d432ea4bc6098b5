/*
 * Migrates app data out of legacy storage. The static prepare methods collect legacy files,
 * preference stores and databases, and the matching instance methods encrypt each one in place
 * with the shared encryptor from Security. Other steps move the legacy Taro and ODK root
 * directories into their new locations and rewrite stored paths in the ODK forms and instances
 * tables and in one preference so they point under the new roots. A last step copies the metadata
 * directory into the legacy database path. Every step logs through the TaroLogger taken from the
 * Taro singleton when the manager is built.
 */
package org.aldevan.taro.logic.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.application.Directory;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.utilities.FileUtils;
import org.syterio.taro.commons.security.Encryptor;
import org.syterio.taro.commons.security.Security;
import org.syterio.taro.commons.security.SharedPreferencesObfuscationWrapper;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.database.ODKDBOpenHelper;
import org.raltalor.collect.android.database.contracts.FormsContract;
import org.raltalor.collect.android.database.contracts.InstanceContract;

public class AppUpgradeManager {
    /**
     * Used as the tag of every log line this class writes.
     */
    private static final String TAG = AppUpgradeManager.class.getSimpleName();
    /**
     * Added to the original file name to name a temporary sibling file, e.g. "a.xml" becomes
     * "a.xml_encrypted" in the same directory.
     */
    private static final String ENCRYPTED_FILE_SUFFIX = "_encrypted";

    private TaroLogger mTaroLogger;

    public AppUpgradeManager() {
        mTaroLogger = Taro.getInstance().getTaroLogger();
    }

    /**
     * Encrypts each regular file into a temporary sibling, deletes the plain original, then
     * renames the sibling to the original name, so the path stays the same. Directories and
     * missing paths are skipped. The first IOException deletes the partial sibling, logs, and ends
     * the whole loop by rethrowing as an unchecked TaroUnexpectedException, so files earlier in
     * the list stay encrypted and later ones are left untouched.
     */
    public void encryptFiles(List<File> filesToEncrypt) {
        for (File file : filesToEncrypt) {
            if (!file.isFile()) {
                continue;
            }

            // Declared outside the try so the catch block can delete a partially written sibling.
            File encryptedFile = null;
            try {
                mTaroLogger.logAction(TAG, "Encrypting file: " + file.getPath());
                encryptedFile = new File(file.getParentFile(), file.getName() + ENCRYPTED_FILE_SUFFIX);

                Security.getInstance().getEncryptor().encryptFile(encryptedFile, file, false);
                // The original is removed only after encryption returned without an IOException,
                // and before the rename so that its name is free for the encrypted copy.
                file.delete();
                encryptedFile.renameTo(file);
                mTaroLogger.logAction(TAG, "Encryption completed");
            } catch (IOException e) {
                if (encryptedFile != null) {
                    encryptedFile.delete();
                }

                mTaroLogger.logAction(TAG, "Cannot encrypt file " + file.getPath());
                throw new TaroUnexpectedException(e);
            }
        }
    }

    public void encryptSharedPreferencesFiles(List<SharedPreferences> sharedPreferencesList, Encryptor encryptor) {
        SharedPreferencesObfuscationWrapper.Editor editorWrapper;
        SharedPreferences.Editor editor;

        for (SharedPreferences sharedPreferences : sharedPreferencesList) {
            Map<String, ?> sharedPreferencesMap = sharedPreferences.getAll();
            // Sized to the entry count because every key is added to it.
            List<String> notEncryptedKeysToDelete = new ArrayList<String>(sharedPreferencesMap.size());
            SharedPreferencesObfuscationWrapper sharedPreferencesObfuscationWrapper
                    = new SharedPreferencesObfuscationWrapper(sharedPreferences, encryptor);
            editorWrapper = sharedPreferencesObfuscationWrapper.edit();

            for (Map.Entry<String, ?> entry : sharedPreferencesMap.entrySet()) {
                if (!sharedPreferencesObfuscationWrapper.contains(entry.getKey())) {
                    editorWrapper.put(entry.getKey(), entry.getValue());
                }
                notEncryptedKeysToDelete.add(entry.getKey());
            }

            // The wrapper's writes are applied before the second editor removes the plain keys.
            editorWrapper.apply();

            editor = sharedPreferences.edit();
            for (String keyToDelete : notEncryptedKeysToDelete) {
                editor.remove(keyToDelete);
            }
            editor.apply();
        }
    }

    /**
     * Gathers the direct entries of the legacy logs and forms directories, plus the regular .xml
     * files directly inside each subdirectory of the legacy instances directory. It keeps only
     * entries last modified before the app start time. For example, with a start time of 2000 ms,
     * a file modified at 1000 is kept and one modified at 2500 is dropped. Directories from the
     * logs and forms directories can pass this filter, and encryptFiles skips them.
     */
    public static List<File> prepareFilesToEncrypt() {
        List<File> files = new LinkedList<File>();
        files.addAll(Arrays.asList(FileUtils.getFilesFromDirectory(Directory.Legacy.LOGS_LEGACY_PATH)));
        files.addAll(Arrays.asList(FileUtils.getFilesFromDirectory(Directory.Legacy.FORMS_LEGACY_PATH)));

        // Only one level is searched: files in each instance subdirectory are checked, but deeper
        // folders are not.
        for (File directory : FileUtils.getFilesFromDirectory(Directory.Legacy.INSTANCES_LEGACY_PATH)) {
            if (!directory.isDirectory()) {
                continue;
            }

            files.addAll(Arrays.asList(directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return (new File(dir, filename)).isFile() && filename.endsWith(".xml");
                }
            })));
        }

        List<File> filesToEncrypt = new LinkedList<File>();
        long appStartTime = Taro.getInstance().getAppStartTime();
        for (File f : files) {
            // The comparison is strict, so a file modified exactly at the start time is not
            // encrypted.
            if (appStartTime > f.lastModified()) {
                filesToEncrypt.add(f);
            }
        }

        return filesToEncrypt;
    }

    /**
     * Returns the "taro" store, the "taro_persistent" store and the default preferences, and they
     * are processed in that order.
     */
    public static List<SharedPreferences> prepareListOfSharedPreferencesToEncrypt(Context context) {
        List<SharedPreferences> sharedPreferencesList = new ArrayList<SharedPreferences>();
        sharedPreferencesList.add(context.getSharedPreferences("taro", Context.MODE_PRIVATE));
        sharedPreferencesList.add(context.getSharedPreferences("taro_persistent", Context.MODE_PRIVATE));
        sharedPreferencesList.add(PreferenceManager.getDefaultSharedPreferences(context));

        return sharedPreferencesList;
    }

    /**
     * Passes each database path to the encryptor. Unlike encryptFiles, a false result is only
     * logged and the loop continues with the next database.
     */
    public void encryptDatabases(List<File> databasesToEncrypt) {
        for (File database : databasesToEncrypt) {
            mTaroLogger.logAction(TAG, "Encrypting database: " + database.getPath());

            if (Security.getInstance().getEncryptor().encryptDatabase(database.getPath())) {
                mTaroLogger.logAction(TAG, "Encryption completed");
            } else {
                mTaroLogger.logAction(TAG, "Cannot encrypt database " + database.getPath());
            }
        }
    }

    /**
     * Picks the seven listed file names from the legacy database directory and every entry of the
     * legacy metadata directory. It then keeps only names that pass checkIfHasDbExtension. The
     * name list filters only the database directory; metadata entries are checked for the
     * extension alone.
     */
    public static List<File> prepareDatabasesToEncrypt() {
        List<File> files = new LinkedList<File>();
        files.addAll(Arrays.asList(
                FileUtils.getFilesFromDirectory(Directory.Legacy.getDatabaseLegacyPath(), new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return Arrays.asList(
                                "indicatorPerformance.db",
                                "job_templates.db",
                                "media_resources.db",
                                "metadata.db",
                                "submission.db",
                                "targetPerformance.db",
                                "taro_logs.db")
                                .contains(filename);
                    }
                })
        ));

        files.addAll(Arrays.asList(FileUtils.getFilesFromDirectory(Directory.Legacy.METADATA_LEGACY_PATH)));

        List<File> databasesToEncrypt = new LinkedList<File>();
        for (File f : files) {
            if (FileUtils.checkIfHasDbExtension(f.getName())) {
                databasesToEncrypt.add(f);
            }
        }

        return databasesToEncrypt;
    }

    /**
     * Acts only when the legacy Taro root exists. It first clears the contents of the current
     * external directory, then renames the legacy Taro root to the new root and, if present, the
     * legacy ODK root to ODK_ROOT, logging a failed rename without stopping. The ODK directory is
     * moved only inside this branch, so without a legacy Taro root it is left where it is. Both
     * directory trees are then created.
     */
    public void moveAppFilesToPackageDir() {
        File legacyTaroDir = new File(Directory.Legacy.TARO_LEGACY_ROOT);
        File legacyOdkDir = new File(Directory.Legacy.ODK_LEGACY_ROOT);
        File directory = new File(Directory.getInstance().getTaroExternalDirectoryPath());

        if (legacyTaroDir.exists()) {
            if (directory.exists()) {
                // The directory's children are passed, not the directory itself.
                FileUtils.deleteRecursive(directory.listFiles());
            }

            File taroDir = new File(Directory.getInstance().getTaroRoot());
            if (!legacyTaroDir.renameTo(taroDir)) {
                mTaroLogger.logAction(TAG, "Cannot move directory " + legacyTaroDir.getPath() + " to "
                        + taroDir.getPath());
            }

            File odkDir = new File(Collect.ODK_ROOT);
            if (legacyOdkDir.exists() && !legacyOdkDir.renameTo(odkDir)) {
                mTaroLogger.logAction(TAG, "Cannot move directory " + legacyOdkDir.getPath() + " to "
                        + odkDir.getPath());
            }

            Taro.createTaroDirs();
            Taro.createODKDirs();
        } else {
            mTaroLogger.logAction(TAG, "No files to be moved.");
        }
    }

    /**
     * Rewrites each forms row so its media and file paths keep only their last segment under
     * FORMS_PATH, and its cache path keeps its last segment under CACHE_PATH. Each instance row
     * keeps its last two segments, the instance folder and the file, under INSTANCES_PATH. For
     * example, "/sdcard/odk/instances/s_1/s_1.xml" becomes INSTANCES_PATH + "/s_1/s_1.xml". Rows
     * are matched by their old path value, so rows that share that value are updated together.
     */
    public void updatePathsInDatabases() {
        Cursor cursor;

        String[] projection = {"formMediaPath", "formFilePath", "jrcacheFilePath"};
        cursor = ODKDBOpenHelper.getInstance().getFormsSQLiteHelper().query(FormsContract.FormsColumns.CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    String mediaPath = cursor.getString(0);
                    // split treats the separator as a regex, and "/" has no special meaning there.
                    // Trailing empty strings are dropped, so "/a/b/" yields "b" as the last
                    // element.
                    String[] mediaPathHelper = mediaPath.split(File.separator);
                    values.put("formMediaPath", Collect.FORMS_PATH + File.separator + mediaPathHelper[mediaPathHelper.length - 1]);
                    String filePath = cursor.getString(1);
                    String[] filePathHelper = filePath.split(File.separator);
                    values.put("formFilePath", Collect.FORMS_PATH + File.separator + filePathHelper[filePathHelper.length - 1]);
                    String cachePath = cursor.getString(2);
                    String[] cachePathHelper = cachePath.split(File.separator);
                    values.put("jrcacheFilePath", Collect.CACHE_PATH + File.separator + cachePathHelper[cachePathHelper.length - 1]);

                    String selection = "formFilePath=?";
                    // The old path read from the cursor is the match key, because the update
                    // replaces that value.
                    String[] selectionArgs = {filePath};
                    ODKDBOpenHelper.getInstance().getFormsSQLiteHelper().update(FormsContract.FormsColumns.CONTENT_URI, values, selection, selectionArgs);
                }
            } finally {
                cursor.close();
            }
        }

        projection = new String[]{"instanceFilePath"};
        cursor = ODKDBOpenHelper.getInstance().getInstanceSQLiteHelper().query(InstanceContract.InstanceColumns.CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    String[] pathHelper = path.split(File.separator);
                    ContentValues values = new ContentValues();
                    // The element at length-2 is the instance's own folder name, which is kept so
                    // each instance file stays in its own subdirectory.
                    values.put("instanceFilePath", Collect.INSTANCES_PATH + File.separator + pathHelper[pathHelper.length - 2]
                            + File.separator + pathHelper[pathHelper.length - 1]);

                    String selection = "instanceFilePath=?";
                    String[] selectionArgs = {path};
                    ODKDBOpenHelper.getInstance().getInstanceSQLiteHelper().update(InstanceContract.InstanceColumns.CONTENT_URI, values, selection, selectionArgs);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Keeps only the file name of the stored zip path and places it under the Taro root, e.g.
     * "/old/root/files.zip" becomes root + "/files.zip". An empty value is left unchanged.
     */
    public void updatePathsInPreferences() {
        String lastTaroWorksFilesZipArchiveFilePath = Taro.getInstance()
                .getPreferenceString("lastTaroWorksFilesZipArchiveFilePath");

        if (!lastTaroWorksFilesZipArchiveFilePath.isEmpty()) {
            String[] zipArchiveHelper = lastTaroWorksFilesZipArchiveFilePath.split(File.separator);
            String newZipArchivePath = Directory.getInstance().getTaroRoot() + File.separator
                    + zipArchiveHelper[zipArchiveHelper.length - 1];
            Taro.getInstance().setPreferenceString("lastTaroWorksFilesZipArchiveFilePath",
                    newZipArchivePath);
        }
    }

    /**
     * Copies the whole metadata directory into the legacy database path and deletes the source
     * afterwards. Both calls share one try block, so a failed copy skips the delete and leaves the
     * source in place. An IOException is only logged.
     */
    public void moveODKDatabasesToInternalStorage() {
        File oldMetadataDirectoryPath = new File(Taro.METADATA_PATH);
        try {
            mTaroLogger.logAction(TAG, "Moving ODK databases to internal storage");
            org.apache.commons.io.FileUtils
                    .copyDirectory(oldMetadataDirectoryPath, new File(Directory.Legacy.getDatabaseLegacyPath()));
            org.apache.commons.io.FileUtils.deleteDirectory(oldMetadataDirectoryPath);
            mTaroLogger.logAction(TAG, "Moving ODK databases completed");
        } catch (IOException e) {
            mTaroLogger
                    .logAction(TAG, "Something went wrong during moving ODK databases: " + e.getMessage());
        }
    }
}
