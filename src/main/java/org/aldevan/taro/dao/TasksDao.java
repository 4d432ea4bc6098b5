/*
 * Stores the task templates sent for jobs, and the mappings that tie a question to an object
 * field, and reads them back for jobs, forms and the job templates request. Every task read goes
 * through getTaskTemplates, which sorts by position, so every task list here is in position order.
 * Saving replaces whole groups: all tasks of each job being saved, or all mappings of each task,
 * are deleted before the new rows are bulk inserted. Resource tasks are joined in code to the
 * media resources rows, by matching their task_template_ID to the task id.
 */
package org.aldevan.taro.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.aldevan.taro.databases.QueryBuilder;
import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.SQLhelpers.MediaResourcesSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.MappingContract;
import org.aldevan.taro.databases.contracts.MediaResourcesContract;
import org.aldevan.taro.databases.contracts.TaskTemplatesContract;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.MappingDto;
import org.aldevan.taro.dtos.ResourceTaskItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.forms.model.Form;
import org.aldevan.taro.model.Mapping;

/**
 * This class contains methods to save on and read data from the task_templates and mapping
 * tables
 */
public class TasksDao {

    /**
     * These are the columns getTaskTemplates reads by name. Any column it reads must be listed
     * here, or getColumnIndex finds nothing.
     */
    private static final String[] TASK_PROJECTION = new String[]{
            "id",
            "name",
            "type",
            "instructions",
            "form_version",
            "form_title",
            "form_id",
            "position",
            "job_id"
    };

    /**
     * The shared helper through which task_templates and mapping are read and written.
     */
    private final JobTemplatesSQLiteHelper mJobTemplatesSQLiteHelper;

    public TasksDao() {
        this.mJobTemplatesSQLiteHelper = TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper();
    }

    /**
     * Saves the task templates. The stored tasks of every job in the list are removed first, with
     * their mappings, so a job keeps exactly the tasks it was sent with; a task already stored
     * under the same id is replaced.
     *
     * @param taskItems the list of {@link TaskItemDto} to save
     */
    public void saveTaskTemplatesList(List<TaskItemDto> taskItems) {
        // A set is used so that a job with several tasks is cleared only once. Tasks T1 and T2 of
        // job J1 and T3 of job J2 give J1 and J2: two rounds of deletes, then one bulk insert of
        // three rows.
        Set<String> jobIds = new LinkedHashSet<>();
        ContentValues[] contentValuesArray = new ContentValues[taskItems.size()];
        int i = 0;
        for (TaskItemDto taskItem : taskItems) {
            jobIds.add(taskItem.getJobId());

            ContentValues contentValues = new ContentValues();
            contentValues.put("id", taskItem.getId());
            contentValues.put("name", taskItem.getName());
            contentValues.put("type", taskItem.getType());
            contentValues.put("instructions", taskItem.getInstructions());
            contentValues.put("form_version", taskItem.getFormVersion());
            contentValues.put("form_title", taskItem.getFormTitle());
            contentValues.put("form_id", taskItem.getFormId());
            contentValues.put("position", taskItem.getPosition());
            contentValues.put("job_id", taskItem.getJobId());

            contentValuesArray[i] = contentValues;
            i++;
        }

        for (String jobId : jobIds) {
            // Mappings must go first. The subquery finds them through task_templates, so once the
            // tasks were deleted it would match nothing and the mappings would stay behind.
            mJobTemplatesSQLiteHelper.delete(MappingContract.ContentMetaData.CONTENT_URI,
                    "task_id IN (SELECT id FROM task_templates WHERE job_id = ?)", new String[]{jobId});
            mJobTemplatesSQLiteHelper.delete(
                    TaskTemplatesContract.ContentMetaData.CONTENT_URI,
                    "job_id = ?",
                    new String[]{jobId});
        }

        // With an empty list no job is cleared, and the array inserted is empty.
        mJobTemplatesSQLiteHelper.bulkInsert(
                TaskTemplatesContract.ContentMetaData.CONTENT_URI,
                contentValuesArray);
    }

