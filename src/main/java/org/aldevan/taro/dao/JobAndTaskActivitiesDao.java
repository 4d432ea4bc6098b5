/*
 * Reads job and task activities from the job templates database and writes their sync state. A
 * closed job activity moves toward sync in steps. Each collect data task activity with a saved
 * form gets a submission id once its form uploads. getCompletedAndAvailableJobsForRequest includes
 * the job only when none of those ids is missing. markSuccessfullyUploadedJobsAsSynced then stamps
 * sync_time, so the job leaves the completed-not-synced selection. Reads go through
 * getJobActivities and readSurveyInfo, which map rows to DTOs, and every cursor is closed in a
 * finally block.
 */
package org.aldevan.taro.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.JobActivityContract;
import org.aldevan.taro.databases.contracts.JobActivityInstancesContract;
import org.aldevan.taro.databases.contracts.TaskActivityContract;
import org.aldevan.taro.databases.contracts.TaskTemplatesContract;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.model.JobActivityStatus;
import org.aldevan.taro.model.SurveyInfo;
import org.aldevan.taro.model.responses.JobPostResponse;

/**
 * This class contains methods to save on and read data from the job_activity, task_activity and
 * job_activity_instances tables.
 * <p/>
 * A job activity's id is its row id. A completed job activity has the status "Closed"; it is
 * synced once the server accepted it, which sets its sync time. Each of its collect data task
 * activities holds the id of its saved form instance and, once the form is uploaded, the
 * submission id the server gave it.
 */
public class JobAndTaskActivitiesDao {

    /**
     * The argument is the CLOSED status value. sync_time stays NULL until
     * markSuccessfullyUploadedJobsAsSynced sets it, which drops the row from this selection.
     */
    private static final String COMPLETED_NOT_SYNCED_SELECTION = "status = ? AND sync_time IS NULL";
    /**
     * The arguments are the job template id and the IN_PROGRESS status value.
     */
    private static final String SAVED_JOBS_SELECTION = "job_id = ? AND status = ?";

    /**
     * Every column read by name from a job activity cursor must be listed here, or getColumnIndex
     * finds no such column.
     */
    private static final String[] JOB_ACTIVITY_PROJECTION = new String[]{
            "_id",
            "job_id",
            "assigned_id",
            "contact_id",
            "creation_date",
            "creation_source",
            "creation_notes",
            "start_date",
            "end_date",
            "status",
            "start_geolocation",
            "stop_geolocation",
            "visible_name",
            "sync_time"
    };

    /**
     * Read by getTaskActivitiesForRequest, where form_instance_id is only tested for NULL and
     * never sent.
     */
    private static final String[] TASK_ACTIVITY_PROJECTION = new String[]{
            "_id",
            "task_template_id",
            "task_template_type",
            "start_date",
            "end_date",
            "submission",
            "form_version",
            "form_title",
            "start_geolocation",
            "stop_geolocation",
            "form_instance_id"
    };

    /**
     * Shared by every query and update in this class; fetched from the TaroDBOpenHelper singleton
     * when the DAO is built.
     */
    private final JobTemplatesSQLiteHelper mJobTemplatesSQLiteHelper;

    public JobAndTaskActivitiesDao() {
        this.mJobTemplatesSQLiteHelper = TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper();
    }

    /**
     * Counts the saved (in progress) job activities of a job template.
     */
    public int getNumberOfSavedJobs(JobItemDto job) {
        int count = 0;

        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                JobActivityContract.ContentMetaData.CONTENT_URI,
                new String[]{"_id"},
                SAVED_JOBS_SELECTION,
                new String[]{job.getId(), JobActivityStatus.IN_PROGRESS.getValue()},
                null);

