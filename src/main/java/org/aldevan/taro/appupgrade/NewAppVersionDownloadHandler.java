/*
 * Logs the update URL and starts the download service with that URL as the intent data. The call
 * returns at once; the download itself runs in the service, and its outcome is not reported back
 * here.
 */
package org.aldevan.taro.appupgrade;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.async.services.DownloadAppUpdateIntentService;

/**
 * Starts the download of a new app version. The download runs in DownloadAppUpdateIntentService,
 * which reads the APK URL from the intent's data.
 */
public class NewAppVersionDownloadHandler {

    private static final String TAG = NewAppVersionDownloadHandler.class.getSimpleName();

    public void download(Context context, String appDownloadUrl) {
        Taro.getInstance().getTaroLogger().logAction(TAG, "Starting app update download from " + appDownloadUrl);

        Intent intent = new Intent(context, DownloadAppUpdateIntentService.class);
        intent.setData(Uri.parse(appDownloadUrl));
        context.startService(intent);
    }
}
