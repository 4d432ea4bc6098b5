/*
 * Keeps one lazily created analytics tracker for the whole process and sends the three sync
 * outcome events through it; EventAnalyticsDataSink sends through the same tracker and uses the
 * same category.
 */
package org.aldevan.taro.application.analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.aldevan.taro.application.Taro;

/**
 * Sends the sync outcome events to the analytics service.
 */
public final class AnalyticsSupervisor {

    /**
     * The app's analytics property.
     */
    private static final String TRACKING_ID = "UA-00000000-1";

    public static final String SYNC_CATEGORY = "Sync";

    /**
     * Created on the first call to getTracker() and then kept for the life of the process.
     */
    private static Tracker sTracker;

    private AnalyticsSupervisor() {
    }

    /**
     * synchronized so that two threads asking at the same moment cannot each create a tracker.
     */
    public static synchronized Tracker getTracker() {
        if (sTracker == null) {
            sTracker = GoogleAnalytics.getInstance(Taro.getInstance()).newTracker(TRACKING_ID);
        }
        return sTracker;
    }

    /**
     * Counts the surveys a sync uploaded; nothing is sent for none.
     */
    public static void superviseSurveysSentTracking(long numberOfSurveys) {
        // A sync that uploaded 0 surveys sends no event, so the counts come only from syncs that
        // sent something.
        if (numberOfSurveys > 0) {
            getTracker().send(new HitBuilders.EventBuilder().setCategory(SYNC_CATEGORY)
                    .setAction("Surveys sent").setValue(numberOfSurveys).build());
        }
    }

    public static void superviseSyncSuccessfulTracking() {
        getTracker().send(new HitBuilders.EventBuilder().setCategory(SYNC_CATEGORY)
                .setAction("Sync successful").build());
    }

    public static void superviseSyncUnsuccessfulTracking(boolean interruptedByUser) {
        getTracker().send(new HitBuilders.EventBuilder().setCategory(SYNC_CATEGORY)
                .setAction(interruptedByUser ? "Sync cancelled by user" : "Sync unsuccessful").build());
    }
}
