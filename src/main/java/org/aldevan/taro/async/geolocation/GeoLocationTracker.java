/*
 * Gets location fixes from the Android LocationManager and writes them into database rows on
 * request. A caller queues a row description with setLocationToDatabaseWhenLocationIsReady, which
 * starts listening with this object at a zero time interval. Either the first fix that arrives
 * while requests are pending, or a Timer task that fires after the wait time, calls
 * stopTrackingLocation. That method writes the latest location into every queued row, wakes
 * registered waiters and resets tracking. A second listener, registered in the constructor, keeps
 * mLastKnownLocation updated at the configured interval, so a request that times out still has a
 * value to save.
 */
package org.aldevan.taro.async.geolocation;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.TaroDBOpenHelper;

/**
 * Custom solution for notification on geo location changes.
 */
public class GeoLocationTracker implements LocationListener {

    private static final String TAG = GeoLocationTracker.class.getName();

    /**
     * Milliseconds before TimerTaskHelper forces tracking to stop; read from "waitForGpsTime",
     * 30000 by default.
     */
    private int mWaitForLocationTime;
    private boolean mDontTrack;
    /**
     * Set only by checkForLocationProviders, which sets these flags to true but never back to
     * false.
     */
    private boolean mGPSOn;
    private boolean mNetworkOn;
    /**
     * Passed as the minimum distance argument of requestLocationUpdates; "gpsAccuracy" defaults to
     * 20.
     */
    private int mLocationAccuracy;
    /**
     * Minimum time in milliseconds for the constructor's background listener; the default 900000
     * is fifteen minutes.
     */
    private int mLocationUpdatesInterval;
    /**
     * True from a successful startTrackingLocation until stopTrackingLocation; exposed through
     * isWaitingForLocation.
     */
    private boolean mTracking;
    private Location mLastKnownLocation;
    private String mLocationProvider;
    private LocationManager mLocationManager;
    private Timer mTimer;
    /**
     * Pending row updates; equal requests are added only once, using GeoLocationDBHelper.equals.
     */
    private LinkedList<GeoLocationDBHelper> mQueue;
    private ArrayList<GeoLocationWaiter> mGeoLocationWaiters;