        // A null cursor counts as zero saved jobs.
        if (cursor != null) {
            try {
                // getCount gives the row total without reading the rows.
                count = cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Returns the saved (in progress) job activities of a job template, the first saved first.
     */
    public List<JobActivityItemDto> getSavedJobs(JobItemDto job) {
        return getJobActivities(SAVED_JOBS_SELECTION,
                new String[]{job.getId(), JobActivityStatus.IN_PROGRESS.getValue()}, "_id ASC");
    }

    /**
     * Returns the ids of the task templates whose activity in the job activity is completed.
     */
    public Set<String> getCompletedTaskIds(String jobActivityId) {
        Set<String> taskIds = new HashSet<>();

        // end_date IS NOT NULL is what marks a task activity completed. The set drops repeated
        // template ids and keeps no order.
        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                TaskActivityContract.ContentMetaData.CONTENT_URI,
                new String[]{"task_template_id"},
                "job_activity_id = ? AND end_date IS NOT NULL",
                new String[]{jobActivityId},
                null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Index 0 is the projection's single column.
                    taskIds.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }

        return taskIds;
    }

    /**
     * Returns the activity of a task within a job activity when it holds a saved form instance,
     * or null.
     */
    public TaskActivityItemDto getSavedTaskActivity(String jobActivityId, String taskId) {
        TaskActivityItemDto taskActivity = null;

        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                TaskActivityContract.ContentMetaData.CONTENT_URI,
                new String[]{"_id", "form_instance_id"},
                "job_activity_id = ? AND task_template_id = ? AND form_instance_id IS NOT NULL",
                new String[]{jobActivityId, taskId},
                null);

        if (cursor != null) {
            try {
                // No sort order is given, so with several matches it is not fixed which one is
                // read.
                if (cursor.moveToFirst()) {
                    // Columns 0 and 1 are the projection's _id and form_instance_id.
                    taskActivity = new TaskActivityItemDto(cursor.getString(0), cursor.getLong(1));
                }
            } finally {
                cursor.close();
            }
        }

        return taskActivity;
    }

    /**
     * Returns the form title and version of a task within a job activity: those stored with its
     * task activity, or, when the task has no activity yet, those of the task template. Null when
     * neither is stored.
     *
     * @param jobActivityId job activity id
     * @param taskId        task template id
     */
    public SurveyInfo getSurveyInfo(String jobActivityId, String taskId) {
        // The task activity's stored values come first; the template is read only when no activity
        // row matches.
        SurveyInfo surveyInfo = readSurveyInfo(TaskActivityContract.ContentMetaData.CONTENT_URI,
                "job_activity_id = ? AND task_template_id = ?",
                new String[]{jobActivityId, taskId},
                null);

        if (surveyInfo == null) {
            // Task templates are matched on their id column, not on _id.
            surveyInfo = readSurveyInfo(TaskTemplatesContract.ContentMetaData.CONTENT_URI,
                    "id = ?",
                    new String[]{taskId},
                    null);
        }

        return surveyInfo;
    }

    /**
     * Returns the form title and version stored with the task activity of a form instance, with
     * the given job name, or null when no task activity holds that instance.
     */
    public SurveyInfo getSurveyInfoByFormId(String jobName, Long formInstanceId) {
        // String.valueOf on a null Long gives the text "null", which matches no instance id, so a
        // null id yields null.
        return readSurveyInfo(TaskActivityContract.ContentMetaData.CONTENT_URI,
                "form_instance_id = ?",
                new String[]{String.valueOf(formInstanceId)},
                jobName);
    }

    /**
     * Returns the ids of the job templates that have a completed job activity not synced yet,
     * without duplicates.
     */
    public List<String> getAllNotUploadedJobs() {
        Set<String> jobIds = new LinkedHashSet<>();
        // Example: completed unsynced activities of templates A, B, A give [A, B], because the set
        // keeps first-seen order and drops repeats.
        for (JobActivityItemDto jobActivity : getCompletedNotSyncedJobActivities(null)) {
            jobIds.add(jobActivity.getJobId());
        }
        return new ArrayList<>(jobIds);
    }

    /**
     * Returns the job activity with this id, or null when none is stored.
     */
    public JobActivityItemDto getJobActivityDtoById(String jobActivityId) {
        List<JobActivityItemDto> jobActivities = getJobActivities("_id = ?",
                new String[]{jobActivityId}, null);
        // An empty result gives null; otherwise only the first row is used.
        return jobActivities.isEmpty() ? null : jobActivities.get(0);
    }

    /**
     * Returns the completed job activities not synced yet, the one that ended first first.
     */
    public List<JobActivityItemDto> getAllCompletedJobsOrderedByEndDateAsc() {
        return getCompletedNotSyncedJobActivities("end_date ASC");
    }

