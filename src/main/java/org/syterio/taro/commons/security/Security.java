package org.syterio.taro.commons.security;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.aldevan.taro.application.Taro;
import org.syterio.taro.commons.utils.Base64Wrapper;

/**
 * Holds the app's keys and the objects that use them. The keys are made once, on first use, and
 * kept Base64 encoded in the app's private "security" preferences file: an AES key for data, an
 * HMAC key for hashes, the database secret key and the public half of an RSA key pair, which wraps
 * keys for export.
 */
public class Security {

    private static final String PREFERENCES_NAME = "security";
    private static final String SECRET_KEY = "secretKey";
    private static final String HASH_KEY = "hashKey";
    private static final String DATABASE_SECRET_KEY = "databaseSecretKey";
    private static final String RSA_PUBLIC_KEY = "rsaPublicKey";

    private static final String AES = "AES";
    private static final String HMAC = "HmacSHA256";
    private static final String RSA = "RSA";

    private static Security sInstance;

    private final CipherFactory mCipherFactory;
    private final Encryptor mEncryptor;
    private final String mDatabaseSecretKey;

    public static synchronized Security getInstance() {
        if (sInstance == null) {
            sInstance = new Security(Taro.getInstance());
        }
        return sInstance;
    }

    private Security(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        try {
            if (!preferences.contains(SECRET_KEY)) {
                generateKeys(preferences);
            }
            SecretKey secretKey = new SecretKeySpec(Base64Wrapper.decode(preferences.getString(SECRET_KEY, null)), AES);
            SecretKey hashKey = new SecretKeySpec(Base64Wrapper.decode(preferences.getString(HASH_KEY, null)), HMAC);
            PublicKey rsaPublicKey = KeyFactory.getInstance(RSA).generatePublic(
                    new X509EncodedKeySpec(Base64Wrapper.decode(preferences.getString(RSA_PUBLIC_KEY, null))));

            mCipherFactory = new CipherFactory(secretKey, hashKey, rsaPublicKey);
            mEncryptor = new Encryptor(mCipherFactory);
            mDatabaseSecretKey = preferences.getString(DATABASE_SECRET_KEY, null);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot set up keys", e);
        }
    }

    public Encryptor getEncryptor() {
        return mEncryptor;
    }

    public CipherFactory getCipherFactory() {
        return mCipherFactory;
    }

    /**
     * @return key for the SQLCipher databases (Base64 text, without quotes)
     */
    public String getDatabaseSecretKey() {
        return mDatabaseSecretKey;
    }

    /**
     * Makes all keys and stores them at once; commit() so they are on disk before any data is
     * encrypted with them.
     */
    private static void generateKeys(SharedPreferences preferences) throws GeneralSecurityException {
        KeyGenerator aesGenerator = KeyGenerator.getInstance(AES);
        aesGenerator.init(256);
        KeyGenerator hmacGenerator = KeyGenerator.getInstance(HMAC);
        KeyPairGenerator rsaGenerator = KeyPairGenerator.getInstance(RSA);
        rsaGenerator.initialize(2048);
        PublicKey rsaPublicKey = rsaGenerator.generateKeyPair().getPublic();
        byte[] databaseKey = new byte[32];
        new SecureRandom().nextBytes(databaseKey);

        preferences.edit()
                .putString(SECRET_KEY, Base64Wrapper.encodeToString(aesGenerator.generateKey().getEncoded()))
                .putString(HASH_KEY, Base64Wrapper.encodeToString(hmacGenerator.generateKey().getEncoded()))
                .putString(DATABASE_SECRET_KEY, Base64Wrapper.encodeToString(databaseKey))
                .putString(RSA_PUBLIC_KEY, Base64Wrapper.encodeToString(rsaPublicKey.getEncoded()))
                .commit();
    }
}
