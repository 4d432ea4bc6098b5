/*
 * Drives one job from the dashboard through state held in this activity's fields: the drill-down
 * steps in mSteps, the stored job activity in mJobActivity, and the task list with
 * mCurrentTaskIndex. Drill-down fragments report back through mDrillDownCallbackListener, which
 * appends a DrillDownStep and then shows the next level, the next drill-down or the tasks.
 * getCurrentLevelPosition works out where the walk stands from the last step alone. startTasks
 * stores the job activity once and hands over to startNextTask, which walks the tasks until a form
 * has to open. onActivityResult and the two event observers then update the stored rows and either
 * move on, drop the job or finish; all of this state survives recreation through the saved-state
 * bundle.
 */
package org.aldevan.taro.activities;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.DrillDownFragment;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.HierarchyDao;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.RecordsDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.JobActivityContract;
import org.aldevan.taro.databases.contracts.JobActivityInstancesContract;
import org.aldevan.taro.databases.contracts.TaskActivityContract;
import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;
import org.aldevan.taro.logic.observers.EventObservers;
import org.aldevan.taro.logic.tasks.TaskFlowDataBundle;
import org.aldevan.taro.model.JobActivityStatus;
import org.raltalor.collect.android.database.contracts.InstanceContract.InstanceColumns;

import static org.aldevan.taro.logic.observers.EventObservers.EventType.JOB_SAVED;
import static org.aldevan.taro.logic.observers.EventObservers.EventType.TASK_COMPLETED;

/**
 * Runs a job chosen on the dashboard (the {@link JobItemDto} extra "jobItem"): a new one, or one
 * of its saved jobs, picked by the name it was saved under, which goes on where it was left. A new
 * job first walks the job's drill-downs, one {@link DrillDownFragment} per level, each level's
 * records narrowed by the record chosen on the level above. Then it walks the job's tasks in
 * order: a collect-data task opens {@link FormEntryActivity} with a {@link TaskFlowDataBundle}
 * (on its saved form instance, when it was left in a saved job); other tasks have no screen here
 * and count as done.
 * <p>
 * The job activity (job_activity, with the chosen records in job_activity_instances) is stored
 * when the tasks start; the form screen's events reach it through the {@link EventObservers}:
 * JOB_SAVED puts the job in progress and stores the task activity with its form instance,
 * TASK_COMPLETED ends the task activity. The job is closed after its last task.
 */
public class TaskListActivity extends TaroActivity {

    /**
     * Request code checked in onActivityResult; results for any other request are ignored there.
     */
    private static final int COLLECT_DATA_REQUEST = 1;

    /**
     * Result codes of {@link FormEntryActivity} besides RESULT_OK (the task was completed) and
     * RESULT_CANCELED (the changes were discarded).
     */
    private static final int RESULT_JOB_SAVED_AND_LEFT = 18;
    private static final int RESULT_BACK_FROM_FIRST_SCREEN = 23;

    /**
     * Keys of the extras passed to the form screen and read back from its result.
     */
    private static final String TASK_FLOW_DATA_BUNDLE_EXTRA = "taskFlowDataBundle";
    private static final String JOB_ACTIVITY_VISIBLE_NAME_EXTRA = "jobActivityVisibleName";

    /**
     * Preference whose value is stored as the assigned user of a new job activity.
     */
    private static final String USERNAME_PREFERENCE = "username";
    /**
     * Record field read as a record's identifier when chosen records are stored and matched.
     */
    private static final String ID_FIELD = "Id";

    /**
     * Keys under which onSaveInstanceState keeps the walk's state and onCreate restores it.
     */
    private static final String STEPS_KEY = "drillDownSteps";
    private static final String TASKS_KEY = "tasks";
    private static final String CURRENT_TASK_INDEX_KEY = "currentTaskIndex";
    private static final String JOB_ACTIVITY_KEY = "jobActivity";
    private static final String SAVED_JOB_KEY = "savedJob";

    private JobItemDto mJob;
    /**
     * The drill-downs in order, each a list of its levels from top to bottom. They are reloaded
     * from the database on every onCreate and are not saved.
     */
    private List<List<HierarchyItemDto>> mHierarchies;
    /**
     * Kept in saved state, because the completion marks exist only on these objects.
     */
    private ArrayList<TaskItemDto> mTasks;

