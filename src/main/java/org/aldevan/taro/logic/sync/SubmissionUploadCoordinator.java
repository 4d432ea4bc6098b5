/*
 * Uploads the collected survey data of one completed job activity, one form instance at a time,
 * and passes every upload error to an error handler. coordinate loads the job's collect data task
 * activities, turns them into submission data, and hands each instance whose file has content to
 * an OngoingSubmissionUploader, whose SubmissionResult decides whether the loop goes on. Empty or
 * missing instance files are recorded as static errors instead of being uploaded. The current
 * instance id, task activity id and error list are fields that the loop overwrites for each survey
 * and that the helper methods read.
 */
package org.aldevan.taro.logic.sync;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.InstanceDao;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.SubmissionDao;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.SubmissionItemDto;
import org.aldevan.taro.dtos.SurveySubmissionData;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.logic.errors.UploadJsonNetServiceErrorsHandler;
import org.aldevan.taro.model.SurveyInfo;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.utilities.FileUtils;

/**
 * Coordinates uploader form submission.
 * Implements algorithms(steps)/rules of submission
 * for all the collect data task activities
 * within particular job activity ({@link JobActivityItemDto}).
 * <p/>
 * Submission could stop at any stage if something goes wrong.
 */
public class SubmissionUploadCoordinator {

    private static final String TAG = SubmissionUploadCoordinator.class.getSimpleName();

    /**
     * Set anew for each survey inside the loop and read by logInterruptedSubmissionIfExists, so
     * they always describe the survey being processed.
     */
    private String mCurrentTaskActivityId;
    private Long mInstanceId;
    /**
     * Built once, when the class loads, by appending the submission path to the common API part.
     */
    public static final String FORM_SUBMISSION_URL = Taro.getApiCommonPart() + "surveysubmission";

    private final FormsDao mFormsDao;
    private final InstanceDao mInstanceDao;
    private final SubmissionDao mSubmissionDao;
    private final Context mContext;
    private final JobActivityItemDto mCompletedJob;
    private final JobAndTaskActivitiesDao mJobAndTaskActivitiesDao;
    private final TaroLogger mTaroLogger;
    /**
     * Holds the errors of the current survey only; parseErrorsForCurrentSurvey empties it after
     * handling, so one survey's errors are never reported against the next.
     */
    private final List<ResponseError> mUploadErrors;
    private UploadJsonNetServiceErrorsHandler mUploadJsonNetServiceErrorsHandler;


    public SubmissionUploadCoordinator(Context context,
                                       JobActivityItemDto completedJob,
                                       FormsDao formsDao,
                                       JobAndTaskActivitiesDao jobAndTaskActivitiesDao,
                                       InstanceDao odkInstanceDao,
                                       SubmissionDao submissionDao,
                                       TaroLogger taroLogger,
                                       UploadJsonNetServiceErrorsHandler uploadJsonNetServiceErrorsHandler) {
        mContext = context;
        mFormsDao = formsDao;
        mJobAndTaskActivitiesDao = jobAndTaskActivitiesDao;
        mInstanceDao = odkInstanceDao;
        mSubmissionDao = submissionDao;

        mTaroLogger = taroLogger;

        mCompletedJob = completedJob;
        mUploadErrors = new ArrayList<>();

        this.mUploadJsonNetServiceErrorsHandler = uploadJsonNetServiceErrorsHandler;
    }

    /**
     * Uploads forms ( + media files attached to these forms) for all the collect data tasks of given completed job activity.
     *
     * @param webAgent - {@link WebAgent} used for all the http connection routines.
     * @return number of successful submissions
     */
    public long coordinate(WebAgent webAgent) throws URISyntaxException, IOException, WebOperationException, WebAuthorizationException {
        // Convenience overload that builds the default uploader from this coordinator's context,
        // job and DAOs plus the given web agent, then runs the general loop.
        return coordinate(new DefaultOngoingSubmissionUploader(
                mContext,
                mCompletedJob,
                webAgent,
                mSubmissionDao,
                mJobAndTaskActivitiesDao,
                mInstanceDao,
                mTaroLogger));
    }

