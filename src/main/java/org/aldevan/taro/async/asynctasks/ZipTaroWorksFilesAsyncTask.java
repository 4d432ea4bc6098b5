/*
 * Builds a zip archive of a fixed set of application paths on a background thread and returns its
 * absolute path, or null on failure, to a listener. Two factories choose the set: logs and stack
 * traces only, or a backup that adds databases, form instance backups, shared preferences and the
 * instance and form paths from Collect. Each set also includes a key.txt file in the root
 * directory, which is written with the encrypted secret key just before zipping and deleted right
 * after. On success the archive path is saved in a preference, and the archive recorded there by
 * the previous run is deleted unless it has the same path.
 */
package org.aldevan.taro.async.asynctasks;

import android.os.AsyncTask;

import com.google.common.collect.ObjectArrays;

import java.io.File;
import java.io.IOException;

import org.aldevan.taro.application.Directory;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.async.listeners.AsyncTaskListener;
import org.aldevan.taro.utilities.FileUtils;
import org.aldevan.taro.utilities.IOUtils.FilesZipper;
import org.syterio.taro.commons.security.Security;
import org.raltalor.collect.android.application.Collect;

public final class ZipTaroWorksFilesAsyncTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = ZipTaroWorksFilesAsyncTask.class.getSimpleName();

    private TaroLogger mTaroLogger;

    private String[] mFilesPaths;

    /**
     * Temporary key file; the constructor appends its path to the zip list, but the file is only
     * written in doInBackground.
     */
    private final File mKey;

    private AsyncTaskListener mAsyncTaskListener;

    private FilesZipper.OutputArchiveFileNameResolver mOutputArchiveFileNameResolver;

    /**
     * Private; instances come from zipLogs or zipBackup.
     */
    private ZipTaroWorksFilesAsyncTask(AsyncTaskListener asyncTaskListener, FilesZipper.OutputArchiveFileNameResolver outputArchiveFileNameResolver, String... filesPaths) {

        mTaroLogger = Taro.getInstance().getTaroLogger();
        mAsyncTaskListener
                = asyncTaskListener;
        mOutputArchiveFileNameResolver
                = outputArchiveFileNameResolver;

        mKey = new File(Directory.getInstance().getTaroRoot(), "key.txt");

        // The key path goes last, after the caller's paths.
        mFilesPaths = ObjectArrays.concat(filesPaths, mKey.getAbsolutePath());
    }

    public static ZipTaroWorksFilesAsyncTask zipLogs(AsyncTaskListener asyncTaskListener, FilesZipper.OutputArchiveFileNameResolver outputArchiveFileNameResolver) {
        return new ZipTaroWorksFilesAsyncTask(asyncTaskListener, outputArchiveFileNameResolver, Directory.getInstance().getLogsPath(), Directory.getInstance().getStacktracesPath());
    }

    public static ZipTaroWorksFilesAsyncTask zipBackup(AsyncTaskListener asyncTaskListener, FilesZipper.OutputArchiveFileNameResolver outputArchiveFileNameResolver) {
        return new ZipTaroWorksFilesAsyncTask(asyncTaskListener, outputArchiveFileNameResolver, Directory.getInstance().getLogsPath(),
                Directory.getInstance().getStacktracesPath(),
                Directory.getInstance().getInternalDatabasesPath(),
                Directory.getInstance().getFormInstancesBackupPath(),
                Directory.getInstance().getSharedPrefsPath(),
                Collect.INSTANCES_PATH,
                Collect.FORMS_PATH);
    }

    @Override
    protected String doInBackground(Void... params) {

        mTaroLogger.logAction(TAG, "Starting zipping TaroWorks files process.");

        String outputZipFileAbsolutePath = null;

        // Writes the key before zipping so it is included in the archive; encryptKey is applied to
        // the cipher factory's secret key.
        FileUtils.writeToFile(mKey.getPath(), Security.getInstance().getEncryptor().encryptKey(Security.getInstance().getCipherFactory().getSecretKey()));

        // The root directory is passed along with the resolver that names the output archive.
        FilesZipper filesZipper = new FilesZipper(mOutputArchiveFileNameResolver, Directory.getInstance().getTaroRoot(), mFilesPaths);

        try {

            outputZipFileAbsolutePath = filesZipper.zipFiles();

        } catch (IOException ex) {

            // An IOException leaves the path null, which is treated as failure below.
            mTaroLogger.logExceptionToLogCat(ex);
        }

        // Deleted whether or not zipping succeeded, so the key file exists only while zipping
        // runs.
        mKey.delete();

        if (outputZipFileAbsolutePath != null) {

            mTaroLogger.logAction(TAG, "Finished zipping TaroWorks files process with success. Output zip archive path - " + outputZipFileAbsolutePath);
            mTaroLogger.logAction(TAG, "Deleting previous TaroWorks files archive if exists.");

            String previousTaroWorksFileArchiveFilePath = Taro.getInstance().getPreferenceString("lastTaroWorksFilesZipArchiveFilePath");

            // Skips the delete when the new archive has the same path as the previous one, which
            // would otherwise remove the fresh archive.
            if (!previousTaroWorksFileArchiveFilePath.equals(outputZipFileAbsolutePath)) {
                File previousTaroWorksFileArchiveFile = new File(previousTaroWorksFileArchiveFilePath);
                previousTaroWorksFileArchiveFile.delete();
            }

            // Records this archive so the next successful run can delete it.
            Taro.getInstance().setPreferenceString("lastTaroWorksFilesZipArchiveFilePath", outputZipFileAbsolutePath);

        } else mTaroLogger.logAction(TAG, "Zipping TaroWorks files process failed.");

        return outputZipFileAbsolutePath;
    }

    @Override
    protected void onPostExecute(String outputZipFileAbsolutePath) {
        super.onPostExecute(outputZipFileAbsolutePath);
        // The listener gets the archive path, or null on failure.
        mAsyncTaskListener.onTaskCompleted(outputZipFileAbsolutePath);
    }

}
