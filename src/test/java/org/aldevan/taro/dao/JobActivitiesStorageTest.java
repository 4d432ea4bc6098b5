/*
 * Follows one closed job activity through JobAndTaskActivitiesDao, from its rows in the
 * job-templates database to being left out of the not-uploaded set. A template is stored with
 * SyncedData, and the activity, its collect-data task activity and one instance are then inserted
 * directly through the helper. The checks run in a fixed order: the activity is first left out of
 * the upload request, then appears once its form instance has a submission id, and finally drops
 * out of getAllNotUploadedJobs. That last step follows a second
 * markSuccessfullyUploadedJobsAsSynced call, the one whose response lists no jobs.
 */
package org.aldevan.taro.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.util.List;
import java.util.Map;

import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.JobActivityContract;
import org.aldevan.taro.databases.contracts.JobActivityInstancesContract;
import org.aldevan.taro.databases.contracts.TaskActivityContract;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.model.JobActivityStatus;
import org.aldevan.taro.model.responses.JobPostResponse;
import org.aldevan.taro.utilities.JsonUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobActivitiesStorageTest {

    @Test
    @SuppressWarnings("unchecked")
    public void aClosedJobActivityIsSentOnceItsFormIsUploadedAndThenMarkedSynced() {
        // Stores template JA with one collect-data task TA, so the inserted activity can be read
        // back with the job name "Harvest" and a form title.
        SyncedData.saveJobs("[{id:'JA', name:'Harvest', status:'Published', taskTemplates:["
                + "{id:'TA', name:'Yield', type:'Collect Data', position:1, formId:'SVA', formTitle:'Yield', formVersion:4}]}]");
        JobTemplatesSQLiteHelper helper = TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper();
        ContentValues values = new ContentValues();
        values.put("job_id", "JA");
        values.put("assigned_id", "U1");
        values.put("status", JobActivityStatus.CLOSED.getValue());
        values.put("end_date", 1000L);
        // insert returns the new row's URI, and its last path segment is the generated _id. The
        // task activity and instance rows below refer to the activity by this id.
        String jobActivityId = helper.insert(JobActivityContract.ContentMetaData.CONTENT_URI, values).getLastPathSegment();
        values = new ContentValues();
        values.put("job_activity_id", jobActivityId);
        values.put("task_template_id", "TA");
        values.put("task_template_type", TaskItemDto.COLLECT_DATA_TYPE);
        // Form instance 4242 is the key that the submission lookup, the survey-info lookup and the
        // submission-id update use below.
        values.put("form_instance_id", 4242L);
        values.put("form_title", "Yield");
        helper.insert(TaskActivityContract.ContentMetaData.CONTENT_URI, values);
        values = new ContentValues();
        // The job_id column of the instances table holds the activity's generated id, not the
        // template id "JA".
        values.put("job_id", jobActivityId);
        values.put("hierarchy_id", "H1");
        values.put("instance_id", "A1");
        values.put("object_name", "Account");
        helper.insert(JobActivityInstancesContract.ContentMetaData.CONTENT_URI, values);

        JobAndTaskActivitiesDao dao = new JobAndTaskActivitiesDao();
        JobActivityItemDto jobActivity = dao.getJobActivityDtoById(jobActivityId);
        assertEquals("Harvest", jobActivity.getJobName());
        // The not-uploaded set is checked for the template id "JA", not for the activity id.
        assertTrue(dao.getAllNotUploadedJobs().contains("JA"));
        assertEquals(Long.valueOf(4242), dao.getCollectDataTaskActivitiesForSubmission(jobActivity).get(0).getFormInstanceId());
        assertEquals("Yield", dao.getSurveyInfoByFormId("Harvest", 4242L).getSurveyTitle());
        // With no submission id on its task activity yet, the closed activity is expected to be
        // absent from the request; findJob returns null for that.
        assertNull(findJob(dao.getCompletedAndAvailableJobsForRequest(), jobActivityId));

        // Sets submission id SUB9 on the task activity whose form instance is 4242. After this,
        // the activity appears in the request with that id and its A1 instance.
        dao.updateTaskActivitySubmissionIdByFormInstanceId(4242L, "SUB9");
        Map<String, Object> job = findJob(dao.getCompletedAndAvailableJobsForRequest(), jobActivityId);
        assertEquals("SUB9", ((List<Map<String, Object>>) job.get("taskActivities")).get(0).get("submissionId"));
        assertEquals("A1", ((List<Map<String, Object>>) job.get("instances")).get(0).get("instanceId"));

        // When the response lists this activity, "JA" is still reported as not uploaded. Only the
        // following call, whose jobs list is empty, removes it.
        dao.markSuccessfullyUploadedJobsAsSynced(JsonUtils.getObj(
                "{jobs:[{jobActivityId:'" + jobActivityId + "'}]}", JobPostResponse.class));
        assertTrue(dao.getAllNotUploadedJobs().contains("JA"));
        dao.markSuccessfullyUploadedJobsAsSynced(JsonUtils.getObj("{jobs:[]}", JobPostResponse.class));
        assertFalse(dao.getAllNotUploadedJobs().contains("JA"));
    }

    /**
     * Matches on the "jobActivityId" entry of each request map. It returns null rather than
     * failing, so callers can assert that an activity is absent.
     */
    private static Map<String, Object> findJob(List<Map<String, Object>> jobs, String jobActivityId) {
        for (Map<String, Object> job : jobs) {
            if (jobActivityId.equals(job.get("jobActivityId"))) {
                return job;
            }
        }
        return null;
    }
}