    /**
     * Saves the mappings. The mapping table has no unique key, so the stored mappings of every
     * task in the list are removed first and the task keeps only the ones given.
     *
     * @param mappings the list of {@link Mapping}, each with its task id set
     */
    public void saveMappings(List<Mapping> mappings) {
        // The grouping is the same as for tasks. Each task's mappings are deleted once, and tasks
        // missing from the list keep theirs.
        Set<String> taskIds = new LinkedHashSet<>();
        ContentValues[] contentValuesArray = new ContentValues[mappings.size()];
        int i = 0;
        for (Mapping mapping : mappings) {
            taskIds.add(mapping.getTaskId());

            ContentValues contentValues = new ContentValues();
            contentValues.put("object_id", mapping.getObjectId());
            contentValues.put("field", mapping.getField());
            contentValues.put("question", mapping.getQuestion());
            contentValues.put("task_id", mapping.getTaskId());

            contentValuesArray[i] = contentValues;
            i++;
        }

        for (String taskId : taskIds) {
            mJobTemplatesSQLiteHelper.delete(
                    MappingContract.ContentMetaData.CONTENT_URI,
                    "task_id = ?",
                    new String[]{taskId});
        }

        // All new rows go in with one call after every delete has run, so two mappings of the same
        // task in the list are both kept.
        mJobTemplatesSQLiteHelper.bulkInsert(
                MappingContract.ContentMetaData.CONTENT_URI,
                contentValuesArray);
    }

    /**
     * Returns the mappings of a task, or an empty list.
     *
     * @param taskId task template id
     */
    public List<MappingDto> getMappingForTask(String taskId) {
        List<MappingDto> mappings = new ArrayList<>();

        String[] projection = new String[]{
                "object_id",
                "field",
                "question"
        };

        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                MappingContract.ContentMetaData.CONTENT_URI,
                projection,
                "task_id = ?",
                new String[]{taskId},
                null);

        // A null cursor gives the empty list.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String objectId = cursor.getString(cursor.getColumnIndex("object_id"));
                    String field = cursor.getString(cursor.getColumnIndex("field"));
                    String question = cursor.getString(cursor.getColumnIndex("question"));