    /**
     * Creates new instance and starts listening for location changed.
     *
     * @param context under some  context.
     */
    public GeoLocationTracker(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mQueue = new LinkedList<GeoLocationDBHelper>();

        SharedPreferences sharedPreferences = Taro.getInstance().getTaroSharedPreferences();

        mLocationAccuracy = sharedPreferences.getInt("gpsAccuracy", 20);
        mLocationUpdatesInterval = sharedPreferences.getInt("gpsUpdatesInterval", 900000);
        mWaitForLocationTime = sharedPreferences.getInt("waitForGpsTime", 30000);

        // Must run before requestLocationUpdates so that mLocationProvider is set.
        checkForLocationProviders();

        // Background listener that only refreshes mLastKnownLocation; it is never removed by
        // stopTrackingLocation.
        mLocationManager.requestLocationUpdates(mLocationProvider, mLocationUpdatesInterval,
                mLocationAccuracy, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                mLastKnownLocation = location;
                Taro.getInstance().getTaroLogger()
                        .logAction(TAG, "Received new location point. Saving it as new last known location.");
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }
        });

        mTimer = new Timer();
        // Falls back to an empty Location so that getLocationString is never given null.
        mLastKnownLocation = mLocationManager.getLastKnownLocation(mLocationProvider) == null
                             ? new Location("")
                             : mLocationManager.getLastKnownLocation(mLocationProvider);
        mGeoLocationWaiters = new ArrayList<GeoLocationWaiter>();
    }

    /**
     * Registers a task that is waiting for location to be provided.
     *
     * @param waiter task to be registered to wait.
     */
    public synchronized void registerWaiter(GeoLocationWaiter waiter) {
        mGeoLocationWaiters.add(waiter);
    }

    /**
     * Checks and sets if location providers are enabled.
     */
    public final void checkForLocationProviders() {
        // Passing true returns only the enabled providers.
        List<String> providers = mLocationManager.getProviders(true);
        for (String provider : providers) {
            if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                mGPSOn = true;
            }

            if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                mNetworkOn = true;
            }
        }
        // GPS is preferred; NETWORK_PROVIDER is chosen even when it is off too, in which case
        // isLocationProviderEnabled returns false.
        mLocationProvider = mGPSOn ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    /**
     * Checks if location providers are enabled.
     *
     * @return true if tracker is able to start tracking location.
     */
    public boolean isLocationProviderEnabled() {
        return mGPSOn || mNetworkOn;
    }

    public boolean isDontTrack() {
        return mDontTrack;
    }

    public void setDontTrack(boolean dontTrack) {
        mDontTrack = dontTrack;
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastKnownLocation = location;
        Taro.getInstance().getTaroLogger().logAction(TAG, "Received new location point");
        // Tracking stops on the first fix only when requests are pending; otherwise
        // TimerTaskHelper ends it.
        if (!mQueue.isEmpty()) {
            Taro.getInstance().getTaroLogger().logAction(TAG, "Queue is not empty. Saving location to database");
            stopTrackingLocation();
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        // Empty
    }

    @Override
    public void onProviderEnabled(String s) {
        // Empty
    }

    @Override
    public void onProviderDisabled(String s) {
        // Empty
    }

    /**
     * Sets request to save location to database. Starts tracking location if needed.
     *
     * @param contentUri uri which represents place in application database.
     * @param where string selection.
     * @param whereArgs selection arguments.
     * @param whereTo database column to where write location.
     */
    public synchronized void setLocationToDatabaseWhenLocationIsReady(Uri contentUri, String where, String[] whereArgs, String whereTo) {
        // The helper clones whereArgs, so a null whereArgs throws NullPointerException here.
        GeoLocationDBHelper geoLocationDBHelper = new GeoLocationDBHelper(contentUri, where, whereArgs, whereTo);

        try {
            // Starting comes before enqueuing so that a missing provider throws first; the request
            // is then written at once with an empty Location, giving the column "0.0 0.0 0.0 0.0
            // 0".
            if (!mTracking) {
                startTrackingLocation();
            }

            if (!mQueue.contains(geoLocationDBHelper)) {
                mQueue.add(geoLocationDBHelper);
                Taro.getInstance().getTaroLogger().logAction(TAG, "Adding save location to DB request.");
            }
        } catch (IllegalStateException ex) {
            saveLocationToDB(new Location(""), geoLocationDBHelper);
        }
    }

    /**
     * Clears the queue of the request to save the location to database.
     */
    public void clearDBSaveRequests() {
        // Swaps in an empty queue, so the stop that follows writes nothing but still wakes the
        // waiters.
        mQueue = new LinkedList<GeoLocationDBHelper>();
        stopTrackingLocation();
    }

    /**
     * Checks if any point is being tracked.
     *
     * @return condition.
     */
    public boolean isWaitingForLocation() {
        return mTracking;
    }

    private void startTrackingLocation() {
        // Re-reads the providers because they may have been enabled since construction.
        checkForLocationProviders();
        if (mGPSOn || mNetworkOn) {
            // One-shot timeout; TimerTaskHelper then calls stopTrackingLocation on the Timer's own
            // thread.
            mTimer.schedule(new TimerTaskHelper(), mWaitForLocationTime);
            // A minimum time of 0 asks for fixes as often as the provider gives them.
            mLocationManager.requestLocationUpdates(mLocationProvider, 0, mLocationAccuracy, this);
            Taro.getInstance().getTaroLogger().logAction(TAG, "Started tracking location");
            mTracking = true;
        } else {
            // Caught by setLocationToDatabaseWhenLocationIsReady, which saves an empty location
            // instead.
            throw new IllegalStateException("Location providers aren't enabled. Can not track location.");
        }
    }

    private synchronized void stopTrackingLocation() {
        // Removes only this object's listener; the constructor's listener keeps updating
        // mLastKnownLocation.
        mLocationManager.removeUpdates(this);

        // Each queued row gets the same location string; for example, three pending requests
        // receive three identical values.
        if (mLastKnownLocation != null && !mQueue.isEmpty()) {
            for (int i = 0; i < mQueue.size(); i++) {
                saveLocationToDB(mLastKnownLocation, i);
            }
            mQueue.clear();
        }

        // Waiters are woken only after the rows are written.
        notifyWaiters();
        mTracking = false;
        Taro.getInstance().getTaroLogger().logAction(TAG, "Stopped tracking location");

        // A cancelled Timer cannot schedule again and would throw IllegalStateException, so a
        // fresh one is created for the next startTrackingLocation.
        mTimer.cancel();
        mTimer = new Timer();
    }

    private void notifyWaiters() {
        Taro.getInstance().getTaroLogger().logAction(TAG, "Notifying watchers");
        for (GeoLocationWaiter waiter : mGeoLocationWaiters) {
            // notifyAll must be called while holding the waiter's monitor, or it throws
            // IllegalMonitorStateException.
            synchronized (waiter) {
                waiter.notifyAll();
            }
        }

        mGeoLocationWaiters.clear();
    }

    private void saveLocationToDB(Location location, int i) {
        saveLocationToDB(location, mQueue.get(i));
    }

    private void saveLocationToDB(Location location, GeoLocationDBHelper geoLocationDBHelper) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(geoLocationDBHelper.whereTo, getLocationString(location));
        Taro.getInstance().getTaroLogger().logAction(TAG, "Saving location.");

        // Updates the rows matched by the request's selection, setting only the whereTo column.
        TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper()
                .update(geoLocationDBHelper.contentUri, contentValues, geoLocationDBHelper.where,
                        geoLocationDBHelper.whereArgs);
    }

    private String getLocationString(Location location) {
        // Space-separated longitude, latitude, altitude, accuracy and fix time in milliseconds.
        return String.format("%s %s %s %s %s", location.getLongitude(), location.getLatitude(),
                location.getAltitude(), location.getAccuracy(), location.getTime());
    }

    /**
     * Scheduled once per tracking session with the wait time as its delay.
     */
    private final class TimerTaskHelper extends TimerTask {

        @Override
        public void run() {
            Taro.getInstance().getTaroLogger().logAction(TAG,
                    "Waiting for providing location cancelled. Saving last known location to database.");
            stopTrackingLocation();
        }
    }

    /**
     * Immutable description of one row update; equals and hashCode cover all four fields, so
     * mQueue.contains can detect duplicates.
     */
    private final class GeoLocationDBHelper {

        private final Uri contentUri;
        private final String where;
        private final String[] whereArgs;
        private final String whereTo;

        private GeoLocationDBHelper(Uri contentUri, String where, String[] whereArgs, String whereTo) {
            this.contentUri = contentUri;
            this.where = where;
            // The copy keeps later changes to the caller's array out of the queued key.
            this.whereArgs = whereArgs.clone();
            this.whereTo = whereTo;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            GeoLocationDBHelper that = (GeoLocationDBHelper) o;

            if (!contentUri.equals(that.contentUri)) {
                return false;
            }
            if (!where.equals(that.where)) {
                return false;
            }
            // Compares array contents, not references, so two separately built argument arrays
            // with the same strings match.
            if (!Arrays.equals(whereArgs, that.whereArgs)) {
                return false;
            }
            if (!whereTo.equals(that.whereTo)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the field hashes with the usual multiplier 31, consistent with equals.
            int result = contentUri.hashCode();
            result = 31 * result + where.hashCode();
            result = 31 * result + Arrays.hashCode(whereArgs);
            result = 31 * result + whereTo.hashCode();
            return result;
        }
    }
}
