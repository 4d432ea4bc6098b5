/*
 * Uploads one completed form instance and its media files to the form submission endpoint, as an
 * OngoingSubmissionUploader for SubmissionUploadCoordinator. upload posts the decrypted instance
 * XML first, takes the submission id from the reply and saves it when media will follow. It then
 * posts each media file tagged with that id and deletes each file once it is accepted. A saved
 * interrupted submission skips the XML post and resumes with the media still on disk.
 * handleSubmission and handleSubmissionError turn each reply into a continue-or-stop decision and
 * collect the errors to show, and finalizeUploadForm records the id once all media went through.
 */
package org.aldevan.taro.logic.sync;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.application.PhotoFilter;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.dao.InstanceDao;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.SubmissionDao;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.SubmissionItemDto;
import org.aldevan.taro.dtos.SurveySubmissionData;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;
import org.syterio.taro.commons.exception.TaroIllegalStateException;
import org.syterio.taro.commons.security.Security;

public class DefaultOngoingSubmissionUploader extends SubmissionUploadCoordinator.OngoingSubmissionUploader {
    private static final String TAG = DefaultOngoingSubmissionUploader.class.getSimpleName();
    /**
     * Compared with Build.VERSION.SDK_INT when choosing how to report decryption failures.
     */
    private static final int KITKAT_VERSION_CODE = 19;

    private final Context mContext;
    private final SubmissionDao mSubmissionDao;
    private final JobAndTaskActivitiesDao mJobAndTaskActivitiesDao;
    private final InstanceDao mInstanceDao;
    private final TaroLogger mTaroLogger;

    /**
     * Set at the start of each upload call to the instance XML file.
     */
    private File mInstanceFile;

    DefaultOngoingSubmissionUploader(Context context, JobActivityItemDto completedJob, WebAgent webAgent,
            SubmissionDao submissionDao, JobAndTaskActivitiesDao jobAndTaskActivitiesDao, InstanceDao instanceDao,
            TaroLogger taroLogger) {
        super(completedJob, webAgent);
        mContext = context;

        mSubmissionDao = submissionDao;
        mJobAndTaskActivitiesDao = jobAndTaskActivitiesDao;
        mInstanceDao = instanceDao;
        mTaroLogger = taroLogger;
    }

    @Override
    public SubmissionUploadCoordinator.SubmissionResult upload(String taskActivityId, SurveySubmissionData submissionData,
            SubmissionItemDto interruptedSubmission) throws URISyntaxException, WebAuthorizationException,
            WebOperationException, IOException {
        // Errors collected from every reply, returned with the result whether uploading continues
        // or stops.
        List<ResponseError> errorsToReturn = new ArrayList<>();
        String instanceFilePath = submissionData.getFormInstanceFilePath();
        mInstanceFile = new File(instanceFilePath);

        File[] mediaFiles = getMediaFiles(submissionData);
        // Files over 5 MiB and .bak files are deleted from disk here and never uploaded.
        mediaFiles = removeCorruptedFiles(mediaFiles);

        // A non-null id from an interrupted submission means the XML was already sent, so only the
        // media loop runs. Files sent earlier were deleted and no longer appear in the listing.
        String submissionId = null;
        if (interruptedSubmission != null) {
            submissionId = interruptedSubmission.getSubmissionId();
        }

        if (submissionId == null) {
            // With no media the post is flagged as standalone and carries no stage header.
            Response<ResponseError> response = sendFormFile(mInstanceFile,
                    mediaFiles == null || mediaFiles.length == 0);
            submissionId = response.basic().getSubmissionId();
            if (submissionId != null) {
                logSubmissionIdNotNullForFilePath(instanceFilePath, submissionId);
                // The id is stored only when media follow, so an upload cut off between media
                // posts can resume with it; a form without media leaves no record.
                if ((mediaFiles != null ? mediaFiles.length : 0) > 0) {
                    mSubmissionDao.saveSubmission(taskActivityId, submissionId);
                }
            } else {
                logSubmissionIdIsNullForFilePath(instanceFilePath);
            }

            // A stopping error on the XML reply ends here with stopUploading, and no media are
            // sent.
            boolean continueSubmission = handleSubmission(response, errorsToReturn);
            if (!continueSubmission) {
                return SubmissionUploadCoordinator.SubmissionResult.stopUploading(errorsToReturn);
            }
        }

        // With no media the loop does nothing and returns true, so the form is finalized at once.
        // A stopping media error skips finalizing but still returns continueUploading, and the
        // saved submission record stays in place.
        boolean continueSubmission = sendMediaFiles(mediaFiles, submissionId, errorsToReturn);
        if (continueSubmission) {
            finalizeUploadForm(submissionData.getFormInstanceId(), submissionId);
        }

        return SubmissionUploadCoordinator.SubmissionResult.continueUploading(errorsToReturn);
    }

