/*
 * Requests form metadata for a list of survey version ids by POSTing a JSON body to the
 * formDetails endpoint, and returns the parsed reply. downloadFormsMetadata calls getResponse.
 * getResponse builds the body with prepareJSONBody and logs it. It then hands the body to the
 * WebAgent, together with the common request headers and the FormsMetadataResponse class used to
 * parse the reply.
 */
package org.aldevan.taro.forms.netServices;

import java.net.MalformedURLException;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.forms.model.response.FormsMetadataResponse;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.netServices.AbstractNetService;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormsMetadataNetService extends AbstractNetService {

    private static final String TAG = FormsMetadataNetService.class.getSimpleName();
    /**
     * Built once, when the class loads, from Taro's common API part; on each request it is passed
     * to getServerURL to form the full address.
     */
    private static final String ENDPOINT = Taro.getApiCommonPart() + "formDetails/";


    /**
     * Uses a new WebAgent; the other constructor lets a caller supply its own.
     */
    public FormsMetadataNetService() {
        this(WebAgent.newWebAgent());
    }

    public FormsMetadataNetService(WebAgent webAgent) {
        super(webAgent);
    }

    /**
     * Logs only when the response is non-null and carries a body; the response is returned
     * unchanged either way. Authorization and operation failures propagate to the caller.
     */
    public Response<FormsMetadataResponse> downloadFormsMetadata(List<String> surveysVersionsIds)
            throws WebAuthorizationException, WebOperationException {
        Response<FormsMetadataResponse> response = getResponse(surveysVersionsIds);
        if (response != null && response.get() != null) {
            mTaroLogger.logAction(TAG, "Received forms metadata json.");
        }

        return response;
    }

    private Response<FormsMetadataResponse> getResponse(List<String> surveysVersionsIds)
            throws WebAuthorizationException, WebOperationException {
        try {
            String requestBody = prepareJSONBody(surveysVersionsIds);
            mTaroLogger.logAction(TAG, requestBody);
            return mWebAgent.sendPostRequest(mWebAgent.getServerURL(ENDPOINT),
                    WebUtils.getRequestHeaders(), requestBody, FormsMetadataResponse.class);
        } catch (MalformedURLException e) {
            throw new TaroUnexpectedException(e);
        }
    }

    /**
     * Builds a body such as {"surveys":["a","b"]}, keeping the ids in list order; an empty list
     * gives an empty array. If a JSONException occurs, it is only logged, and the object is
     * returned with whatever it holds at that point.
     */
    private String prepareJSONBody(List<String> surveysVersionsIds) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (String id : surveysVersionsIds)
                array.put(id);
            jsonObject.put("surveys", array);
        } catch (JSONException exc) {
            Taro.getInstance().getTaroLogger().logAction(TAG, exc.getMessage());
        }
        return jsonObject.toString();
    }
}
