/*
 * Gson serializer that writes every DrillDown as the same JSON string, whatever it contains. A
 * Gson instance uses it only when it is registered as a type adapter.
 */
package org.aldevan.taro.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.aldevan.taro.model.responses.DrillDown;

/**
 * Writes a {@link DrillDown} as a fixed placeholder, so its client data never reaches a log dump.
 */
public class DrillDownSerializer implements JsonSerializer<DrillDown> {

    private static final String REDACTED = "[redacted]";

    @Override
    public JsonElement serialize(DrillDown src, Type typeOfSrc, JsonSerializationContext context) {
        // None of the arguments is read, so the DrillDown's nested values are never visited.
        return new JsonPrimitive(REDACTED);
    }
}
