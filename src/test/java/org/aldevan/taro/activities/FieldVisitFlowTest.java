package org.aldevan.taro.activities;

import static org.aldevan.taro.activities.FormEntryScreen.currentView;
import static org.aldevan.taro.activities.FormEntryScreen.findView;
import static org.aldevan.taro.activities.FormEntryScreen.widgets;
import static org.aldevan.taro.activities.LauncherTest.bindService;
import static org.aldevan.taro.activities.LauncherTest.signIn;
import static org.aldevan.taro.activities.LauncherTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.adapters.HierarchyListAdapter;
import org.aldevan.taro.application.TaroDialog;
import org.aldevan.taro.async.services.SyncService;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.logic.tasks.TaskFlowDataBundle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.views.ODKView;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.TestServer;

/**
 * One field visit end to end, the screens joined as the app joins them: sign in on the launcher,
 * first sync, the job's drill-down, its form answered and saved (at once, or after being left and
 * reopened as a saved job), and the upload at the next sync.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldVisitFlowTest {

    @Rule
    public final TestServer mServer = new TestServer();

    private Application mApp;
    private ServiceController<SyncService> mSyncService;
    private DashboardActivity mDashboard;

    /**
     * Signs in on the launcher, which starts the first sync.
     */
    @Before
    public void signInAndSync() {
        mApp = RuntimeEnvironment.getApplication();
        mSyncService = bindService(SyncService.class);
        mDashboard = signIn(mServer, "secret");
        runTheSyncTheDashboardStarts();
    }

    @Test
    public void aFarmVisitGoesFromTheLauncherToTheServer() throws IOException {
        // The job list opens the job's task list, whose drill-down lists the synced farmers;
        // choosing one starts the survey task.
        TaskListActivity taskList = openTheJob();
        ShadowActivity.IntentForResult formRequest = chooseTheFirstFarmer(taskList);
        String jobActivityId = jobActivityId(formRequest);

        // The form, answered through its widgets and saved at its end.
        FormEntryActivity form = openTheForm(formRequest);
        ((StringWidget) widgets(form).get(0)).setAnswer("Amina");
        next(form);
        finishTheSurvey(form);

        // The task list takes the result: the last task has no form, so the job is closed.
        shadowOf(taskList).receiveResult(formRequest.intent, shadowOf(form).getResultCode(),
                shadowOf(form).getResultIntent());
        assertTrue(taskList.isFinishing());
        syncAndCheckTheUpload(jobActivityId);
    }

    @Test
    public void aJobLeftWithSaveIsReopenedUnderItsNameAndFinished() throws IOException {
        String name = "Amahoro - come back for the pump";

        // A started job, left with Back and Save under a name, is counted on the job list.
        TaskListActivity taskList = openTheJob();
        ShadowActivity.IntentForResult formRequest = chooseTheFirstFarmer(taskList);
        String jobActivityId = jobActivityId(formRequest);
        FormEntryActivity form = openTheForm(formRequest);
        ((StringWidget) widgets(form).get(0)).setAnswer("Amina");
        leaveWithSave(taskList, formRequest, form, name);
        ListView jobs = (ListView) mDashboard.findViewById(R.id.jobsList);
        assertEquals("1", ((TextView) jobs.getAdapter().getView(0, null, jobs).findViewById(R.id.jobsNumber)).getText().toString());

        // Picked by its name, it opens on its answers; left again, it stays the one saved job.
        taskList = openTheJob();
        formRequest = chooseTheSavedJob(taskList, name);
        assertEquals(jobActivityId, jobActivityId(formRequest));
        form = openTheForm(formRequest);
        assertEquals("Amina", ((StringWidget) widgets(form).get(0)).getAnswerEditText().getText().toString());
        assertEquals(name, leaveWithSave(taskList, formRequest, form, name));
        JobItemDto job = new JobsDao().getJobItemDtoFromId("JT0001");
        List<JobActivityItemDto> savedJobs = new JobAndTaskActivitiesDao().getSavedJobs(job);
        assertEquals(1, savedJobs.size());
        assertEquals(name, savedJobs.get(0).getVisibleName());

        // Picked again, and left with Discard, it stays saved.
        taskList = openTheJob();
        formRequest = chooseTheSavedJob(taskList, name);
        form = openTheForm(formRequest);
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((TaroDialog) ShadowDialog.getLatestDialog()).getNegativeButton().performClick();
        shadowOf(taskList).receiveResult(formRequest.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(taskList.isFinishing());
        assertEquals(1, new JobAndTaskActivitiesDao().getSavedJobs(job).size());

        // Picked again and finished, it is closed and uploaded as one job with one survey.
        taskList = openTheJob();
        formRequest = chooseTheSavedJob(taskList, name);
        form = openTheForm(formRequest);
        next(form);
        finishTheSurvey(form);
        shadowOf(taskList).receiveResult(formRequest.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(taskList.isFinishing());
        syncAndCheckTheUpload(jobActivityId);
    }

    /**
     * The job list opens the job's task list.
     */
    private TaskListActivity openTheJob() {
        final ListView jobs = (ListView) mDashboard.findViewById(R.id.jobsList);
        waitUntil(() -> jobs.getAdapter().getCount() == 1);
        jobs.performItemClick(jobs.getAdapter().getView(0, null, jobs), 0, jobs.getAdapter().getItemId(0));
        Intent taskListIntent = shadowOf(mDashboard).getNextStartedActivity();
        assertEquals(TaskListActivity.class.getName(), taskListIntent.getComponent().getClassName());
        return Robolectric.buildActivity(TaskListActivity.class, taskListIntent).setup().get();
    }

    /**
     * On the drill-down's only level, the first of the synced farmers starts the survey task.
     */
    private static ShadowActivity.IntentForResult chooseTheFirstFarmer(TaskListActivity taskList) {
        final ListView records = (ListView) taskList.findViewById(R.id.listView);
        waitUntil(() -> records.getAdapter() != null && records.getAdapter().getCount() == 2
                && taskList.findViewById(R.id.dataLoadingProgressSpinnerLayout).getVisibility() == View.GONE);
        HierarchyListAdapter adapter = (HierarchyListAdapter) records.getAdapter();
        View row = adapter.getView(0, null, records);
        assertEquals("Amina Okello", adapter.getItem(0).getName());
        row.findViewById(R.id.rowContentLayout).performClick();
        return formRequest(taskList);
    }

    /**
     * The task list lists the job's saved jobs by name, and a new job last; the one named opens.
     */
    private static ShadowActivity.IntentForResult chooseTheSavedJob(TaskListActivity taskList, String name) {
        ShadowAlertDialog choice = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals(Arrays.asList(name, taskList.getString(R.string.new_job)), Arrays.asList(choice.getItems()));
        choice.clickOnItem(0);
        ShadowActivity.IntentForResult formRequest = formRequest(taskList);
        assertTrue(((TaskFlowDataBundle) formRequest.intent.getSerializableExtra("taskFlowDataBundle")).isSavedJob());
        return formRequest;
    }

    private static ShadowActivity.IntentForResult formRequest(TaskListActivity taskList) {
        ShadowActivity.IntentForResult formRequest = shadowOf(taskList).getNextStartedActivityForResult();
        assertEquals(FormEntryActivity.class.getName(), formRequest.intent.getComponent().getClassName());
        assertNotNull(formRequest.intent.getData());
        return formRequest;
    }

    private static String jobActivityId(ShadowActivity.IntentForResult formRequest) {
        return ((TaskFlowDataBundle) formRequest.intent.getSerializableExtra("taskFlowDataBundle")).getJobActivity().getId();
    }

    /**
     * Once open, the form has saved the job, which the task list puts in progress.
     */
    private static FormEntryActivity openTheForm(ShadowActivity.IntentForResult formRequest) {
        FormEntryActivity form = Robolectric.buildActivity(FormEntryActivity.class, formRequest.intent).setup().get();
        String jobActivityId = jobActivityId(formRequest);
        waitUntil(() -> currentView(form) instanceof ODKView
                && new JobAndTaskActivitiesDao().getJobActivityDtoById(jobActivityId).isStarted());
        return form;
    }

    /**
     * Back on the first screen asks to leave; Save under the name leaves, and the task list
     * takes the result. Gives the name the dialog offered.
     */
    private static String leaveWithSave(TaskListActivity taskList, ShadowActivity.IntentForResult formRequest,
            FormEntryActivity form, String name) {
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TaroDialog dialog = (TaroDialog) ShadowDialog.getLatestDialog();
        EditText nameField = findView(dialog.getWindow().getDecorView(), EditText.class);
        String offered = nameField.getText().toString();
        nameField.setText(name);
        dialog.getPositiveButton().performClick();
        waitUntil(form::isFinishing);
        assertEquals(18, shadowOf(form).getResultCode());
        shadowOf(taskList).receiveResult(formRequest.intent, 18, shadowOf(form).getResultIntent());
        assertTrue(taskList.isFinishing());
        return offered;
    }

    /**
     * The rest of the survey answered, and saved at its end; the job's next task is not the last,
     * so the saved form offers it.
     */
    private static void finishTheSurvey(FormEntryActivity form) {
        ((StringWidget) widgets(form).get(0)).setAnswer("2");
        next(form);
        ((SelectOneWidget) widgets(form).get(0)).buttons.get(2).performClick();
        // Past the form's scores to its end.
        while (form.findViewById(R.id.saveFromButton) == null) {
            next(form);
        }
        form.findViewById(R.id.saveFromButton).performClick();
        waitUntil(() -> form.findViewById(R.id.nextTaskButton) != null);
        form.findViewById(R.id.nextTaskButton).performClick();
        assertTrue(form.isFinishing());
    }

    /**
     * A location fix comes, and the tracker writes it as the job's start and stop location; the
     * next sync uploads the one survey and the job, and marks the job activity synced.
     */
    private void syncAndCheckTheUpload(String jobActivityId) throws IOException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(0.35);
        fix.setLongitude(32.58);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(mApp).clearStartedServices();
        mDashboard.findViewById(R.id.syncButton).performClick();
        runTheSyncTheDashboardStarts();

        List<String> submissions = mServer.posted("surveysubmission");
        assertEquals(1, submissions.size());
        assertTrue(submissions.get(0), submissions.get(0).contains("<farmer_name>Amina</farmer_name>"));
        assertTrue(submissions.get(0), submissions.get(0).contains("<crop>coffee</crop>"));
        List<String> jobUploads = mServer.posted("jobs");
        String jobUpload = jobUploads.get(jobUploads.size() - 1);
        assertTrue(jobUpload, jobUpload.contains("\"jobActivityId\":\"" + jobActivityId + "\""));
        assertTrue(jobUpload, jobUpload.contains("JT0001"));
        assertNotNull(new JobAndTaskActivitiesDao().getJobActivityDtoById(jobActivityId).getSyncTime());
    }

    /**
     * Runs the sync the dashboard asked for, as the system would, until its result is handled.
     */
    private void runTheSyncTheDashboardStarts() {
        waitUntil(() -> shadowOf(mApp).peekNextStartedService() != null);
        mSyncService.withIntent(shadowOf(mApp).getNextStartedService()).startCommand(0, 1);
        waitUntil(() -> !mSyncService.get().isBackgroundProcessRunning());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void next(FormEntryActivity form) {
        final View before = currentView(form);
        form.findViewById(R.id.footerNextButton).performClick();
        waitUntil(() -> currentView(form) != before);
    }
}
