/*
 * Drives the app update against the TestServer rule. A sync's update check reads the served
 * appupdate.json, and the download handler then starts DownloadAppUpdateIntentService. The outcome
 * shows as a started installer activity and as a notification posted under id 80015. The success
 * test serves a copy of a known APK under the newer name and compares bytes, while the failure
 * test asks for a path that has no file. The download helper builds the intent service itself and
 * idles only its worker looper, so the download has finished when the helper returns.
 */
package org.aldevan.taro.async.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.appupgrade.NewAppVersionDownloadHandler;
import org.aldevan.taro.async.threads.SyncThread;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.netServices.authorization.AuthorizationManager;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.TestServer;

/**
 * The app update: the sync's update check against the server stand-in, the APK download and the
 * installer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateDownloadTest {

    /**
     * Server path of the APK; the expected download URL is the server's URL with this path
     * appended.
     */
    private static final String APK_PATH = "/services/apexrest/taroworks/apk/TaroWorks-9.0.apk";

    @Rule
    public final TestServer mServer = new TestServer();

    private final Taro mTaro = Taro.getInstance();

    @Test
    public void anUpdateCheckThatFindsANewerVersionDownloadsTheApkAndStartsTheInstaller() throws Exception {
        // The served JSON holds a {baseUrl} placeholder, and the assertion on the result's URL
        // shows it comes back as the server's real URL.
        Files.write(mServer.file("appupdate.json").toPath(),
                ("{\"applicationAvailable\": true, \"downloadUrl\": \"{baseUrl}" + APK_PATH + "\"}").getBytes("UTF-8"));
        File servedApk = mServer.file("apk/TaroWorks-9.0.apk");
        FileUtils.copyFile(mServer.file("apk/TaroWorks-1.0.apk"), servedApk);
        // The sync runs as a signed-in user, so the login must succeed before the thread starts.
        assertTrue(new AuthorizationManager().login("agent@example.org", "secret".toCharArray(), mServer.getUrl()).isSuccess());

        // The sync's first step is the update check; code 9 says an update is required.
        final List<ProcessResultBundle> results = new ArrayList<ProcessResultBundle>();
        // The handler is bound to the main looper, so messages the sync thread sends wait there
        // until that looper is idled.
        SyncThread sync = new SyncThread(null, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 9) {
                    // The result bundle is read under the key threadResultKey, and messages with
                    // any other code are ignored.
                    results.add((ProcessResultBundle) message.getData().getSerializable("threadResultKey"));
                }
            }
        });
        sync.start();
        // join only waits for the thread; its messages reach handleMessage when the main looper is
        // idled on the next line.
        sync.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one code 9 message means the update check reported one required update.
        assertEquals(1, results.size());
        assertEquals(mServer.getUrl() + APK_PATH, results.get(0).getAppUpdateDownloadUrl());

        download(results.get(0).getAppUpdateDownloadUrl());

        // The installer is the next activity the application started: an ACTION_VIEW intent with
        // the APK MIME type whose data points at the downloaded file.
        Intent installer = shadowOf(mTaro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Byte equality with the served copy shows that the installer opens the complete download.
        assertArrayEquals(Files.readAllBytes(servedApk.toPath()),
                Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
        assertEquals(mTaro.getString(R.string.notification_taro_works_update_available),
                resultNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aFailedDownloadShowsTheErrorNotification() throws Exception {
        // The stand-in has no such APK, so it answers 404 with a JSON body.
        download(mServer.getUrl() + APK_PATH);

        // With the 404 answer no installer activity is started at all.
        assertNull(shadowOf(mTaro).getNextStartedActivity());
        assertEquals(mTaro.getString(R.string.notification_taro_works_update_download_error),
                resultNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * Starts the download as the update dialog does, and waits for the service's worker thread.
     */
    private void download(String url) {
        // The handler only starts the service; its intent is then taken from the shadow
        // application and handed to a service built here.
        new NewAppVersionDownloadHandler().download(mTaro, url);
        Intent intent = shadowOf(mTaro).getNextStartedService();
        DownloadAppUpdateIntentService service = Robolectric.buildIntentService(DownloadAppUpdateIntentService.class, intent)
                .create().get();
        // onStartCommand queues the intent for the IntentService worker thread, and the loop finds
        // that thread by the name it carries, then idles it until the download has run.
        service.onStartCommand(intent, 0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[DownloadAppUpdateIntentService]")) {
                shadowOf(looper).idle();
            }
        }
    }

    private Notification resultNotification() {
        // Both tests read the notification posted under id 80015, whether it reports the update or
        // the download error.
        NotificationManager manager = (NotificationManager) mTaro.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(80015);
    }
}
