/*
 * Gson fills the availability flag and the download URL. Neither field carries @Expose, so
 * Expose-only dumps leave out both, and a missing flag reads as false.
 */
package org.aldevan.taro.model.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped answer to the app update check: whether the organization has an app version for the
 * device to use, and where its APK is. The version is read from the APK name in the URL (see
 * AppVersion.getAppVersionNameFromURL).
 */
public class AppUpdateCheckResponse {

    @SerializedName("applicationAvailable")
    private boolean mApplicationAvailable;

    @SerializedName("downloadUrl")
    private String mDownloadUrl;

    public boolean isApplicationAvailable() {
        return mApplicationAvailable;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }
}
