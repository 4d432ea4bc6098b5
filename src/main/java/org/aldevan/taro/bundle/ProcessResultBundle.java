/*
 * Starts with an empty error list and every flag false. The running process fills it through
 * one-way setters that can only turn a flag on, and readers query it afterwards. The error list is
 * kept by reference rather than copied, so it can still grow after it is handed over. Only the
 * download URL can be set to any value, including null.
 */
package org.aldevan.taro.bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.model.errors.ResponseError;

/**
 * The result of a sync, re-download or sign-out: its errors and flags. It is handed to the screens
 * in broadcasts and notifications and saved as the last sync result.
 */
public class ProcessResultBundle implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, so a result with no errors reports none. putSyncErrors may still replace the
     * list with null.
     */
    private List<ResponseError> mSyncErrors = new ArrayList<ResponseError>();
    private boolean mAuthenticationError;
    private boolean mAppUpdateAvailable;
    private boolean mAppDowngradeRequired;
    private String mAppUpdateDownloadUrl;
    private boolean mSyncInterrupted;
    private boolean mSyncInterruptedByUser;
    private boolean mRedownloaded;

    /**
     * Keeps the list itself, so errors the process adds later are part of the result.
     */
    public void putSyncErrors(List<ResponseError> syncErrors) {
        // There is no copy and no null check, so null is stored as given; hasSyncErrors treats
        // null as no errors.
        mSyncErrors = syncErrors;
    }

    public List<ResponseError> getSyncErrors() {
        return mSyncErrors;
    }

    public boolean hasSyncErrors() {
        return mSyncErrors != null && !mSyncErrors.isEmpty();
    }

    public boolean isAuthenticationError() {
        return mAuthenticationError;
    }

    /**
     * No flag can go back to false, so a fresh bundle is needed for each run that must start
     * clean.
     */
    public void setAuthenticationError() {
        mAuthenticationError = true;
    }

    public boolean isAppUpdateAvailable() {
        return mAppUpdateAvailable;
    }

    public void setAppUpdateAvailable() {
        mAppUpdateAvailable = true;
    }

    public boolean isAppDowngradeRequired() {
        return mAppDowngradeRequired;
    }

    public void setAppDowngradeRequired() {
        mAppDowngradeRequired = true;
    }

    public String getAppUpdateDownloadUrl() {
        return mAppUpdateDownloadUrl;
    }

    public void setAppUpdateDownloadUrl(String appUpdateDownloadUrl) {
        mAppUpdateDownloadUrl = appUpdateDownloadUrl;
    }

    public boolean isSyncInterrupted() {
        return mSyncInterrupted;
    }

    public void setSyncInterrupted() {
        mSyncInterrupted = true;
    }

    public boolean isSyncInterruptedByUser() {
        return mSyncInterruptedByUser;
    }

    public void setSyncInterruptedByUser() {
        mSyncInterruptedByUser = true;
    }

    public boolean isRedownloaded() {
        return mRedownloaded;
    }

    public void setResultRedownloaded() {
        mRedownloaded = true;
    }
}
