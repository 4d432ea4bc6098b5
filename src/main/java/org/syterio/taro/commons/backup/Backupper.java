/*
 * Manages the form instance backups under the app's files folder and keeps in private preferences
 * the time they were last cleared. Measuring size and deleting both walk the folder tree
 * recursively. Both stop with BackupException as soon as a folder cannot be listed, rather than
 * skipping it. Deleting old backups does not record a time; setLastClearingOperation is a separate
 * call.
 */
package org.syterio.taro.commons.backup;

import android.content.Context;
import android.content.SharedPreferences;

import org.joda.time.Days;

import java.io.File;

import org.syterio.taro.commons.exception.BackupException;

/**
 * Looks after the backups of form instances kept in the app's private "instances_backup" folder:
 * their size, the deletion of old ones, and when they were last cleared.
 */
public class Backupper {

    private static final String FORM_INSTANCES_BACKUP_DIR = "instances_backup";
    private static final String PREFERENCES_NAME = "backup";
    private static final String LAST_CLEARING_OPERATION = "lastClearingOperation";

    private final File mFormInstancesBackupDir;
    private final SharedPreferences mPreferences;

    public Backupper(Context context) {
        // Under getFilesDir, so the backups sit in the app's private storage.
        mFormInstancesBackupDir = new File(context.getFilesDir(), FORM_INSTANCES_BACKUP_DIR);
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the time of the last clearing in milliseconds since the epoch, or 0 if the backups
     *         were never cleared
     */
    public long getLastClearingOperation() {
        return mPreferences.getLong(LAST_CLEARING_OPERATION, 0);
    }

    /**
     * Records now as the time of the last clearing.
     */
    public void setLastClearingOperation() {
        // commit writes synchronously, so the time is on disk when this returns.
        mPreferences.edit().putLong(LAST_CLEARING_OPERATION, System.currentTimeMillis()).commit();
    }

    /**
     * @return the size of all backup files; 0 when there is no backup folder
     * @throws BackupException when the backup folder cannot be read
     */
    public long getFormInstancesBackupSizeInBytes() throws BackupException {
        return getSize(mFormInstancesBackupDir);
    }

    /**
     * Deletes the backup files last changed more than the given number of days ago, and the
     * folders that this leaves empty.
     *
     * @throws BackupException when the backup folder cannot be read or a file cannot be deleted
     */
    public void deleteFormInstancesBackupOlderThan(Days days) throws BackupException {
        // Cut-off in milliseconds: with 7 days and now at T, any file last changed before T -
        // 604800000 is deleted.
        long limit = System.currentTimeMillis() - days.toStandardDuration().getMillis();
        // No backup folder means nothing to delete; the top folder itself is never removed, only
        // its contents.
        if (mFormInstancesBackupDir.exists()) {
            for (File file : listFiles(mFormInstancesBackupDir)) {
                deleteOlderThan(file, limit);
            }
        }
    }

    private long getSize(File file) throws BackupException {
        long size = 0;
        // A folder's size is the sum over its tree; a missing path gives 0, because both
        // isDirectory and exists are false.
        if (file.isDirectory()) {
            for (File child : listFiles(file)) {
                size += getSize(child);
            }
        } else if (file.exists()) {
            size = file.length();
        }
        return size;
    }

    private void deleteOlderThan(File file, long limit) throws BackupException {
        if (file.isDirectory()) {
            File[] children = listFiles(file);
            for (File child : children) {
                deleteOlderThan(child, limit);
            }
            // A folder is removed only if it had children and is empty after the pass, so folders
            // that were empty to begin with are kept; listing again shows what the recursion
            // deleted.
            if (children.length > 0 && listFiles(file).length == 0 && !file.delete()) {
                throw new BackupException("Cannot delete backup folder " + file.getAbsolutePath());
            }
        } else if (file.lastModified() < limit && !file.delete()) {
            throw new BackupException("Cannot delete backup file " + file.getAbsolutePath());
        }
    }

    private File[] listFiles(File dir) throws BackupException {
        File[] files = dir.listFiles();
        // listFiles gives null when the path is not a folder or cannot be read; turning that into
        // an exception stops the whole operation.
        if (files == null) {
            throw new BackupException("Cannot read backup folder " + dir.getAbsolutePath());
        }
        return files;
    }
}
