/*
 * Runs the app's sync services against the TestServer rule after a login in @Before, and checks
 * what each service stores or sends. Every test goes through run, which starts a service, polls
 * until its background work ends while draining the main looper, and returns the last saved sync
 * result. Tests edit the server's files to steer its answers, for example by deleting a form,
 * adding an error body or renaming job templates. saveCompletedJobWithPhoto builds the encrypted
 * instance and the database rows that a finished form entry leaves, so the upload path can be
 * checked.
 */
package org.aldevan.taro.async.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContentValues;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.HierarchyDao;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dao.MediaResourcesDao;
import org.aldevan.taro.dao.PerformanceDao;
import org.aldevan.taro.dao.RecordsDao;
import org.aldevan.taro.dao.SyncResultDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.JobActivityContract;
import org.aldevan.taro.databases.contracts.TaskActivityContract;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.forms.dao.FormsMetadataDAO;
import org.aldevan.taro.model.JobActivityStatus;
import org.aldevan.taro.model.ResourceModel;
import org.aldevan.taro.netServices.authorization.AuthorizationManager;
import org.aldevan.taro.scoring.dao.ScoringDAO;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.ODKDBOpenHelper;
import org.raltalor.collect.android.database.contracts.InstanceContract;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.syterio.taro.commons.security.Security;

import server.TestServer;

