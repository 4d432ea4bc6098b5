/*
 * Stand-in for SlickUSB2Serial of the SlickDevLabs USB2Serial library, the proprietary driver of
 * the USB-serial adapter of the MACH 1 receipt printer, a device. Plain stand-in: the printer's
 * adapter counts as plugged in, so autoConnect hands it to the listener at once, unless a test has
 * the next attempts end with connection errors. See USB2SerialAdapter for how it answers and what
 * it keeps.
 */
package slickdevlabs.apps.usb2seriallib;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

/**
 * Finds and connects USB-serial adapters.
 */
public final class SlickUSB2Serial {

    private static final USB2SerialAdapter sAdapter = new USB2SerialAdapter(0);
    private static final Queue<Integer> sConnectionErrors = new ArrayDeque<Integer>();

    private SlickUSB2Serial() {
    }

    public static void initialize(Context context) {
    }

    public static void setPollingInterval(int pollingInterval) {
    }

    public static void autoConnect(AdapterConnectionListener listener) {
        connect(listener);
    }

    public static void connectProlific(AdapterConnectionListener listener) {
        connect(listener);
    }

    private static void connect(AdapterConnectionListener listener) {
        Integer errorID = sConnectionErrors.poll();
        if (errorID != null) {
            listener.onAdapterConnectionError(errorID, "Connection error " + errorID);
        } else {
            listener.onAdapterConnected(sAdapter);
        }
    }

    /**
     * The next connection attempts end with these errors, one each, in order (stand-in only, for
     * tests).
     */
    public static void failNextConnections(Integer... errorIDs) {
        sConnectionErrors.addAll(Arrays.asList(errorIDs));
    }

    /**
     * Releases the adapter: it stops handing replies to its listener.
     */
    public static void cleanup(Context context) {
        sAdapter.setDataListener(null);
    }

    /**
     * The printer's adapter (stand-in only, for tests).
     */
    public static USB2SerialAdapter getAdapter() {
        return sAdapter;
    }
}
