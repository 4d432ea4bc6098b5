/*
 * Static helpers for copying streams, reading text, turning Serializable objects into Base64 text
 * and back, and shortening display strings. streamToString and FilesZipper both build on
 * copyStreams.
 */
package org.aldevan.taro.utilities.IOUtils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Stream and serialization helpers.
 */
public final class IOUtils {

    /**
     * Size of each copy chunk; it changes speed only, not results.
     */
    private static final int BUFFER_SIZE = 8192;
    private static final String UTF_8 = "UTF-8";

    /**
     * Longest text {@link #trimStringToLengthIfNeeded(String)} leaves as it is.
     */
    private static final int MAX_DISPLAYED_STRING_LENGTH = 50;
    private static final String ELLIPSIS = "...";

    private IOUtils() {
    }

    /**
     * Copies everything left in the input to the output and flushes it. Neither stream is closed.
     */
    public static void copyStreams(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Each pass writes only the bytes actually read. The loop ends when read returns -1, so a
        // stream that never ends blocks here.
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        outputStream.flush();
    }

    /**
     * Reads the rest of the stream as UTF-8 text. The stream is not closed.
     */
    public static String streamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        copyStreams(inputStream, outputStream);
        // All bytes are collected first and decoded once, so a multi-byte character split across
        // reads still decodes. Malformed bytes become the replacement character.
        return outputStream.toString(UTF_8);
    }

    /**
     * Java serialization of the object, as Base64 text. An object that is not Serializable throws
     * an IOException.
     */
    public static String objectToString(Object object) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The object stream is closed before toByteArray so that its buffered data reaches
        // byteStream; reading the bytes earlier could give a cut-off serialization.
        ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
        try {
            objectStream.writeObject(object);
        } finally {
            objectStream.close();
        }
        // Base64.DEFAULT breaks the text into lines with newlines, and stringToObject decodes with
        // the same flag.
        return Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Reverse of {@link #objectToString(Object)}. Text that holds no serialized object, such
     * as "", throws an IOException.
     */
    public static Object stringToObject(String encodedObject) throws IOException, ClassNotFoundException {
        // Invalid Base64 makes decode throw IllegalArgumentException, not IOException.
        byte[] bytes = Base64.decode(encodedObject, Base64.DEFAULT);
        // The ObjectInputStream constructor reads the stream header, so bytes that are not a
        // serialization fail here, before readObject.
        ObjectInputStream objectStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return objectStream.readObject();
        } finally {
            objectStream.close();
        }
    }

    /**
     * Shortens text longer than {@link #MAX_DISPLAYED_STRING_LENGTH} characters to that length,
     * ending it with "...".
     */
    public static String trimStringToLengthIfNeeded(String text) {
        if (text.length() <= MAX_DISPLAYED_STRING_LENGTH) {
            return text;
        }
        // Keeps 47 characters plus "...", so the result is exactly 50. A 60-character text becomes
        // its first 47 characters followed by "...". A null text throws NullPointerException at
        // the length check.
        return text.substring(0, MAX_DISPLAYED_STRING_LENGTH - ELLIPSIS.length()) + ELLIPSIS;
    }
}
