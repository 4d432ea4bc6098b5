/*
 * Carries one job activity: its ids, job and visible names, creation, start and end dates, status
 * and sync time, plus an Observable for signalling saves. Instances come from the Builder, either
 * directly or through completed and inProgress, which fix the status to CLOSED or IN_PROGRESS.
 * Several getters derive fallbacks: the visible name from ids, the saved date from whichever date
 * is present, and the sync time as 0 when unset. After construction, the only status change is
 * markAsCompleted, which sets CLOSED.
 */
package org.aldevan.taro.dtos;

import java.io.Serializable;
import java.util.Observable;

import org.aldevan.taro.model.JobActivityStatus;

public class JobActivityItemDto implements Serializable{
    private String mId;
    private String mJobId;
    private String mContact;
    private String mVisibleName;
    private String mJobName;
    private Long mCreationDate;
    private Long mStartDate;
    private Long mEndDate;
    private JobActivityStatus mStatus;
    /**
     * Not taken from the Builder; each constructor call creates a new observable, so two DTOs
     * built from one Builder do not share observers.
     */
    private JobActivityObservable mSavingJobObservable;
    private Long mSyncTime;

    public static JobActivityItemDto completed(String id,
                        String jobId,
                        String contactId,
                        String visibleName,
                        String jobName,
                        Long creationDate,
                        Long startDate,
                        Long endDate){
       // No sync time is set on this path, so getSyncTime returns 0 for the result.
       return new Builder(id, contactId, visibleName)
               .setJob(jobId, jobName)
               .setDates(creationDate, startDate, endDate)
               .setStatus(JobActivityStatus.CLOSED)
               .build();
    }

    public static JobActivityItemDto inProgress(String id,
                                             String jobId,
                                             String contactId,
                                             String visibleName,
                                             String jobName,
                                             Long creationDate,
                                             Long startDate,
                                             Long endDate){
        return new Builder(id, contactId, visibleName)
                .setJob(jobId, jobName)
                .setDates(creationDate, startDate, endDate)
                .setStatus(JobActivityStatus.IN_PROGRESS)
                .build();
    }

    /**
     * Copies every Builder field by value. The Builder can be changed and built again without
     * affecting this instance.
     */
    public JobActivityItemDto(Builder builder){
        mId = builder.mId;
        mJobId = builder.mJobId;
        mContact = builder.mContact;
        mVisibleName = builder.mVisibleName;
        mJobName = builder.mJobName;
        mCreationDate = builder.mCreationDate;
        mStartDate = builder.mStartDate;
        mEndDate = builder.mEndDate;
        mStatus = builder.mStatus;
        mSavingJobObservable = new JobActivityObservable();
        mSyncTime = builder.mSyncTime;
    }

    public String getId() {
        return mId;
    }

    public String getJobId() {
        return mJobId;
    }

    public String getContact() {
        return mContact;
    }

    public String getVisibleName() {
        String result = mVisibleName;
        // When no visible name is stored, the parts are joined with spaces. For example, contact
        // "c1", job "j2" and id "a3" give "c1 j2 a3", and any null part appears as "null".
        if(mVisibleName == null || mVisibleName.isEmpty()){
            result = mContact + " " + mJobId + " " + mId;
        }
        return result;
    }

    public void setVisibleName(String visibleName) {
        // A null argument throws NullPointerException at trim(). A blank name is replaced by the
        // job name, which may itself be null; getVisibleName then falls back to the ids.
        if (visibleName.trim().isEmpty()){
            mVisibleName = getJobName();
        }else{
            mVisibleName = visibleName;
        }
    }

    public Long getCreationDate() {
        return mCreationDate;
    }

    public Long getStartDate() {
        return mStartDate;
    }

    public Long getEndDate() {
        return mEndDate;
    }

    public String getStatus() {
        // Throws NullPointerException if the instance was built without setStatus.
        return mStatus.getValue();
    }

    public Long getSavedDate(){
        // Null and 0 both count as missing. The end date wins when present. Otherwise the start
        // date is used, and with neither the creation date is used. For example, start 100 and end
        // 0 give 100, and end 200 gives 200 whatever the start is.
        boolean noStartDate = mStartDate == null || mStartDate == 0L;
        boolean noEndDate = mEndDate == null || mEndDate == 0L;
        Long savedDate = mEndDate;
        if(noStartDate && noEndDate){
            savedDate = mCreationDate;
        }else if(noEndDate){
            savedDate = mStartDate;
        }

        return savedDate;
    }

    public String getJobName() {
        return mJobName;
    }

    public void markAsCompleted(){
        mStatus = JobActivityStatus.CLOSED;
    }

    public boolean isCompleted() {
        return JobActivityStatus.CLOSED.equals(mStatus);
    }

    public boolean isStarted() {
        return JobActivityStatus.IN_PROGRESS.equals(mStatus);
    }

    public boolean isNotStartedYet(){
        return JobActivityStatus.NOT_STARTED.equals(mStatus);
    }

    public Long getSyncTime() {
        // An unset sync time is reported as 0 rather than null.
        return mSyncTime == null ? 0L: mSyncTime;
    }

    public JobActivityObservable getSavingJobObservable(){
        return mSavingJobObservable;
    }

    /**
     * The constructor takes id, contact and visible name. The other setters are optional and
     * chainable, and anything not set stays null.
     */
    public static class Builder{
        private String mId;
        private String mJobId;
        private String mContact;
        private String mVisibleName;
        private String mJobName;
        private Long mCreationDate;
        private Long mStartDate;
        private Long mEndDate;
        private JobActivityStatus mStatus;
        private Long mSyncTime;

        public Builder(String id, String contactId, String visibleName){
            mId = id;
            mContact = contactId;
            mVisibleName = visibleName;
        }

        public Builder setDates(Long creationDate, Long startDate, Long endDate){
            mCreationDate = creationDate;
            mStartDate = startDate;
            mEndDate = endDate;
            return this;
        }

        /**
         * Same as the three-argument setDates followed by setSyncTime.
         */
        public Builder setDates(Long creationDate, Long startDate, Long endDate, Long syncTime){
            mCreationDate = creationDate;
            mStartDate = startDate;
            mEndDate = endDate;
            mSyncTime = syncTime;
            return this;
        }


        public Builder setJob(String jobId, String jobName){
            mJobId = jobId;
            mJobName = jobName;
            return this;
        }

        public Builder setStatus(JobActivityStatus status){
            mStatus = status;
            return this;
        }

        public Builder setSyncTime(Long syncTime){
            mSyncTime = syncTime;
            return this;
        }

        public JobActivityItemDto build(){
            return new JobActivityItemDto(this);
        }
    }

    /**
     * Overrides setChanged to make it public instead of protected, so code outside the class can
     * mark the observable changed before calling notifyObservers. As a non-static inner class,
     * each instance holds a reference to its DTO.
     */
    public class JobActivityObservable extends Observable implements Serializable{
        @Override
        public void notifyObservers() {
            super.notifyObservers();
        }

        @Override
        public void setChanged() {
            super.setChanged();
        }
    }
}
