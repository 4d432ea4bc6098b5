/*
 * Gathers errors from form downloads. The first handle moves errors with the listed codes into
 * per-code buckets and keeps the rest of the response. The second handle collects records about
 * corrupted forms. getErrors appends one merged error per non-empty bucket, then one
 * corrupted-form error built by CorruptedXFormErrorHelper, and returns mErrors itself. Nothing is
 * cleared, so calling getErrors again appends everything a second time.
 */
package org.aldevan.taro.logic.errors;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.forms.model.Form;
import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.errors.XFormDownloadError;

public class FormsNetServiceErrorsHandler {

    /**
     * Gives one survey line, such as "Intake (v2)" for title "Intake" and version 2.
     */
    public static final String SURVEY_VERSION_NAME_AND_NUMBER_TEMPLATE = "%s (v%s)";

    /**
     * Must match the case labels in the first handle, because only these codes get a bucket. This
     * order also sets the order of the merged errors.
     */
    private static final int[] ERROR_CODES_WITH_LIST_OF_SURVEYS = {
            20000,
            20001,
            20002,
            20019,
    };

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private final SparseArray<List<XFormDownloadError>> mErrorsWithListOfSurveys;

    private final List<ResponseError> mErrors;

    /**
     * A plain list, so duplicate records are kept. CorruptedXFormData equality is not used here.
     */
    private final List<CorruptedXFormErrorHelper.CorruptedXFormData> mCorruptedXFormDataList;

    private final Context mContext;

    public FormsNetServiceErrorsHandler(Context context) {
        mContext = context;
        mErrorsWithListOfSurveys = new SparseArray<List<XFormDownloadError>>();
        mErrors = new ArrayList<ResponseError>();
        mCorruptedXFormDataList = new ArrayList<>();

        // Must run before handle looks up the buckets.
        initErrorsWithListOfSurveysSparseArray();
    }

    /**
     * Each call covers one form's response and changes responseError by removing the matched
     * errors.
     */
    public void handle(ResponseError responseError, Form form) {
        if (responseError.hasErrors()) {
            // Removal waits until after the loop, so the list is not changed while the for-each
            // walks it.
            List<Error> toBeDeleted = new ArrayList<Error>(responseError.getErrors().size());
            for (Error error : responseError.getErrors()) {
                switch (error.getErrorCodeAsInteger()) {
                    case 20000:
                    case 20001:
                    case 20002:
                    case 20019:
                        // Each bucketed error carries the single form passed to this call.
                        mErrorsWithListOfSurveys.get(error.getErrorCodeAsInteger()).add(XFormDownloadError.fromError(error, form));
                        toBeDeleted.add(error);
                        break;
                }
            }

            responseError.getErrors().removeAll(toBeDeleted);

            // A response whose errors were all moved to buckets is dropped here.
            if (responseError.hasErrors()) {
                mErrors.add(responseError);
            }
        }
    }

    /**
     * Appends in arrival order, so records from many calls pile up.
     */
    public void handle(List<CorruptedXFormErrorHelper.CorruptedXFormData> corruptedXFormDataList) {
        mCorruptedXFormDataList.addAll(corruptedXFormDataList);
    }

    public List<ResponseError> getErrors() {
        // 1. handle errors with list of surveys
        for (int errorCode : ERROR_CODES_WITH_LIST_OF_SURVEYS) {
            ResponseError responseErrorWithListOfSurveys = handleErrorsWithSurveyVersion(mErrorsWithListOfSurveys.get(errorCode));
            if (responseErrorWithListOfSurveys != null) {
                mErrors.add(responseErrorWithListOfSurveys);
            }
        }

        // 2. handle errors due to corrupted xforms
        if (!mCorruptedXFormDataList.isEmpty()) {
            // Added after every merged survey error, so it is always last. All records share this
            // one error.
            mErrors.add(CorruptedXFormErrorHelper.generateCorruptedXFormError(mContext, mCorruptedXFormDataList));
        }

        return mErrors;
    }

    private ResponseError handleErrorsWithSurveyVersion(List<XFormDownloadError> errorsWithTheSameErrorCode) {
        ResponseError result;
        // An empty bucket yields null and nothing is appended.
        if (errorsWithTheSameErrorCode.isEmpty()) {
            result = null;
        } else {
            // The code and the message template come from the first error in the bucket.
            XFormDownloadError firstError = errorsWithTheSameErrorCode.get(0);
            int errorMessageResId = mContext.getResources()
                    .getIdentifier(firstError.getErrorMessageTranslation(), "string", mContext.getPackageName());
            // getIdentifier returns 0 when no string resource has that name; the server's message
            // is used then.
            String errorMessageTemplate = errorMessageResId == 0 ? firstError.getErrorMessage()
                    : mContext.getString(errorMessageResId);
            StringBuilder surveyVersionBuilder = new StringBuilder("");

            // Forms are not deduplicated here: two errors with the same code for one form list
            // that form twice.
            for(XFormDownloadError error : errorsWithTheSameErrorCode) {
                Form relatedForm = error.getRelatedForm();
                surveyVersionBuilder
                        .append(LINE_SEPARATOR)
                        .append(String.format(SURVEY_VERSION_NAME_AND_NUMBER_TEMPLATE, relatedForm.getTitle(), relatedForm.getVersionNumber()));
            }

            // Closing separator. For one form "Intake" v2 the list is separator, "Intake (v2)",
            // separator.
            surveyVersionBuilder.append(LINE_SEPARATOR);

            // One %s is expected. If the template has none, String.format drops the list argument.
            String errorMessage = String.format(errorMessageTemplate, surveyVersionBuilder.toString());
            Error errorWithListOfSurveyVersions = new Error(firstError.getErrorCode(), errorMessage, null);
            result = ResponseError.createStaticResponseError(errorWithListOfSurveyVersions);
        }
        return result;
    }

    private void initErrorsWithListOfSurveysSparseArray() {
        for (int errorCode : ERROR_CODES_WITH_LIST_OF_SURVEYS) {
            mErrorsWithListOfSurveys.append(errorCode, new ArrayList<XFormDownloadError>());
        }
    }
}