    @Override
    public File[] getMediaFiles(SurveySubmissionData submissionData) {
        File instanceFile = new File(submissionData.getFormInstanceFilePath());

        // The instance may have been deleted in the meantime; mark it as failed.
        if (!instanceFile.exists()) {
            mTaroLogger
                    .logAction(TAG, instanceFile.getAbsolutePath() + " instance XML file does not exist!");
            ContentValues cv = new ContentValues();
            cv.put("status", "submissionFailed");
            mInstanceDao.update(submissionData.getToUpdate(), cv);
        }
        // Media are the files in the instance's folder accepted by PhotoFilter(false); the folder
        // is listed even after the instance was marked failed.
        return instanceFile.getParentFile().listFiles(new PhotoFilter(false));
    }

    private Response<ResponseError> sendFormFile(File instanceFile, boolean loneliness) throws WebOperationException,
            IOException, URISyntaxException, WebAuthorizationException {
        Map<String, String> headers = WebUtils.getRequestHeaders();
        // Only a form with media gets the init stage header; media posts later carry stage media.
        if (!loneliness) {
            headers.put("stage", "init");
        }

        byte[] bytes;
        try {
            // The whole instance file is decrypted into memory before posting.
            bytes = Security.getInstance().getEncryptor().decryptFileToByteArray(instanceFile, false);
        } catch (TaroIllegalStateException e) {
            // Errors from the security layer become an unchecked TaroUnexpectedException.
            throw new TaroUnexpectedException(e);
        } catch (IOException e) {
            // On API 19 or later, an IOException not caused by a GeneralSecurityException is
            // logged and rethrown as it is. Every other IOException is wrapped with a decryption
            // error naming the job.
            if (Build.VERSION.SDK_INT >= KITKAT_VERSION_CODE && !(e.getCause() instanceof GeneralSecurityException)) {
                mTaroLogger.logAction(TAG,
                        e.getMessage() + " exception occurred during file decryption " + instanceFile
                                .getAbsolutePath());
                throw e;
            }

            throw new TaroUnexpectedException(e, Error
                    .createFormInstanceDecryptionError(mCompletedJob.getJobName()));
        }

        // Newlines become the "&#13;" character reference before posting. The bytes are decoded
        // with the platform default charset.
        String content = new String(bytes).replace("\n", "&#13;");
        headers.put("Content-Type", "text/xml");

        return mWebAgent
                .sendPostRequest(mWebAgent.getServerURL(SubmissionUploadCoordinator.FORM_SUBMISSION_URL), headers,
                        content, ResponseError.class);
    }

    private boolean sendMediaFiles(File[] mediaFiles, String submissionId, List<ResponseError> errorsToReturn)
            throws IOException, WebOperationException, WebAuthorizationException {
        boolean continueSubmission = true;
        // Stops at the first reply whose errors call for stopping. That file stays on disk, while
        // the files sent before it are already deleted.
        for (int i = 0; i < ((mediaFiles != null) ? mediaFiles.length : 0); i++) {
            File file = mediaFiles[i];
            // .bak files never get here: removeCorruptedFiles deletes them, so the last entry is
            // the last file sent.
            if (file.getName().endsWith(".bak")) {
                file.delete();
                continue;
            }

            Map<String, String> headers = WebUtils.getRequestHeaders();
            headers.put("submissionId", submissionId);
            headers.put("stage", "media");
            headers.put("filename", file.getName());
            // Only the final array entry carries last=true; with three files, that is index 2.
            if (i == mediaFiles.length - 1) {
                headers.put("last", "true");
            }

            byte[] bytes = null;
            RandomAccessFile rndFile = null;
            try {
                rndFile = new RandomAccessFile(file, "r");
                // The int cast holds the full length because removeCorruptedFiles caps files at
                // 5,242,880 bytes; readFully fills the whole array or throws.
                bytes = new byte[(int) file.length()];
                rndFile.readFully(bytes);
            } finally {
                if (rndFile != null) {
                    rndFile.close();
                }
            }

            mTaroLogger.logAction(TAG, "Trying to submit media file " + file);

            Response<ResponseError> response = mWebAgent
                    .sendPostRequest(mWebAgent.getServerURL(SubmissionUploadCoordinator.FORM_SUBMISSION_URL), headers,
                            new ByteArrayInputStream(bytes), ResponseError.class);

            continueSubmission = handleSubmission(response, errorsToReturn);

            // The log names the id the file was sent under and only checks whether the reply
            // carried an id.
            if (response.basic().getSubmissionId() != null) {
                logSubmissionIdNotNullForFilePath(file.getAbsolutePath(), submissionId);
            } else {
                logSubmissionIdIsNullForFilePath(file.getAbsolutePath());
            }

            if (!continueSubmission) {
                break;
            }

            // Reached only for files whose reply allowed uploading to continue.
            removeMediaFile(file);
        }

        return continueSubmission;
    }

