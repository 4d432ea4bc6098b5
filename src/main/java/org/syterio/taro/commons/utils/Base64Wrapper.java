package org.syterio.taro.commons.utils;

import android.util.Base64;

/**
 * Base64 in one line, without line breaks.
 */
public final class Base64Wrapper {

    private Base64Wrapper() {
    }

    public static String encodeToString(byte[] input) {
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }

    /**
     * @throws IllegalArgumentException if the input is not valid Base64
     */
    public static byte[] decode(String input) {
        return Base64.decode(input, Base64.NO_WRAP);
    }
}
