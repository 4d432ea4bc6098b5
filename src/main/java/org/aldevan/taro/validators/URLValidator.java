/*
 * validateServerURL first normalizes the text and then parses it. It always returns the normalized
 * URL with the verdict, so callers get the cleaned form even when it is invalid.
 */
package org.aldevan.taro.validators;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Checks a server URL that the user typed in and brings it to the form the app stores: with a
 * scheme ("https://" when none was typed) and without a trailing "/".
 */
public final class URLValidator {

    private static final String DEFAULT_SCHEME = "https://";

    private URLValidator() {
    }

    /**
     * A URL is valid when it parses as an http or https URI with a server host name.
     */
    public static URLValidationResult validateServerURL(String url) {
        // trim removes surrounding whitespace; a null url throws NullPointerException.
        String normalizedUrl = url.trim();
        if (!normalizedUrl.contains("://")) {
            normalizedUrl = DEFAULT_SCHEME + normalizedUrl;
        }
        while (normalizedUrl.endsWith("/")) {
            normalizedUrl = normalizedUrl.substring(0, normalizedUrl.length() - 1);
        }

        boolean valid;
        try {
            URI parsedUrl = new URI(normalizedUrl);
            valid = ("http".equals(parsedUrl.getScheme()) || "https".equals(parsedUrl.getScheme()))
                    && parsedUrl.getHost() != null;
        } catch (URISyntaxException e) {
            valid = false;
        }
        return new URLValidationResult(valid, normalizedUrl);
    }

    public static class URLValidationResult {

        private final boolean mURLValid;
        private final String mUrl;

        public URLValidationResult(boolean urlValid, String url) {
            mURLValid = urlValid;
            mUrl = url;
        }

        public boolean isURLValid() {
            return mURLValid;
        }

        /**
         * @return the normalized URL
         */
        public String getUrl() {
            return mUrl;
        }
    }
}
