/*
 * Holds the list of errors from one API response, read by Gson from the "error" key, plus an
 * optional submission id. Static helpers wrap a single built Error, often a subclass made from a
 * received one, in a new instance. The predicates classify a response by its first error only.
 * Equality and hashing rest on the error list, with each element compared through its own equals.
 */
package org.aldevan.taro.model.errors;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResponseError implements Serializable {
    private String submissionId;
    /**
     * Errors array returned by the Survey Mode API
     */
    @SerializedName("error")
    private List<Error> errors;

    /**
     * Keeps the given list itself rather than a copy, so later addError calls change the caller's
     * list.
     */
    public ResponseError(List<Error> errors) {
        this.errors = errors;
    }

    /**
     * Leaves errors null. addError creates the list on first use, and hasErrors reports false
     * until then.
     */
    public ResponseError() {}

    /**
     * Returns an error handling response with the following error parameters:
     * errorCode: "00004"
     * errorMessage - the any-APEX-error message formatted with the given cause
     * errorTranslationCode: null
     *
     * @param apexErrorCause the cause inserted into the error message
     */
    public static ResponseError getAnyApexError(String apexErrorCause) {
        return createStaticResponseError(Error.anyApexError(apexErrorCause));
    }

    public static ResponseError getBandwidthLimitError() {
        return createStaticResponseError(Error.bandwidthLimitError());
    }

    public static ResponseError getSFServerNotFoundError() {
        return createStaticResponseError(NotFoundError.serverSFnotFoundError());
    }

    public static ResponseError getEndpointNotFoundError(Error error) {
        return createStaticResponseError(NotFoundError.endpointNotFoundError(error));
    }

    public static ResponseError getNoAccessToApexClassForbiddenError(Error error) {
        return createStaticResponseError(ForbiddenError.noAccessToTheApexClassError(error));
    }

    public static ResponseError getObjectFieldLevelSecurityError(Error error) {
        return createStaticResponseError(ObjectFieldLevelSecurityError.noCRUDFLSAccess(error));
    }

    public static ResponseError createStaticResponseError(Error... errors) {
        ResponseError responseError = new ResponseError();
        // Arrays.asList is fixed-size, so copying into an ArrayList lets addError append later.
        List<Error> errorList = new ArrayList<>(Arrays.asList(errors));
        responseError.setErrors(errorList);

        return responseError;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public void setErrors(List<Error> errors) {
        this.errors = errors;
    }

    public String getSubmissionId() {
        return submissionId;
    }

    public void addError(Error error) {
        if (errors == null) {
            errors = new ArrayList<>();
        }

        errors.add(error);
    }

    public void setSubmissionId(String submissionId) {
        this.submissionId = submissionId;
    }

    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }

    /**
     * Only the first error is checked, and by type. A plain Error with code "FORBIDDEN" returns
     * false until it is turned into a ForbiddenError.
     */
    public boolean isNoAccessToApexClassForbiddenResponseError() {
        boolean result = false;
        if (hasErrors()) {
            org.aldevan.taro.model.errors.Error firstError = errors.get(0);
            if (firstError instanceof ForbiddenError) {
                result = true;
            }
        }

        return result;
    }

    public boolean isAnyApexError() {
        boolean result = false;
        // Compares with the raw "APEX_ERROR" code, so a response built by getAnyApexError, whose
        // code is "00004", gives false.
        if (hasErrors() && "APEX_ERROR".equals(errors.get(0).getErrorCode())) {
            result = true;
        }

        return result;
    }

    public ForbiddenError getNoAccessToApexClassForbiddenError() {
        // Throws IllegalStateException unless the first error is a ForbiddenError, so callers
        // check the predicate above first.
        if (!isNoAccessToApexClassForbiddenResponseError()) {
            throw new IllegalStateException(
                    "ResponseError is not a No Access To Apex Class Forbidden Response Error");
        }

        return (ForbiddenError) errors.get(0);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (o == null || getClass() != o.getClass()) {
                result = false;
            } else {
                ResponseError that = (ResponseError) o;
                // submissionId is left out, so responses with the same errors in the same order
                // are equal whatever their ids.
                if (errors != null ? !errors.equals(that.errors) : that.errors != null) {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Like equals, it leaves submissionId out.
     */
    @Override
    public int hashCode() {
        return (errors != null) ? errors.hashCode() : 0;
    }
}
