/*
 * Uploads completed job activities to the server's jobs endpoint as one JSON array, and separately
 * runs form submissions for each completed job through a per-job coordinator. Both paths add their
 * failures to one shared list of response errors, which callers read through getUploadErrors after
 * uploading. uploadJobs checks a volatile running flag that stopRunning can clear from another
 * thread, and clears the flag itself after an attempt that does not throw. A successful job
 * response first marks the accepted jobs as synced and reports their count to analytics, then
 * converts the per-job results into errors.
 */
package org.aldevan.taro.netServices;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.analytics.AnalyticsSupervisor;
import org.aldevan.taro.application.analytics.sinks.EventAnalyticsDataSink;
import org.aldevan.taro.application.logs.JsonStringRedactor;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.InstanceDao;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.SubmissionDao;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.logic.errors.UploadJsonNetServiceErrorsHandler;
import org.aldevan.taro.logic.sync.SubmissionUploadCoordinator;
import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.JobPostResponse;
import org.aldevan.taro.model.responses.JobPostResponse.JobActivityUploadResult;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;
import org.aldevan.taro.utilities.JSONBuilder;
import org.json.JSONArray;
import org.json.JSONException;

public class UploadJsonNetService extends NetService {

    private static final String TAG = UploadJsonNetService.class.getSimpleName();

    private static final String JOBS_URL = Taro.getApiCommonPart() + "jobs";

    /**
     * Once false, uploadJobs returns null without sending anything, so an instance that has
     * finished a non-throwing attempt will not post jobs again.
     */
    private volatile boolean running = true;

    private JobAndTaskActivitiesDao mJobAndTaskActivitiesDao;
    private FormsDao mFormsDao;
    private SubmissionDao mSubmissionDao;

    /**
     * Both upload paths append here and nothing in this class clears the list, so errors from
     * several calls accumulate; checkForErrors recreates it if it is null.
     */
    private List<ResponseError> mUploadErrors = new ArrayList<ResponseError>();

    /**
     * Instantiates a new upload json net service.
     *
     * @param webAgent    web agent
     * @param jobDao      the DAO responsible for completed job activities management
     * @param formsDao    the DAO responsible for forms management
     * @param submissionDao the DAO responsible for all submissions management
     */
    public UploadJsonNetService(WebAgent webAgent, JobAndTaskActivitiesDao jobDao, FormsDao formsDao,
                                 SubmissionDao submissionDao) {
        super(webAgent);
        mJobAndTaskActivitiesDao = jobDao;
        mUploadErrors = new ArrayList<ResponseError>();
        mFormsDao = formsDao;
        mSubmissionDao = submissionDao;
    }

    public UploadJsonNetService() {
        // Builds its own web agent and DAOs for callers that do not inject them.
        this(WebAgent.newWebAgent(), new JobAndTaskActivitiesDao(), new FormsDao(), new SubmissionDao());
    }

    /**
     * Wraps URISyntaxException from the per-job submission loop in a TaroException, so only the
     * declared exceptions and TaroException reach the caller.
     */
    public void uploadForms() throws IOException, WebOperationException, WebAuthorizationException {
        try {
            uploadFormsFromCompletedJobs();
        } catch (URISyntaxException e) {
            throw new TaroException(e);
        }
    }

    public Response uploadJobs() throws IOException, WebOperationException,
            WebAuthorizationException {
        if (!isRunning()) {
            return null; // cut this process short if stopRunning() was called from a
            // different thread
        } else {
            Response<JobPostResponse> response = null;
            try {
                String jobsJSONBody = createPOSTRequestJSONObject();
                java.net.URL url = mWebAgent.getServerURL(JOBS_URL);
                response = mWebAgent.sendPostRequest(url, WebUtils.getRequestHeaders(),
                        jobsJSONBody, JobPostResponse.class);
                // A successful status with no parsed body is still recorded as an error, because
                // there are no per-job results to mark as synced or to check.
                if (response.basic().success()) {
                    if (response.get() == null) {
                        mUploadErrors.add(ResponseError.createStaticResponseError(Error
                                .createJobsUploadSuccessResponseWithNoBody()));
                    } else {
                        // Marking jobs as synced runs before the results are turned into errors,
                        // so accepted jobs are stored as synced even when other jobs in the same
                        // response failed.
                        finalizeUpload(response);
                        checkForErrors(response.get());
                    }
                } else {
                    // A failed response adds an error only when it carries one, so a failure
                    // without error details leaves the list unchanged.
                    if (response.hasErrors()) {
                        mUploadErrors.add(response.getResponseError());
                    }
                }
                running = false;
            } catch (MalformedURLException e) {
                throw new TaroException(e);
            } catch (JSONException e) {
                throw new TaroException(e);
            }

            return response;
        }
    }

