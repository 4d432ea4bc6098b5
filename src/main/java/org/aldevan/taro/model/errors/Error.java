/*
 * Models one API error as a code, a message and a translation key. Gson fills the fields from
 * JSON, and static factories build the app's own errors from string resources. Predicates test the
 * code against fixed values. The getters normalise what was read: the message falls back to the
 * raw message field, and the translation is lower-cased. Equality and ordering use the code plus
 * itemId, so two errors with the same code and no itemId count as one whatever their messages.
 * Subclasses in this package start from a received Error and read its message or copy its fields
 * through these getters.
 */
package org.aldevan.taro.model.errors;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;

/**
 * Errors provided by the Survey Mode API
 *
 */
public class Error implements Serializable, Comparable<Error>{
    private static final String APEX_ERROR_CODE = "APEX_ERROR";
    private static final String NOT_FOUND_STRING = "NOT_FOUND";
    private static final String FORBIDDEN_STRING = "FORBIDDEN";
    private static final String INVALID_SESSION = "INVALID_SESSION_ID";

    /**
     * Set only through setItemId, for example by the null-id factories below. It takes part in
     * equals and compareTo, so the same code for two different items stays two errors.
     */
    private String itemId; //not required field. Is used for usual errors in order to determine the entity, causing the error

    /**
     * Error code (code that's visible for the user example "00001", "00002"; "APEX_ERROR")
     */
    @SerializedName("errorCode")
    private String errorCode;
    /**
     * Error message (intended for user)
     */
    @SerializedName("message")
    private String message;
    /**
     * Default error message, preferred over {@link #message} when present
     */
    @SerializedName("defaultErrorMsg")
    private String errorMessage;
    /**
     * Error code (code that's supposed to be internationalized <br/>
     * for the user example "BANDWIDTH_LIMIT")
     */
    @SerializedName("errorTranslationCode")
    private String errorMessageTranslation;

    /**
     * Numeric codes are stored as their decimal string, so 80000 becomes "80000". No leading zeros
     * are kept, unlike the "0000x" codes used elsewhere in this class.
     */
    public Error(int errorCode, String errorMessage, String errorMessageTranslation) {
        this(String.valueOf(errorCode), errorMessage, errorMessageTranslation);
    }

