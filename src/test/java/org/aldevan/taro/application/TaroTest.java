/*
 * Checks under Robolectric that the running application object is the single instance returned by
 * both Taro and Collect, that startup created its root, database, stack trace, log, forms and
 * instances folders, and that startup set the logger and device info, with a missing preference
 * read back as an empty string.
 */
package org.aldevan.taro.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.application.Collect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

@RunWith(RobolectricTestRunner.class)
public class TaroTest {

    @Test
    public void appStartsWithTaroAndItsFoldersAndLogger() {
        Taro taro = (Taro) RuntimeEnvironment.getApplication();
        assertSame(taro, Taro.getInstance());
        assertSame(taro, Collect.getInstance());

        Directory directory = Directory.getInstance();
        // The folder path itself is the assertion message, so a failure names the folder that does
        // not exist.
        for (String dir : new String[]{directory.getTaroRoot(), directory.getDatabasesPath(),
                directory.getStacktracesPath(), directory.getLogsPath(), Collect.FORMS_PATH,
                Collect.INSTANCES_PATH}) {
            assertTrue(dir, new File(dir).isDirectory());
        }
        assertSame(taro.getTaroLogger(), TaroLoggerManager.getLogger());
        assertNotNull(DeviceInfo.get());
        // A key that was never stored must come back as an empty string rather than null.
        assertEquals("", taro.getPreferenceString("missing"));
    }
}
