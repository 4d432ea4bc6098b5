/*
 * Stand-in for USB2SerialAdapter of the SlickDevLabs USB2Serial library: the USB-serial adapter of
 * the MACH 1 receipt printer, a device. Plain stand-in: it takes each frame, answers the frame that
 * ends a packet (start bytes 0xAD 0xDE) with the status byte 0x00 (OK) that MACHDriver waits for,
 * and keeps a copy of every frame it was sent, so a test can read them.
 */
package slickdevlabs.apps.usb2seriallib;

import java.util.ArrayList;
import java.util.List;

/**
 * One connected adapter; data goes out with sendData and replies come back to the DataListener.
 */
public class USB2SerialAdapter {

    /**
     * Told when the adapter gets data from the device.
     */
    public interface DataListener {
        void onDataReceived(int portNumber, byte[] data);
    }

    private static final byte STATUS_OK = 0x00;

    private final int mPortNumber;
    private final List<byte[]> mSentFrames = new ArrayList<byte[]>();
    private DataListener mDataListener;

    USB2SerialAdapter(int portNumber) {
        mPortNumber = portNumber;
    }

    public void setDataListener(DataListener dataListener) {
        mDataListener = dataListener;
    }

    /**
     * Keeps a copy of the frame (the sender reuses its buffer). A frame starting 0xAD 0xDE is the
     * last of its packet, and the device answers it with a 6-byte reply: the frame's start, packet
     * type and the status byte at offset 3, then a zero payload length.
     */
    public void sendData(byte[] data) {
        mSentFrames.add(data.clone());
        if (data.length >= 2 && data[0] == (byte) 0xAD && data[1] == (byte) 0xDE
                && mDataListener != null) {
            byte[] reply = new byte[]{(byte) 0xAD, (byte) 0xDE, data[2], STATUS_OK, 0x00, 0x00};
            mDataListener.onDataReceived(mPortNumber, reply);
        }
    }

    /**
     * The frames sent so far, oldest first (stand-in only, for tests).
     */
    public List<byte[]> getSentFrames() {
        return mSentFrames;
    }
}
