/*
 * Rewrites a jobs upload body for logging: it parses the body, walks every nested array and
 * object, replaces the values of a fixed set of keys with a marker, and writes the result back as
 * JSON text.
 */
package org.aldevan.taro.application.logs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Hides the client data in request bodies before they are logged.
 */
public final class JsonStringRedactor {

    private static final String REDACTED = "[redacted]";

    /**
     * Keys of the jobs upload whose values are personal data: where the job was done and what the
     * user wrote.
     */
    private static final List<String> JOB_POST_REDACTED_KEYS = Arrays.asList(
            "startGeolocation", "stopGeolocation", "visibleName", "creationNotes");

    private JsonStringRedactor() {
    }

    /**
     * The jobs upload body (a JSON array of job activities) with the values of the personal keys
     * replaced, at any depth. A body that is not a JSON array is not logged at all.
     */
    public static String redactJobPostRequest(String jobPostRequest) {
        try {
            // An empty body, or one that is not a JSON array, throws here and falls through to the
            // catch.
            JSONArray jobs = new JSONArray(jobPostRequest);
            redact(jobs);
            return jobs.toString();
        } catch (JSONException e) {
            return REDACTED;
        }
    }

    /**
     * Strings, numbers, booleans and nulls need no change, so only arrays and objects are visited.
     */
    private static void redact(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                redact(array.get(i));
            }
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (JOB_POST_REDACTED_KEYS.contains(key)) {
                    // The value is replaced whatever its type and is not walked further. For
                    // example, {"visibleName":"A","tasks":[{"creationNotes":"x","id":1}]} becomes
                    // {"visibleName":"[redacted]","tasks":[{"creationNotes":"[redacted]","id":1}]}.
                    object.put(key, REDACTED);
                } else {
                    redact(object.get(key));
                }
            }
        }
    }
}
