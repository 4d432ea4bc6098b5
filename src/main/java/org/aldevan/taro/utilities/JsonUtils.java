/*
 * Thin wrappers over one shared Gson instance. Gson is thread-safe, so any thread may call these
 * methods.
 */
package org.aldevan.taro.utilities;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

/**
 * Gson deserialization. Every method throws JsonSyntaxException on malformed JSON or a JSON shape
 * that does not fit the asked type.
 */
public final class JsonUtils {

    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    public static <T> T getObj(String json, Class<T> classOfT) {
        // A null json string gives null rather than an exception.
        return GSON.fromJson(json, classOfT);
    }

    /**
     * For generic types, e.g. new TypeToken&lt;List&lt;Error&gt;&gt;(){}.getType().
     */
    public static <T> T getObj(String json, Type typeOfT) {
        // A Type carries generic arguments that a Class cannot. With a raw List class, the
        // elements come back as Gson's default map objects.
        return GSON.fromJson(json, typeOfT);
    }

    /**
     * Reads UTF-8 JSON from the stream, which is left open. A failure to read the stream comes
     * out as a JsonSyntaxException whose cause is the IOException.
     */
    public static <T> T getObj(InputStream inputStream, Class<T> classOfT) {
        // The charset is fixed to UTF-8 rather than the platform default, so the same bytes parse
        // the same on every device.
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
        // Gson reads one top-level value, and the reader is not closed, so the caller closes the
        // stream.
        return GSON.fromJson(reader, classOfT);
    }
}
