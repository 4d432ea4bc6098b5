/*
 * Reads name=value pairs from the part of a URL after "#".
 */
package org.aldevan.taro.utilities;

import java.util.HashMap;
import java.util.Map;

public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * Splits the fragment of a URL (after "#") into its name=value parameters. The values are
     * taken as they are, without decoding. A URL without a fragment gives an empty map.
     */
    public static Map<String, String> getFragmentParamsFromURL(String url) {
        Map<String, String> params = new HashMap<>();
        // Only the first "#" counts; any later ones stay inside the parameter text.
        int fragmentStart = url.indexOf('#');
        if (fragmentStart < 0) {
            return params;
        }
        for (String pair : url.substring(fragmentStart + 1).split("&")) {
            int separator = pair.indexOf('=');
            if (separator > 0) {
                // When a name repeats, its last value wins.
                params.put(pair.substring(0, separator), pair.substring(separator + 1));
            }
        }
        return params;
    }
}
