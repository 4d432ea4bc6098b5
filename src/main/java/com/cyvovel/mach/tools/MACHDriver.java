package com.cyvovel.mach.tools;

import android.content.Context;
import android.util.Log;

import slickdevlabs.apps.usb2seriallib.USB2SerialAdapter;

/**
 * Talks to the device over a USB-serial adapter and registers itself as the adapter's data
 * listener. Replies land in recievedData, and the send methods poll isDataRecieved to wait for
 * them.
 */
public class MACHDriver  implements USB2SerialAdapter.DataListener {

    private USB2SerialAdapter mSelectedAdapter = null;

    private Context context = null;

    private int adapterID = 0x00;

    protected volatile boolean isDataRecieved = false;

    protected volatile byte[] recievedData = null;

    byte PWR_UP_flag = 0;
    byte df_flag = 0;
    byte ef_flag = 0;
    byte Mode = 0;
    byte[] Sel_EFID = new byte[2];

    String TAG = "mach_driver";

    public MACHDriver(USB2SerialAdapter selectedAdapter, Context context)
    {
        mSelectedAdapter = selectedAdapter;
        mSelectedAdapter.setDataListener(this);
        this.context = context;
    }

    @Override
    public void onDataReceived(int portNumber, byte[] data)
    {
        // Keeps a private copy of the latest reply. A newer reply replaces an older one. The flag
        // is set once the copy is whole, as the send methods poll it from another thread.
        recievedData = new byte[data.length];
        for(int index = 0; index < data.length; index++)
        {
            recievedData[index] = data[index];
        }
        isDataRecieved = true;
    }

    /**
     * Sends a zero-length re-initialize frame (type 0x05, device 0x01) and waits up to 100 ms.
     * Returns the reply from offset 6 on when byte 3 is 0x00. Otherwise it returns a one-byte
     * array holding byte 3, or 0xFF on timeout or interrupt.
     */
    protected byte[] mach_reconnect()
    {
        long timeout = 100;
        // Cleared before sending so that a reply left over from an earlier exchange is not taken
        // as this one's answer.
        isDataRecieved = false;
        byte[] status = new byte[1];
        status[0] = (byte) 0xFF;
        //Re-Initialize the Device
        byte[] dataFrame = new byte[9];
        //Start Packet 0xAD 0xDE
        dataFrame[0] = (byte) 0xAD;
        dataFrame[1] = (byte) 0xDE;
        //Packet Type
        dataFrame[2] = (byte) 0x05;
        //Device Type
        dataFrame[3] = (byte) 0x01;
        //Packet Length low byte
        dataFrame[4] = (byte) 0x00;
        //Packet Length high byte
        dataFrame[5] = (byte) 0x00;
        mSelectedAdapter.sendData(dataFrame);

        long counter = 0;
        // The counter adds up sleep time, not wall-clock time: 100 ms in 10 ms steps is at most 10
        // checks.
        while(counter < timeout)
        {
            if(!isDataRecieved)
            {
                try
                {
                    counter += 10;
                    Thread.sleep(10);
                } catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                    break;
                }
            }
            else
            {
                break;
            }
        }

        if(isDataRecieved)
        {
            this.onDataReceived(adapterID, recievedData);
            if(recievedData[3] == 0x00)
            {
                // The reply must be at least 6 bytes long, or the array size goes negative. For
                // example, a 10-byte reply yields 4 payload bytes (offsets 6 to 9).
                byte[] data = new byte[recievedData.length - 6];
                int sourceIndex = 6;
                int destinationIndex = 0;

                while((sourceIndex < recievedData.length)&(destinationIndex < data.length))
                {
                    data[destinationIndex] = recievedData[sourceIndex];
                    destinationIndex++;
                    sourceIndex++;
                }

                status = data;
            }
            else
            {
                status[0] = recievedData[3];
            }
        }
        else
        {
            //can't wait anymore timing out the application.
            status[0] = (byte) 0xFF;
        }

