/*
 * Gathers server errors from cascading-select downloads and merges those whose codes are in
 * ERROR_CODES_WITH_LIST_OF_SURVEYS into one error per code that names every affected survey. Each
 * handle call moves matching errors into per-code buckets and keeps the rest of the response in
 * mErrors. getErrors builds a merged ResponseError for each non-empty bucket, appends it to
 * mErrors and returns that list. The buckets are never cleared, so each further getErrors call
 * appends the merged errors again.
 */
package org.aldevan.taro.logic.errors;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.forms.model.Form;
import org.aldevan.taro.model.errors.CascadingSelectDownloadError;
import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;

public class CascadingSelectsNetServiceErrorsHandler {

    /**
     * Formats one survey line: title "Visit" with version 3 gives "Visit (v3)".
     */
    private static final String SURVEY_VERSION_NAME_AND_NUMBER_TEMPLATE = "%s (v%s)";


    /**
     * Must list the same codes as the case labels in handle. Only these codes get a bucket, and
     * handle adds to the bucket it looks up by code. getErrors appends merged errors in this
     * order.
     */
    private static final int[] ERROR_CODES_WITH_LIST_OF_SURVEYS = {
            20022,
            20023,
            20024,
            20025,
    };

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Filled with empty lists at construction, so lookups for the listed codes never return null.
     */
    private final SparseArray<List<CascadingSelectDownloadError>> mErrorsWithListOfSurveys;

    /**
     * getErrors returns this list itself, not a copy.
     */
    private final List<ResponseError> mErrors;

    private final Context mContext;

    public CascadingSelectsNetServiceErrorsHandler(Context context) {
        mContext = context;
        mErrorsWithListOfSurveys = new SparseArray<List<CascadingSelectDownloadError>>();
        mErrors = new ArrayList<ResponseError>();

        // Must run before any handle call, which adds to these buckets.
        initErrorsWithListOfSurveysSparseArray();
    }

    public void handle(ResponseError responseError, List<Form> forms) {
        if (responseError.hasErrors()) {
            // Matches are only collected here and are removed after the loop, so the list is never
            // changed while the for-each walks it.
            List<Error> toBeDeleted = new ArrayList<Error>(responseError.getErrors().size());
            for (Error error : responseError.getErrors()) {
                switch (error.getErrorCodeAsInteger()) {
                    case 20022:
                    case 20023:
                    case 20024:
                    case 20025:
                        // Other codes leave the switch unmatched and stay in the response.
                        mErrorsWithListOfSurveys.get(error.getErrorCodeAsInteger()).add(CascadingSelectDownloadError.fromError(error, forms));
                        toBeDeleted.add(error);
                        break;
                }
            }

            responseError.getErrors().removeAll(toBeDeleted);

            // A response whose errors were all merged is dropped. Its errors show up again only
            // inside the merged error built in getErrors.
            if (responseError.hasErrors()) {
                mErrors.add(responseError);
            }
        }
    }

    public List<ResponseError> getErrors() {
        // 1. handle errors with list of surveys
        for (int errorCode : ERROR_CODES_WITH_LIST_OF_SURVEYS) {
            ResponseError responseErrorWithListOfSurveys = handleErrorsWithSurveyVersion(mErrorsWithListOfSurveys.get(errorCode));
            if (responseErrorWithListOfSurveys != null) {
                mErrors.add(responseErrorWithListOfSurveys);
            }
        }

        return mErrors;
    }

    private ResponseError handleErrorsWithSurveyVersion(List<CascadingSelectDownloadError> errorsWithTheSameErrorCode) {
        ResponseError result;
        // An empty bucket yields null, so getErrors adds nothing for that code.
        if (errorsWithTheSameErrorCode.isEmpty()) {
            result = null;
        } else {
            // The template and the code come from the first error only. Every error in a bucket
            // has the same code by construction.
            CascadingSelectDownloadError firstError = errorsWithTheSameErrorCode.get(0);
            int errorMessageResId = mContext.getResources()
                    .getIdentifier(firstError.getErrorMessageTranslation(), "string", mContext.getPackageName());
            // getIdentifier returns 0 when no string resource has that name; the server's message
            // is used then.
            String errorMessageTemplate = errorMessageResId == 0 ? firstError.getErrorMessage()
                    : mContext.getString(errorMessageResId);
            StringBuilder surveyVersionBuilder = new StringBuilder("");

            // Tracks forms already listed. contains uses Form's equals, so a form tied to several
            // errors is listed once: errors related to [A, B] and [B, C] list A, B, C.
            List<Form> addedForms = new ArrayList<Form>();

            for(CascadingSelectDownloadError error : errorsWithTheSameErrorCode) {
                List<Form> relatedForms = error.getRelatedForms();

                for(Form relatedForm : relatedForms) {
                    if (addedForms.contains(relatedForm)) {
                        continue;
                    }

                    addedForms.add(relatedForm);

                    surveyVersionBuilder
                            .append(LINE_SEPARATOR)
                            .append(String.format(SURVEY_VERSION_NAME_AND_NUMBER_TEMPLATE, relatedForm.getTitle(), relatedForm.getVersionNumber()));

                }

            }

            // Closing separator. With forms "A" v1 and "B" v2 the list is separator, "A (v1)",
            // separator, "B (v2)", separator.
            surveyVersionBuilder.append(LINE_SEPARATOR);

            // The template should hold one %s. If it has none, String.format ignores the extra
            // argument and no surveys are shown.
            String errorMessage = String.format(errorMessageTemplate, surveyVersionBuilder.toString());
            Error errorWithListOfSurveyVersions = new Error(firstError.getErrorCode(), errorMessage, null);
            result = ResponseError.createStaticResponseError(errorWithListOfSurveyVersions);
        }
        return result;
    }

    private void initErrorsWithListOfSurveysSparseArray() {
        for (int errorCode : ERROR_CODES_WITH_LIST_OF_SURVEYS) {
            mErrorsWithListOfSurveys.append(errorCode, new ArrayList<CascadingSelectDownloadError>());
        }
    }
}
