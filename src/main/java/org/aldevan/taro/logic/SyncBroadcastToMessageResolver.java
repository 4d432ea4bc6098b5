/*
 * Maps each progress code broadcast by a sync step to a string resource and returns the localized
 * text through the held Context. The caller passes only the int it received.
 */
package org.aldevan.taro.logic;

import android.content.Context;

import org.aldevan.taro.R;

/**
 * Turns the progress codes that the sync threads broadcast into the text of the progress dialog.
 */
public class SyncBroadcastToMessageResolver {

    /**
     * Used only for getString; holding it keeps this Context alive as long as this object lives.
     */
    private final Context mContext;

    public SyncBroadcastToMessageResolver(Context context) {
        mContext = context;
    }

    /**
     * A code that names no step gives the general "please wait" text.
     */
    public String resolveTextMessage(int messageCode) {
        int resId;
        // 109 and 110 have no case, so they fall through to the default like any other unlisted
        // code.
        switch (messageCode) {
            case 101:
                resId = R.string.sync_checking_app_update;
                break;
            case 102:
                resId = R.string.sync_waiting_for_location;
                break;
            case 103:
                resId = R.string.sync_uploading_surveys;
                break;
            case 104:
                resId = R.string.sync_uploading_jobs;
                break;
            case 105:
                resId = R.string.sync_downloading_jobs;
                break;
            case 106:
                resId = R.string.sync_downloading_forms;
                break;
            case 107:
                resId = R.string.sync_downloading_media;
                break;
            case 108:
                resId = R.string.sync_downloading_performance;
                break;
            case 111:
                resId = R.string.sync_downloading_scoring;
                break;
            case 112:
                resId = R.string.sync_downloading_forms_metadata;
                break;
            case 113:
                resId = R.string.sync_downloading_cascading_selects;
                break;
            // Also covers zero and negative codes, so every int yields some text.
            default:
                resId = R.string.please_wait;
                break;
        }
        // Looked up on each call, so a locale change shows in the next message.
        return mContext.getString(resId);
    }
}