    /**
     * One step per drill-down level passed, in order; the level shown follows from the last one.
     */
    private ArrayList<DrillDownStep> mSteps;

    /**
     * The task whose form is open, -1 before the tasks start.
     */
    private int mCurrentTaskIndex = -1;

    /**
     * Null until the tasks start.
     */
    private JobActivityItemDto mJobActivity;

    /**
     * True when the job activity is a saved job that was reopened.
     */
    private boolean mSavedJob;

    private final DrillDownFragment.DrillDownCallbackListener mDrillDownCallbackListener
            = new DrillDownFragment.DrillDownCallbackListener() {

        @Override
        public void onHierarchyDown(Record record) {
            // The position is taken before the step is added; after the add,
            // getCurrentLevelPosition would already point at the next level.
            int[] position = getCurrentLevelPosition();
            boolean lastLevel = isLastLevel(position);
            mSteps.add(new DrillDownStep(position[0], position[1], record, null, lastLevel));

            if (lastLevel) {
                goToNextDrillDownOrTasks();
            } else {
                // The chosen record narrows the next level. The back-stack entry lets onBack's
                // popBackStack return to this level.
                showLevel(position[0], position[1] + 1, record, true);
            }
        }

        @Override
        public void onShowSelectedRecordDetails(Record record) {
            showRecordDetails(record);
        }

        @Override
        public void onBack() {
            // mSteps and the fragment back stack grow together, one step and one entry per level
            // passed, so removing one step and popping one entry keeps them in line. With no steps
            // the first level is showing, and back leaves the job.
            if (mSteps.isEmpty()) {
                finish();
            } else {
                mSteps.remove(mSteps.size() - 1);
                getSupportFragmentManager().popBackStack();
            }
        }

        @Override
        public void onNextTask() {
            int[] position = getCurrentLevelPosition();
            // Skips the remaining drill-downs. The step is marked as ending its drill-down and the
            // tasks start at once, even if later drill-downs remain.
            mSteps.add(new DrillDownStep(position[0], position[1], null, null, true));
            startTasks();
        }

        @Override
        public void onNextDrillDown() {
            int[] position = getCurrentLevelPosition();
            // An empty step that ends this drill-down moves the position to the first level of the
            // next drill-down, or past the last one to the tasks.
            mSteps.add(new DrillDownStep(position[0], position[1], null, null, true));
            goToNextDrillDownOrTasks();
        }
    };

    /**
     * The form saved a new instance of this job: the job is in progress, and the task activity
     * holds the instance.
     */
    private final Observer mJobSavedObserver = new Observer() {
        @Override
        public void update(Observable observable, Object formInstanceId) {
            mTaroLogger.logAction(mTag, "Job saved with form instance " + formInstanceId + ".");
            // The instance id arrives as Object and is cast to Long. saveTaskActivity updates the
            // task's row, or inserts it on the first save.
            saveTaskActivity(getCurrentTask(), (Long) formInstanceId, false);

            // Only the first save of a job activity marks it in progress and sets its start date;
            // later saves change only the task activity.
            if (!mJobActivity.isStarted()) {
                long now = System.currentTimeMillis();
                ContentValues values = new ContentValues();
                values.put("status", JobActivityStatus.IN_PROGRESS.getValue());
                values.put("start_date", now);
                updateJobActivity(values);

                // The in-memory item is rebuilt to match the row just written: same id, contact,
                // name and job, the start date set to now, and status IN_PROGRESS.
                mJobActivity = new JobActivityItemDto.Builder(mJobActivity.getId(), mJobActivity.getContact(),
                        mJobActivity.getVisibleName())
                        .setJob(mJobActivity.getJobId(), mJobActivity.getJobName())
                        .setDates(mJobActivity.getCreationDate(), now, null)
                        .setStatus(JobActivityStatus.IN_PROGRESS)
                        .build();
            }
        }
    };

