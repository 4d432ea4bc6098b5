/*
 * Blocks the calling thread while the shared geo location tracker is collecting a fix, so that a
 * threaded operation continues only after tracking ends. operate() does this waiting and always
 * reports success. The wait ends when the tracker calls notifyAll on this registered object as it
 * stops tracking, or when the timeout runs out.
 */
package org.aldevan.taro.async.geolocation;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.async.threads.TaroThread;

/**
 * GeoLocation delayer is used for waiting for any location changes.
 */
public class GeoLocationDelayer implements GeoLocationWaiter, TaroThread.OperationCallback {

    private final String mTag;
    private final TaroLogger mTaroLogger;

    public GeoLocationDelayer(TaroLogger logger, String tag) {
        mTaroLogger = logger;
        mTag = tag;
    }

    @Override
    public boolean operate() {
        waitForLocationToEnd();
        return true;
    }

    @Override
    public void interrupt() {
        // Empty
    }

    @Override
    public void waitForLocationToEnd() {
        GeoLocationTracker geoLocationTracker = Taro.getInstance().getGeoLocationTracker();
        if (geoLocationTracker.isWaitingForLocation()) {
            mTaroLogger.logAction(mTag, "Waiting for geo location");
            // Registration comes before the wait so that the tracker's notifyWaiters can reach
            // this object; the tracker drops it from its list after notifying.
            geoLocationTracker.registerWaiter(this);
            synchronized (this) {
                try {
                    // Timeout in milliseconds from "waitForGpsTime", 60000 by default, so the
                    // thread resumes even if no notify arrives.
                    wait(Taro.getInstance().getTaroSharedPreferences()
                            .getInt("waitForGpsTime", 60000));
                } catch (InterruptedException ex) {
                    mTaroLogger.logAction(mTag, "Waiting for location interrupted.");
                }
            }
        }
    }
}
