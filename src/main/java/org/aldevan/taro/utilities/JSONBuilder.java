/*
 * Serializes with one shared Gson, then parses that text again into an org.json array.
 */
package org.aldevan.taro.utilities;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Builds org.json values from model objects, through Gson.
 */
public final class JSONBuilder {

    private static final Gson GSON = new Gson();

    private JSONBuilder() {
    }

    /**
     * Each item becomes the JSON that Gson makes of it; null fields are left out.
     */
    public static JSONArray convertToJsonArray(List<?> items) throws JSONException {
        // A null list becomes the text "null", which JSONArray rejects with JSONException.
        return new JSONArray(GSON.toJson(items));
    }
}
