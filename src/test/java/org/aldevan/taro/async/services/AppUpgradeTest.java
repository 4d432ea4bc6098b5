/*
 * Sets up what an older install leaves behind and checks the whole upgrade from start to finish.
 * The test writes plain preferences that hold a stored lastAppVersionCode and the login's tokens.
 * It also plants legacy log, form and instance files dated before the app started, a legacy
 * metadata database, a plain persistent preference and a forms row that points at legacy paths.
 * The dashboard then sends the app to the upgrade screen, and the test runs the
 * AppUpgradeIntentService that this screen starts. The test then asserts that the files are
 * encrypted and moved, the forms row and preferences are rewritten and the version code is
 * recorded. Last, the same user syncs from the dashboard and the moved instance is still there.
 */
package org.aldevan.taro.async.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.AppUpgradeActivity;
import org.aldevan.taro.activities.DashboardActivity;
import org.aldevan.taro.application.Directory;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.async.LocalBinder;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dao.SyncResultDao;
import org.aldevan.taro.netServices.authorization.AuthorizationManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.database.ODKDBOpenHelper;
import org.raltalor.collect.android.database.contracts.FormsContract.FormsColumns;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.syterio.taro.commons.security.Encryptor;
import org.syterio.taro.commons.security.Security;
import org.syterio.taro.commons.security.SharedPreferencesObfuscationWrapper;

