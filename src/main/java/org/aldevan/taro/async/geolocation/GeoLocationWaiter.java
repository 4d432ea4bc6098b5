package org.aldevan.taro.async.geolocation;

/**
 * Something that waits until {@link GeoLocationTracker} stops tracking. The tracker wakes it with
 * notifyAll on the waiter object itself.
 */
public interface GeoLocationWaiter {

    /**
     * Blocks until the location tracking in progress ends, if any.
     */
    void waitForLocationToEnd();
}