    public Error(String errorCode, String errorMessage, String errorMessageTranslation) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorMessageTranslation = errorMessageTranslation;
    }

    /**
     * Copies code, message and translation through the getters. A null translation becomes "", a
     * non-null one is lower-cased, and a message held only in the raw field moves into
     * errorMessage. itemId is not copied.
     */
    public static Error templateForError(Error error) {
        return new Error(error.getErrorCode(), error.getErrorMessage(), error.getErrorMessageTranslation());
    }

    public boolean isNotFoundErrorCode() {
       return NOT_FOUND_STRING.equals(errorCode);
    }

    public boolean isForbiddenErrorCode() {
        return FORBIDDEN_STRING.equals(errorCode);
    }

    /**
     * Compares with the raw "APEX_ERROR" code, not the "00004" code that anyApexError assigns.
     */
    public boolean isApexErrorErrorCode() {
        return APEX_ERROR_CODE.equals(errorCode);
    }

    public boolean isInvalidSessionIdErrorCode() {
        return INVALID_SESSION.equals(errorCode);
    }

    /**
     * True only for "90001", the code createSalesForceUnexpectedException uses; null or any other
     * code gives false.
     */
    public boolean hasSFUnknownErrorCode() {
        boolean result = false;

        if (Integer.toString(90001).equals(errorCode)) {
            result = true;
        }

        return result;
    }

    public boolean isObjectFieldSecurityLevelErrorCode() {
        return "00005".equals(errorCode);
    }

    /**
     * The cause is placed where the resource string's format specifier is. Like the other
     * factories, this needs the Taro instance to read resources.
     */
    public static Error anyApexError(String apexErrorCause) {
        String apexErrorMessage = String.format(Taro.getInstance().getString(R.string.any_apex_error),
                apexErrorCause);
        return new Error("00004", apexErrorMessage, null);
    }

    /**
     * The message is empty, and getErrorMessageTranslation returns this key as "bandwidth_limit".
     */
    public static Error bandwidthLimitError() {
        return new Error("00001", "", "BANDWIDTH_LIMIT");
    }

    public static Error createTaroUnknownError() {
        return new Error(90000, Taro.getInstance().getString(R.string.unknown_error), null);
    }

    public static Error createTaroSSLError() {
        return new Error(80003, Taro.getInstance().getString(R.string.ssl_certificate_error_message), null);
    }

    public static Error createTaroUnknownHostErrorWhileLoggingIn() {
        return new Error(80002, Taro.getInstance().getString(R.string.unknown_host_connection_error_while_logging_in), null);
    }

    /**
     * Shares code 80002 with the login variant, so equals treats the two as the same error and
     * only the message differs. The same holds for 80000 in createTaroIOError and
     * createTaroUrlVerificationError.
     */
    public static Error createTaroUnknownHostErrorWhileSyncing() {
        return new Error(80002, Taro.getInstance().getString(R.string.unknown_host_connection_error_while_syncing), null);
    }

    public static Error createTaroIOError() {
        return new Error(80000, Taro.getInstance().getString(R.string.connection_error), null);
    }

    public static Error createFormInstanceDecryptionError(String jobName) {
        return new Error(20021, String.format(Taro.getInstance().getString(R.string.form_instance_decryption_error), jobName), null);
    }

    public static Error createTaroUrlVerificationError() {
        return new Error(80000, Taro.getInstance().getString(R.string.connection_error_during_url_verification), null);
    }

    /**
     * The job id goes into itemId, so null-form-id errors for different jobs stay distinct in
     * equals and in sorted order.
     */
    public static Error createNullFormIdError(String jobId) {
        Error error = new Error(20013, Taro.getInstance().getString(R.string.survey_null_form_id), null);
        error.setItemId(jobId);
        return error;
    }

    public static Error createNullSubmissionIdError(String jobName) {
        Error error = new Error(20018, Taro.getInstance().getString(R.string.no_submission_id), null);
        error.setItemId(jobName);
        return error;
    }

    public static Error createJobsUploadSuccessResponseWithNoBody() {
        return new Error(30010, Taro.getInstance().getString(R.string.jobs_upload_success_response_with_no_body), null);
    }

    public static Error createSurveyIsMissingOnTheDeviceError() {
        return new Error(20015, Taro.getInstance().getString(R.string.survey_deleted_xml), null);
    }

    public static Error createFormInstanceFileIsEmptyError() {
        return new Error(20020, Taro.getInstance().getString(R.string.form_instance_file_is_empty), null);
    }

    public static Error createNoInternetConnectionError() {
        return new Error(80004, Taro.getInstance().getString(R.string.no_active_network_interface_error), null);
    }

    public static Error createSalesForceUnexpectedException() {
        return new Error(90001, Taro.getInstance().getString(R.string.salesforce_unexpected_error), null);
    }

    public static Error createOAuth2RefreshTokenExpiredError() {
        return new Error(10016, Taro.getInstance().getString(R.string.error_refresh_token_expired), null);
    }

    /**
     * "00004" yields 4. "NOT_FOUND" or a null code throws NumberFormatException, which is logged
     * to file and turned into 0.
     */
    public Integer getErrorCodeAsInteger() {
        Integer errorCodeInt;
        try {
            errorCodeInt = Integer.valueOf(errorCode);
        } catch (NumberFormatException ex) {
            Taro.getInstance().writeStackTraceToFile(ex);
            errorCodeInt = 0;
        }
        return errorCodeInt;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessageTranslation() {
        // Null becomes "". Other values are lower-cased as the resource names are, whatever the
        // device's locale.
        return errorMessageTranslation == null ? "" : errorMessageTranslation.toLowerCase(Locale.US);
    }

    /**
     * Prefers the default message field. When that is null, it returns the raw message field,
     * which only Gson fills because no constructor sets it.
     */
    public String getErrorMessage() {
        return errorMessage == null ? message : errorMessage;
    }

    @Override
    public String toString() {
        return getErrorMessage();
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * errorCode must be non-null. Errors of the same class are equal when their codes and their
     * itemIds (both null or equal) are.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            Error error = (Error) o;

            result = errorCode.equals(error.errorCode);
            if (result) {
                result = itemId == null ? error.getItemId() == null : itemId.equals(error.getItemId());
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Uses the code alone, which stays consistent with equals because equal errors always
        // share a code. Errors differing only by itemId land in the same bucket.
        return errorCode.hashCode();
    }

    @Override
    public int compareTo(Error another) {
        // Orders by the string code + ":" + itemId, with a null itemId turning into "null". For
        // example, "20013:job1" sorts before "20013:null", and codes compare as text, so "00005"
        // comes before "80000".
        return (errorCode + ":" + itemId).compareTo(another.getErrorCode()  + ":" +another.getItemId());
    }
}
