/*
 * Covers the settings screens: signing out through the logout service, the clear-logs and
 * clear-backup screens that show sizes and delete old files, and sending the logs as a zip. Before
 * each test the logout service is created and registered for binding with
 * LauncherTest.bindService; it is started by hand from the intent the app queued. The write helper
 * makes files of a chosen length and age, so both the size text and the deletion of old files can
 * be checked. Asynchronous steps are awaited with LauncherTest.waitUntil.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.aldevan.taro.activities.LauncherTest.bindService;
import static org.aldevan.taro.activities.LauncherTest.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Directory;
import org.aldevan.taro.application.logs.TaroLogsManager;
import org.aldevan.taro.async.services.LogoutService;
import org.aldevan.taro.netServices.authorization.AuthorizationManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.TestServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms, used to backdate files that the clear buttons are
     * expected to delete.
     */
    private static final long EIGHT_DAYS = 8L * 24 * 60 * 60 * 1000;

    private Application mApp;
    private ServiceController<LogoutService> mLogoutService;

    @Before
    public void bindTheLogoutService() {
        mApp = RuntimeEnvironment.getApplication();
        mLogoutService = bindService(LogoutService.class);
    }

    @Test
    public void settingsSignOut() throws IOException {
        // Started by hand instead of as a rule, so only this test has a server; the finally block
        // stops it even when an assertion fails.
        TestServer server = TestServer.start();
        try {
            // Signs in directly through AuthorizationManager, so the settings screen opens for a
            // signed-in user.
            assertTrue(new AuthorizationManager().login("agent@example.org", "secret".toCharArray(), server.getUrl()).isSuccess());
            SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);

            // Cleared so that the next started service taken below is the one the sign-out click
            // requested.
            shadowOf(mApp).clearStartedServices();
            settings.findViewById(R.id.signOutButton).performClick();
            // Delivers that intent to the bound instance; the logout runs only through this
            // startCommand.
            mLogoutService.withIntent(shadowOf(mApp).getNextStartedService()).startCommand(0, 1);
            // The settings screen finishes once the logout completes and its result has passed
            // through the main looper.
            waitUntil(settings::isFinishing);

            assertFalse(new AuthorizationManager().isUserLoggedIn());
            assertEquals(DashboardActivity.class.getName(),
                    shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void clearLogsAndClearBackupScreensShowSizesAndClearOldFiles() throws IOException {
        // 2 << 20 = 2,097,152 bytes, which the screen shows as "2 MB ".
        File oldLog = write(new File(Directory.getInstance().getLogsPath(), "old_log.txt"), 2 << 20, EIGHT_DAYS);
        ClearLogsActivity clearLogs = Robolectric.setupActivity(ClearLogsActivity.class);
        assertTrue(text(clearLogs, R.id.logSize).startsWith("2 MB "));

        clearLogs.findViewById(R.id.clearLogsButton).performClick();
        assertFalse(oldLog.exists());
        // The expected text is formatted with the logs size read after the clear, not with the
        // size before it.
        assertEquals(clearLogs.getString(R.string.logs_cleared_info, new TaroLogsManager().getLogsSize()),
                clearLogs.getCurrentDialog().getTextView().getText().toString());

        File backups = new File(mApp.getFilesDir(), "instances_backup");
        // Each backup sits in its own folder under instances_backup in the app's files directory;
        // this one is 2 MB and eight days old.
        File oldBackup = write(new File(backups, "Farm Visit_1/Farm Visit_1.xml"), 2 << 20, EIGHT_DAYS);
        // 3 << 10 = 3072 bytes with age 0, so it stays and is the only size left after clearing.
        File newBackup = write(new File(backups, "Farm Visit_2/Farm Visit_2.xml"), 3 << 10, 0);
        ClearBackupActivity clearBackup = Robolectric.setupActivity(ClearBackupActivity.class);
        // The total is 2,097,152 + 3072 = 2,100,224 bytes, shown as whole MB followed by the
        // remaining kB, each part ending in a space.
        assertEquals("2 MB 3 kB ", text(clearBackup, R.id.backupSize));

        clearBackup.findViewById(R.id.clearBackupButton).performClick();
        assertFalse(oldBackup.exists());
        assertTrue(newBackup.exists());
        // Only the 3 kB backup is left, so the dialog reports "3 kB ".
        assertEquals(clearBackup.getString(R.string.backup_cleared_info, "3 kB "),
                clearBackup.getCurrentDialog().getTextView().getText().toString());
    }

    @Test
    public void theZipHoldsTheLogs() throws IOException {
        // Empties the logs folder, so any logs/ entry found later was written after this point.
        for (File file : new File(Directory.getInstance().getLogsPath()).listFiles()) {
            file.delete();
        }
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);

        settings.findViewById(R.id.sendLogsButton).performClick();
        // The zip is built off the main thread; the send intent is started only once it is ready.
        waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);

        // The started intent carries the actual send intent in its EXTRA_INTENT extra.
        Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared file, under the provider's root (the Taro folder).
        Uri archive = send.getParcelableExtra(Intent.EXTRA_STREAM);
        ZipInputStream zip = new ZipInputStream(new FileInputStream(
                new File(Directory.getInstance().getTaroRoot(), archive.getLastPathSegment())));
        boolean holdsALog = false;
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            // One entry under logs/ is enough, but the loop still reads every entry.
            holdsALog |= entry.getName().startsWith("logs/");
        }
        zip.close();
        assertTrue(holdsALog);
    }

    private static File write(File file, int size, long age) throws IOException {
        // Parent folders are created because the backup paths contain per-instance folders.
        file.getParentFile().mkdirs();
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        // setLength makes a file of exactly size bytes without writing any content.
        out.setLength(size);
        out.close();
        // Backdates the modification time by age milliseconds; an age of 0 leaves the file
        // current.
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    private static String text(TaroActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
