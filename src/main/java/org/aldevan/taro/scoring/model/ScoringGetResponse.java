package org.aldevan.taro.scoring.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Represents the network response from server.
 */
public class ScoringGetResponse {
	
	/**
	 * Gson fills this from the JSON "scoring" array. It stays null if that key is absent.
	 */
	@SerializedName("scoring")
	private List<SurveyVersion> mSurveyVersions;
	
	/**
	 * @return the list of survey versions each of which has information about 
	 * scoring groups.
	 */
	public List<SurveyVersion> getSurveyVersions() {
		return mSurveyVersions;
	}
}
