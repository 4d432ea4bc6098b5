/*
 * Carries, as one Serializable object, the task, its job and task activities, the saved-job flag
 * and the drill-down selections. It is filled once in the constructor and only read afterwards
 * through getters.
 */
package org.aldevan.taro.logic.tasks;

import java.io.Serializable;
import java.util.List;

import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;

/**
 * Everything the form screen needs to run one task of a job: the task, the job activity it belongs
 * to, the task's activity (with its saved form instance, if any), whether the job is a saved one
 * being reopened, and the records chosen in every drill-down.
 */
public class TaskFlowDataBundle implements Serializable {

    /**
     * One entry per drill-down, each holding that drill-down's chosen records level by level.
     */
    private final List<SelectedHierarchyFromDrillDownData> mSelectedHierarchyFromAllDrillDownsData;
    private final TaskItemDto mTask;
    private final JobActivityItemDto mJobActivity;
    private final TaskActivityItemDto mTaskActivity;
    private final boolean mSavedJob;

    public TaskFlowDataBundle(List<SelectedHierarchyFromDrillDownData> selectedHierarchyFromAllDrillDownsData,
                              TaskItemDto task, JobActivityItemDto jobActivity, TaskActivityItemDto taskActivity,
                              boolean savedJob) {
        // The list is stored as given, not copied, so changes the caller makes to it afterwards
        // show through getSelectedHierarchyFromAllDrillDownsData.
        mSelectedHierarchyFromAllDrillDownsData = selectedHierarchyFromAllDrillDownsData;
        mTask = task;
        mJobActivity = jobActivity;
        mTaskActivity = taskActivity;
        mSavedJob = savedJob;
    }

    public List<SelectedHierarchyFromDrillDownData> getSelectedHierarchyFromAllDrillDownsData() {
        return mSelectedHierarchyFromAllDrillDownsData;
    }

    public TaskItemDto getTask() {
        return mTask;
    }

    public JobActivityItemDto getJobActivity() {
        return mJobActivity;
    }

    public TaskActivityItemDto getTaskActivity() {
        return mTaskActivity;
    }

    public boolean isSavedJob() {
        return mSavedJob;
    }
}