    /**
     * Returns how many surveys were uploaded before the first result that asks to stop. For
     * example, with three surveys where the second stops, it returns 1 and the third is never
     * tried. A survey with an empty or missing file is not counted but does not stop the loop:
     * first missing, second and third uploaded gives 2. Exceptions from the uploader or the DAOs
     * propagate unchanged.
     */
    public long coordinate(OngoingSubmissionUploader ongoingSubmissionUploader) throws WebAuthorizationException, WebOperationException, IOException, URISyntaxException {

        // list of all collect data task activities for current job activity
        List<TaskActivityItemDto> completedCollectDataTaskActivities = mJobAndTaskActivitiesDao.getCollectDataTaskActivitiesForSubmission(mCompletedJob);

        long numberOfSuccessfulSubmissions = 0;

        // With no task activities the survey lookup is skipped, and only a log line is written
        // before 0 is returned.
        if (!completedCollectDataTaskActivities.isEmpty()) {

            List<SurveySubmissionData> surveySubmissionList  =mFormsDao.getSurveysSubmissionDataFromCollectDataTaskActivities(completedCollectDataTaskActivities);

            // each collect data task activity for current job activity
            for (SurveySubmissionData surveySubmissionData : surveySubmissionList) {

                String instanceFilePath = surveySubmissionData.getFormInstanceFilePath();

                // Must be set before the task activity lookup and the log helper, which both
                // depend on it.
                mInstanceId = surveySubmissionData.getFormInstanceId();

                // get current task activity id
                mCurrentTaskActivityId = mJobAndTaskActivitiesDao.getTaskActivityIdByInstanceId(mInstanceId);

                // get interrupted submission for the current task activity, if any
                SubmissionItemDto interruptedSubmission = mSubmissionDao.getSubmissionForTaskActivity(mCurrentTaskActivityId);
                
                // The interrupted submission, or null when there is none, is passed on unchanged
                // to the uploader; it is only logged here.
                logInterruptedSubmissionIfExists(interruptedSubmission);

                // Only a file with positive length is uploaded; the else branch uses fileExists to
                // tell an empty file from a missing one.
                if (FileUtils.fileLengthBiggerThanZero(instanceFilePath)) {

                    SubmissionResult submissionResult =
                            ongoingSubmissionUploader.upload(
                                    mCurrentTaskActivityId,
                                    surveySubmissionData,
                                    interruptedSubmission);

                    boolean continueSubmission = submissionResult.mContinueSubmission;
                    // Errors are kept even when the result says continue, so problems reported for
                    // a successful upload still reach the handler.
                    mUploadErrors.addAll(submissionResult.getUploadErrors());

                    if (!continueSubmission) {
                        mTaroLogger.logAction(TAG, "Submission was unsuccessful. Aborting '" + mCompletedJob.getVisibleName() + "' job submission process.");
                        // Handled here because the return below skips the handling at the end of
                        // the loop body.
                        parseErrorsForCurrentSurvey(surveySubmissionData);
                        return numberOfSuccessfulSubmissions;
                    }

                    // Counted only after a result that says continue.
                    ++numberOfSuccessfulSubmissions;

                } else {

                    // Fully qualified because the model's Error would otherwise clash with
                    // java.lang.Error, which every Java file imports implicitly.
                    org.aldevan.taro.model.errors.Error errorForCurrentSubmission;
                    if (FileUtils.fileExists(instanceFilePath)){
                        mTaroLogger.logAction(TAG, mCompletedJob.getVisibleName() + " has empty form instance file " + instanceFilePath);
                        errorForCurrentSubmission = org.aldevan.taro.model.errors.Error.createFormInstanceFileIsEmptyError();
                    }else{
                        mTaroLogger.logAction(TAG, mCompletedJob.getVisibleName() + " has missing form instance file " + instanceFilePath);
                        errorForCurrentSubmission = org.aldevan.taro.model.errors.Error.createSurveyIsMissingOnTheDeviceError();
                        }

                    // Wrapped as a static response error so it goes through the same handler as
                    // errors from the upload itself.
                    mUploadErrors.add(ResponseError.createStaticResponseError(errorForCurrentSubmission));

                    // saving errors
                }
                // Runs for both uploaded surveys and surveys with file problems, clearing the list
                // before the next iteration.
                parseErrorsForCurrentSurvey(surveySubmissionData);
            }
        } else {
            mTaroLogger.logAction(TAG, mCompletedJob.getVisibleName() + " doesn't have any collect data for submission.");
        }
        return numberOfSuccessfulSubmissions;
    }