    /**
     * Returns the collect data task activities of a job activity whose saved form is not uploaded
     * yet.
     */
    public List<TaskActivityItemDto> getCollectDataTaskActivitiesForSubmission(JobActivityItemDto jobActivity) {
        List<TaskActivityItemDto> taskActivities = new ArrayList<>();

        // Returns only collect data activities with a saved form and a NULL or empty submission,
        // in _id order. updateTaskActivitySubmissionIdByFormInstanceId fills submission, which
        // removes an activity from this list.
        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                TaskActivityContract.ContentMetaData.CONTENT_URI,
                new String[]{"_id", "form_instance_id"},
                "job_activity_id = ? AND task_template_type = ? AND form_instance_id IS NOT NULL"
                        + " AND (submission IS NULL OR submission = '')",
                new String[]{jobActivity.getId(), TaskItemDto.COLLECT_DATA_TYPE},
                "_id ASC");

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    // Never NULL here, since the selection requires form_instance_id IS NOT NULL.
                    long formInstanceId = cursor.getLong(cursor.getColumnIndex("form_instance_id"));
                    taskActivities.add(new TaskActivityItemDto(id, formInstanceId));
                }
            } finally {
                cursor.close();
            }
        }

        return taskActivities;
    }

    /**
     * Returns the id of the task activity holding this form instance, or null.
     */
    public String getTaskActivityIdByInstanceId(Long formInstanceId) {
        String taskActivityId = null;

        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                TaskActivityContract.ContentMetaData.CONTENT_URI,
                new String[]{"_id"},
                "form_instance_id = ?",
                new String[]{String.valueOf(formInstanceId)},
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    taskActivityId = cursor.getString(cursor.getColumnIndex("_id"));
                }
            } finally {
                cursor.close();
            }
        }

        return taskActivityId;
    }

    /**
     * Stores the submission id the server gave to the uploaded form instance.
     */
    public void updateTaskActivitySubmissionIdByFormInstanceId(Long formInstanceId, String submissionId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("submission", submissionId);

        // Every task activity row holding this instance id gets the submission id; the number of
        // rows changed is not returned.
        mJobTemplatesSQLiteHelper.update(
                TaskActivityContract.ContentMetaData.CONTENT_URI,
                contentValues,
                "form_instance_id = ?",
                new String[]{String.valueOf(formInstanceId)});
    }

    /**
     * Describes for the jobs upload every completed job activity not synced yet whose forms are
     * all uploaded: its fields, its task activities and the records chosen for it in the drill
     * downs. Each one is a map that turns into a JSON object.
     */
    public List<Map<String, Object>> getCompletedAndAvailableJobsForRequest() {
        List<Map<String, Object>> jobsForRequest = new ArrayList<>();

        // Same rows as getAllCompletedJobsOrderedByEndDateAsc, earliest end date first, so the
        // upload sends jobs in the order they ended.
        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                JobActivityContract.ContentMetaData.CONTENT_URI,
                JOB_ACTIVITY_PROJECTION,
                COMPLETED_NOT_SYNCED_SELECTION,
                new String[]{JobActivityStatus.CLOSED.getValue()},
                "end_date ASC");

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String jobActivityId = cursor.getString(cursor.getColumnIndex("_id"));
                    // Null means a form of this job is still not uploaded. The job is left out of
                    // this request and stays unsynced until a later call finds all its forms
                    // uploaded.
                    List<Map<String, Object>> taskActivities = getTaskActivitiesForRequest(jobActivityId);

                    if (taskActivities != null) {
                        // LinkedHashMap keeps the keys in insertion order when the map becomes a
                        // JSON object.
                        Map<String, Object> job = new LinkedHashMap<>();
                        // This is also the key markSuccessfullyUploadedJobsAsSynced reads back
                        // from these maps.
                        job.put("jobActivityId", jobActivityId);
                        job.put("jobTemplateId", cursor.getString(cursor.getColumnIndex("job_id")));
                        job.put("assignedId", cursor.getString(cursor.getColumnIndex("assigned_id")));
                        job.put("contactId", cursor.getString(cursor.getColumnIndex("contact_id")));
                        // Dates go through getLong, so a NULL column becomes null rather than 0.
                        job.put("creationDate", getLong(cursor, "creation_date"));
                        job.put("creationSource", cursor.getString(cursor.getColumnIndex("creation_source")));
                        job.put("creationNotes", cursor.getString(cursor.getColumnIndex("creation_notes")));
                        job.put("startDate", getLong(cursor, "start_date"));
                        job.put("endDate", getLong(cursor, "end_date"));
                        job.put("status", cursor.getString(cursor.getColumnIndex("status")));
                        job.put("startGeolocation", cursor.getString(cursor.getColumnIndex("start_geolocation")));
                        job.put("stopGeolocation", cursor.getString(cursor.getColumnIndex("stop_geolocation")));
                        job.put("visibleName", cursor.getString(cursor.getColumnIndex("visible_name")));
                        job.put("taskActivities", taskActivities);
                        // Drill-down records are looked up by the job activity id.
                        job.put("instances", getInstancesForRequest(jobActivityId));

                        jobsForRequest.add(job);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return jobsForRequest;
    }

    /**
     * Marks as synced the job activities the jobs upload sent, except the ones the server
     * reported as failed.
     *
     * @return the number of job activities marked
     */
    public int markSuccessfullyUploadedJobsAsSynced(JobPostResponse response) {
        // Every id in the response's job list counts as failed; a null list means none failed.
        Set<String> failedJobActivityIds = new HashSet<>();
        if (response.getJobs() != null) {
            for (JobPostResponse.JobActivityUploadResult result : response.getJobs()) {
                failedJobActivityIds.add(result.getJobActivityId());
            }
        }

        // One timestamp is shared by every job marked in this call.
        long syncTime = System.currentTimeMillis();
        int count = 0;
        // Rebuilds the set from the current tables rather than taking the list that was sent, so
        // jobs whose forms are still not uploaded are never marked.
        for (Map<String, Object> job : getCompletedAndAvailableJobsForRequest()) {
            // Always a String, since getCompletedAndAvailableJobsForRequest puts it from
            // cursor.getString.
            String jobActivityId = (String) job.get("jobActivityId");
            if (!failedJobActivityIds.contains(jobActivityId)) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("sync_time", syncTime);

                // Each update matches one _id, and the returned row counts add up to the total.
                count += mJobTemplatesSQLiteHelper.update(
                        JobActivityContract.ContentMetaData.CONTENT_URI,
                        contentValues,
                        "_id = ?",
                        new String[]{jobActivityId});
            }
        }

        return count;
    }

    /**
     * The task activities of a job activity for the jobs upload, or null when one of its saved
     * forms is not uploaded yet.
     */
    private List<Map<String, Object>> getTaskActivitiesForRequest(String jobActivityId) {
        // Rows are read in _id order, so task activities are sent in that order.
        List<Map<String, Object>> taskActivities = new ArrayList<>();

        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                TaskActivityContract.ContentMetaData.CONTENT_URI,
                TASK_ACTIVITY_PROJECTION,
                "job_activity_id = ?",
                new String[]{jobActivityId},
                "_id ASC");

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String type = cursor.getString(cursor.getColumnIndex("task_template_type"));
                    String submission = cursor.getString(cursor.getColumnIndex("submission"));
                    // Only tested for NULL; the instance id itself is not sent.
                    boolean hasFormInstance = !cursor.isNull(cursor.getColumnIndex("form_instance_id"));

                    // Example: a collect data activity with instance 7 and submission "" makes the
                    // whole job wait. A collect data activity with no saved instance, or an
                    // activity of any other type, goes in as it is.
                    if (TaskItemDto.COLLECT_DATA_TYPE.equals(type) && hasFormInstance
                            && (submission == null || submission.isEmpty())) {
                        // Returning inside try still runs finally, so the cursor is closed.
                        return null;
                    }

                    Map<String, Object> taskActivity = new LinkedHashMap<>();
                    taskActivity.put("taskActivityId", cursor.getString(cursor.getColumnIndex("_id")));
                    taskActivity.put("taskTemplateId", cursor.getString(cursor.getColumnIndex("task_template_id")));
                    taskActivity.put("taskTemplateType", type);
                    taskActivity.put("startDate", getLong(cursor, "start_date"));
                    taskActivity.put("endDate", getLong(cursor, "end_date"));
                    // An empty or NULL submission reaches here only for activities that are not
                    // collect data with a saved form.
                    taskActivity.put("submissionId", submission);
                    // Read as a Long and sent as a number, or as null when the column is NULL.
                    taskActivity.put("formVersion", getLong(cursor, "form_version"));
                    taskActivity.put("formTitle", cursor.getString(cursor.getColumnIndex("form_title")));
                    taskActivity.put("startGeolocation", cursor.getString(cursor.getColumnIndex("start_geolocation")));
                    taskActivity.put("stopGeolocation", cursor.getString(cursor.getColumnIndex("stop_geolocation")));

                    taskActivities.add(taskActivity);
                }
            } finally {
                cursor.close();
            }
        }

        // Empty rather than null when the job activity has no task activities or the cursor is
        // null, so such a job is still sent.
        return taskActivities;
    }

    /**
     * The drill-down records chosen for a job activity, as the jobs upload sends them.
     */
    public List<Map<String, Object>> getInstancesForRequest(String jobActivityId) {
        List<Map<String, Object>> instances = new ArrayList<>();

        // This table's job_id column is matched against the job activity id, not a job template
        // id.
        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                JobActivityInstancesContract.ContentMetaData.CONTENT_URI,
                new String[]{"hierarchy_id", "instance_id", "object_name"},
                "job_id = ?",
                new String[]{jobActivityId},
                null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Map<String, Object> instance = new LinkedHashMap<>();
                    instance.put("hierarchyId", cursor.getString(cursor.getColumnIndex("hierarchy_id")));
                    instance.put("instanceId", cursor.getString(cursor.getColumnIndex("instance_id")));
                    instance.put("objectName", cursor.getString(cursor.getColumnIndex("object_name")));
                    instances.add(instance);
                }
            } finally {
                cursor.close();
            }
        }

        return instances;
    }

    /**
     * Completed job activities not synced yet, in the given order, or in the database's own order
     * when sortOrder is null.
     */
    private List<JobActivityItemDto> getCompletedNotSyncedJobActivities(String sortOrder) {
        return getJobActivities(COMPLETED_NOT_SYNCED_SELECTION,
                new String[]{JobActivityStatus.CLOSED.getValue()}, sortOrder);
    }

    /**
     * Reads the job activities matching the selection, each with the name of its job template.
     */
    private List<JobActivityItemDto> getJobActivities(String selection, String[] selectionArgs, String sortOrder) {
        List<JobActivityItemDto> jobActivities = new ArrayList<>();
        // A new JobsDao is made per call, and each row costs one getJobItemDtoFromId lookup, so N
        // activities mean N extra lookups.
        JobsDao jobsDao = new JobsDao();

        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                JobActivityContract.ContentMetaData.CONTENT_URI,
                JOB_ACTIVITY_PROJECTION,
                selection,
                selectionArgs,
                sortOrder);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    String jobId = cursor.getString(cursor.getColumnIndex("job_id"));
                    String contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
                    String visibleName = cursor.getString(cursor.getColumnIndex("visible_name"));

                    JobItemDto job = jobsDao.getJobItemDtoFromId(jobId);

                    // The template name is null whenever getJobItemDtoFromId returns null.
                    jobActivities.add(new JobActivityItemDto.Builder(id, contactId, visibleName)
                            .setJob(jobId, job != null ? job.getName() : null)
                            .setDates(getLong(cursor, "creation_date"),
                                    getLong(cursor, "start_date"),
                                    getLong(cursor, "end_date"),
                                    getLong(cursor, "sync_time"))
                            .setStatus(toStatus(cursor.getString(cursor.getColumnIndex("status"))))
                            .build());
                }
            } finally {
                cursor.close();
            }
        }

        return jobActivities;
    }

    /**
     * Reads the form title and version of the first matching row of a task activity or task
     * template URI, or gives null.
     */
    private SurveyInfo readSurveyInfo(Uri uri, String selection, String[] selectionArgs, String jobName) {
        SurveyInfo surveyInfo = null;

        // Only the first row is read and no sort order is given, so with several matches it is not
        // fixed which one is used.
        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                uri,
                new String[]{"form_version", "form_title"},
                selection,
                selectionArgs,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int formVersion = cursor.getInt(cursor.getColumnIndex("form_version"));
                    String formTitle = cursor.getString(cursor.getColumnIndex("form_title"));

                    // The job name is passed to the builder as given and may be null, as it is
                    // from getSurveyInfo.
                    surveyInfo = new SurveyInfo.Builder(formVersion, formTitle)
                            .jobName(jobName)
                            .build();
                }
            } finally {
                cursor.close();
            }
        }

        return surveyInfo;
    }

    /**
     * A stored status that matches no {@link JobActivityStatus} value counts as not started.
     */
    private static JobActivityStatus toStatus(String value) {
        for (JobActivityStatus status : JobActivityStatus.values()) {
            // Compared with equals on the stored text, so case matters. Example: a null status, or
            // text that matches no value, yields NOT_STARTED.
            if (status.getValue().equals(value)) {
                return status;
            }
        }
        return JobActivityStatus.NOT_STARTED;
    }

    /**
     * The column's value as a Long, null when the column is NULL.
     */
    private static Long getLong(Cursor cursor, String column) {
        int columnIndex = cursor.getColumnIndex(column);
        // isNull is checked first because getLong alone cannot report a NULL column.
        return cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
    }
}
