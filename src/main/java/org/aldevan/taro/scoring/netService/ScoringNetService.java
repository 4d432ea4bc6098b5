/*
 * Downloads scoring definitions by posting the requested survey IDs as JSON to the scoring
 * endpoint and returning the parsed ScoringGetResponse. downloadScoring calls getResponse, which
 * builds the body with prepareJSONBody and sends it through the inherited web agent. The result is
 * then logged and checked for errors.
 */
package org.aldevan.taro.scoring.netService;

import java.net.MalformedURLException;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.netServices.AbstractNetService;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;
import org.aldevan.taro.scoring.model.ScoringGetResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoringNetService extends AbstractNetService {
	
	private static final String URL_SUFFIX = Taro.getApiCommonPart() + "scoring/";
	private static final String TAG = ScoringNetService.class.getSimpleName();  
	
	public ScoringNetService() {
		
		// Uses a freshly created web agent; the other constructor lets a different agent be
		// supplied.
		this(WebAgent.newWebAgent());
	}
	
	public ScoringNetService(WebAgent webAgent) {
		
		super(webAgent);
	}	

	public ScoringGetResponse downloadScoring(List<String> surveysID)
			throws WebOperationException, WebAuthorizationException {

		final Response<ScoringGetResponse> response = getResponse(surveysID);
		final ScoringGetResponse scoringGetResponse = response.get();

		if (scoringGetResponse != null) {
			mTaroLogger.logAction(TAG, "Received scoring json.");
		}

		// The error check comes after reading and logging the body, so a response carrying both a
		// body and errors still logs receipt and then throws.
		if (response.hasErrors()) {
			throw new TaroUnexpectedException(response.getResponseError());
		}

		return scoringGetResponse;
	}

	protected Response<ScoringGetResponse> getResponse(List<String> surveysID)
			throws WebOperationException, WebAuthorizationException {

		String scoringRequestBody;

		try {
			scoringRequestBody = prepareJSONBody(surveysID);
			mTaroLogger.logAction(TAG, scoringRequestBody);

			return mWebAgent.sendPostRequest(mWebAgent.getServerURL(URL_SUFFIX),
					WebUtils.getRequestHeaders(), scoringRequestBody,
					ScoringGetResponse.class);
		} catch (MalformedURLException e) {
			// A malformed server URL is rethrown as the unchecked TaroUnexpectedException rather
			// than one of the declared web exceptions.
			throw new TaroUnexpectedException(e);
		}
	}

	/**
	 * Wraps the IDs in one array under the key surveys: [a, b] gives {"surveys":["a","b"]} and an
	 * empty list gives {"surveys":[]}. A JSONException is only logged, and whatever was built is
	 * still serialized.
	 */
	private String prepareJSONBody(List<String> surveysID) {

		JSONObject jsonObject = new JSONObject();

		try {
			// Appends array of surveysID's.
			final JSONArray jsonArray = new JSONArray();
			for (String s : surveysID) {
				jsonArray.put(s);
			}
			jsonObject.put("surveys", jsonArray);
		} catch (JSONException e) {
			Taro.getInstance().getTaroLogger()
					.logAction(TAG, e.getMessage());
		}

		return jsonObject.toString();
	}
}
