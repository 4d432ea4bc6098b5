/*
 * Turns a failed response's status code and raw body into a ResponseError. Status 509 maps
 * straight to a fixed bandwidth-limit error. Any other status has its body parsed as JSON, first
 * as a single ResponseError object, then as a list of Error, and finally falls back to a
 * one-element list holding the default unexpected-exception Error. The first Error of the result
 * is then matched against status-specific SF checks, and a match replaces the parsed error with a
 * preset one. Each instance holds one response and its body.
 */
package org.aldevan.taro.network;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;

import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.utilities.JsonUtils;

public class TaroErrorParser{

    private final Response.Basic   mBasicResponse;
    private final String mBody;

    public TaroErrorParser(Response.Basic basicResponse, String body){
        mBasicResponse = basicResponse;
        mBody = body;
    }

    /**
     * 509 is checked before the body is looked at, so a 509 body is never parsed.
     */
    public ResponseError parse(){
        ResponseError responseError;
        switch (mBasicResponse.getStatusCode()) {
            case 509:
                responseError = ResponseError.getBandwidthLimitError();
                break;

            default:
                responseError = lookForErrors();
                break;
        }
        return responseError;
    }

    private ResponseError lookForErrors(){
        // Build the ResponseError object using the JSON response body
        ResponseError responseError = null;
        List<Error> responseListError = null;
        // try to parse first as an object,
        try {
            responseError = JsonUtils.getObj(mBody, ResponseError.class);
        } catch (JsonSyntaxException e) {
            // ok not an object, try to parse as a list
            try{
                // A JSON array of error objects lands here; the anonymous TypeToken subclass keeps
                // the List<Error> element type for Gson.
                responseListError = JsonUtils.getObj(mBody, new TypeToken<List<Error>>(){}.getType());
                responseError = new ResponseError(responseListError);
            } catch (JsonSyntaxException ex) {
                // Neither shape matched, so a single default unexpected-exception Error is used
                // instead.
                responseError = new ResponseError(Arrays.asList(Error.createSalesForceUnexpectedException()));
            }
        }
        // Covers a parse that succeeded but produced no object, so the checks below always receive
        // a non-null ResponseError.
        if(responseError==null){
            responseError = new ResponseError(Arrays.asList(Error.createSalesForceUnexpectedException()));
        }
        // Only the first Error is inspected; the other entries are dropped when a platform match
        // replaces the error.
        ResponseError responseErrorCreatedBySFPlatform = checkIfGeneratedBySFPlatform(responseError.getErrors());
        if(responseErrorCreatedBySFPlatform != null){
            responseError = responseErrorCreatedBySFPlatform;
        }

        return responseError;
    }

    /**
     * The checks run in a fixed order and the first match wins, so a first error that passes a 404
     * check never reaches the Apex check. Returns null for a null or empty list, or when nothing
     * matches, which leaves the parsed error unchanged.
     */
    private ResponseError checkIfGeneratedBySFPlatform(List<Error> errors) {
        ResponseError responseError = null;
        if(errors != null && !errors.isEmpty()){
            Error firstError = errors.get(0);
            if(isEndpointNotFoundErrorGeneratedBySF(firstError)){
                responseError = ResponseError.getEndpointNotFoundError(firstError);
            }else if (isNotFoundErrorGeneratedBySF(firstError)) {
                responseError = ResponseError.getSFServerNotFoundError();

            } else if (isForbiddenErrorGeneratedBySF(firstError)) {
                responseError = ResponseError.getNoAccessToApexClassForbiddenError(firstError);

            } else if (isObjectFieldLevelSecurityErrorGeneratedBySF(firstError)) {
                responseError = ResponseError.getObjectFieldLevelSecurityError(firstError);

            } else if (isAnyApexError(firstError)) {
                String cause = getApexErrorCause(firstError);
                responseError = ResponseError.getAnyApexError(cause);

            }

        }
        return responseError;
    }

    private boolean isEndpointNotFoundErrorGeneratedBySF(Error firstError) {
        // A 404 status alone is not enough; the Error must also carry the not-found code. For
        // example, status 404 with that code gives an endpoint-not-found error built from the
        // Error.
        return firstError != null && firstError.isNotFoundErrorCode() && mBasicResponse.getStatusCode() == 404;
    }

    private boolean isNotFoundErrorGeneratedBySF(Error firstError) {
        return firstError != null && firstError.hasSFUnknownErrorCode() && mBasicResponse.getStatusCode() == 404;
    }

    private boolean isForbiddenErrorGeneratedBySF(Error firstError) {
        return firstError != null && firstError.isForbiddenErrorCode() && mBasicResponse.getStatusCode() == 403;
    }

    private boolean isObjectFieldLevelSecurityErrorGeneratedBySF(Error firstError) {
        // Field-level security errors are recognised only under status 500.
        return firstError != null && firstError.isObjectFieldSecurityLevelErrorCode() && mBasicResponse.getStatusCode() == 500;
    }

    private boolean isAnyApexError(Error firstError) {
        // Matches on the error code alone, with no status check.
        return firstError != null && firstError.isApexErrorErrorCode();
    }

    private String getApexErrorCause(Error firstError) {
        // A missing message becomes an empty cause string rather than null.
        return firstError.getErrorMessage() != null ? firstError.getErrorMessage() : "";
    }
}
