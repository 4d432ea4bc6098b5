/*
 * Pulls information out of server error data: the item IDs of errors carrying a given code, and
 * the first quoted fragment of an error message.
 */
package org.aldevan.taro.utilities;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldevan.taro.model.errors.ResponseError;

public final class ErrorHelper {

	private ErrorHelper() {
	}

	/**
	 * Runs the collection overload on each response's errors and merges the results into one set,
	 * so an item ID reported in several responses appears once.
	 */
	public static Set<String> getRelatedJobActivitiesForErrorCode(Integer errorCode, List<ResponseError> responseErrors) {
		final Set<String> codeRelatedJobActivities = new HashSet<String>();

		for (ResponseError responseError : responseErrors) {
			codeRelatedJobActivities.addAll(getRelatedJobActivitiesForErrorCode(errorCode, responseError.getErrors()));
		}

		return codeRelatedJobActivities;
	}

	public static Set<String> getRelatedJobActivitiesForErrorCode(Integer errorCode, Collection<org.aldevan.taro.model.errors.Error> errors) {
		final Set<String> codeRelatedJobActivities = new HashSet<String>();
		for (org.aldevan.taro.model.errors.Error error : errors) {
			// Integer.equals compares values, so a null errorCode matches nothing and yields an
			// empty set.
			if (error.getErrorCodeAsInteger().equals(errorCode)) {
				codeRelatedJobActivities.add(error.getItemId());
			}
		}

		return codeRelatedJobActivities;
	}
	
	/**
	 * @param errorMessage
	 * @return reference object from error message
	 */
	public static String getReferenceObjectFromErrorMessage(String errorMessage) {
		String refObject = null;

		// The reluctant pattern stops at the first closing quote, so "Field 'Name' or 'Age'"
		// yields 'Name' with its quotes. With no quoted text the result is empty.
		Pattern pattern = Pattern.compile("'.*?'");
		Matcher matcher = pattern.matcher(errorMessage);
		if (matcher.find()) {
			refObject = matcher.group();
		}
		if (refObject == null) {
			refObject = "";
		}
		return refObject;
	}
}
