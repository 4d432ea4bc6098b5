/*
 * Sends the device's job and record lists, with the last sync timestamp, to the job templates
 * endpoint and stores details from the reply. createRequestJSONObject builds the body. download
 * posts it and writes the reply's timestamp back to the preferences, where the next request reads
 * it as lastSync.
 */
package org.aldevan.taro.netServices;

import com.google.gson.JsonSyntaxException;

import java.net.MalformedURLException;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.JsonLogRedactionOperation;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dao.RecordsDao;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.JobGetResponse;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;
import org.aldevan.taro.utilities.JSONBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobTemplatesNetService extends NetService {
	private static final String TAG = JobTemplatesNetService.class.getSimpleName();
	private static final String JOB_TEMPLATES_URL = Taro.getApiCommonPart() + "jobtemplates";
	
	public JobTemplatesNetService() {
		this(WebAgent.newWebAgent());
	}
	
	public JobTemplatesNetService(WebAgent webAgent) {
		super(webAgent);
	}

	public Response<JobGetResponse> download() throws WebOperationException, WebAuthorizationException {
		try {
			JSONObject jsonObject = createRequestJSONObject();
			// The full request, including the records list, is written to the action log.
			mTaroLogger.logAction(TAG, "Uploaded JSON request: " + jsonObject.toString());
			
			Response<JobGetResponse> response = mWebAgent.sendPostRequest(mWebAgent.getServerURL(JOB_TEMPLATES_URL), WebUtils.getRequestHeaders(), jsonObject.toString(), JobGetResponse.class);
			JobGetResponse jobGetResponse = response.get();
			
			// The body is read before the error check; when there are errors it is discarded and
			// the failure is thrown.
			if (response.hasErrors()) {
				throw new TaroUnexpectedException(response.getResponseError());
			}
			
			// A null body is returned without touching the preferences.
			if (jobGetResponse != null) {
				mTaroLogger.runLogOperationInTheBackground(new JsonLogRedactionOperation(jobGetResponse));
				
				// This stored value is what createRequestJSONObject sends as lastSync on the next
				// request.
				Taro.getInstance().setPreferenceString("timestamp", jobGetResponse.getTimeStamp());
				Taro.getInstance().setPreferenceString("username", jobGetResponse.getUserLastName());
				Taro.getInstance().setCompanyName(jobGetResponse.getOrganizationName());
			}
			
			return response;
		} catch (MalformedURLException e) {
			throw new TaroException(e);
		} catch (JsonSyntaxException e) {
			throw new TaroException(e);
		} catch (JSONException e) {
			throw new TaroException(e);
		}
	}
	
	public JSONObject createRequestJSONObject() throws JSONException{
			JSONArray jobTemplatesArray = JSONBuilder.convertToJsonArray(new JobsDao().getJobsInfoForRequest());
			JSONArray instancesArray = JSONBuilder.convertToJsonArray(new RecordsDao().getRecordsList());
			
			JSONObject jsonObject = new JSONObject();
			String lastSync = Taro.getInstance().getTaroSharedPreferences().getString("timestamp", null);
			// JSONObject.NULL keeps the key with a JSON null value; putting a plain null would
			// remove the key from the object.
			jsonObject.put("lastSync", lastSync == null? JSONObject.NULL : lastSync);
			jsonObject.put("instances", instancesArray);
			jsonObject.put("jobTemplates", jobTemplatesArray);
			return jsonObject;
	}
}
