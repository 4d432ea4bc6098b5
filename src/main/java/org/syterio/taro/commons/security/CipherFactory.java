/*
 * Holds the app's AES, hash and RSA public keys and hands out a new Cipher built from them on
 * every call. Every AES cipher goes through createAesCipher, which uses CBC with PKCS5 padding. An
 * encryption cipher is given no IV, so the provider picks a random one; the caller must read it
 * from getIV() and keep it with the ciphertext for the matching decryption cipher. Checked
 * provider and parameter errors are rethrown as IllegalStateException.
 */
package org.syterio.taro.commons.security;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the ciphers Encryptor uses: AES/CBC with PKCS5 padding and a random 16-byte IV per
 * encryption cipher, and RSA to wrap keys.
 */
public class CipherFactory {

    private static final String AES = "AES";
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Used by the instance AES methods; the static overloads take raw key bytes instead.
     */
    private final Key mSecretKey;
    /**
     * Only handed out through getHashKey; no cipher built here uses it.
     */
    private final Key mHashKey;
    private final PublicKey mRsaPublicKey;

    /**
     * @param secretKey     AES key for the app's data
     * @param hashKey       HMAC-SHA256 key for Hash
     * @param rsaPublicKey  key that wraps keys in createRsaEncryptionCipher
     */
    public CipherFactory(Key secretKey, Key hashKey, PublicKey rsaPublicKey) {
        mSecretKey = secretKey;
        mHashKey = hashKey;
        mRsaPublicKey = rsaPublicKey;
    }

    public Key getSecretKey() {
        return mSecretKey;
    }

    public Key getHashKey() {
        return mHashKey;
    }

    /**
     * @return AES cipher with the secret key and a new random IV (see Cipher.getIV())
     */
    public Cipher createAesEncryptionCipher() {
        // Here only a key the AES cipher rejects needs catching; createAesCipher already turns
        // other failures into IllegalStateException.
        try {
            return createAesCipher(Cipher.ENCRYPT_MODE, mSecretKey, null);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException("Invalid secret key", e);
        }
    }

    /**
     * iv must be the one the encryption cipher used: a wrong 16-byte IV garbles only the first
     * block, and a wrong length fails with IllegalStateException.
     */
    public Cipher createAesDecryptionCipher(byte[] iv) {
        try {
            return createAesCipher(Cipher.DECRYPT_MODE, mSecretKey, iv);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException("Invalid secret key", e);
        }
    }

    /**
     * @return RSA cipher in WRAP_MODE with the public key, for Cipher.wrap(Key)
     */
    public Cipher createRsaEncryptionCipher() throws GeneralSecurityException {
        // Each call builds a new cipher, so callers never share one's state.
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.WRAP_MODE, mRsaPublicKey);
        return cipher;
    }

    /**
     * @param key raw AES key bytes (16, 24 or 32)
     * @return AES cipher with a new random IV
     * @throws IllegalArgumentException or IllegalStateException for an unusable key
     */
    public static Cipher createAesEncryptionCipher(byte[] key) {
        try {
            // SecretKeySpec rejects a null or empty array with IllegalArgumentException; a wrong
            // length gets past it and fails in init with InvalidKeyException, rethrown here.
            return createAesCipher(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, AES), null);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException("Invalid key", e);
        }
    }

    /**
     * @param key raw AES key bytes (16, 24 or 32)
     * @param iv  16-byte init vector the data was encrypted with
     */
    public static Cipher createAesDecryptionCipher(byte[] key, byte[] iv) throws InvalidKeyException {
        // Unlike the encryption overload, an unusable key is left to the caller as
        // InvalidKeyException.
        return createAesCipher(Cipher.DECRYPT_MODE, new SecretKeySpec(key, AES), iv);
    }

    /**
     * @param iv null to let an encryption cipher pick a random IV
     */
    private static Cipher createAesCipher(int mode, Key key, byte[] iv) throws InvalidKeyException {
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            // A null IV lets an encryption cipher pick a random one; the decryption callers here
            // always pass the stored IV.
            if (iv == null) {
                cipher.init(mode, key);
            } else {
                cipher.init(mode, key, new IvParameterSpec(iv));
            }
            return cipher;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(AES_TRANSFORMATION + " not available", e);
        } catch (NoSuchPaddingException e) {
            throw new IllegalStateException(AES_TRANSFORMATION + " not available", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalStateException("Invalid init vector", e);
        }
    }
}
