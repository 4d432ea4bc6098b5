/*
 * A task template of one job, carrying its form reference and two flags that change while it is in
 * use: mLast, which is set from outside, and mCompleted, which only ever goes from false to true.
 * Each task owns one TaskObservable, created with it. Code that completes a task calls setChanged
 * and then notifyObservers on it so listeners hear of the change. The type string decides which of
 * the type checks pass, compared exactly and case-sensitively.
 */
package org.aldevan.taro.dtos;

import java.io.Serializable;
import java.util.Observable;

/**
 * A task template of a job. Its type tells what the task does: a "Collect Data" task fills in the
 * form with id formId, a "Resource" task shows a media resource. Only the completion flag and the
 * form id change after construction, besides the last-task flag set when a job's tasks are listed.
 */
public class TaskItemDto implements Serializable {

    /**
     * Compared with equals, so the server's type must match exactly, including case and spacing.
     */
    public static final String COLLECT_DATA_TYPE = "Collect Data";
    public static final String RESOURCE_TYPE = "Resource";

    private final String mId;
    private final String mName;
    private final String mType;
    private final String mInstructions;
    private final int mFormVersion;
    private final String mFormTitle;
    /**
     * Not final, because setFormId can replace it after construction.
     */
    private String mFormId;
    private final int mPosition;
    private final String mJobId;
    /**
     * False until setLast marks this task as the last one in its job's list.
     */
    private boolean mLast;
    /**
     * Starts false; only markAsCompleted changes it, and nothing sets it back.
     */
    private boolean mCompleted;
    /**
     * One per task; as an inner class instance it holds a reference to this task.
     */
    private final TaskObservable mTaskObservable;

    public TaskItemDto(String id, String name, String type, String instructions, int formVersion,
                       String formTitle, String formId, int position, String jobId) {
        mId = id;
        mName = name;
        mType = type;
        mInstructions = instructions;
        mFormVersion = formVersion;
        mFormTitle = formTitle;
        mFormId = formId;
        mPosition = position;
        mJobId = jobId;
        mTaskObservable = new TaskObservable();
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public String getInstructions() {
        return mInstructions;
    }

    public int getFormVersion() {
        return mFormVersion;
    }

    public String getFormTitle() {
        return mFormTitle;
    }

    public String getFormId() {
        return mFormId;
    }

    public void setFormId(String formId) {
        mFormId = formId;
    }

    public int getPosition() {
        return mPosition;
    }

    public String getJobId() {
        return mJobId;
    }

    public boolean isLast() {
        return mLast;
    }

    public void setLast(boolean last) {
        mLast = last;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public void markAsCompleted() {
        mCompleted = true;
    }

    public boolean isCollectTask() {
        // The constant comes first, so a null type gives false instead of throwing.
        return COLLECT_DATA_TYPE.equals(mType);
    }

    public boolean isResourceTask() {
        return RESOURCE_TYPE.equals(mType);
    }

    /**
     * A blank form id (the sync gives " " to collect tasks that came without one) counts as none.
     */
    public boolean isCollectDataAndHasFormId() {
        // Example: a Collect Data task with form id " " trims to "" and gives false, while one
        // with "abc" gives true.
        return isCollectTask() && mFormId != null && !mFormId.trim().isEmpty();
    }

    public TaskObservable getTaskObservable() {
        return mTaskObservable;
    }

    /**
     * Tells observers that the task was completed. A non-static inner class like the job
     * activity's observable: its observers are not serialized.
     */
    public class TaskObservable extends Observable implements Serializable {
        /**
         * Observable.setChanged is protected; this makes it public so the form screen can mark a
         * change before notifyObservers.
         */
        @Override
        public void setChanged() {
            // Observable.notifyObservers does nothing unless setChanged was called first, so
            // completion listeners depend on this call.
            super.setChanged();
        }
    }
}
