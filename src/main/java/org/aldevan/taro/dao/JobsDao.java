/*
 * Reads and writes job template rows (id, name, instructions, status) through the shared
 * JobTemplatesSQLiteHelper and its templates content URI. Each read runs a query, walks the cursor
 * into JobItemDto objects, id strings or RequestJob objects, and closes the cursor in finally;
 * lists are sorted by name, ignoring case. Saving first looks up each template by id, so a stored
 * name and instructions are kept and only the status comes from the incoming item, then inserts
 * all rows in one bulk call. getJobsInfoForRequest also asks TasksDao for task info for each job
 * it reads.
 */
package org.aldevan.taro.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.aldevan.taro.databases.QueryBuilder;
import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.JobTemplatesContract;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.model.requests.RequestJob;

/**
 * This class contains methods to save on and read data from the job_templates tables
 */
public class JobsDao {
    /**
     * getJobsById replaces every occurrence of this token in the generated selection with the id
     * column name.
     */
    public static final String SINGLE_QUERY_REPLACEMENT = "%s";

    /**
     * Obtained from the TaroDBOpenHelper singleton when the dao is constructed.
     */
    private JobTemplatesSQLiteHelper mJobTemplatesSQLiteHelper;

    public JobsDao() {
        this.mJobTemplatesSQLiteHelper = TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper();
    }

    /**
     * fetch the job templates matching the provided filters
     *
     * @return the list of {@link JobItemDto}
     */
    public List<JobItemDto> getJobTemplatesList(String selectionFilter, String[] selectionArgs) {
        // Returned empty when the cursor is null or no row matches.
        ArrayList<JobItemDto> jobTemplatesList = new ArrayList<>();

        String[] projection = new String[]{
                "id",
                "name",
                "instructions",
                "status"
        };

        // NOCASE collation sorts "apple" before "Banana"; plain binary order would put "Banana"
        // first.
        String sortOrder = "name"
                + " COLLATE " + "NOCASE"
                + " ASC";

        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                JobTemplatesContract.ContentMetaData.CONTENT_URI,
                projection,
                selectionFilter,
                selectionArgs,
                sortOrder);

        if (cursor != null) {
            try {
                // Column indexes are looked up per row; the four values map directly onto a
                // JobItemDto.
                while (cursor.moveToNext()) {

                    int idColumnIndex =
                            cursor.getColumnIndex("id");
                    int nameColumnIndex =
                            cursor.getColumnIndex("name");
                    int statusColumnIndex =
                            cursor.getColumnIndex("status");
                    int instructionsColumnIndex =
                            cursor.getColumnIndex("instructions");

                    String id = cursor.getString(idColumnIndex);
                    String name = cursor.getString(nameColumnIndex);
                    String status = cursor.getString(statusColumnIndex);
                    String instructions = cursor.getString(instructionsColumnIndex);

                    jobTemplatesList.add(new JobItemDto(id, name, instructions, status));
                }
            } finally {
                cursor.close();
            }
        }

