/*
 * Round-trips data through the Encryptor from Security. A file of UTF-8 text is encrypted into a
 * second file and decrypted back byte for byte, and a short string is encrypted and decrypted.
 * Before each decryption, the test asserts that the ciphertext differs from the input, so an
 * encryptor that passed data through unchanged would fail.
 */
package org.syterio.taro.commons.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptorTest {

    @Test
    public void filesAndStringsComeBackFromEncryption() throws Exception {
        Encryptor encryptor = Security.getInstance().getEncryptor();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // The characters outside ASCII become multi-byte UTF-8, so the round trip is compared as
        // bytes, not as text.
        byte[] plain = "instance: 42 \u00d1and\u00fa".getBytes("UTF-8");
        File plainFile = new File(dir, "plain.xml");
        File encryptedFile = new File(dir, "encrypted.xml");
        Files.write(plainFile.toPath(), plain);

        encryptor.encryptFile(encryptedFile, plainFile, false);

        assertFalse(Arrays.equals(plain, Files.readAllBytes(encryptedFile.toPath())));
        assertArrayEquals(plain, encryptor.decryptFileToByteArray(encryptedFile, false));
        String secret = encryptor.encrypt("token");
        assertFalse("token".equals(secret));
        assertEquals("token", encryptor.decrypt(secret));
    }
}