    /**
     * Every entry in the response's jobs list adds one ResponseError. For example, three results
     * where one has two errors and two have none give three entries: one holds the two errors,
     * each stamped with its job activity id, and the other two each hold a single unknown error.
     */
    private void checkForErrors(JobPostResponse response) {
        if (mUploadErrors == null) {
            mUploadErrors = new ArrayList<ResponseError>();
        }
        if (response != null) {
            List<JobActivityUploadResult> taskResults = response.getJobs();
            if (taskResults != null) {
                for (JobActivityUploadResult result : taskResults) {
                    List<Error> errors = result.getErrors();
                    if (errors != null && !errors.isEmpty()) {
                        for (Error error : errors) {
                            error.setItemId(result.getJobActivityId());
                        }
                    } else {
                        // A result with no error details is logged and given a generic unknown
                        // error, so it still appears in the list.
                        mTaroLogger.logAction(TAG,
                                "Uploading a Job Activity with id " + "\"" + result.getJobActivityId()
                                        + "\"" + " failed but error array is empty!");
                        errors = Collections.singletonList(Error.createTaroUnknownError());
                    }
                    mUploadErrors.add(new ResponseError(errors));
                }
            }
        }
    }

    private void finalizeUpload(Response<JobPostResponse> response) {
        JobPostResponse resultBody = response.get();
        // The DAO returns how many jobs it marked as synced, and the analytics sink is flushed
        // only when that count is positive.
        int noOfJobsSent = mJobAndTaskActivitiesDao.markSuccessfullyUploadedJobsAsSynced(resultBody);
        if (noOfJobsSent > 0) {
            EventAnalyticsDataSink.getJobsSentSink(noOfJobsSent).flush();
        }
    }

    private String createPOSTRequestJSONObject() throws JSONException {
        JSONArray jobsJSONArray = JSONBuilder.convertToJsonArray(
                mJobAndTaskActivitiesDao.getCompletedAndAvailableJobsForRequest());
        // Only a redacted copy is written to the log, while the unredacted array string is what
        // gets sent.
        mTaroLogger.logAction(TAG,
                "Uploaded Json: " + JsonStringRedactor.redactJobPostRequest(jobsJSONArray.toString()));
        return jobsJSONArray.toString();
    }

    private void uploadFormsFromCompletedJobs() throws IOException, URISyntaxException,
            WebOperationException, WebAuthorizationException {
        // One handler is shared by every coordinator, so submission errors from all jobs collect
        // in it and are copied into the shared list once, after the loop.
        UploadJsonNetServiceErrorsHandler errorsHandler = new UploadJsonNetServiceErrorsHandler(Taro.getInstance());

        List<JobActivityItemDto> completedJobs = mJobAndTaskActivitiesDao
                .getAllCompletedJobsOrderedByEndDateAsc();

        long totalNumberOfSuccessfulSubmissions = 0;
        try {
            // Jobs are handled in ascending order of end date. If one coordinator throws, the
            // remaining jobs are skipped and the handler's errors are not copied. The inner
            // finally still logs that job, and the outer finally still reports the successes
            // counted so far.
            for (JobActivityItemDto completedJob : completedJobs) {
                try {
                    SubmissionUploadCoordinator coordinator = new SubmissionUploadCoordinator(Taro
                            .getInstance().getApplicationContext(), completedJob,
                            mFormsDao, mJobAndTaskActivitiesDao, new InstanceDao()
                            , mSubmissionDao, mTaroLogger, errorsHandler
                    );

                    // Each coordinator returns its number of successful submissions, which is
                    // summed for the analytics report.
                    totalNumberOfSuccessfulSubmissions += coordinator.coordinate(mWebAgent);
                } finally {
                    mTaroLogger.logAction(TAG, "Finished " + completedJob.getVisibleName()
                            + " submission process.");
                }
            }

            List<ResponseError> formsUploadErrors = errorsHandler.getErrors();
            mUploadErrors.addAll(formsUploadErrors);
        } finally {
            AnalyticsSupervisor.superviseSurveysSentTracking(totalNumberOfSuccessfulSubmissions);
        }
    }

    public List<ResponseError> getUploadErrors() {
        return mUploadErrors;
    }

    /**
     * Besides clearing the flag, it aborts any connection attempt already in progress, so a
     * blocked upload can end early.
     */
    public synchronized void stopRunning() {
        running = false;
        stopCurrentConnectionAttempt();
    }

    private synchronized boolean isRunning() {
        return running;
    }
}
