/*
 * Gathers errors across calls. handle is called for each uploaded survey response and merges every
 * error into the entry for its code; getErrors then builds the merged list. All state lives in one
 * insertion-ordered map, so the output follows the order in which codes were first met. getErrors
 * does not clear the map, so an instance keeps accumulating until it is dropped. Each message
 * comes from a string resource named by the error when one exists.
 */
package org.aldevan.taro.logic.errors;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.R;
import org.aldevan.taro.model.SurveyInfo;
import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;

/**
 * Collects the errors of the survey uploads. Errors with the same code are merged into one error
 * whose message lists the surveys it happened to, one line each, e.g.
 * "The survey could not be saved.\nHousehold: Survey: Visit, version 3".
 */
public class UploadJsonNetServiceErrorsHandler {

    /**
     * Read once from the system property and put before each survey line.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private final Context mContext;

    /**
     * Error code to the first error with that code and the surveys it happened to, in the order
     * first met.
     */
    private final Map<String, ErrorWithSurveys> mErrorsByCode = new LinkedHashMap<String, ErrorWithSurveys>();

    public UploadJsonNetServiceErrorsHandler(Context context) {
        mContext = context;
    }

    /**
     * @param surveyInfo the survey the errors happened to; may be null when it is not known
     */
    public void handle(ResponseError responseError, SurveyInfo surveyInfo) {
        // A response without errors adds nothing, not even its survey.
        if (!responseError.hasErrors()) {
            return;
        }
        for (Error error : responseError.getErrors()) {
            ErrorWithSurveys errorWithSurveys = mErrorsByCode.get(error.getErrorCode());
            // Only the first error of each code is kept. Later errors with that code add just
            // their survey, so their own message and item id are not used.
            if (errorWithSurveys == null) {
                errorWithSurveys = new ErrorWithSurveys(error);
                mErrorsByCode.put(error.getErrorCode(), errorWithSurveys);
            }
            // A survey is added once per error of that code, so a response holding the same code
            // twice lists its survey twice.
            if (surveyInfo != null) {
                errorWithSurveys.mSurveys.add(surveyInfo);
            }
        }
    }

    /**
     * One response error per error code, its message followed by the surveys. The message is the
     * translation named by the error, when the app has it, else the server's text.
     */
    public List<ResponseError> getErrors() {
        List<ResponseError> errors = new ArrayList<ResponseError>();
        for (ErrorWithSurveys errorWithSurveys : mErrorsByCode.values()) {
            Error firstError = errorWithSurveys.mError;
            StringBuilder message = new StringBuilder(getMessage(firstError));
            for (SurveyInfo surveyInfo : errorWithSurveys.mSurveys) {
                message.append(LINE_SEPARATOR);
                // The job name prefix appears only when it is known; the rest comes from the
                // survey_info format with title and version.
                if (surveyInfo.getJobName() != null) {
                    message.append(surveyInfo.getJobName()).append(": ");
                }
                message.append(mContext.getString(R.string.survey_info, surveyInfo.getSurveyTitle(),
                        surveyInfo.getSurveyVersion()));
            }
            // A new Error carries the merged text under the first error's code and item id.
            Error error = new Error(firstError.getErrorCode(), message.toString(), null);
            error.setItemId(firstError.getItemId());
            // Each code becomes its own response, so the list has one entry per distinct code and
            // is empty when handle added nothing.
            errors.add(ResponseError.createStaticResponseError(error));
        }
        return errors;
    }

    private String getMessage(Error error) {
        // getIdentifier returns 0 when the app has no string resource with that name.
        int resId = mContext.getResources().getIdentifier(error.getErrorMessageTranslation(), "string",
                mContext.getPackageName());
        if (resId != 0) {
            return mContext.getString(resId);
        }
        // Null server text becomes "", because the StringBuilder constructor in getErrors would
        // throw on null.
        return error.getErrorMessage() == null ? "" : error.getErrorMessage();
    }

    /**
     * Mutable holder: the error is fixed, while the survey list grows with each handle call.
     */
    private static final class ErrorWithSurveys {

        private final Error mError;
        private final List<SurveyInfo> mSurveys = new ArrayList<SurveyInfo>();

        private ErrorWithSurveys(Error error) {
            mError = error;
        }
    }
}
