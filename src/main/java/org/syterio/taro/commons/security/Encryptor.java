package org.syterio.taro.commons.security;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.apache.commons.io.IOUtils;
import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;
import org.syterio.taro.commons.exception.TaroIllegalStateException;
import org.syterio.taro.commons.utils.Base64Wrapper;
import org.syterio.taro.commons.utils.StreamUtils;

/**
 * This class performs encryption and decryption operations.
 */
public class Encryptor {

    private static final String UTF8  = "UTF-8";

    private static final String TAG = Encryptor.class.getSimpleName();

    private CipherFactory mCipherFactory;

    public Encryptor(CipherFactory cipherFactory) {
        this.mCipherFactory = cipherFactory;
    }

    /**
     * @param     os    init vector is written into given stream first, encrypted data follows
     * @return          CipherOutputStream based on given stream and AES cipher
     */
    public OutputStream getEncryptedOutputStream(OutputStream os) throws IOException {
        Cipher cipher = mCipherFactory.createAesEncryptionCipher();

        // The IV is written in plain form ahead of the ciphertext.
        // getDecryptedInputStream(InputStream) reads it back from the same position.
        os.write(cipher.getIV());

        // Callers must close the returned stream, because the final padded block is written only
        // on close.
        return new CipherOutputStream(os, cipher);
    }

    /**
     * @param is - input stream, which is already placed to start position
     *           (ie init vector was all read before)
     * @param iv - init vector
     */
    public InputStream getDecryptedInputStream(InputStream is, byte[] iv) {
        Cipher dcipher = mCipherFactory.createAesDecryptionCipher(iv);

        return new CipherInputStream(is, dcipher);
    }

    /**
     * Reads the 16-byte init vector from the beginning of the given stream.
     * @return           input stream which decrypts the rest of given input stream
     */
    public InputStream getDecryptedInputStream(InputStream is) throws IOException {
        // Expects the 16-byte IV layout written by getEncryptedOutputStream. After this read the
        // stream sits at the start of the ciphertext.
        byte[] iv = new byte[16];
        IOUtils.read(is, iv);

        return getDecryptedInputStream(is, iv);
    }

    /**
     * @param    outPath      path to be used for output file
     * @return                CipherOutputStream for given path
     */
    public OutputStream getEncryptedFileOutputStream(File outPath) throws IOException {
        FileOutputStream fos = new FileOutputStream(outPath);

        return getEncryptedOutputStream(fos);
    }

    /**
     * @param    inFile   path for encrypted input file
     * @return            CipherInputStream for given path
     */
    public InputStream getDecryptedFileInputStream(File inFile) throws IOException {
        FileInputStream fis = new FileInputStream(inFile);

        return getDecryptedInputStream(fis);
    }

    /**
     * Copies data from 'encryptedSrc' file to 'decryptedDst' in decrypted form
     * @param decryptedDst   will be populated with decrypted data
     * @param encryptedSrc   encrypted source data
     */
    public void decryptFile(File decryptedDst, File encryptedSrc, boolean checkForInterrupt) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = getDecryptedFileInputStream(encryptedSrc);
            out = new FileOutputStream(decryptedDst);