                    mappings.add(new MappingDto(objectId, field, question));
                }
            } finally {
                cursor.close();
            }
        }

        return mappings;
    }

    /**
     * Returns the tasks of a job in position order; the last one is marked as such.
     *
     * @param job the job whose tasks are listed
     */
    public List<TaskItemDto> getTasksList(JobItemDto job) {
        // The list comes back sorted by position, so its tail has the highest position.
        List<TaskItemDto> tasks = getTaskTemplates("job_id = ?", new String[]{job.getId()});

        if (!tasks.isEmpty()) {
            // An empty job has no item to flag and returns an empty list.
            tasks.get(tasks.size() - 1).setLast(true);
        }

        return tasks;
    }

    /**
     * Returns the tasks of all the given jobs, job by job, each in position order.
     */
    public List<TaskItemDto> getTaskTemplatesForJobs(List<JobItemDto> jobs) {
        List<TaskItemDto> tasks = new ArrayList<>();
        for (JobItemDto job : jobs) {
            // Each job's list is flagged on its own, so the result holds one last task for every
            // job that has tasks.
            tasks.addAll(getTasksList(job));
        }
        return tasks;
    }

    /**
     * Returns every task that uses the given form (survey version id).
     */
    public List<TaskItemDto> getTaskTemplatesByFormId(String formId) {
        return getTaskTemplates("form_id = ?", new String[]{formId});
    }

    /**
     * Returns the ids of the jobs having a task that uses the given form, without duplicates.
     */
    public Collection<String> getJobIdsForFormId(String formId) {
        Set<String> jobIds = new LinkedHashSet<>();
        // Tasks come in position order across all jobs, and the set keeps first-seen order. Jobs
        // are therefore listed by the lowest position among their matching tasks.
        for (TaskItemDto task : getTaskTemplatesByFormId(formId)) {
            jobIds.add(task.getJobId());
        }
        return jobIds;
    }

    /**
     * Returns the form a task uses, with the title and version stored with the first such task,
     * or null when no task uses it.
     *
     * @param formId survey version id
     */
    public Form getFormForId(String formId) {
        Form form = null;
        List<TaskItemDto> tasks = getTaskTemplatesByFormId(formId);
        if (!tasks.isEmpty()) {
            // Several tasks may use the form. The one with the lowest position supplies the title
            // and version.
            TaskItemDto task = tasks.get(0);
            form = new Form(formId, task.getFormTitle(), task.getFormVersion());
        }
        return form;
    }

    /**
     * Describes the stored tasks of a job for the job templates request: the id and form id of
     * each, in position order.
     *
     * @param jobId job template id
     */
    public List<HashMap<String, String>> getTasksInfoForRequest(String jobId) {
        List<HashMap<String, String>> tasksInfo = new ArrayList<>();
        // This is the same position-ordered read that getTasksList uses, but no task is flagged as
        // last, since only id and formId are sent.
        for (TaskItemDto task : getTaskTemplates("job_id = ?", new String[]{jobId})) {
            HashMap<String, String> taskInfo = new HashMap<>();
            taskInfo.put("id", task.getId());
            taskInfo.put("formId", task.getFormId());
            tasksInfo.add(taskInfo);
        }
        return tasksInfo;
    }

    /**
     * Returns the media resource of every resource task of a published job. A task whose
     * resource is not stored in the media resources table is left out.
     */
    public List<ResourceTaskItemDto> getAllPublishedResourceTaskTemplates() {
        List<ResourceTaskItemDto> resourceTasks = new ArrayList<>();

        // If nothing is published, no task can qualify, so no query runs.
        List<String> publishedJobIds = new JobsDao().getPublishedJobTemplatesIdList();
        if (publishedJobIds.isEmpty()) {
            return resourceTasks;
        }

        // The OR group built from the job ids names JobsDao.SINGLE_QUERY_REPLACEMENT, which
        // replaceAll reads as a regular expression and turns into job_id. The arguments follow the
        // order of the selection: the resource type for type = ?, then the job ids in their list
        // order.
        String selection = "type = ? AND (" + QueryBuilder.generateORQuerySelectionFromList(publishedJobIds)
                .replaceAll(JobsDao.SINGLE_QUERY_REPLACEMENT, "job_id") + ")";
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(TaskItemDto.RESOURCE_TYPE);
        selectionArgs.addAll(publishedJobIds);

        // Only resource tasks of published jobs come back, in position order.
        List<TaskItemDto> tasks = getTaskTemplates(selection,
                selectionArgs.toArray(new String[selectionArgs.size()]));

        // The media resources are reached through their own helper, so this join is done in code
        // rather than in one SQL query.
        MediaResourcesSQLiteHelper mediaResourcesSQLiteHelper =
                TaroDBOpenHelper.getInstance().getMediaResourcesSQLiteHelper();
        String[] projection = new String[]{
                "resourceID",
                "resourceTitle",
                "resourceVersion"
        };

        for (TaskItemDto task : tasks) {
            // One media query runs per task. A task with several stored resources gives one item
            // for each, and a task with none gives nothing.
            Cursor cursor = mediaResourcesSQLiteHelper.query(
                    MediaResourcesContract.ContentMetaData.CONTENT_URI,
                    projection,
                    "task_template_ID = ?",
                    new String[]{task.getId()},
                    null);

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String resourceId = cursor.getString(cursor.getColumnIndex("resourceID"));
                        String resourceTitle = cursor.getString(cursor.getColumnIndex("resourceTitle"));
                        String resourceVersion = cursor.getString(cursor.getColumnIndex("resourceVersion"));

                        resourceTasks.add(new ResourceTaskItemDto(resourceId, resourceTitle,
                                resourceVersion, task.getId()));
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return resourceTasks;
    }

    /**
     * Reads the task templates matching the selection, in position order.
     */
    private List<TaskItemDto> getTaskTemplates(String selection, String[] selectionArgs) {
        List<TaskItemDto> tasks = new ArrayList<>();

        // The rows are sorted by position here, and getTasksList, getJobIdsForFormId and
        // getFormForId rely on that order.
        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                TaskTemplatesContract.ContentMetaData.CONTENT_URI,
                TASK_PROJECTION,
                selection,
                selectionArgs,
                "position ASC");

        // A null cursor gives an empty list, which getTasksList and getFormForId treat as a job or
        // form with no tasks.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Values are looked up by column name, so the order of the projection does not
                    // matter.
                    tasks.add(new TaskItemDto(
                            cursor.getString(cursor.getColumnIndex("id")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("type")),
                            cursor.getString(cursor.getColumnIndex("instructions")),
                            cursor.getInt(cursor.getColumnIndex("form_version")),
                            cursor.getString(cursor.getColumnIndex("form_title")),
                            cursor.getString(cursor.getColumnIndex("form_id")),
                            cursor.getInt(cursor.getColumnIndex("position")),
                            cursor.getString(cursor.getColumnIndex("job_id"))));
                }
            } finally {
                cursor.close();
            }
        }

        return tasks;
    }
}