import server.TestServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpgradeTest {

    @Rule
    public final TestServer mServer = new TestServer();

    @Test
    public void dataLeftByAnOlderVersionIsEncryptedAndMovedAndTheSameUserGoesOn() throws Exception {
        Taro taro = Taro.getInstance();
        // The older version kept its preferences in plain text, with the stand-in's tokens.
        assertTrue(new AuthorizationManager().login("agent@example.org", "secret".toCharArray(), mServer.getUrl()).isSuccess());
        // The login stored these tokens; they are copied into the plain legacy preferences so the
        // upgraded app can use them without a new login.
        String accessToken = taro.getSessionToken();
        String refreshToken = taro.getRefreshToken();
        String legacyZipPath = Directory.Legacy.TARO_LEGACY_ROOT + "/TaroWorksFiles.zip";
        // clear() first drops everything the login wrote to the taro file, so only the legacy keys
        // are left; the stored lastAppVersionCode of 22500 is replaced with the running version
        // code by the end of the test.
        taro.getSharedPreferences("taro", 0).edit().clear().putInt("lastAppVersionCode", 22500)
                .putString("url", mServer.getUrl()).putString("username", "agent@example.org")
                .putString("identity_url", "agent@example.org").putString("access_token", accessToken)
                .putString("refresh_token", refreshToken)
                .putString("lastTaroWorksFilesZipArchiveFilePath", legacyZipPath).commit();
        // The legacy files are back-dated to one minute before the app's start time, so they
        // predate this run.
        long beforeStart = taro.getAppStartTime() - 60000;
        legacyFile(Directory.Legacy.LOGS_LEGACY_PATH, "old.log", "log line", beforeStart);
        legacyFile(Directory.Legacy.FORMS_LEGACY_PATH, "visit.xml", "<h:html/>", beforeStart);
        legacyFile(Directory.Legacy.INSTANCES_LEGACY_PATH + "/visit_1", "visit_1.xml", "<data/>", beforeStart);
        // This adds a zero-length file to the legacy instances folder, so the upgrade also meets
        // an empty file.
        legacyFile(Directory.Legacy.INSTANCES_LEGACY_PATH, ".nomedia", "", beforeStart);
        new File(Directory.Legacy.METADATA_LEGACY_PATH).mkdirs();
        // Opening and closing the database creates shared.db in the legacy metadata folder, and
        // the upgrade must carry it to internal database storage.
        SQLiteDatabase.openOrCreateDatabase(new File(Directory.Legacy.METADATA_LEGACY_PATH, "shared.db"), null).close();
        SharedPreferences persistent = taro.getSharedPreferences("taro_persistent", 0);
        persistent.edit().putString("deviceId", "D1").commit();
        ContentValues form = new ContentValues();
        form.put(FormsColumns.DISPLAY_NAME, "Visit");
        form.put(FormsColumns.JR_FORM_ID, "UPGRADE1");
        form.put(FormsColumns.FORM_FILE_PATH, Directory.Legacy.FORMS_LEGACY_PATH + "/visit.xml");
        form.put(FormsColumns.FORM_MEDIA_PATH, Directory.Legacy.FORMS_LEGACY_PATH + "/visit-media");
        form.put(FormsColumns.JRCACHE_FILE_PATH, Directory.Legacy.ODK_LEGACY_ROOT + "/.cache/visit.formdef");
        // The forms row holds legacy paths for the form file, its media and its cache, so the test
        // can check that they are rewritten.
        ODKDBOpenHelper.getInstance().getFormsSQLiteHelper().insert(FormsColumns.CONTENT_URI, form);

        // The launcher sends an upgraded app to the upgrade screen, which starts the upgrade.
        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class).create();
        // Binding to SyncService hands out this built instance's binder, so the dashboard and the
        // later sync both use the same service.
        shadowOf(taro).setComponentNameAndServiceForBindService(new ComponentName(taro, SyncService.class),
                new LocalBinder(sync.get()));
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        // Services that the dashboard started during setup are cleared, so the next started
        // service read below is the one that the upgrade screen starts.
        shadowOf(taro).clearStartedServices();
        Intent upgradeScreen = shadowOf(taro).getNextStartedActivity();
        assertEquals(AppUpgradeActivity.class.getName(), upgradeScreen.getComponent().getClassName());
        ActivityController<AppUpgradeActivity> screen = Robolectric.buildActivity(AppUpgradeActivity.class, upgradeScreen).setup();
        Intent upgrade = shadowOf(taro).getNextStartedService();
        assertEquals(AppUpgradeIntentService.class.getName(), upgrade.getComponent().getClassName());
        // handleIntent runs the upgrade on this thread; idling the main looper then delivers what
        // the upgrade posted, and after that the upgrade screen must be finishing.
        Robolectric.buildIntentService(AppUpgradeIntentService.class, upgrade).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());

        // Files: encrypted, then moved from the legacy folders into the app's own.
        assertFalse(new File(Directory.Legacy.TARO_LEGACY_ROOT).exists());
        assertFalse(new File(Directory.Legacy.ODK_LEGACY_ROOT).exists());
        assertEncrypted("log line", new File(Directory.getInstance().getLogsPath(), "old.log"));
        assertEncrypted("<h:html/>", new File(Collect.FORMS_PATH, "visit.xml"));
        assertEncrypted("<data/>", new File(Collect.INSTANCES_PATH + "/visit_1", "visit_1.xml"));
        // The forms database points at the moved files.
        Cursor cursor = ODKDBOpenHelper.getInstance().getFormsSQLiteHelper().query(FormsColumns.CONTENT_URI,
                new String[]{FormsColumns.FORM_FILE_PATH, FormsColumns.JRCACHE_FILE_PATH}, FormsColumns.JR_FORM_ID + "=?",
                new String[]{"UPGRADE1"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(Collect.FORMS_PATH + "/visit.xml", cursor.getString(0));
        // The cache path is rewritten as well, from the legacy .cache folder to
        // Collect.CACHE_PATH.
        assertEquals(Collect.CACHE_PATH + "/visit.formdef", cursor.getString(1));
        cursor.close();
        // The metadata database went on to internal storage.
        assertTrue(new File(Taro.getAbsoluteDatabasesPath(), "shared.db").isFile());
        assertFalse(new File(Collect.METADATA_PATH).exists());
        // Preferences: only the obfuscated entry is left.
        Encryptor encryptor = Security.getInstance().getEncryptor();
        assertFalse(persistent.contains("deviceId"));
        assertTrue(new SharedPreferencesObfuscationWrapper(persistent, encryptor).contains("deviceId"));
        assertEquals("D1", encryptor.decrypt(persistent.getString(encryptor.encodedHash("deviceId"), null)));

        // Once the upgrade is done, the running version code is stored as the last version code.
        assertEquals(taro.getAppVersionCode(), taro.getLastAppVersionCode());

        // The same user goes on from the dashboard, and the next sync keeps the moved survey.
        dashboard.pause().resume();
        // The server URL is gone from the plain taro file, yet getServerURL still returns it.
        assertFalse(taro.getSharedPreferences("taro", 0).contains("url"));
        assertEquals(mServer.getUrl(), taro.getServerURL());
        assertEquals("agent@example.org", taro.getPreferenceString("username"));
        // The stored zip path now points under the new Taro root instead of the legacy root.
        assertEquals(Directory.getInstance().getTaroRoot() + "/TaroWorksFiles.zip",
                taro.getPreferenceString("lastTaroWorksFilesZipArchiveFilePath"));
        shadowOf(taro).clearStartedServices();
        // The sync button starts SyncService; its intent is handed to the bound instance built
        // earlier, and the test polls that instance until its background work ends.
        dashboard.get().findViewById(R.id.syncButton).performClick();
        sync.withIntent(shadowOf(taro).getNextStartedService()).startCommand(0, 1);
        while (sync.get().isBackgroundProcessRunning()) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The saved sync result has no errors, one published job template arrives, and the moved
        // instance file is still in place after the sync.
        assertFalse(new SyncResultDao().getLastSyncResult().hasSyncErrors());
        assertEquals(1, new JobsDao().getPublishedJobTemplatesList().size());
        assertTrue(new File(Collect.INSTANCES_PATH + "/visit_1", "visit_1.xml").isFile());
    }

    /**
     * Creates the parent folders, writes the text as UTF-8 and back-dates the file; an empty text
     * gives a zero-length file.
     */
    private static void legacyFile(String dir, String name, String text, long lastModified) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        file.setLastModified(lastModified);
    }

    /**
     * Fails for a missing file, for a file still in plain text, and for a file that does not
     * decrypt to exactly the given text.
     */
    private static void assertEncrypted(String plain, File file) throws Exception {
        assertTrue(file.getPath(), file.isFile());
        assertFalse(plain.equals(new String(Files.readAllBytes(file.toPath()), "UTF-8")));
        assertArrayEquals(plain.getBytes("UTF-8"), Security.getInstance().getEncryptor().decryptFileToByteArray(file, false));
    }
}
