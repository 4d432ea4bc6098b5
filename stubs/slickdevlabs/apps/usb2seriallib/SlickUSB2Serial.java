/*
 * Stand-in for SlickUSB2Serial of the SlickDevLabs USB2Serial library, the proprietary driver of
 * the USB-serial adapter of the MACH 1 receipt printer, a device. Plain stand-in: the printer's
 * adapter counts as plugged in, so autoConnect hands it to the listener at once. See
 * USB2SerialAdapter for how it answers and what it keeps.
 */
package slickdevlabs.apps.usb2seriallib;

import android.content.Context;

/**
 * Finds and connects USB-serial adapters.
 */
public final class SlickUSB2Serial {

    private static final USB2SerialAdapter sAdapter = new USB2SerialAdapter(0);

    private SlickUSB2Serial() {
    }

    public static void initialize(Context context) {
    }

    public static void setPollingInterval(int pollingInterval) {
    }

    public static void autoConnect(AdapterConnectionListener listener) {
        listener.onAdapterConnected(sAdapter);
    }

    public static void connectProlific(AdapterConnectionListener listener) {
        listener.onAdapterConnected(sAdapter);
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
