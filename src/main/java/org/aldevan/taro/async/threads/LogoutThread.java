/*
 * Runs the sign-out as a TaroThread with a single operation, so the result message goes out once
 * the request ends, whatever its outcome.
 */
package org.aldevan.taro.async.threads;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.netServices.authorization.AuthRequestResult;
import org.aldevan.taro.netServices.authorization.AuthorizationManager;

/**
 * Signs the user out through {@link AuthorizationManager#logout()}. Cancelling is disabled (5)
 * before the request; a failed sign-out ends with its errors in the result.
 */
public class LogoutThread extends TaroThread {

    /**
     * Handed to the result bundle in the constructor and filled only by a failed sign-out, so a
     * successful one ends with the list empty.
     */
    private final List<ResponseError> mErrors = new ArrayList<ResponseError>();

    public LogoutThread(Thread.UncaughtExceptionHandler uncaughtExceptionHandler, Handler handler) {
        super(uncaughtExceptionHandler, handler);
        mProcessResultBundle.putSyncErrors(mErrors);
    }

    @Override
    protected Collection<OperationCallback> buildOperationList() {
        ArrayList<OperationCallback> operations = new ArrayList<OperationCallback>();
        operations.add(new OperationCallback() {
            @Override
            public boolean operate() {
                // Sent first, so this message reaches the handler before the request blocks this
                // thread.
                sendMessage(5);
                mTaroLogger.logAction(mTag, "Signing out.");
                AuthRequestResult result = new AuthorizationManager().logout();
                if (!result.isSuccess()) {
                    Response response = result.getResponse();
                    if (response.hasErrors()) {
                        mErrors.add(response.getResponseError());
                    } else {
                        // A failure that carries no server errors still gets one generic unknown
                        // error, so a failed sign-out never ends with an empty error list.
                        mErrors.add(ResponseError.createStaticResponseError(Error.createTaroUnknownError()));
                    }
                    mTaroLogger.logAction(mTag, "Signing out failed.");
                }
                // With only one operation, this value does not change the result code: run() stops
                // after this step either way and then sends the result.
                return result.isSuccess();
            }

            @Override
            public void interrupt() {
                // The sign-out request is not stopped once sent.
            }
        });
        return operations;
    }
}
