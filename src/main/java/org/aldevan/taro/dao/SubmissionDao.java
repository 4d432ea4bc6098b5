package org.aldevan.taro.dao;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.SQLhelpers.SubmissionSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.dtos.SubmissionItemDto;
import org.aldevan.taro.exceptions.TaroSQLiteException;

/**
 * Stores which submission belongs to which task activity. A stored row marks an upload that has
 * not completed yet.
 */
public class SubmissionDao {

    /**
     * Produces a placeholder clause, e.g. "submission_id = ?". The value itself is always bound as
     * a selection argument.
     */
    private static final String SINGLE_STRING_FORMAT = "%s = ?";

    /**
     * Searches for the associated submission session with the task activity universal id specified
     * in argument.
     *
     * @param taskActivityId the universal id of the task activity of which you're currently trying
     *                       to load the submission session
     *
     * @return the submission session or null if it doesn't exist
     *
     */
    public SubmissionItemDto getSubmissionForTaskActivity(String taskActivityId){
        SubmissionItemDto dto = null;

        String selectionQuery = "task_activity_id = ?";
        // String.valueOf turns a null id into the text "null", so the query runs against that text
        // instead of throwing.
        String[] selectionArguments = new String[] { String.valueOf(taskActivityId) };

        SubmissionSQLiteHelper helper = TaroDBOpenHelper.getInstance().getSubmissionSQLiteHelper();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = helper.getReadableDatabase();
            cursor = helper.getSubmissionCursorForQuery(database, selectionQuery, selectionArguments);

            // Only the first matching row is used. Further rows for the same task activity are
            // ignored.
            if ((cursor != null) && cursor.moveToFirst()) {
                int taskActivityIdColumnIndex = cursor.getColumnIndex("task_activity_id");
                int submissionIdColumnIndex = cursor.getColumnIndex("submission_id");
                String taskActivityIdValue = cursor.getString(taskActivityIdColumnIndex);
                String submissionIdValue = cursor.getString(submissionIdColumnIndex);

                dto = new SubmissionItemDto(taskActivityIdValue, submissionIdValue);
            }
        } finally {
            if (null != cursor) cursor.close();
        }

        return dto;
    }

    // ============================= save submission to database =============================

    public void saveSubmission(final String taskActivityId, final String submissionId) {
        // Insert failures are logged and swallowed, so the caller cannot detect a failed save.
        SubmissionSQLiteHelper submissionSQLiteHelper = TaroDBOpenHelper.getInstance().getSubmissionSQLiteHelper();

        try {
            final SQLiteDatabase sqLiteDatabase = submissionSQLiteHelper.getWritableDatabase();

            submissionSQLiteHelper.insertItems(sqLiteDatabase, taskActivityId, submissionId);
        } catch (TaroSQLiteException sqlE) {
            Taro.getInstance().getTaroLogger().logAction(sqlE.getMessage());
        }
    }

    // ============================= delete submission from database =============================

    public void deleteSubmission(String submissionId) {
        // Deletes by submission id, not by task activity id. The clause becomes "submission_id =
        // ?".
        final String selectionQuery = String.format(SINGLE_STRING_FORMAT, "submission_id");
        final String[] selectionArguments = new String[] { submissionId };
        final SubmissionSQLiteHelper submissionSQLiteHelper = TaroDBOpenHelper.getInstance().getSubmissionSQLiteHelper();

        try {
            SQLiteDatabase sqLiteDatabase = submissionSQLiteHelper.getWritableDatabase();

            submissionSQLiteHelper.deleteSubmission(sqLiteDatabase, selectionQuery, selectionArguments);
        } catch (TaroSQLiteException sqle) {
            Taro.getInstance().getTaroLogger().logAction(sqle.getMessage());
        }
    }

    // ============================= check if the upload was interrupted =============================

    /**
     * It allows to understand whether a specified task activity's submission has been interrupted
     * or not: an interrupted submission still has its submission session item stored.
     *
     * @param taskActivityId the universal id of the task activity whose submission session should
     *                       be checked
     *
     * @return true if a submission session item exists for the task activity represented by the
     *         universal id specified in argument
     *
     */
    public boolean isTaskUploadInterrupted(String taskActivityId) {
        SubmissionItemDto itemDto = getSubmissionForTaskActivity(taskActivityId);

        // Also requires the stored id to equal the argument, so a null argument returns false even
        // if a row stored as "null" exists.
        return (null != itemDto) && (itemDto.getTaskActivityId().equals(taskActivityId));
    }
}
