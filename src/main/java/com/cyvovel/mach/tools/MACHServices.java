/*
 * Connects to a USB-serial adapter through SlickUSB2Serial and sends formatted text to the
 * attached device through a MACHDriver. mach_connect registers a listener whose callbacks record
 * the selected adapter, create the driver and send it a re-initialize frame, then reads the two
 * connection flags to pick a return code. print_text packs its options into a parameter array and
 * relies on the driver built in that callback, so it needs a prior successful connection.
 * mach_release clears the flags and the selected adapter, which isMachActive checks.
 */
package com.cyvovel.mach.tools;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import slickdevlabs.apps.usb2seriallib.AdapterConnectionListener;
import slickdevlabs.apps.usb2seriallib.SlickUSB2Serial;
import slickdevlabs.apps.usb2seriallib.USB2SerialAdapter;

public class MACHServices
{
	static boolean isPSCInitialized = false;
	static boolean isSSCInitialized = false;

	private USB2SerialAdapter mSelectedAdapter;
	private ArrayList<USB2SerialAdapter> mDeviceAdapters;
	private ArrayList<String> mDeviceOutputs;
	boolean isAdapterConnected = false;
	boolean isAdapterPuggedIn = false;

	private MACHDriver peripheralAPI;

	Context context = null;

	String TAG = "MACH_SDK_MACH_SERVICE";

	public MACHServices(Context context)
	{
		this.context = context;
	}

	/**
	 * Returns 0 when both flags are set (and then calls mach_initialize), 1 when no connection was
	 * recorded, and 2 when connected but not plugged in; the flags are read right after
	 * autoConnect returns.
	 */
	public int mach_connect()
	{
		AdapterConnectionListener connectionListener = new AdapterConnectionListener()
			{
				@Override
				public void onAdapterConnectionError(int errorID, String errorDesc)
				{
					Log.d(TAG, "USB Adapater Connection Error");
					// On error 4 this retries with connectProlific using the same listener, whose
					// callbacks set the flags by how the retry ends.
					if (errorID == 4)
					{
						SlickUSB2Serial.connectProlific(this);
					}
					else
					{
						isAdapterConnected = false;
					}
				}

				@Override
				public void onAdapterConnected(USB2SerialAdapter adapter)
				{
					Log.d(TAG, "USB Adapater Connected");
					mDeviceAdapters.add(adapter);
					mDeviceOutputs.add("");
					mSelectedAdapter = adapter;
					if (mSelectedAdapter != null)
					{
						peripheralAPI = new MACHDriver(adapter, context);
						// The reply to the re-initialize frame is discarded; only the flags set
						// below report the connection.
						peripheralAPI.mach_reconnect();
						isAdapterPuggedIn = true;
						isAdapterConnected = true;
					}
					else
					{
						isAdapterPuggedIn = false;
					}

				}
			};

		SlickUSB2Serial.autoConnect(connectionListener);

		if((isAdapterConnected) && (isAdapterPuggedIn))
		{
			Log.d(TAG, "USB Adapater Active");
			mach_initialize(context);
			return 0;
		}
		else if(!isAdapterConnected)
		{
			Log.d(TAG, "USB Adapater Connection Error");
			return 1;
		}
		else if(!isAdapterPuggedIn)
		{
			Log.d(TAG, "USB Adapater not plugged in");
			return 2;
		}

		return 3;
	}

	public boolean isMachActive()
	{
		if(mSelectedAdapter != null)
		{
			Log.d(TAG, "MACH is ACTIVE");
			return true;
		}

		Log.d(TAG, "MACH is not ACTIVE");
		return false;
	}

	public void mach_initialize(Context context)
	{
		mDeviceAdapters = new ArrayList<>();
		mDeviceOutputs = new ArrayList<>();

		SlickUSB2Serial.initialize(context);
		SlickUSB2Serial.setPollingInterval(1000);
	}

	public void mach_release(Context context)
	{
		Log.d(TAG, "USB Adapater Connection Released");
		isAdapterConnected = false;
		isAdapterPuggedIn = false;
		mSelectedAdapter = null;

		SlickUSB2Serial.cleanup(context);
	}

	public byte print_text(String data, byte line_space, byte fontSize, boolean bold, byte alignment, boolean under_line, boolean black_marking, byte lang)
	{
		// write copies only indexes 0 to 6 into the first frame, so index 7 is never sent to the
		// device.
		byte[] param = new byte[8];

		param[0] = fontSize;
		param[1] = lang;
		if(black_marking)
		{
			param[2] = 0x01;
		}
		else
		{
			param[2] = 0x00;
		}

		if(bold)
		{
			param[3] = 0x01;
		}
		else
		{
			param[3] = 0x00;
		}

		param[4] = alignment;
		param[5] = line_space;

		if(under_line)
		{
			param[6] = 0x01;
		}
		else
		{
			param[6] = 0x00;
		}

		param[7] = 0X00;

		return peripheralAPI.write(param, data);
	}
}
