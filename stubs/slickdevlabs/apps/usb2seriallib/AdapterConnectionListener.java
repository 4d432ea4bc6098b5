/*
 * Stand-in for the listener interface of the SlickDevLabs USB2Serial library, the proprietary
 * driver of the USB-serial adapter that the MACH 1 receipt printer hangs on. The library can't be
 * had here; this is a plain stand-in with the members the app calls (see SlickUSB2Serial).
 */
package slickdevlabs.apps.usb2seriallib;

/**
 * Told by SlickUSB2Serial how a connection attempt ended.
 */
public interface AdapterConnectionListener {

    void onAdapterConnectionError(int errorID, String errorDesc);

    void onAdapterConnected(USB2SerialAdapter adapter);
}
