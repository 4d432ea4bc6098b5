/*
 * Computes an HMAC-SHA256 of a string and encodes it as Base64, creating a new Mac on each call so
 * that calls share no state.
 */
package org.syterio.taro.commons.security;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Mac;

import org.syterio.taro.commons.utils.Base64Wrapper;

/**
 * Keyed hashes (HMAC-SHA256).
 */
public final class Hash {

    private static final String ALGORITHM = "HmacSHA256";
    private static final String UTF8 = "UTF-8";

    private Hash() {
    }

    /**
     * @return Base64 of the HMAC-SHA256 of the UTF-8 bytes of data; equal data and key give equal
     * results
     */
    public static String makeToString(String data, Key hashKey) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(hashKey);
            // Using UTF-8 bytes makes the result independent of the platform's default charset;
            // Base64Wrapper then encodes the 32-byte MAC.
            return Base64Wrapper.encodeToString(mac.doFinal(data.getBytes(UTF8)));
        } catch (GeneralSecurityException e) {
            // An unusable key or a missing algorithm is a setup error, so it is rethrown
            // unchecked.
            throw new IllegalStateException("Cannot calculate hash", e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Cannot calculate hash", e);
        }
    }
}