        return jobTemplatesList;
    }

    /**
     * fetch all published job templates
     *
     * @return the list of {@link JobItemDto}
     */
    public List<JobItemDto> getPublishedJobTemplatesList() {
        String selectionFilter =
                "status" + " = ?";
        // "Published" is bound as an argument rather than placed in the SQL string.
        String[] selectionArgs = new String[]{"Published"};

        return getJobTemplatesList(selectionFilter, selectionArgs);
    }

    /**
     *
     * @return the list of job template ids that are in a 'Published' status
     */
    public List<String> getPublishedJobTemplatesIdList() {
        // Runs the same filtered, name-sorted query as getPublishedJobTemplatesList, but keeps
        // only the id of each row.
        List<String> jobTemplatesIdList = new ArrayList<>();

        String selectionFilter =
                "status" + " = ?";
        String[] selectionArgs = new String[]{"Published"};

        String[] projection = new String[]{
                "id",
                "name",
                "instructions",
                "status"
        };

        String sortOrder = "name"
                + " COLLATE " + "NOCASE"
                + " ASC";

        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                JobTemplatesContract.ContentMetaData.CONTENT_URI,
                projection,
                selectionFilter,
                selectionArgs,
                sortOrder);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int idColumnIndex =
                            cursor.getColumnIndex("id");
                    String id = cursor.getString(idColumnIndex);

                    jobTemplatesIdList.add(id);
                }
            } finally {
                cursor.close();
            }
        }

        return jobTemplatesIdList;
    }

    /**
     * Inserts the list of {@link JobItemDto} into the JOB TEMPLATES table.
     *
     * @param jobTemplatesList the list of {@link JobItemDto} to insert
     */
    public void saveJobTemplatesList(List<JobItemDto> jobTemplatesList) {
        // Array sized to the list, with one entry per incoming item in list order.
        ContentValues[] contentValuesArray = new ContentValues[jobTemplatesList.size()];
        int i = 0;
        for (JobItemDto jobItem : jobTemplatesList) {
            // Issues one lookup query per item before the bulk insert. Status always comes from
            // the incoming item; name and instructions come from it only when no row with that id
            // is stored yet.
            JobItemDto toUpdate = getJobItemDtoFromId(jobItem.getId());
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", jobItem.getId());
            contentValues.put("status", jobItem.getStatus());
            if (toUpdate != null) {
                //Already stored: keep the stored name and instructions
                contentValues.put("name", toUpdate.getName());
                contentValues.put("instructions", toUpdate.getInstructions());
            } else {
                //Not stored yet: take name and instructions from the given item
                contentValues.put("name", jobItem.getName());
                contentValues.put("instructions", jobItem.getInstructions());
            }

            contentValuesArray[i] = contentValues;
            i++;
        }

        // All rows are written in one bulk call after every lookup has finished.
        mJobTemplatesSQLiteHelper.bulkInsert(
                JobTemplatesContract.ContentMetaData.CONTENT_URI,
                contentValuesArray);
    }

    /**
     * returns a {@link JobItemDto} fetched from an ID field
     *
     * @param id job template id
     * @return {@link JobItemDto}
     */
    public JobItemDto getJobItemDtoFromId(String id) {
        // Stays null when no row has this id; if several match, only the first is read.
        JobItemDto jobItemDto = null;
        String selection = String.format("%s = ?", "id");
        String[] selectionArgs = new String[]{id};
        // A null projection returns every column of the table.
        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                JobTemplatesContract.ContentMetaData.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int nameColumnIndex =
                            cursor.getColumnIndex("name");
                    int statusColumnIndex =
                            cursor.getColumnIndex("status");
                    int instructionsColumnIndex =
                            cursor.getColumnIndex("instructions");

                    String name = cursor.getString(nameColumnIndex);
                    String status = cursor.getString(statusColumnIndex);
                    String instructions = cursor.getString(instructionsColumnIndex);

                    jobItemDto = new JobItemDto(id, name, instructions, status);
                }
            } finally {
                cursor.close();
            }
        }
        return jobItemDto;
    }

    /**
     * returns a list of {@link JobItemDto} that match a given list of IDs
     *
     * @param ids a list of IDs
     * @return a list of {@link JobItemDto} that match the IDs
     */
    public List<JobItemDto> getJobsById(Collection<String> ids) {
        List<JobItemDto> jobs = new ArrayList<>();
        // An empty collection returns an empty list without running any query.
        if (!ids.isEmpty()) {
            String selection = QueryBuilder.generateORQuerySelectionFromList(ids);
            selection = selection.replaceAll(SINGLE_QUERY_REPLACEMENT,
                    "id");

            // One argument per id, in the collection's iteration order; toArray fills the presized
            // array.
            String[] selectionArgs = new String[ids.size()];
            selectionArgs = ids.toArray(selectionArgs);

            // Only the name column is read, so each DTO is built from "" and the name rather than
            // from the stored id.
            String[] projection = new String[]{
                    "name"
            };

            Cursor cursor = mJobTemplatesSQLiteHelper.query(
                    JobTemplatesContract.ContentMetaData.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null);

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        int nameColumnIndex =
                                cursor.getColumnIndex("name");

                        String name = cursor.getString(nameColumnIndex);

                        jobs.add(new JobItemDto("", name));
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return jobs;
    }

    /**
     * Reads every template regardless of status, sorted by name, and builds one RequestJob per row
     * from its id, its status and the task info that a new TasksDao returns for that id. The task
     * lookup runs while this cursor is still open.
     */
    public List<RequestJob> getJobsInfoForRequest() {
        List<RequestJob> jobInfoList = new ArrayList<>();

        String[] projection = new String[]{
                "id",
                "name",
                "instructions",
                "status"
        };

        String sortOrder = "name"
                + " COLLATE " + "NOCASE"
                + " ASC";

        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                JobTemplatesContract.ContentMetaData.CONTENT_URI,
                projection,
                null,
                null,
                sortOrder);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {

                    int idColumnIndex =
                            cursor.getColumnIndex("id");
                    int statusColumnIndex =
                            cursor.getColumnIndex("status");

                    String id = cursor.getString(idColumnIndex);
                    String status = cursor.getString(statusColumnIndex);

                    jobInfoList.add(new RequestJob(id, status, new TasksDao().getTasksInfoForRequest(id)));
                }
            } finally {
                cursor.close();
            }
        }

        return jobInfoList;
    }

    /**
     * returns the status of a single job
     *
     * @param jobId specified job id to fetch status from
     * @return the status fetched from the database
     */
    public String getJobStatus(String jobId) {
        // Stays null when no row has this id.
        String status = null;

        String[] columns = new String[]{
                "status"
        };
        // Formats to "id = ?", with the job id bound as the single argument.
        String where = String.format("%s = ?", "id");
        String[] whereArgs = new String[]{jobId};

        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                JobTemplatesContract.ContentMetaData.CONTENT_URI,
                columns,
                where,
                whereArgs,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int statusColumnIndex =
                            cursor.getColumnIndex("status");
                    status = cursor.getString(statusColumnIndex);
                }
            } finally {
                cursor.close();
            }
        }
        return status;
    }

}