    /**
     * For each collected error, it looks up the SurveyInfo by the job name and the instance id and
     * passes both to the handler. With an empty list no lookup happens, and the list is cleared
     * either way.
     */
    private void parseErrorsForCurrentSurvey(SurveySubmissionData surveySubmissionData){
        for (ResponseError errors : mUploadErrors) {

            SurveyInfo surveyInfo = mJobAndTaskActivitiesDao.getSurveyInfoByFormId(mCompletedJob.getJobName(), surveySubmissionData.getFormInstanceId());

            mUploadJsonNetServiceErrorsHandler.handle(errors, surveyInfo);
        }
        mUploadErrors.clear();
    }

    /**
     * Writes a log line only when an interrupted submission was found; the ids it prints come from
     * the fields set in the loop.
     */
    private void logInterruptedSubmissionIfExists(SubmissionItemDto interruptedSubmission) {
        if (interruptedSubmission != null) {
            mTaroLogger.logAction(TAG,
                    "Form instance with id " + mInstanceId + " for task activity "
                            + mCurrentTaskActivityId + " and job activity '" + mCompletedJob.getVisibleName() + "' with id "
                            + mCompletedJob.getId() + " has interrupted submission with id "
                            + interruptedSubmission.getSubmissionId() + ".");
        }
    }

    /**
     * Instance of this class encapsulates the result of uploading of single submission,
     * i.e. all files(form and media) attached to single collect data task activity.
     */
    public final static class SubmissionResult {

        /**
         * Stores the list reference it is given; the coordinator copies its entries into its own
         * list.
         */
        private final List<ResponseError> mUploadErrors;
        /**
         * False makes coordinate handle this survey's errors and then end the whole job
         * submission.
         */
        private final boolean mContinueSubmission;

        /**
         * Result that ends the job's submission after this survey.
         */
        public static SubmissionResult stopUploading(List<ResponseError> uploadErrors) {
            return new SubmissionResult(uploadErrors, false);
        }

        /**
         * Result that lets the coordinator count this survey and move on to the next.
         */
        public static SubmissionResult continueUploading(List<ResponseError> uploadErrors) {
            return new SubmissionResult(uploadErrors, true);
        }

        private SubmissionResult(List<ResponseError> uploadErrors,
                                 boolean continueSubmission) {
            mUploadErrors = uploadErrors;
            mContinueSubmission = continueSubmission;
        }

        public List<ResponseError> getUploadErrors() {
            return mUploadErrors;
        }
    }

    /**
     * Uploading strategy for a single survey; coordinate calls upload once for each survey whose
     * instance file has content, and subclasses share the web agent and job stored here.
     */
    public abstract static class OngoingSubmissionUploader {

        protected final WebAgent mWebAgent;
        protected final JobActivityItemDto mCompletedJob;

        protected OngoingSubmissionUploader(JobActivityItemDto completedJob, WebAgent webAgent) {
            mCompletedJob = completedJob;
            mWebAgent = webAgent;
        }

        /**
         * Package-private abstract, so implementations must live in this package. An exception
         * thrown here propagates out of coordinate before the errors of the current survey are
         * handled.
         */
        abstract SubmissionResult upload(String taskActivityId,
                                         SurveySubmissionData surveySubmissionData,
                                         SubmissionItemDto interruptedSubmission) throws URISyntaxException, WebAuthorizationException, WebOperationException, IOException;

        /**
         * Returns all media files that are linked to
         * the current form.
         *
         * @param surveySubmissionData contains media file path and name for a taskActivity
         */
        abstract File[] getMediaFiles(SurveySubmissionData surveySubmissionData);

    }
}
