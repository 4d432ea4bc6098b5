/*
 * Runs a save off the UI thread in a fixed order: validation, post-processing for completed forms,
 * writing the encrypted instance, copying that file to the backup folder, recording its row, then
 * committing pending media deletions. Any step that throws stops the later ones. The result
 * bundles a status code, whether the backup succeeded and the row id, and onPostExecute hands it
 * to the listener on the UI thread.
 */
package org.raltalor.collect.android.tasks;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.javarosa.form.api.FormEntryController;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.customization.utils.MediaSoftDeleter;
import org.raltalor.collect.android.customization.utils.SaveToDiskTaskResult;
import org.raltalor.collect.android.database.InstanceSQLiteHelper;
import org.raltalor.collect.android.database.ODKDBOpenHelper;
import org.raltalor.collect.android.database.contracts.InstanceContract.InstanceColumns;
import org.raltalor.collect.android.listeners.FormSavedListener;
import org.raltalor.collect.android.logic.FormController;
import org.syterio.taro.commons.security.Security;
import org.syterio.taro.commons.utils.StreamUtils;

/**
 * Saves the instance of the form being filled in, in the background: checks every answer when the
 * form is marked completed, writes the instance encrypted to its file (with a backup copy in the
 * app's private "instances_backup" folder), records it in the instances table, and deletes for
 * good the media files taken out of it since the last save.
 */
public class SaveToDiskTask extends AsyncTask<Void, Void, SaveToDiskTaskResult> {

    /**
     * Status codes put in the result after a save or a thrown exception; a failed validation puts
     * the validator's own code there instead.
     */
    public static final int SAVED = 500;
    public static final int SAVE_ERROR = 501;
    public static final int SAVED_AND_EXIT = 504;

    private static final String TAG = SaveToDiskTask.class.getSimpleName();
    /**
     * Folder under the app's private files directory that mirrors each instance folder by name.
     */
    private static final String BACKUP_FOLDER = "instances_backup";
    private static final String STATUS_COMPLETE = "complete";
    private static final String STATUS_INCOMPLETE = "incomplete";

    private final boolean mExit;
    private final boolean mMarkCompleted;
    private final String mInstanceName;
    /**
     * Not final and may stay null: it is read only when the task finishes, so it can be set any
     * time before then; with none, the result is dropped.
     */
    private FormSavedListener mSavedListener;

    /**
     * @param exit          the form is left after the save (status SAVED_AND_EXIT)
     * @param markCompleted the form is saved as completed, so every answer must pass
     * @param instanceName  the name the instance is listed under; the form title when empty
     */
    public SaveToDiskTask(boolean exit, boolean markCompleted, String instanceName) {
        mExit = exit;
        mMarkCompleted = markCompleted;
        mInstanceName = instanceName;
    }

    public void setFormSavedListener(FormSavedListener savedListener) {
        mSavedListener = savedListener;
    }

    @Override
    protected SaveToDiskTaskResult doInBackground(Void... nothing) {
        FormController formController = Collect.getInstance().getFormController();

        int validation = formController.validateAnswers(mMarkCompleted);
        // Nothing is written on a failed validation: the result carries the validation code, a
        // false backup flag and no row id.
        if (validation != FormEntryController.ANSWER_OK) {
            return new SaveToDiskTaskResult(validation, false, null);
        }

        try {
            // Runs before the XML is taken below, so whatever it changes ends up in the written
            // file; incomplete saves skip it.
            if (mMarkCompleted) {
                formController.postProcessInstance();
            }

            File instanceFile = formController.getInstancePath();
            // The instance folder may not exist yet on a first save.
            instanceFile.getParentFile().mkdirs();
            OutputStream os = Security.getInstance().getEncryptor().getEncryptedFileOutputStream(instanceFile);
            try {
                os.write(formController.getFilledInFormXml());
            } finally {
                os.close();
            }

            // Runs only after the stream is closed, because it copies the bytes of the finished
            // file; a failed backup is reported through the flag but does not fail the save.
            boolean backupSuccessful = writeBackup(instanceFile);
            Long instanceRowId = updateInstanceDatabase(formController, instanceFile);
            // Kept last so pending media deletions are committed only after the instance that no
            // longer refers to them and its row have been written.
            MediaSoftDeleter.getInstance().commitChanges();

            return new SaveToDiskTaskResult(mExit ? SAVED_AND_EXIT : SAVED, backupSuccessful, instanceRowId);
        } catch (Exception e) {
            Log.e(TAG, "Saving the form instance failed", e);
            return new SaveToDiskTaskResult(SAVE_ERROR, false, null);
        }
    }

    @Override
    protected void onPostExecute(SaveToDiskTaskResult result) {
        if (mSavedListener != null) {
            mSavedListener.savingComplete(result);
        }
    }

    /**
     * Copies the encrypted instance to instances_backup/(instance folder)/(instance file).
     */
    private static boolean writeBackup(File instanceFile) {
        // Only the instance folder's name is kept: for .../instances/survey_1/survey_1.xml the
        // copy goes to (files dir)/instances_backup/survey_1/survey_1.xml, replacing any earlier
        // copy.
        File backupFolder = new File(new File(Collect.getInstance().getFilesDir(), BACKUP_FOLDER),
                instanceFile.getParentFile().getName());
        try {
            // A folder that can't be made shows up as an IOException when the output file is
            // opened, which makes this return false.
            backupFolder.mkdirs();
            InputStream in = new FileInputStream(instanceFile);
            try {
                OutputStream out = new FileOutputStream(new File(backupFolder, instanceFile.getName()));
                try {
                    StreamUtils.copyStreams(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Backing up the form instance failed", e);
            return false;
        }
    }

    /**
     * Inserts the instance's row, or updates the row already kept for its file.
     *
     * @return the row id
     */
    private Long updateInstanceDatabase(FormController formController, File instanceFile) {
        InstanceSQLiteHelper helper = ODKDBOpenHelper.getInstance().getInstanceSQLiteHelper();

        ContentValues values = new ContentValues();
        values.put(InstanceColumns.DISPLAY_NAME, mInstanceName == null || mInstanceName.isEmpty()
                ? formController.getFormTitle() : mInstanceName);
        values.put(InstanceColumns.INSTANCE_FILE_PATH, instanceFile.getAbsolutePath());
        values.put(InstanceColumns.JR_FORM_ID, formController.getFormId());
        values.put(InstanceColumns.JR_VERSION, formController.getFormVersion());
        values.put(InstanceColumns.STATUS, mMarkCompleted ? STATUS_COMPLETE : STATUS_INCOMPLETE);
        // Set on every save, insert or update, in milliseconds since the epoch.
        values.put(InstanceColumns.LAST_STATUS_CHANGE_DATE, System.currentTimeMillis());

        Long rowId = null;
        // The absolute file path is the key: saving the same instance again finds its row and
        // updates it instead of inserting another; if several rows share the path, only the first
        // one the cursor returns is used.
        Cursor cursor = helper.query(InstanceColumns.CONTENT_URI, new String[]{InstanceColumns._ID},
                InstanceColumns.INSTANCE_FILE_PATH + " = ?", new String[]{instanceFile.getAbsolutePath()}, null);
        try {
            if (cursor.moveToFirst()) {
                rowId = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }

        if (rowId == null) {
            Uri uri = helper.insert(InstanceColumns.CONTENT_URI, values);
            // The new row's id is the last segment of the URI the insert returns.
            rowId = ContentUris.parseId(uri);
        } else {
            helper.update(ContentUris.withAppendedId(InstanceColumns.CONTENT_URI, rowId), values, null, null);
        }
        return rowId;
    }
}
