/*
 * Makes one static pass over the responses, building new ResponseError objects that hold only
 * first-seen errors and carry over each response's submission id. The input responses are not
 * modified here.
 */
package org.aldevan.taro.logic.errors;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;

/**
 * Removes repeated errors from a list of response errors before they are shown.
 */
public final class ErrorDuplicatesResolver {

    private ErrorDuplicatesResolver() {
    }

    /**
     * Keeps the first of the errors that share a code and an item id, in their order, and drops
     * the responses left without errors. The result is never empty: when no error is left it holds
     * one response without errors.
     */
    public static List<ResponseError> resolve(List<ResponseError> responseErrors) {
        List<ResponseError> resolved = new ArrayList<ResponseError>();
        // Keys are shared across all responses, so an error repeated in a later response is
        // dropped there as well.
        Set<String> seen = new HashSet<String>();

        for (ResponseError responseError : responseErrors) {
            if (!responseError.hasErrors()) {
                continue;
            }
            List<Error> errors = new ArrayList<Error>();
            for (Error error : responseError.getErrors()) {
                // The key joins code and item id with ":". Code "E1" with item "a1" gives "E1:a1",
                // and a null item id gives "E1:null", so two same-code errors without an item id
                // count as one.
                if (seen.add(error.getErrorCode() + ":" + error.getItemId())) {
                    errors.add(error);
                }
            }
            // A response whose errors were all repeats is left out entirely.
            if (!errors.isEmpty()) {
                ResponseError resolvedResponseError = new ResponseError(errors);
                resolvedResponseError.setSubmissionId(responseError.getSubmissionId());
                resolved.add(resolvedResponseError);
            }
        }

        // Keeps the result non-empty, even when the input list is empty.
        if (resolved.isEmpty()) {
            resolved.add(ResponseError.createStaticResponseError());
        }
        return resolved;
    }
}