    /**
     * The task's form was saved as completed.
     */
    private final Observer mTaskCompletedObserver = new Observer() {
        @Override
        public void update(Observable observable, Object formInstanceId) {
            mTaroLogger.logAction(mTag, "Task completed with form instance " + formInstanceId + ".");
            TaskItemDto task = getCurrentTask();
            // startNextTask reads this in-memory mark to skip the task later.
            task.markAsCompleted();
            saveTaskActivity(task, (Long) formInstanceId, true);
        }
    };

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mJob = (JobItemDto) getIntent().getSerializableExtra(DashboardActivity.JOB_ITEM_EXTRA);
        // Drill-downs are reloaded on every creation, including recreation. Tasks and steps come
        // from saved state, so completion marks and choices survive.
        mHierarchies = new HierarchyDao().getHierarchiesAsOrderedList(mJob);

        if (savedInstanceState == null) {
            mTasks = new ArrayList<TaskItemDto>(new TasksDao().getTasksList(mJob));
            mSteps = new ArrayList<DrillDownStep>();
        } else {
            mTasks = (ArrayList<TaskItemDto>) savedInstanceState.getSerializable(TASKS_KEY);
            mSteps = (ArrayList<DrillDownStep>) savedInstanceState.getSerializable(STEPS_KEY);
            mCurrentTaskIndex = savedInstanceState.getInt(CURRENT_TASK_INDEX_KEY);
            mJobActivity = (JobActivityItemDto) savedInstanceState.getSerializable(JOB_ACTIVITY_KEY);
            mSavedJob = savedInstanceState.getBoolean(SAVED_JOB_KEY);
        }

        // Registered on every creation and removed in onDestroy, so a recreated screen receives
        // the events and the old instance stops receiving them.
        EventObservers.registerEventObserver(JOB_SAVED, mJobSavedObserver);
        EventObservers.registerEventObserver(TASK_COMPLETED, mTaskCompletedObserver);

