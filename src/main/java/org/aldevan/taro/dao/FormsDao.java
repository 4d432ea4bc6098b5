/*
 * Reads and writes the form-entry library's forms and instances tables through the helpers of its
 * shared database singleton. Saving a form first deletes any row with the same jrFormId, then
 * inserts one whose cache path is derived from the form file's name. The lookups turn a survey
 * version id or an instance id into a row URI, a file check or a file path. Task lists are mapped
 * to the forms still to download, and task activities to the instance data an upload needs.
 */
package org.aldevan.taro.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.aldevan.taro.dtos.FormMetadataDto;
import org.aldevan.taro.dtos.SurveySubmissionData;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.forms.model.Form;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.database.FormsSQLiteHelper;
import org.raltalor.collect.android.database.InstanceSQLiteHelper;
import org.raltalor.collect.android.database.ODKDBOpenHelper;
import org.raltalor.collect.android.database.contracts.FormsContract;
import org.raltalor.collect.android.database.contracts.InstanceContract;

/**
 * This class contains methods to save on and read data from the form-entry forms and instances
 * tables. A downloaded form's jrFormId is its survey version id, the form id of its tasks.
 */
public class FormsDao {

    /**
     * Appended to the form file's base name to give its cache file name under Collect.CACHE_PATH.
     */
    private static final String FORM_CACHE_EXTENSION = ".formdef";

    private final FormsSQLiteHelper mFormsSQLiteHelper;
    private final InstanceSQLiteHelper mInstanceSQLiteHelper;

    public FormsDao() {
        // Both helpers come from the same ODKDBOpenHelper instance, fetched once when the DAO is
        // built.
        this.mFormsSQLiteHelper = ODKDBOpenHelper.getInstance().getFormsSQLiteHelper();
        this.mInstanceSQLiteHelper = ODKDBOpenHelper.getInstance().getInstanceSQLiteHelper();
    }

    /**
     * Stores a downloaded form. A form already stored under the same form id is replaced.
     */
    public void saveFormMetadata(FormMetadataDto formMetadata) {
        // Deleted before the insert so the table keeps one row per jrFormId.
        mFormsSQLiteHelper.getWritableDatabase().delete("forms", "jrFormId = ?",
                new String[]{formMetadata.getFormId()});

        String fileName = new File(formMetadata.getFormFilePath()).getName();
        // Example: a form path ending in "survey.v2.xml" gives index 9 and base "survey.v2", so
        // the cache file is "survey.v2.formdef". A name with no dot, or whose only dot is its
        // first character, is kept whole.
        int extensionIndex = fileName.lastIndexOf('.');
        String baseName = extensionIndex > 0 ? fileName.substring(0, extensionIndex) : fileName;

        ContentValues contentValues = new ContentValues();
        contentValues.put("displayName", formMetadata.getTitle());
        contentValues.put("jrFormId", formMetadata.getFormId());
        contentValues.put("jrVersion", formMetadata.getVersion());
        contentValues.put("submissionUri", formMetadata.getSubmissionUri());
        contentValues.put("formFilePath", formMetadata.getFormFilePath());
        contentValues.put("formMediaPath", formMetadata.getFormMediaPath());
        // Built from the cache directory, the platform separator and the base name; the file
        // itself is not created here.
        contentValues.put("jrcacheFilePath", Collect.CACHE_PATH + File.separator + baseName + FORM_CACHE_EXTENSION);
        // The save time, in milliseconds since the epoch.
        contentValues.put("date", System.currentTimeMillis());

        // Inserted through the content URI, unlike the delete, which goes straight to the writable
        // database's "forms" table.
        mFormsSQLiteHelper.insert(FormsContract.FormsColumns.CONTENT_URI, contentValues);
    }

