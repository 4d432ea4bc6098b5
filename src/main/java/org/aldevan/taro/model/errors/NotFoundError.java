/*
 * Builds not-found errors from a received Error. When its message contains a path, the result
 * carries that path as the invalid endpoint under code 80005; otherwise it becomes the generic
 * server-not-found error under 80006. Equality, hashing and ordering use the code and the endpoint
 * in place of itemId.
 */
package org.aldevan.taro.model.errors;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;

/**
 * errorCode - NOT_FOUND
 * errorMessage "No HTTP resource was found that matches the request URI '...'."
 * errorTranslationCode null
 */
public class NotFoundError extends Error {

    private String invalidEndpoint;

    public NotFoundError(String errorCode, String errorMessage) {
        super(errorCode, errorMessage, null);
    }

    public static NotFoundError endpointNotFoundError(Error e) {
        // Takes the first '/' followed by letters, digits and slashes. For "...URI
        // '/api/v1/forms'." it yields "/api/v1/forms", stopping at the quote.
        Pattern pattern = Pattern.compile("\\/[a-zA-Z0-9\\/]+");
        Matcher matcher = pattern.matcher(e.getErrorMessage());

        NotFoundError error;
        if (matcher.find()) {
            // The message is left empty; the endpoint set just below carries the detail.
            error = new NotFoundError(String.valueOf(80005), "");
            error.invalidEndpoint = matcher.group();
        } else {
            error = serverSFnotFoundError();
        }

        return error;
    }

    public static NotFoundError serverSFnotFoundError() {
        return new NotFoundError(String.valueOf(80006), Taro.getInstance().getString(R.string.sf_server_not_found));
    }

    public String getInvalidEndpoint() {
        return invalidEndpoint;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;

        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            NotFoundError error = (NotFoundError) o;
            result = getErrorCode().equals(error.getErrorCode());
            // When this error has no endpoint, the codes alone decide, whatever the other error's
            // endpoint is.
            if (result && invalidEndpoint != null) {
                result = invalidEndpoint.equals(error.getInvalidEndpoint());
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return getErrorCode().hashCode();
    }

    @Override
    public int compareTo(Error another) {
        int result;

        if (another instanceof NotFoundError) {
            NotFoundError anotherNotFoundError = (NotFoundError) another;
            // A null endpoint joins as "null", just as itemId does in Error.compareTo.
            result = (getErrorCode() + ":" + invalidEndpoint).compareTo(anotherNotFoundError.getErrorCode()  + ":" +anotherNotFoundError.getInvalidEndpoint());
        } else {
            result = super.compareTo(another);
        }

        return result;
    }
}
