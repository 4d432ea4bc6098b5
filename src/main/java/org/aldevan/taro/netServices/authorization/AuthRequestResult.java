/*
 * Reduces a sign-in or sign-out Response to one success flag while keeping the Response for its
 * error details. Instances come only from the three factories.
 */
package org.aldevan.taro.netServices.authorization;

import org.aldevan.taro.model.responses.Response;

/**
 * Outcome of a sign-in or sign-out request, with the response it was read from.
 */
public class AuthRequestResult {

    private final boolean mSuccess;
    private final Response mResponse;

    private AuthRequestResult(boolean success, Response response) {
        mSuccess = success;
        mResponse = response;
    }

    /**
     * A sign-in succeeds when the server answered 2xx with an access token.
     */
    public static AuthRequestResult forLogin(Response<String> response) {
        // All four conditions must hold. For example, a 200 whose body is an empty string fails,
        // and so does a 2xx response that carries a ResponseError.
        boolean success = !response.hasErrors() && response.basic().success()
                && response.get() != null && !response.get().isEmpty();
        return new AuthRequestResult(success, response);
    }

    /**
     * A sign-out succeeds when the server answered 2xx.
     */
    public static AuthRequestResult forLogout(Response response) {
        // Only the status and the errors count here; the body is never read.
        return new AuthRequestResult(!response.hasErrors() && response.basic().success(), response);
    }

    /**
     * Marks the result as failed regardless of what the response says.
     */
    public static AuthRequestResult failure(Response response) {
        return new AuthRequestResult(false, response);
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    /**
     * The response, whose status code and errors tell why a request failed.
     */
    public Response getResponse() {
        return mResponse;
    }
}
