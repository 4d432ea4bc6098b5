/*
 * Fetches performance data through the inherited agent. A response with errors is turned into an
 * exception; otherwise the deserialized body is returned. The sync time is written to preferences
 * only when a body arrived. A successful call without a body therefore leaves the last sync time
 * unchanged.
 */
package org.aldevan.taro.netServices;

import java.net.MalformedURLException;
import java.util.Date;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.PerformanceGetResponse;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.network.WebUtils;

/**
 * Downloads the user's performance targets and indicators with GET "performance".
 */
public class PerformanceNetService extends NetService {

    private static final String TAG = PerformanceNetService.class.getSimpleName();
    /**
     * Built once when the class loads, from Taro.getApiCommonPart(). getServerURL later puts the
     * signed-in server in front of it.
     */
    private static final String PERFORMANCE_URL = Taro.getApiCommonPart() + "performance";

    /**
     * Preference read back by PerformanceDao.getLastPerformanceSync.
     */
    private static final String PERFORMANCE_SYNC = "performanceSync";

    /**
     * Response errors and a malformed URL are thrown as TaroUnexpectedException. After a download
     * with a body, the time of the download is stored.
     */
    public PerformanceGetResponse downloadPerformanceItems() throws WebOperationException, WebAuthorizationException {
        Response<PerformanceGetResponse> response;
        try {
            response = mWebAgent.sendGetRequest(mWebAgent.getServerURL(PERFORMANCE_URL),
                    WebUtils.getRequestHeaders(), PerformanceGetResponse.class);
        } catch (MalformedURLException e) {
            throw new TaroUnexpectedException(e);
        }

        // Errors are checked before the body, so a failed call never updates the sync time.
        if (response.hasErrors()) {
            throw new TaroUnexpectedException(response.getResponseError());
        }

        if (response.get() != null) {
            mTaroLogger.logAction(TAG, "Received performance json.");
            // Written in the format of Taro.TARO_INTERNAL_DATE_FORMATTER, so whoever reads this
            // preference has to parse it with the same formatter.
            Taro.getInstance().setPreferenceString(PERFORMANCE_SYNC,
                    Taro.TARO_INTERNAL_DATE_FORMATTER.format(new Date()));
        }
        // Null when the response had neither a body nor errors.
        return response.get();
    }
}
