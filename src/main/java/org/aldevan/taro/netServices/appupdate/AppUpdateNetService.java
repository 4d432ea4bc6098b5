/*
 * Sends one GET for the update check through the inherited decorated agent and returns the whole
 * Response. Unlike the performance download, it does not throw on response errors. Network and
 * authorization failures surface from the agent as WebOperationException and
 * WebAuthorizationException.
 */
package org.aldevan.taro.netServices.appupdate;

import java.net.MalformedURLException;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.AppUpdateCheckResponse;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.netServices.NetService;
import org.aldevan.taro.network.WebUtils;

/**
 * Asks the server, with GET "appupdate", which app version the organization uses.
 */
public class AppUpdateNetService extends NetService {

    private static final String TAG = AppUpdateNetService.class.getSimpleName();
    /**
     * The API prefix is read when the class loads, and getServerURL resolves it against the
     * signed-in server.
     */
    private static final String APP_UPDATE_URL = Taro.getApiCommonPart() + "appupdate";

    /**
     * The response as received; its errors are for the caller to read. A malformed URL is thrown
     * as TaroUnexpectedException.
     */
    public Response<AppUpdateCheckResponse> checkForUpdate() throws WebOperationException, WebAuthorizationException {
        try {
            // Logged before the request, so the attempt appears in the log even if the agent
            // throws.
            mTaroLogger.logAction(TAG, "Checking for an app update.");
            return mWebAgent.sendGetRequest(mWebAgent.getServerURL(APP_UPDATE_URL),
                    WebUtils.getRequestHeaders(), AppUpdateCheckResponse.class);
        } catch (MalformedURLException e) {
            throw new TaroUnexpectedException(e);
        }
    }
}