            if (checkForInterrupt) {
                StreamUtils.interruptableCopyStreams(in, out);
            } else {
                StreamUtils.copyStreams(in, out);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Copies data from 'decryptedSrc' file to 'encryptedDst' in encrypted form
     * @param encryptedDst   will be populated with encrypted data
     * @param decryptedSrc   decrypted source data
     */
    public void encryptFile(File encryptedDst, File decryptedSrc, boolean checkForInterrupt) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(decryptedSrc);
            out = getEncryptedFileOutputStream(encryptedDst);

            if (checkForInterrupt) {
                StreamUtils.interruptableCopyStreams(in, out);
            } else {
                StreamUtils.copyStreams(in, out);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Rewrites a plain database file in place as one encrypted with the Security database key. Any
     * SQLiteException is logged as an already encrypted file, returns false and leaves the
     * original file in place.
     */
    public boolean encryptDatabase(String databasePath) {
        File oldDB = new File(databasePath);
        File newDB = new File(databasePath + ".tmp");
        // Removes a temporary file left by an earlier run so the export starts from an empty
        // target.
        newDB.delete();

        boolean success = false;

        SQLiteDatabase db = null;
        try {
            //open existing database
            db = SQLiteDatabase.openOrCreateDatabase(oldDB, "", null, new TaroSQLiteOpenHelper.TaroDefaultDBHook());
            // Read before the export and set on the encrypted copy below, so the open helper sees
            // the same schema version.
            int databaseVersion = db.getVersion();

            //export database to encrypted version
            db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'", newDB.getAbsolutePath(), Security.getInstance().getDatabaseSecretKey()));
            db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
            db.rawExecSQL("DETACH DATABASE encrypted");

            //close original database
            db.close();

            //open encrypted database
            db = SQLiteDatabase.openOrCreateDatabase(newDB, Security.getInstance().getDatabaseSecretKey(), null, new TaroSQLiteOpenHelper.TaroDefaultDBHook());

            //set version of the encrypted DB to be equal to original
            db.setVersion(databaseVersion);

            //close encrypted database
            db.close();

            success = true;
        } catch (SQLiteException ex) {
            Log.i(TAG, "Database " + oldDB.getName() + " already encrypted!");
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }

            // The swap runs only after every step succeeded and both handles are closed.
            if (success) {
                //delete old database and replace it with new encrypted database
                oldDB.delete();
                newDB.renameTo(oldDB);
            }
        }

        return success;
    }

    /**
     * @param encryptedSrc   encrypted source data
     * @return     byte array containing decrypted data from given file
     */
    public byte[] decryptFileToByteArray(File encryptedSrc, boolean checkForInterrupt) throws IOException {
        long fileLen = encryptedSrc.length();
        // The first 16 bytes are the IV, so the rest sizes the initial buffer. A 48-byte file
        // gives 32 bytes.
        long len = fileLen - 16;

        // Byte arrays are indexed by int, so a larger payload cannot be returned.
        if (len > Integer.MAX_VALUE) {
            throw new TaroIllegalStateException("Cannot create byte array from file: file is too large");
        }
        // A file shorter than the 16-byte IV cannot hold valid data.
        if (len < 0) {
            throw new TaroIllegalStateException("Cannot create byte array from file: file is too small");
        }
        InputStream in = null;

        ByteArrayOutputStream bos = null;
        try {
            in = getDecryptedFileInputStream(encryptedSrc);
            bos = new ByteArrayOutputStream((int) len);

            if (checkForInterrupt) {
                StreamUtils.interruptableCopyStreams(in, bos);
            } else {
                StreamUtils.copyStreams(in, bos);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (bos != null) {
                bos.close();
            }
        }

        return bos.toByteArray();
    }

    /**
     * Encrypts the given data and returns it Base64 encoded.
     * @param data	Expects valid UTF-8 string
     */
    public String encrypt(String data) {
        // Returns null instead of throwing on any failure, including null data. The result is the
        // Base64 of the IV followed by the ciphertext.
        String result = null;
        try {
            byte[] input = data.getBytes(UTF8);
            byte[] output = encrypt(input);
            result = Base64Wrapper.encodeToString(output);
        } catch (Exception ex) {
            Log.w(TAG, "error during encryption", ex);
        }
        return result;
    }

    /**
     * Encrypts the given data with the given Base64 encoded key and returns it Base64 encoded.
     * @param data	Expects valid UTF-8 string
     */
    public static String encrypt(String data, String key) {
        // key is the Base64 form of the raw AES key bytes. Failures are logged and yield null.
        String result = null;
        try {
            byte[] keyBytes = Base64Wrapper.decode(key);
            byte[] input = data.getBytes(UTF8);
            byte[] output = encrypt(input, keyBytes);
            result = Base64Wrapper.encodeToString(output);
        } catch (Exception ex) {
            Log.w(TAG, "error during encryption", ex);
        }
        return result;
    }

    /**
     * Encrypts Key with RSA algorithm
     * @param   key key to encrypt
     */
    public String encryptKey(Key key) {
        String result = null;
        try {
            // Wraps the key with the factory's RSA cipher. Returns it Base64 encoded, or null on
            // failure.
            Cipher cipher = mCipherFactory.createRsaEncryptionCipher();
            byte[] output = cipher.wrap(key);
            result = Base64Wrapper.encodeToString(output);
        } catch (Exception ex) {
            Log.w(TAG, "error during RSA key encryption", ex);
        }
        return result;
    }

    /**
     * Decrypts data and returns it as UTF-8 String
     */
    public String decrypt(String data) {
        // Inverse of encrypt(String). Returns null on any failure, including bad Base64, a wrong
        // key or input shorter than the IV.
        String result = null;
        try {
            byte[] input = Base64Wrapper.decode(data);
            byte[] output = decrypt(input, 0, input.length);

            result = new String(output, 0, output.length, UTF8);
        } catch (Exception ex) {
            Log.w(TAG, "error during decryption", ex);
        }

        return result;
    }

    /**
     * Decrypts data and returns it as UTF-8 String
     */
    public static String decrypt(String data, String key) {
        String result = null;
        try {
            byte[] keyBytes = Base64Wrapper.decode(key);
            byte[] input = Base64Wrapper.decode(data);
            byte[] output = decrypt(input, 0, input.length, keyBytes);

            result = new String(output, 0, output.length, UTF8);
        } catch (Exception ex) {
            Log.w(TAG, "error during decryption", ex);
        }

        return result;
    }

    /**
     * Calculates hash for given data, keyed with the hash key of the cipher factory.
     */
    public String encodedHash(String data) {
        // Uses the factory's hash key, so hashes match only between Encryptors whose factories
        // share that key.
        return Hash.makeToString(data, mCipherFactory.getHashKey());
    }

    /**
     * Encrypts the given data with the given key.
     */
    private static byte[] encrypt(byte[] data, byte[] key) throws BadPaddingException, IllegalBlockSizeException {
        // Builds the cipher from the given key rather than from mCipherFactory.
        Cipher ecipher = CipherFactory.createAesEncryptionCipher(key);

        return encrypt(ecipher, data);
    }

    /**
     * Encrypts the given data.
     */
    private byte[] encrypt(byte[] data) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher ecipher = mCipherFactory.createAesEncryptionCipher();

        return encrypt(ecipher, data);
    }

    /**
     * The output layout is IV, then ciphertext. A 16-byte IV and 32 bytes of ciphertext give a
     * 48-byte result. decrypt reads back exactly 16 bytes of IV, so the cipher's IV must be 16
     * bytes long.
     */
    private static byte[] encrypt(Cipher ecipher, byte[] data) throws BadPaddingException, IllegalBlockSizeException {
        // encrypt
        byte[] meat = ecipher.doFinal(data);

        //IV must be written in plain text(!) and may have any value and should be random
        //(its purpose is to randomise encryption, i.e. make same plain text encrypt differently)
        byte[] initVector = ecipher.getIV();

        byte[] result = new byte[initVector.length + meat.length];

        //write IV into beginning of result
        System.arraycopy(initVector, 0, result, 0, initVector.length);

        //write encrypted data after IV
        System.arraycopy(meat, 0, result, initVector.length, meat.length);

        return result;
    }

    /**
     * Decrypts the byte[].
     */
    private static byte[] decrypt(byte[] data, int offset, int length, byte[] key) throws BadPaddingException, InvalidKeyException, IllegalBlockSizeException {
        // A length below 16 makes the meat size negative and throws. The public String callers
        // catch this and return null.
        byte[] initVector = new byte[16];
        byte[] meat = new byte[length - initVector.length];

        prepareInitVector(initVector, data, offset, meat.length, meat);

        Cipher dcipher = CipherFactory.createAesDecryptionCipher(key, initVector);

        // decrypt
        return dcipher.doFinal(meat, 0, meat.length);
    }

    /**
     * Decrypts the byte[].
     */
    private byte[] decrypt(byte[] data, int offset, int length) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // Same layout as the static variant, with the key taken from mCipherFactory.
        byte[] initVector = new byte[16];
        byte[] meat = new byte[length - initVector.length];

        prepareInitVector(initVector, data, offset, meat.length, meat);

        Cipher dcipher = mCipherFactory.createAesDecryptionCipher(initVector);

        // decrypt
        return dcipher.doFinal(meat, 0, meat.length);
    }

    /**
     * The IV is embedded at the beginning of the data; the encrypted data follows it.
     * @param data whole input data buffer
     */
    private static void prepareInitVector(byte[] initVector, byte[] data, int offset, int meatLen, byte[] meat) {
        // Copies data[offset, offset + 16) into initVector and the next meatLen bytes into meat.
        // data must hold at least offset + 16 + meatLen bytes.
        System.arraycopy(data, offset, initVector, 0, initVector.length);

        int meatOffset = offset + initVector.length;
        System.arraycopy(data, meatOffset, meat, 0, meatLen);
    }
}