    private void removeMediaFile(File file) {
        // Also deletes the MediaStore images row whose DATA column equals the file's path.
        file.delete();
        mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + "=?", new String[]{file.getPath()});
    }

    private File[] removeCorruptedFiles(File[] mediaFiles) {
        // Null from a failed listing passes through; upload and sendMediaFiles treat null as no
        // media.
        if (mediaFiles == null) {
            return null;
        }
        List<File> checkedFiles = new ArrayList<File>();

        for (File file : mediaFiles) {
            // The limit is 5 * 1024 * 1024 = 5,242,880 bytes, inclusive: a file of exactly that
            // size is kept, and one a byte larger is deleted.
            if (file.length() <= 5 * 1024 * 1024 && !file.getName().endsWith(".bak")) {
                checkedFiles.add(file);
            } else {
                file.delete();
            }
        }

        File[] checkedFilesArray = new File[checkedFiles.size()];
        return checkedFiles.toArray(checkedFilesArray);
    }

    private void logSubmissionIdNotNullForFilePath(String filePath, String submissionId) {
        mTaroLogger.logAction(TAG, "Submission Id for " + filePath + " - " + submissionId);
    }

    private void logSubmissionIdIsNullForFilePath(String filePath) {
        mTaroLogger.logAction(TAG, "Submission Id for " + filePath + " is null !");
    }

    private void finalizeUploadForm(Long instanceId, String submissionId) {
        // The task activity gets the id first, then the saved submission record is removed.
        updateSubmissionIdForTaskActivity(instanceId, submissionId);
        deleteSubmissionFromDatabase(submissionId);
    }

    private void updateSubmissionIdForTaskActivity(Long instanceId, String submissionId) {
        mJobAndTaskActivitiesDao
                .updateTaskActivitySubmissionIdByFormInstanceId(instanceId, submissionId);
    }

    private void deleteSubmissionFromDatabase(String submissionId) {
        mSubmissionDao.deleteSubmission(submissionId);
    }

    private boolean handleSubmission(Response<ResponseError> response, List<ResponseError> errorsToReturn) {
        boolean continueSubmission;

        // A successful reply without a submission id gets a null-id error added, so it runs
        // through handleSubmissionError like any other error.
        if (response.basic().success()) {
            if (response.basic().getSubmissionId() == null) {
                response.get().addError(Error.createNullSubmissionIdError(null));
            }

            // With no errors the reply simply continues; otherwise the error codes decide.
            continueSubmission = !response.get().hasErrors() || handleSubmissionError(response.get(), errorsToReturn);
        } else {
            // A failed reply is judged by its separate error object.
            continueSubmission = handleSubmissionError(response.getResponseError(), errorsToReturn);
        }

        return continueSubmission;
    }

    private boolean handleSubmissionError(ResponseError responseError, List<ResponseError> errorsToReturn) {
        // Starts true and is only ever ANDed, so one stopping code anywhere in the list makes the
        // result false. For example, codes 20007 and 20004 give true, while 20004 and 20011 give
        // false.
        boolean continueSubmission = true;
        List<Error> errorsToBeNotDisplayed = new ArrayList<>();

        for (Error error : responseError.getErrors()) {
            switch (error.getErrorCodeAsInteger()) {
                // Codes 20018, 20006 and 20011 stop uploading. 20018 is tagged with the job's
                // visible name, and the other two with the job id.
                case 20018:
                    error.setItemId(mCompletedJob.getVisibleName());
                    continueSubmission &= false;
                    break;

                case 20006:
                    continueSubmission &= false;
                    error.setItemId(mCompletedJob.getId());
                    break;

                case 20011:
                    continueSubmission &= false;
                    error.setItemId(mCompletedJob.getId());
                    break;

                // 20004 and 20009 let uploading continue; only 20004 is tagged with the job id.
                case 20004:
                    error.setItemId(mCompletedJob.getId());
                    continueSubmission &= true;
                    break;

                case 20009: {
                    continueSubmission &= true;
                    break;
                }

                // not shown to the user and does not stop uploading
                case 20007:
                    continueSubmission &= true;
                    errorsToBeNotDisplayed.add(error);
                    break;

                // any other error stops the uploading
                default:
                    continueSubmission &= false;
                    break;
            }
        }

        // Hidden errors are removed from the reply itself before it is kept. A reply with no
        // errors left by hasErrors, such as one carrying only 20007, adds nothing to
        // errorsToReturn.
        responseError.getErrors().removeAll(errorsToBeNotDisplayed);
        if (responseError.hasErrors()) {
            errorsToReturn.add(responseError);
        }

        return continueSubmission;
    }
}
