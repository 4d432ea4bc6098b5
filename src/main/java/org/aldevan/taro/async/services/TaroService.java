/*
 * Base for the app's long-running services, each of which drives one TaroThread. It tracks whether
 * a client is bound, whether the service is running, and the worker and task threads. The running
 * flag is static and shared by every subclass. It also turns thread messages into local broadcasts
 * whose intent action depends on the concrete subclass. Clients bind through a LocalBinder and can
 * stop the task with cancel.
 */
package org.aldevan.taro.async.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.async.LocalBinder;
import org.aldevan.taro.async.threads.TaroThread;
import org.aldevan.taro.exceptions.TaroException;

public abstract class TaroService<T extends TaroThread> extends Service {

	/**
	 * Read once when the class loads, not per instance.
	 */
	protected static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();
	
	protected NotificationManager mManager;

	protected boolean mBound;
	
	/**
	 * Static, so one flag covers every subclass: it is set on any start command and cleared on
	 * destroy or by a subclass handler.
	 */
	protected static boolean mServiceRunning;
	
	protected IBinder mLocalBinder = new LocalBinder(this);
	
	protected Thread mWorkerThread;
	
	protected final TaroLogger mTaroLogger = Taro.getInstance().getTaroLogger();
	
	protected T mTaroThread;
	
	/**
	 * Runtime subclass name, for example "SyncService", used as the log tag.
	 */
	protected final String mTag = getClass().getSimpleName();
	
	@Override
	public void onCreate() {
		super.onCreate();
		mManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mTaroLogger.logAction(mTag, "Service created.");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mServiceRunning = true;
		mTaroLogger.logAction(mTag, "Received start id " + startId + ": " + intent);

		// START_STICKY asks the system to recreate the service after it is killed and to call
		// onStartCommand again, possibly with a null intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mServiceRunning = false;
		mTaroLogger.logAction(mTag, "Service destroyed.");
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		mBound = false;
		return super.onUnbind(intent);
	}

	/**
	 * Invoked when a client binds to the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		mBound = true;
		return mLocalBinder;
	}

	/**
	 * This is the entry point for a client to stop the 
	 * process.
	 */
	public void cancel() {
		onInterruptMessage();
	}

	protected boolean unbounded() {
		return !mBound;
	}
	
	protected void broadcastMessage(Message msg) {
		broadcastMessage(msg.what, msg.getData());
	}
	
	/**
	 * Picks the action from the runtime class, so a new subclass must be added here or every
	 * broadcast from it throws TaroException. LocalBroadcastManager delivers only to receivers
	 * inside this app.
	 */
	protected void broadcastMessage(int messageCode, Bundle data) {
		final String intentAction;
		if (this instanceof SyncService) {
			intentAction = "org.aldevan.taro.intent.action.SYNC_BROADCAST";
		} else if (this instanceof LogoutService) {
			intentAction = "org.aldevan.taro.intent.action.LOGOUT_BROADCAST";
		} else if (this instanceof ReDownloadJobsDataService) {
			intentAction = "org.aldevan.taro.intent.action.RE_DOWNLOAD_JOBS_DATA_BROADCAST";
		} else {
			throw new TaroException("Unknown TaroService implementation class!");
		}
		// The messageCode is the same code with which the local broadcast
		// receiver will know which type of message is being received and
		// then it may take the appropriate action.
		final Intent intent = new Intent(intentAction);
		intent.putExtra("broadcastMessageCode", messageCode);
		// The data extras are added after the code, so a data key named "broadcastMessageCode"
		// would override it.
		intent.putExtras(data);
		mTaroLogger.logAction(mTag, "Sending broadcast with intent action " + intentAction + " and message code " + messageCode + ".");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	public boolean isBackgroundProcessRunning() {
		// True while either the connection-check worker or the task thread is alive, so it also
		// covers the gap before the task starts.
		return isWorkerProcessRunning() || isTaroThreadRunning();
	}

	protected boolean isTaroThreadRunning() {
		return mTaroThread != null && mTaroThread.isAlive();
	}

	protected boolean isWorkerProcessRunning() {
		return mWorkerThread != null && mWorkerThread.isAlive();
	}

	public static boolean isInstanceCreated() {
		return mServiceRunning;
	}
	
	/**
	 * The flag is set before the interrupt so the thread can tell a user cancel apart when it
	 * reacts. Does nothing if the thread was never created or has already finished.
	 */
	protected void onInterruptMessage() {
		if (mTaroThread != null && mTaroThread.isAlive()) {
			mTaroThread.setSyncInterruptedByUser();
			mTaroThread.interrupt();
		}
	}
	
}
