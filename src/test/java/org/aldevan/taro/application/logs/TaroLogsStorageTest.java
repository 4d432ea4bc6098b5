/*
 * Exercises the logger's path from a logged entry to the log table and on to an encrypted dump
 * file. Each test marks its entry with a nanoTime-stamped message or tag, so entries left by other
 * tests in the same table cannot match. Every test logs, flushes with saveLogsToDB and then reads
 * the table back through retrieveLogs.
 */
package org.aldevan.taro.application.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.model.TaroLogItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.syterio.taro.commons.security.Security;

@RunWith(RobolectricTestRunner.class)
public class TaroLogsStorageTest {

    @Test
    public void logsStayInTheLogTableUntilDumpedToAnEncryptedFile() throws Exception {
        TaroLogger logger = Taro.getInstance().getTaroLogger();
        String message = "stored log " + System.nanoTime();
        logger.logAction("StorageTest", message);
        // Writes the logged entries to the table that retrieveLogs reads.
        logger.saveLogsToDB();

        TaroLogItem stored = find(logger.retrieveLogs(), message);
        assertEquals("StorageTest", stored.getTag());

        String dumpPath = logger.dumpLogs();
        // The dump must decrypt with the app's own encryptor, and its text must contain the stored
        // message.
        byte[] dump = Security.getInstance().getEncryptor().decryptFileToByteArray(new File(dumpPath), false);
        assertTrue(new String(dump, "UTF-8").contains(message));
        // After the dump the entry is gone from the table, so the lookup returns null.
        assertNull(find(logger.retrieveLogs(), message));
    }

    @Test
    public void anExceptionWithNoMessageIsStoredUnderItsTag() {
        TaroLogger logger = Taro.getInstance().getTaroLogger();
        String tag = "StorageTest " + System.nanoTime();
        // The exception is built with no message, so the stored entry is found by its tag alone.
        logger.logException(tag, new NullPointerException());
        logger.saveLogsToDB();

        boolean stored = false;
        for (TaroLogItem log : logger.retrieveLogs()) {
            stored |= tag.equals(log.getTag());
        }
        assertTrue(stored);
    }

    /**
     * Returns the first log whose message equals the given text, or null when none does; message
     * is the receiver of equals, so a log with a null message is simply skipped.
     */
    private static TaroLogItem find(List<TaroLogItem> logs, String message) {
        for (TaroLogItem log : logs) {
            if (message.equals(log.getMessage())) {
                return log;
            }
        }
        return null;
    }
}
