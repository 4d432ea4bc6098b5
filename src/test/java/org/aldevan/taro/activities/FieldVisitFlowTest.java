package org.aldevan.taro.activities;

import static org.aldevan.taro.activities.FormEntryScreen.currentView;
import static org.aldevan.taro.activities.FormEntryScreen.widgets;
import static org.aldevan.taro.activities.LauncherTest.bindService;
import static org.aldevan.taro.activities.LauncherTest.signIn;
import static org.aldevan.taro.activities.LauncherTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.adapters.HierarchyListAdapter;
import org.aldevan.taro.async.services.SyncService;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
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

import server.TestServer;

/**
 * One field visit end to end, the screens joined as the app joins them: sign in on the launcher,
 * first sync, the job's drill-down, its form answered and saved, and the upload at the next sync.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldVisitFlowTest {

    @Rule
    public final TestServer mServer = new TestServer();

    private Application mApp;
    private ServiceController<SyncService> mSyncService;

    @Before
    public void bindTheSyncService() {
        mApp = RuntimeEnvironment.getApplication();
        mSyncService = bindService(SyncService.class);
    }

    @Test
    public void aFarmVisitGoesFromTheLauncherToTheServer() throws IOException {
        // Sign in on the launcher; it starts the first sync.
        DashboardActivity dashboard = signIn(mServer, "secret");
        runTheSyncTheDashboardStarts();

        // The job list opens the job's task list.
        final ListView jobs = (ListView) dashboard.findViewById(R.id.jobsList);
        waitUntil(() -> jobs.getAdapter().getCount() == 1);
        jobs.performItemClick(jobs.getAdapter().getView(0, null, jobs), 0, jobs.getAdapter().getItemId(0));
        Intent taskListIntent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(TaskListActivity.class.getName(), taskListIntent.getComponent().getClassName());
        TaskListActivity taskList = Robolectric.buildActivity(TaskListActivity.class, taskListIntent).setup().get();

        // The drill-down's only level lists the synced farmers; choosing one starts the survey task.
        final ListView records = (ListView) taskList.findViewById(R.id.listView);
        waitUntil(() -> records.getAdapter() != null && records.getAdapter().getCount() == 2
                && taskList.findViewById(R.id.dataLoadingProgressSpinnerLayout).getVisibility() == View.GONE);
        HierarchyListAdapter adapter = (HierarchyListAdapter) records.getAdapter();
        View row = adapter.getView(0, null, records);
        assertEquals("Amina Okello", adapter.getItem(0).getName());
        row.findViewById(R.id.rowContentLayout).performClick();
        ShadowActivity.IntentForResult formRequest = shadowOf(taskList).getNextStartedActivityForResult();
        assertEquals(FormEntryActivity.class.getName(), formRequest.intent.getComponent().getClassName());
        assertNotNull(formRequest.intent.getData());
        TaskFlowDataBundle bundle = (TaskFlowDataBundle) formRequest.intent.getSerializableExtra("taskFlowDataBundle");
        String jobActivityId = bundle.getJobActivity().getId();

        // The form, answered through its widgets and saved at its end.
        FormEntryActivity form = Robolectric.buildActivity(FormEntryActivity.class, formRequest.intent).setup().get();
        // Once open, the form saves the new job, which the task list puts in progress.
        waitUntil(() -> currentView(form) instanceof ODKView
                && new JobAndTaskActivitiesDao().getJobActivityDtoById(jobActivityId).isStarted());
        ((StringWidget) widgets(form).get(0)).setAnswer("Amina");
        next(form);
        ((StringWidget) widgets(form).get(0)).setAnswer("2");
        next(form);
        ((SelectOneWidget) widgets(form).get(0)).buttons.get(2).performClick();
        // Past the form's scores to its end.
        while (form.findViewById(R.id.saveFromButton) == null) {
            next(form);
        }
        form.findViewById(R.id.saveFromButton).performClick();
        // The job's next task is not the last: the saved form offers it.
        waitUntil(() -> form.findViewById(R.id.nextTaskButton) != null);
        form.findViewById(R.id.nextTaskButton).performClick();
        assertTrue(form.isFinishing());

        // The task list takes the result: the last task has no form, so the job is closed.
        shadowOf(taskList).receiveResult(formRequest.intent, shadowOf(form).getResultCode(),
                shadowOf(form).getResultIntent());
        assertTrue(taskList.isFinishing());
        // A location fix comes, and the tracker writes it as the job's start and stop location.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(0.35);
        fix.setLongitude(32.58);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // The next sync uploads the survey and the job, and marks the job activity synced.
        shadowOf(mApp).clearStartedServices();
        dashboard.findViewById(R.id.syncButton).performClick();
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
