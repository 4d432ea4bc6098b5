/*
 * Gives the API net services a shared constructor path and a connectivity check. The no-argument
 * constructor wires in the decorated agent from WebAgent.newWebAgent, and the other constructor
 * accepts an agent from the caller. The check polls the Android ConnectivityManager obtained
 * through the application instance. It sleeps on the calling thread between polls, so a caller can
 * wait up to attempts minus one seconds.
 */
package org.aldevan.taro.netServices;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.network.WebAgent;

/**
 * Base of the net services that talk to the app's API, and the check for a network connection.
 */
public class NetService extends AbstractNetService {

    private static final String TAG = NetService.class.getSimpleName();

    /**
     * Wait between two connectivity checks.
     */
    private static final long CONNECTION_CHECK_INTERVAL = 1000;

    public NetService() {
        this(WebAgent.newWebAgent());
    }

    public NetService(WebAgent webAgent) {
        super(webAgent);
    }

    /**
     * Asks the system for a connected network up to the given number of times, waiting
     * {@link #CONNECTION_CHECK_INTERVAL} ms between the checks.
     */
    public boolean isInternetConnectionAvailable(int attempts) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) Taro.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Example: with attempts 3 and no network, it checks three times and sleeps twice, about 2
        // s in total. With attempts of 0 or less, the loop is skipped and the result is false.
        for (int attempt = 1; attempt <= attempts; attempt++) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
            mTaroLogger.logAction(TAG, "No network connection (check " + attempt + " of " + attempts + ").");
            // There is no sleep after the last check, because its result is final.
            if (attempt < attempts) {
                try {
                    Thread.sleep(CONNECTION_CHECK_INTERVAL);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see it, then gives up
                    // instead of checking again.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }
}