        // After a recreation the fragment manager shows the drill-down levels again.
        if (savedInstanceState == null) {
            mTaroLogger.logAction(mTag, "Job " + mJob.getId() + " has " + mHierarchies.size()
                    + " drill-downs and " + mTasks.size() + " tasks.");
            // Saved jobs are offered only on a fresh start. When there are none, a new job starts
            // without asking.
            List<JobActivityItemDto> savedJobs = new JobAndTaskActivitiesDao().getSavedJobs(mJob);
            if (savedJobs.isEmpty()) {
                startNewJob();
            } else {
                chooseSavedJobOrNewJob(savedJobs);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(TASKS_KEY, mTasks);
        outState.putSerializable(STEPS_KEY, mSteps);
        outState.putInt(CURRENT_TASK_INDEX_KEY, mCurrentTaskIndex);
        outState.putSerializable(JOB_ACTIVITY_KEY, mJobActivity);
        outState.putBoolean(SAVED_JOB_KEY, mSavedJob);
    }

    @Override
    protected void onDestroy() {
        EventObservers.unregisterEventObserver(JOB_SAVED, mJobSavedObserver);
        EventObservers.unregisterEventObserver(TASK_COMPLETED, mTaskCompletedObserver);
        super.onDestroy();
    }

    /**
     * The back key goes up one drill-down level, and leaves the job from the first one.
     */
    @Override
    public void onBackPressed() {
        // The default back handling is not called; onBack alone decides what happens.
        mDrillDownCallbackListener.onBack();
    }

    public DrillDownFragment.DrillDownCallbackListener getDrillDownCallbackListener() {
        return mDrillDownCallbackListener;
    }

    /**
     * The next button of a last level where several records can be checked (set in
     * instance_list_view): the checked records are handed on.
     */
    public void onDrillDownNextCallback(View view) {
        // The drill-down level is the fragment placed in the content view by showLevel.
        DrillDownFragment fragment = (DrillDownFragment) getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        List<Record> records = fragment.getLastLevelSelectedRecords();

        // A null list records no step and leaves the level showing.
        if (records != null) {
            int[] position = getCurrentLevelPosition();
            // The records are copied into a new list, so the step keeps its own list.
            mSteps.add(new DrillDownStep(position[0], position[1], null, new ArrayList<Record>(records), true));
            goToNextDrillDownOrTasks();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != COLLECT_DATA_REQUEST) {
            return;
        }

        mTaroLogger.logAction(mTag, "Task form finished with result " + resultCode + ".");
        switch (resultCode) {
            case RESULT_OK:
                // The task is completed; the form gives its instance id.
                getCurrentTask().markAsCompleted();
                // startNextTask scans again from the first task and skips every completed one, so
                // the next open task comes up.
                startNextTask();
                break;
            case RESULT_JOB_SAVED_AND_LEFT:
                // The name the job was saved under comes from the result. A missing extra becomes
                // blank, which falls back to the job's name.
                saveVisibleName(data.getStringExtra(JOB_ACTIVITY_VISIBLE_NAME_EXTRA));
                finish();
                break;
            case RESULT_BACK_FROM_FIRST_SCREEN:
                // Back from the form's first screen with nothing to ask: before any task was done,
                // the job is dropped and the last drill-down level shows again.
                if (isAnyTaskCompleted()) {
                    // Once a task is done, the stored job is kept as it is and the screen closes.
                    finish();
                } else {
                    // This clears mJobActivity, so startTasks creates a new job activity after the
                    // last level is passed again.
                    deleteJobActivity();
                    if (mSteps.isEmpty()) {
                        finish();
                    } else {
                        // Only the step is removed. The last level's fragment is still in the
                        // content view under the form, and it shows again.
                        mSteps.remove(mSteps.size() - 1);
                    }
                }
                break;
            case RESULT_CANCELED:
                // The changes were discarded: a new job with no task done is dropped.
                if (!mSavedJob && !isAnyTaskCompleted()) {
                    // A reopened saved job is never deleted here, even with no task done.
                    deleteJobActivity();
                }
                finish();
                break;
            default:
                break;
        }
    }

    private void startNewJob() {
        // A job without drill-downs goes straight to its tasks. Otherwise the first level shows
        // without a back-stack entry, so back from it finishes through onBack.
        if (mHierarchies.isEmpty()) {
            startTasks();
        } else {
            showLevel(0, 0, null, false);
        }
    }

    /**
     * Lists the job's saved jobs by the names they were saved under, and a new job last.
     */
    private void chooseSavedJobOrNewJob(final List<JobActivityItemDto> savedJobs) {
        // One slot more than the saved jobs, for the new-job entry; a choice equal to
        // savedJobs.size() means a new job.
        String[] names = new String[savedJobs.size() + 1];
        for (int i = 0; i < savedJobs.size(); i++) {
            names[i] = savedJobs.get(i).getVisibleName();
        }
        names[savedJobs.size()] = getString(R.string.new_job);

        new AlertDialog.Builder(this)
                .setTitle(mJob.getName())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which < savedJobs.size()) {
                            reopenSavedJob(savedJobs.get(which));
                        } else {
                            startNewJob();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the choice leaves the screen; nothing has been stored yet at
                        // this point.
                        finish();
                    }
                })
                .show();
    }

    /**
     * Goes on with a saved job: its drill-down choices and done tasks as they were stored, then
     * the first task not done.
     */
    private void reopenSavedJob(JobActivityItemDto savedJob) {
        mTaroLogger.logAction(mTag, "Saved job activity " + savedJob.getId() + " reopened.");
        mJobActivity = savedJob;
        mSavedJob = true;
        // The steps are rebuilt from the stored records rather than walked again, and no
        // drill-down fragment is shown for them.
        mSteps = getSavedJobSteps(savedJob.getId());

        // Completion comes from the stored task activities, matched by task id.
        Set<String> completedTaskIds = new JobAndTaskActivitiesDao().getCompletedTaskIds(savedJob.getId());
        for (TaskItemDto task : mTasks) {
            if (completedTaskIds.contains(task.getId())) {
                task.markAsCompleted();
            }
        }
        // Skips the tasks just marked and opens the first open one, on its saved form instance if
        // it has one.
        startNextTask();
    }

    /**
     * The drill-down steps of a saved job, from the records stored with it: on each level, the
     * stored ones among the records the level lists. A level with none was skipped with the rest
     * of its drill-down.
     */
    private ArrayList<DrillDownStep> getSavedJobSteps(String jobActivityId) {
        // Keys join the hierarchy id and the record id; for example, hierarchy "h1" with record
        // "42" gives "h1/42". A record matches only when both parts agree.
        Set<String> storedRecords = new HashSet<String>();
        for (Map<String, Object> instance : new JobAndTaskActivitiesDao().getInstancesForRequest(jobActivityId)) {
            storedRecords.add(instance.get("hierarchyId") + "/" + instance.get("instanceId"));
        }

        RecordsDao recordsDao = new RecordsDao();
        ArrayList<DrillDownStep> steps = new ArrayList<DrillDownStep>();
        for (int hierarchy = 0; hierarchy < mHierarchies.size(); hierarchy++) {
            // The parent is reset for each drill-down. Each level's records are loaded under the
            // record chosen above it, just as the drill-down lists them.
            Record parent = null;
            for (int level = 0; level < mHierarchies.get(hierarchy).size(); level++) {
                HierarchyItemDto levelItem = mHierarchies.get(hierarchy).get(level);
                boolean lastLevel = isLastLevel(new int[]{hierarchy, level});
                ArrayList<Record> chosen = new ArrayList<Record>();
                for (Record record : recordsDao.getRecords(levelItem, parent, lastLevel)) {
                    if (storedRecords.contains(record.getHierarchyId() + "/" + record.getValue(ID_FIELD))) {
                        chosen.add(record);
                    }
                }

                // Each level has three outcomes. On a multi-record last level, every stored record
                // is kept. Exactly one stored record becomes the level's choice and narrows the
                // next level. None, or several on a single-choice level, ends the drill-down as a
                // skip.
                if (lastLevel && levelItem.isAllowMultipleRecords() && !chosen.isEmpty()) {
                    steps.add(new DrillDownStep(hierarchy, level, null, chosen, true));
                } else if (chosen.size() == 1) {
                    parent = chosen.get(0);
                    steps.add(new DrillDownStep(hierarchy, level, parent, null, lastLevel));
                } else {
                    steps.add(new DrillDownStep(hierarchy, level, null, null, true));
                    // Leaves this drill-down's remaining levels; the outer loop goes on with the
                    // next drill-down.
                    break;
                }
            }
        }
        return steps;
    }

    /**
     * The drill-down and level shown now: the first level of the first drill-down, the level below
     * the last step, or the first level of the next drill-down when the last step ended one.
     */
    private int[] getCurrentLevelPosition() {
        // For example, a last step at drill-down 0, level 1 that does not end the drill-down gives
        // {0, 2}; if it does end it, the result is {1, 0}. A first index equal to the drill-down
        // count means every drill-down was passed.
        if (mSteps.isEmpty()) {
            return new int[]{0, 0};
        }

        DrillDownStep lastStep = mSteps.get(mSteps.size() - 1);
        return lastStep.mEndsDrillDown
                ? new int[]{lastStep.mHierarchy + 1, 0}
                : new int[]{lastStep.mHierarchy, lastStep.mLevel + 1};
    }

    private boolean isLastLevel(int[] position) {
        // True for the bottom level; with three levels, that is level 2.
        return position[1] == mHierarchies.get(position[0]).size() - 1;
    }

    private void showLevel(int hierarchy, int level, Record recordSelectedFromPreviousLevel, boolean addToBackStack) {
        HierarchyItemDto hierarchyItem = mHierarchies.get(hierarchy).get(level);
        boolean lastLevel = isLastLevel(new int[]{hierarchy, level});
        boolean lastHierarchy = hierarchy == mHierarchies.size() - 1;

        // The root level is shown unfiltered; deeper levels get the record chosen on the level
        // above.
        DrillDownFragment fragment = level == 0
                ? DrillDownFragment.newRootInstance(hierarchyItem, lastLevel, mHierarchies, lastHierarchy)
                : DrillDownFragment.newInstance(hierarchyItem, recordSelectedFromPreviousLevel, false, lastLevel,
                        mHierarchies, lastHierarchy);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    private void goToNextDrillDownOrTasks() {
        int[] position = getCurrentLevelPosition();
        // A position past the last drill-down means every drill-down was passed or skipped.
        if (position[0] < mHierarchies.size()) {
            showLevel(position[0], 0, null, true);
        } else {
            startTasks();
        }
    }

    /**
     * The detail fields of the record, as the level lists them.
     */
    private void showRecordDetails(Record record) {
        // No step is added for viewing details, so the position is still the level on screen, and
        // its detail fields are used.
        int[] position = getCurrentLevelPosition();
        HierarchyItemDto level = mHierarchies.get(position[0]).get(position[1]);

        StringBuilder details = new StringBuilder();
        for (String field : level.getDetailFields()) {
            // Blank field names are skipped. A missing or empty value shows the no-value text
            // instead.
            if (!field.isEmpty()) {
                String value = record.getValue(field);
                details.append(field).append(": ")
                        .append(value == null || value.isEmpty() ? getString(R.string.no_value) : value)
                        .append('\n');
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(record.getName())
                .setMessage(details.toString().trim())
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }

    /**
     * What was chosen in each drill-down, in drill-down order.
     */
    private ArrayList<SelectedHierarchyFromDrillDownData> getSelectedDataFromAllDrillDowns() {
        // One entry per drill-down, even a skipped one, so entry i matches drill-down i. Chosen
        // records come in step order, top level first, and a later checked list replaces an
        // earlier one.
        ArrayList<SelectedHierarchyFromDrillDownData> selectedData = new ArrayList<SelectedHierarchyFromDrillDownData>();

        for (int hierarchy = 0; hierarchy < mHierarchies.size(); hierarchy++) {
            List<Record> selectedRecords = new ArrayList<Record>();
            List<Record> lastLevelSelectedRecords = null;

            for (DrillDownStep step : mSteps) {
                if (step.mHierarchy == hierarchy) {
                    if (step.mRecord != null) {
                        selectedRecords.add(step.mRecord);
                    }
                    if (step.mLastLevelRecords != null) {
                        lastLevelSelectedRecords = step.mLastLevelRecords;
                    }
                }
            }

            selectedData.add(new SelectedHierarchyFromDrillDownData(selectedRecords, lastLevelSelectedRecords));
        }

        return selectedData;
    }

    private void startTasks() {
        // The job activity is created only once; a reopened saved job already has one.
        if (mJobActivity == null) {
            createJobActivity();
        }
        startNextTask();
    }

    /**
     * Opens the form of the first task not done yet; tasks with no form here count as done. When
     * every task is done, the job is closed.
     */
    private void startNextTask() {
        // Always scans from the first task, marking completed any task passed because it is done
        // or has no form. For example, the tasks [done, no form, form] stop at index 2.
        mCurrentTaskIndex = 0;
        while (mCurrentTaskIndex < mTasks.size() && (mTasks.get(mCurrentTaskIndex).isCompleted()
                || !mTasks.get(mCurrentTaskIndex).isCollectDataAndHasFormId())) {
            mTasks.get(mCurrentTaskIndex).markAsCompleted();
            mCurrentTaskIndex++;
        }

        // Every task was passed, so the job is closed and the screen finishes.
        if (mCurrentTaskIndex == mTasks.size()) {
            completeJobActivity();
            return;
        }

        TaskItemDto task = getCurrentTask();
        mTaroLogger.logAction(mTag, "Starting task " + task.getId() + ".");

        // A task left in a saved job goes on from its saved form instance.
        TaskActivityItemDto savedTaskActivity = new JobAndTaskActivitiesDao()
                .getSavedTaskActivity(mJobActivity.getId(), task.getId());
        boolean savedTask = savedTaskActivity != null;
        TaskFlowDataBundle taskFlowDataBundle = new TaskFlowDataBundle(getSelectedDataFromAllDrillDowns(),
                task, mJobActivity, savedTask ? savedTaskActivity : new TaskActivityItemDto(null, null), savedTask);

        Intent intent = new Intent(this, FormEntryActivity.class);
        // A saved task reopens its form instance by id under the instance content URI; a new task
        // opens its form's URI.
        intent.setData(savedTask
                ? ContentUris.withAppendedId(InstanceColumns.CONTENT_URI, savedTaskActivity.getFormInstanceId())
                : new FormsDao().getFormUri(task.getFormId()));
        intent.putExtra(TASK_FLOW_DATA_BUNDLE_EXTRA, taskFlowDataBundle);
        startActivityForResult(intent, COLLECT_DATA_REQUEST);
    }

    private TaskItemDto getCurrentTask() {
        return mTasks.get(mCurrentTaskIndex);
    }

    private boolean isAnyTaskCompleted() {
        for (TaskItemDto task : mTasks) {
            // startNextTask marks tasks without a form as completed, so only completed form tasks
            // count as work done.
            if (task.isCompleted() && task.isCollectDataAndHasFormId()) {
                return true;
            }
        }
        return false;
    }

    private static JobTemplatesSQLiteHelper getJobTemplatesSQLiteHelper() {
        return TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper();
    }

    /**
     * Stores the job activity, not started yet, with the records chosen in the drill-downs; the
     * chosen record of a Contact level is the job's contact.
     */
    private void createJobActivity() {
        String contactId = null;
        for (DrillDownStep step : mSteps) {
            // If several steps chose a Contact record, the last one is used.
            if (step.mRecord != null && mHierarchies.get(step.mHierarchy).get(step.mLevel).isContactObject()) {
                contactId = step.mRecord.getValue(ID_FIELD);
            }
        }

        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("job_id", mJob.getId());
        values.put("assigned_id", Taro.getInstance().getPreferenceString(USERNAME_PREFERENCE));
        values.put("contact_id", contactId);
        values.put("creation_date", now);
        values.put("status", JobActivityStatus.NOT_STARTED.getValue());
        values.put("visible_name", mJob.getName());
        // The new row's id is the last path segment of the URI that the insert returns.
        String jobActivityId = getJobTemplatesSQLiteHelper()
                .insert(JobActivityContract.ContentMetaData.CONTENT_URI, values)
                .getLastPathSegment();

        // Skipped levels store nothing. Each record is stored with the object name of the level it
        // was chosen on.
        for (DrillDownStep step : mSteps) {
            String objectName = mHierarchies.get(step.mHierarchy).get(step.mLevel).getObjectName();
            if (step.mRecord != null) {
                saveJobActivityInstance(jobActivityId, step.mRecord, objectName);
            }
            if (step.mLastLevelRecords != null) {
                for (Record record : step.mLastLevelRecords) {
                    saveJobActivityInstance(jobActivityId, record, objectName);
                }
            }
        }

        // The start location is requested against the new row right away.
        requestJobActivityLocation(jobActivityId, "start_geolocation");

        mJobActivity = new JobActivityItemDto.Builder(jobActivityId, contactId, mJob.getName())
                .setJob(mJob.getId(), mJob.getName())
                .setDates(now, null, null)
                .setStatus(JobActivityStatus.NOT_STARTED)
                .build();
        mTaroLogger.logAction(mTag, "Job activity " + jobActivityId + " created.");
    }

    private void saveJobActivityInstance(String jobActivityId, Record record, String objectName) {
        ContentValues values = new ContentValues();
        // This job_id column holds the job activity's id; deleteJobActivity matches on it.
        values.put("job_id", jobActivityId);
        values.put("hierarchy_id", record.getHierarchyId());
        values.put("instance_id", record.getValue(ID_FIELD));
        values.put("object_name", objectName);
        getJobTemplatesSQLiteHelper().insert(JobActivityInstancesContract.ContentMetaData.CONTENT_URI, values);
    }

    /**
     * Stores the task's activity with its form instance; a completed one gets its end date.
     */
    private void saveTaskActivity(TaskItemDto task, Long formInstanceId, boolean completed) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("form_instance_id", formInstanceId);
        if (completed) {
            values.put("end_date", now);
        }

        // The row is updated first and inserted only when nothing matched, which keeps one row per
        // job activity and task. The insert adds the columns that do not change after the first
        // save.
        String where = "job_activity_id = ? AND task_template_id = ?";
        String[] whereArgs = new String[]{mJobActivity.getId(), task.getId()};
        int updated = getJobTemplatesSQLiteHelper().update(TaskActivityContract.ContentMetaData.CONTENT_URI,
                values, where, whereArgs);

        if (updated == 0) {
            values.put("job_activity_id", mJobActivity.getId());
            values.put("task_template_id", task.getId());
            values.put("task_template_type", task.getType());
            values.put("start_date", now);
            values.put("form_version", task.getFormVersion());
            values.put("form_title", task.getFormTitle());
            getJobTemplatesSQLiteHelper().insert(TaskActivityContract.ContentMetaData.CONTENT_URI, values);
        }
    }

    private void updateJobActivity(ContentValues values) {
        getJobTemplatesSQLiteHelper().update(JobActivityContract.ContentMetaData.CONTENT_URI, values,
                "_id = ?", new String[]{mJobActivity.getId()});
    }

    /**
     * A blank name gives the job's name, as {@link JobActivityItemDto#setVisibleName} does.
     */
    private void saveVisibleName(String visibleName) {
        // Null becomes blank before the item applies its own rule for blank names.
        mJobActivity.setVisibleName(visibleName == null ? "" : visibleName);

        ContentValues values = new ContentValues();
        values.put("visible_name", mJobActivity.getVisibleName());
        updateJobActivity(values);
    }

    private void completeJobActivity() {
        ContentValues values = new ContentValues();
        // Closes the row with its end date; the stop location is then requested against it.
        values.put("status", JobActivityStatus.CLOSED.getValue());
        values.put("end_date", System.currentTimeMillis());
        updateJobActivity(values);

        requestJobActivityLocation(mJobActivity.getId(), "stop_geolocation");
        mJobActivity.markAsCompleted();
        mTaroLogger.logAction(mTag, "Job activity " + mJobActivity.getId() + " completed.");
        // Finishing here ends the screen right after the last task.
        finish();
    }

    /**
     * The location tracker writes the next fix into the job activity's column.
     */
    private void requestJobActivityLocation(String jobActivityId, String column) {
        Taro.getInstance().getGeoLocationTracker().setLocationToDatabaseWhenLocationIsReady(
                JobActivityContract.ContentMetaData.CONTENT_URI, "_id = ?", new String[]{jobActivityId}, column);
    }

    private void deleteJobActivity() {
        String jobActivityId = mJobActivity.getId();
        JobTemplatesSQLiteHelper helper = getJobTemplatesSQLiteHelper();
        // Task activities and chosen records are deleted before the job activity row their rows
        // point to.
        helper.delete(TaskActivityContract.ContentMetaData.CONTENT_URI, "job_activity_id = ?", new String[]{jobActivityId});
        helper.delete(JobActivityInstancesContract.ContentMetaData.CONTENT_URI, "job_id = ?", new String[]{jobActivityId});
        helper.delete(JobActivityContract.ContentMetaData.CONTENT_URI, "_id = ?", new String[]{jobActivityId});

        mTaroLogger.logAction(mTag, "Job activity " + jobActivityId + " dropped.");
        // Reset so a later startTasks creates a new job activity and startNextTask scans from the
        // start.
        mJobActivity = null;
        mCurrentTaskIndex = -1;
    }

    /**
     * One drill-down level passed: the record chosen there, or the records checked on a last level,
     * or neither when an empty level was skipped. It ends its drill-down on a last level and when
     * the rest of the drill-down was skipped.
     */
    private static class DrillDownStep implements Serializable {
        private final int mHierarchy;
        private final int mLevel;
        private final Record mRecord;
        private final ArrayList<Record> mLastLevelRecords;
        /**
         * getCurrentLevelPosition reads this: true moves to the next drill-down's first level
         * instead of the level below.
         */
        private final boolean mEndsDrillDown;

        DrillDownStep(int hierarchy, int level, Record record, ArrayList<Record> lastLevelRecords, boolean endsDrillDown) {
            mHierarchy = hierarchy;
            mLevel = level;
            mRecord = record;
            mLastLevelRecords = lastLevelRecords;
            mEndsDrillDown = endsDrillDown;
        }
    }
}