        return status;
    }

    /**
     * Sends the text with 7 print parameter bytes in 4102-byte frames, then waits up to 80 s for a
     * single reply. Returns 0x00 on success, reply byte 3 on error, or 0xFF on timeout or
     * interrupt. parameter needs at least 7 entries.
     */
    public byte write(byte[] parameter, String text)
    {
        Log.d(TAG, "Print Job Started");
        byte status = (byte)0XFF;

        long timeout = 80000;
        isDataRecieved = false;

        char[] ch = text.toCharArray();

        // change char to byte, new lines become 0x7E
        byte[] data = new byte[ch.length];
        // Only the low byte of each char is kept. For example, 'é' (0x00E9) becomes 0xE9 and '€'
        // (0x20AC) becomes 0xAC.
        for (int i=0; i<data.length; i++) {
              char c = ch[i];
              if (c == '\n') {
                    data[i] = 0x7E;
              }
              else {
                    data[i] = (byte)(c & 0x00FF);
              }
        }


        //Position of the next text byte to send, kept across frames
        int dataIndex = 0;

        int MTU_SIZE = 4088;

        int PACKET_SIZE = 4102;

        //header and print parameters precede the text
        int headerSize = 14;

        //Header start index
        int headerIndex = 0;

        //Loop Index Variable
        int index = 0;

        //Current write position in the frame
        int currentFrameIndexPosition = 0;

        //Device Type
        int deviceTypeIndexPosition = 0;

        //Packet Type
        int packetTypeIndexPosition = 0;

        //Packet Length Indexes
        int packetLengthLowIndexPosition = 0, packetLengthHighIndexPosition = 0;

        //Data Length of the Packet
        int packetLengthLow = 0, packetLengthHigh = 0;

        int frameCount = 0;

        // 4088 bytes of text gives 1 frame and 4089 gives 2. Empty text gives 0 frames, so nothing
        // is sent and the method only waits for a reply.
        frameCount = (data.length/MTU_SIZE) + 1;

        if((data.length % MTU_SIZE) == 0)
        {
            frameCount--;
        }

        //the same frame buffer is reused for every frame
        byte[] dataFrame = new byte[PACKET_SIZE];

        for(int frameIndex = 0; frameIndex < frameCount; frameIndex++)
        {
            //Start Packet 0xED 0xFE
            currentFrameIndexPosition = headerIndex;
            dataFrame[currentFrameIndexPosition] = (byte) 0xED;
            currentFrameIndexPosition++;
            dataFrame[currentFrameIndexPosition] = (byte) 0xFE;

            // This must follow the 0xED 0xFE write because it overwrites the same two bytes. A
            // single-frame job therefore starts with 0xAD 0xDE only.
            if(frameIndex == (frameCount - 1))
            {
                //Last packet starts with 0xAD 0xDE
                currentFrameIndexPosition = headerIndex;
                dataFrame[currentFrameIndexPosition] = (byte) 0xAD;
                currentFrameIndexPosition++;
                dataFrame[currentFrameIndexPosition] = (byte) 0xDE;
            }

            currentFrameIndexPosition++;
            //Packet Type
            packetTypeIndexPosition = currentFrameIndexPosition;
            dataFrame[packetTypeIndexPosition] = (byte) 0x01;
            currentFrameIndexPosition++;
            //Device Type
            deviceTypeIndexPosition = currentFrameIndexPosition;
            dataFrame[deviceTypeIndexPosition] = (byte) 0x03;
            currentFrameIndexPosition++;

            // The length is little-endian and counts the whole text plus 8, in every frame. For
            // example, 300 bytes gives 308 = 0x0134, so low is 0x34 and high is 0x01. Values above
            // 65535 keep only 16 bits.
            packetLengthLow = (data.length + 8) & 0xFF;
            packetLengthHigh = ((data.length + 8) >> 8) & 0xFF;
            //Packet Length
            packetLengthLowIndexPosition = currentFrameIndexPosition;
            dataFrame[packetLengthLowIndexPosition] = (byte) packetLengthLow;
            currentFrameIndexPosition++;
            packetLengthHighIndexPosition = currentFrameIndexPosition;
            dataFrame[packetLengthHighIndexPosition] = (byte) packetLengthHigh;

            currentFrameIndexPosition++;

            //parameter;
            if(frameIndex == 0)
            {
                // Parameters fill offsets 6 to 12 of the first frame only. Offset 13 is never
                // written.
                index = currentFrameIndexPosition;
                for (int parameterIndex = 0; parameterIndex < 7; parameterIndex++)
                {
                    dataFrame[index] =  parameter[parameterIndex];
                    Log.d(TAG, "DataFrame : " + dataFrame[index]);
                    Log.d(TAG, "Parameter : " + parameter[parameterIndex]);
                    index++;
                }
            }

            index = headerSize;

            // Text starts at offset 14, so a full frame carries 4088 text bytes. dataIndex carries
            // over, so the next frame continues where this one stopped. The whole buffer is always
            // sent.
            for (; (index < PACKET_SIZE) && !(dataIndex >= data.length); ) {
                dataFrame[index] =  data[dataIndex];
                dataIndex++;
                index++;
            }

            for(int i = 0; i < dataFrame.length; i++)
            {
                Log.i("Printer_DataFrame", "dataFrame : " + dataFrame[i] + " n: " + i);
            }

            mSelectedAdapter.sendData(dataFrame);
        }

        Log.d(TAG, "Wait Response of " + timeout + " set");

        // One reply is awaited after all frames: 80000 ms in 10 ms steps.
        int counter = 0;
        while(counter < timeout)
        {
            if(!isDataRecieved)
            {
                try
                {
                    Log.d(TAG, "Waiting..." + counter);
                    counter += 10;
                    Thread.sleep(10);
                } catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                    break;
                }
            }
            else
            {
                Log.d(TAG, "Response Packet Received.");
                break;
            }
        }

        if(isDataRecieved)
        {
            onDataReceived(adapterID, recievedData);
            String c = "";
            for(int i= 0; i < recievedData.length; i++)
            {
                c = c + " " + recievedData[i];
            }

            Log.d(TAG, "Packet Recieved : " + c);
            // Byte 3 of the reply is the result code, and 0x00 means success.
            if(recievedData[3] == 0x00)
            {
                Log.d(TAG, "Print JOB OK");
                status = 0x00;
            }
            else
            {
                status = recievedData[3];
                Log.d(TAG, "Not a good response. RC = " + status);
            }
        }
        else
        {
            //can't wait anymore timing out the application.
            Log.d(TAG, "Can't wait anymore. Timed Out from Application");
            status = (byte) 0xFF;
        }

        Log.d(TAG, "Print Job Completed");

        return status;
    }
}