    /**
     * The forms row of a survey version, as form entry opens it; null when the form is not stored.
     *
     * @param formId survey version id
     */
    public android.net.Uri getFormUri(String formId) {
        Cursor cursor = mFormsSQLiteHelper.query(FormsContract.FormsColumns.CONTENT_URI,
                new String[]{FormsContract.FormsColumns._ID}, "jrFormId = ?", new String[]{formId}, null);
        try {
            // Only the first matching row is used; its id is appended to the forms content URI to
            // name that row.
            return cursor.moveToFirst()
                    ? ContentUris.withAppendedId(FormsContract.FormsColumns.CONTENT_URI, cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * True when the form is stored and its file is on the device.
     *
     * @param formId survey version id
     */
    public boolean formExists(String formId) {
        boolean exists = false;

        Cursor cursor = mFormsSQLiteHelper.query(
                FormsContract.FormsColumns.CONTENT_URI,
                new String[]{"formFilePath"},
                "jrFormId = ?",
                new String[]{formId},
                null);

        // A null cursor counts as no form.
        if (cursor != null) {
            try {
                // Stops at the first row whose file exists. Rows with a null or missing file are
                // passed over, so one stale row does not hide a good one.
                while (!exists && cursor.moveToNext()) {
                    String formFilePath = cursor.getString(cursor.getColumnIndex("formFilePath"));
                    exists = formFilePath != null && new File(formFilePath).exists();
                }
            } finally {
                cursor.close();
            }
        }

        return exists;
    }

    /**
     * Returns the forms of the collect data tasks that are not on the device yet, each once, in
     * task order.
     */
    public List<Form> getFormsFromCollectDataTasks(List<TaskItemDto> tasks) {
        // Keeps task order and drops repeats, as judged by Form's equals and hashCode.
        Set<Form> forms = new LinkedHashSet<>();
        for (TaskItemDto task : tasks) {
            // formExists runs one query for each task that qualifies.
            if (task.isCollectDataAndHasFormId() && !formExists(task.getFormId())) {
                forms.add(new Form(task.getFormId(), task.getFormTitle(), task.getFormVersion()));
            }
        }
        return new ArrayList<>(forms);
    }

    /**
     * Returns the survey version ids of the stored forms, each once.
     */
    public List<String> getSurveyIDList() {
        // Several rows with the same jrFormId give the id once, at its first position.
        Set<String> surveyIds = new LinkedHashSet<>();

        Cursor cursor = mFormsSQLiteHelper.query(
                FormsContract.FormsColumns.CONTENT_URI,
                new String[]{"jrFormId"},
                null,
                null,
                null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    surveyIds.add(cursor.getString(cursor.getColumnIndex("jrFormId")));
                }
            } finally {
                cursor.close();
            }
        }

        return new ArrayList<>(surveyIds);
    }

    /**
     * Returns the form id (survey version id) of a saved form instance, or null when the instance
     * is not stored.
     *
     * @param formInstanceId the instance's row id
     */
    public String getFormIdByFormInstanceId(String formInstanceId) {
        String formId = null;

        Cursor cursor = mInstanceSQLiteHelper.query(
                InstanceContract.InstanceColumns.CONTENT_URI,
                new String[]{"jrFormId"},
                "_id = ?",
                new String[]{formInstanceId},
                null);

        if (cursor != null) {
            try {
                // Only the first matching row is read.
                if (cursor.moveToFirst()) {
                    formId = cursor.getString(cursor.getColumnIndex("jrFormId"));
                }
            } finally {
                cursor.close();
            }
        }

        return formId;
    }

    /**
     * Returns, for each task activity with a saved form instance, the instance's id, file path
     * and row URI. An instance that is no longer stored gets a null path, so its upload reports
     * the survey as missing.
     */
    public List<SurveySubmissionData> getSurveysSubmissionDataFromCollectDataTaskActivities(List<TaskActivityItemDto> taskActivities) {
        List<SurveySubmissionData> surveysSubmissionData = new ArrayList<>();

        for (TaskActivityItemDto taskActivity : taskActivities) {
            Long formInstanceId = taskActivity.getFormInstanceId();
            // Activities without a saved instance are skipped, so the result can be shorter than
            // the input.
            if (formInstanceId == null) {
                continue;
            }

            // Stays null when the instance row is gone or the cursor is null.
            String instanceFilePath = null;
            Cursor cursor = mInstanceSQLiteHelper.query(
                    InstanceContract.InstanceColumns.CONTENT_URI,
                    new String[]{"instanceFilePath"},
                    "_id = ?",
                    new String[]{String.valueOf(formInstanceId)},
                    null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        instanceFilePath = cursor.getString(cursor.getColumnIndex("instanceFilePath"));
                    }
                } finally {
                    cursor.close();
                }
            }

            // The row URI is built from the id whether or not the row still exists.
            surveysSubmissionData.add(new SurveySubmissionData(formInstanceId, instanceFilePath,
                    ContentUris.withAppendedId(InstanceContract.InstanceColumns.CONTENT_URI, formInstanceId)));
        }

        return surveysSubmissionData;
    }
}