@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

    @Rule
    public final TestServer mServer = new TestServer();

    @Before
    public void signInToTheServer() {
        // Each test starts signed in, which also gives signOutEndsSignedOut a token to revoke.
        assertTrue(new AuthorizationManager().login("agent@example.org", "secret".toCharArray(), mServer.getUrl()).isSuccess());
    }

    @Test
    public void aSyncStoresEveryDownload() throws Exception {
        // No errors on the saved result means every download step succeeded; the checks below read
        // each kind of downloaded data back through its DAO.
        assertFalse(run(SyncService.class).hasSyncErrors());

        JobItemDto job = new JobsDao().getPublishedJobTemplatesList().get(0);
        assertEquals("Farm Visit", job.getName());
        assertEquals(2, new TasksDao().getTasksList(job).size());
        assertEquals("Farmer", new HierarchyDao().getHierarchiesAsOrderedList(job).get(0).get(0).getLabel());
        assertTrue(new FormsDao().formExists("SV0001"));
        assertEquals(1, new ScoringDAO().getScoringGroupForSurvey("SV0001").size());
        // The records list shows one object type, Farmer__c, holding both record ids.
        assertEquals("[{objectName=Farmer__c, ids=[FA0001, FA0002]}]", new RecordsDao().getRecordsList().toString());
        assertEquals(3, new FormsMetadataDAO().getSurveyVersionMetadata("SV0001").getQuestionsMetadata().size());
        assertTrue(new File(Taro.CASCADING_SELECTS_PATH, "CS0001.csv").isFile());
        // mediaFileDoesNotExist returning false means the resource file for RS0001 was downloaded.
        assertFalse(new MediaResourcesDao().mediaFileDoesNotExist(new ResourceModel("RS0001", "Planting guide", "1", "TT0002")));
        assertEquals("Farm visits", new PerformanceDao().loadTargetList().get(0).getName());
    }

    @Test
    public void aCompletedJobIsUploadedWithItsSurveyAndMediaAndMarkedSynced() throws Exception {
        // The first sync downloads the job template and form SV0001 that the saved job and
        // instance refer to.
        run(SyncService.class);
        String jobActivityId = saveCompletedJobWithPhoto();
        // No media store here: the uploader's removal of the sent photo from it is only recorded.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);

        assertFalse(run(SyncService.class).hasSyncErrors());

        List<String> submissions = mServer.posted("surveysubmission");
        // Two submissions are posted: first the survey XML, sent decrypted because its plain
        // element is found, then the photo as a file part whose bytes end the body.
        assertEquals(2, submissions.size());
        assertTrue(submissions.get(0).contains("<farmer_name>Amina</farmer_name>"));
        assertTrue(submissions.get(1).toLowerCase().contains("filename: photo.jpg"));
        assertTrue(submissions.get(1).endsWith("JPEG"));
        List<String> jobUploads = mServer.posted("jobs");
        // The last jobs upload names the saved job activity, and afterwards no completed job is
        // left to send.
        assertTrue(jobUploads.get(jobUploads.size() - 1).contains("\"jobActivityId\":\"" + jobActivityId + "\""));
        assertTrue(new JobAndTaskActivitiesDao().getAllCompletedJobsOrderedByEndDateAsc().isEmpty());
    }

    @Test
    public void aServerErrorEndsInASavedResultWithThatError() throws Exception {
        // With the form file gone, the server answers 404 on the next sync.
        assertTrue(mServer.file("forms/SV0001.xml").delete());

        ProcessResultBundle result = run(SyncService.class);

        // The server's 404 NOT_FOUND for the form, as the app's endpoint-not-found error naming its path.
        assertEquals("80005", result.getSyncErrors().get(0).getErrors().get(0).getErrorCode());
        assertEquals("The server has no /services/apexrest/taroworks/formList service. Ask your administrator to update the server.",
                CustomTaroDialogFragment.buildErrorMessage(Taro.getInstance(), result.getSyncErrors()));

        // A form error that the app lists its surveys under, with a translation the app has no text for.
        Files.write(mServer.file("forms/SV0001.xml.error.json").toPath(), ("[{\"errorCode\":\"20000\",\"message\":\"The survey is not "
                + "published.\",\"errorTranslationCode\":\"SURVEY_NOT_PUBLISHED\"}]").getBytes("UTF-8"));
        result = run(SyncService.class);
        assertEquals("20000", result.getSyncErrors().get(0).getErrors().get(0).getErrorCode());
        assertEquals("The survey is not published.", CustomTaroDialogFragment.buildErrorMessage(Taro.getInstance(), result.getSyncErrors()));
    }

    @Test
    public void reDownloadReplacesTheJobs() throws Exception {
        run(SyncService.class);
        File jobTemplates = mServer.file("jobtemplates.json");
        String json = new String(Files.readAllBytes(jobTemplates.toPath()), "UTF-8");
        // Changing the id and name in the served job templates lets the test tell the
        // re-downloaded job from the first one.
        Files.write(jobTemplates.toPath(), json.replace("JT0001", "JT0002").replace("Farm Visit", "Crop Survey").getBytes("UTF-8"));

        // One job left after the re-download means the old template was replaced rather than added
        // to.
        assertTrue(run(ReDownloadJobsDataService.class).isRedownloaded());

        List<JobItemDto> jobs = new JobsDao().getPublishedJobTemplatesList();
        assertEquals(1, jobs.size());
        assertEquals("Crop Survey", jobs.get(0).getName());
    }

    @Test
    public void signOutEndsSignedOut() throws Exception {
        assertFalse(run(LogoutService.class).hasSyncErrors());

        assertFalse(new AuthorizationManager().isUserLoggedIn());
        // Exactly one post to the revoke endpoint shows that sign-out revoked the token once.
        assertEquals(1, mServer.posted("oauth2-revoke").size());
    }

    /**
     * Starts the service as the system would, waits for its threads and hands the main looper the
     * messages they sent; gives the result the service saved.
     */
    private ProcessResultBundle run(Class<? extends Service> serviceClass) throws InterruptedException {
        // The cast gives access to isBackgroundProcessRunning, so every class passed in must
        // extend TaroService.
        TaroService<?> service = (TaroService<?>) Robolectric.buildService(serviceClass).create().startCommand(0, 1).get();
        // The do-while sleeps and idles before the first check, and each round delivers what the
        // service threads posted to the main looper.
        do {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        } while (service.isBackgroundProcessRunning());
        // A final idle handles anything posted after the last check.
        shadowOf(getMainLooper()).idle();
        // The result comes from the database, so it is whatever the service saved last.
        return new SyncResultDao().getLastSyncResult();
    }

    /**
     * What form entry leaves: a closed job activity whose collect data task activity holds a saved
     * instance, encrypted, with a photo beside it.
     */
    private String saveCompletedJobWithPhoto() throws IOException {
        File instanceDir = new File(Taro.INSTANCES_PATH, "Farm Visit_1");
        instanceDir.mkdirs();
        File instanceFile = new File(instanceDir, "Farm Visit_1.xml");
        // The instance is written through the encryptor's stream, and close must run for the
        // encrypted file to be complete.
        OutputStream out = Security.getInstance().getEncryptor().getEncryptedFileOutputStream(instanceFile);
        out.write("<data id=\"SV0001\"><farmer_name>Amina</farmer_name><plot_count>2</plot_count><crop>coffee</crop></data>".getBytes("UTF-8"));
        out.close();
        // The photo is left plain; its four bytes, JPEG, are what the upload test finds at the end
        // of the second submission.
        Files.write(new File(instanceDir, "photo.jpg").toPath(), "JPEG".getBytes("UTF-8"));

        ContentValues values = new ContentValues();
        values.put(InstanceContract.InstanceColumns.DISPLAY_NAME, "Farm Visit");
        values.put(InstanceContract.InstanceColumns.INSTANCE_FILE_PATH, instanceFile.getAbsolutePath());
        values.put(InstanceContract.InstanceColumns.JR_FORM_ID, "SV0001");
        values.put(InstanceContract.InstanceColumns.STATUS, "complete");
        // The last segment of the inserted URI is the new instance's row id, which the task
        // activity below stores as form_instance_id.
        String instanceId = ODKDBOpenHelper.getInstance().getInstanceSQLiteHelper()
                .insert(InstanceContract.InstanceColumns.CONTENT_URI, values).getLastPathSegment();

        JobTemplatesSQLiteHelper helper = TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper();
        values = new ContentValues();
        values.put("job_id", "JT0001");
        values.put("assigned_id", "agent");
        // A CLOSED status with an end date makes this a completed job, which the next sync
        // uploads.
        values.put("status", JobActivityStatus.CLOSED.getValue());
        values.put("end_date", System.currentTimeMillis());
        String jobActivityId = helper.insert(JobActivityContract.ContentMetaData.CONTENT_URI, values).getLastPathSegment();
        values = new ContentValues();
        values.put("job_activity_id", jobActivityId);
        values.put("task_template_id", "TT0001");
        values.put("task_template_type", TaskItemDto.COLLECT_DATA_TYPE);
        values.put("form_instance_id", Long.valueOf(instanceId));
        values.put("form_title", "Farm Visit");
        // The collect data task activity ties the job activity to the form instance, and the job
        // activity id is returned for the upload check.
        helper.insert(TaskActivityContract.ContentMetaData.CONTENT_URI, values);
        return jobActivityId;
    }
}
