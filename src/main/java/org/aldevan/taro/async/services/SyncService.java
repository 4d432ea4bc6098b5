/*
 * Runs a data sync as a started service and relays the outcome to the app through local broadcasts
 * and notifications. On each start, a worker thread creates a SyncThread bound to this service's
 * handler and starts it. When the network is unavailable, it instead broadcasts a no-connection
 * message and stops. SyncHandler receives the thread's messages by code. For terminal codes it
 * persists the result, rebroadcasts it, notifies the user only when no client is bound, and stops
 * the service. The final result is saved as received, without being flagged as a re-download.
 */
package org.aldevan.taro.async.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Directory;
import org.aldevan.taro.async.threads.SyncThread;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.exceptions.TaroExceptionHandler;

public class SyncService extends NetConnectionService<SyncThread> {

	private static final String SERVICE_UNBOUNDED_RAISING_NOTIFICATION = "Service unbounded. Raising notification.";

	private static final String THERE_IS_NO_INTERNET_CONNECTION_SENDING_MESSAGE_RIGHT_NOW = "There is no internet connection. Sending message right now.";

	private SyncHandler mSyncHandler;
	
	public SyncService() {
		super();
		// Built in the constructor so it exists before any start command; it is bound to the
		// looper of the constructing thread, where the SyncThread's messages are then delivered.
		mSyncHandler = new SyncHandler(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Kept in the field so isBackgroundProcessRunning can see the connection check in
		// progress; a second start command overwrites it with a new worker.
		mWorkerThread = new Thread() {
			
			@Override
			public void run() {
				// Created before the connectivity check, so mTaroThread is replaced even when it
				// is never started; cancel then finds it not alive and does nothing.
				mTaroThread = new SyncThread(new TaroExceptionHandler(Directory.getInstance().getStacktracesPath(), mTaroLogger), mSyncHandler);
				if (!isInternetConnectionAvailable()) {
					mTaroLogger.logAction(mTag, THERE_IS_NO_INTERNET_CONNECTION_SENDING_MESSAGE_RIGHT_NOW);
					broadcastNoInternetConnectionMessage();
					// Stops without starting the thread or saving any result.
					stopSelf();
				} else {
					mTaroThread.start();					
				}
			}
		};
		
		mWorkerThread.start();
        return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Final step for code 4. It stores the result and rebroadcasts it under the same code and key
	 * the thread used. When no client is bound, it replaces any shown notifications with a failure
	 * or success one based on hasSyncErrors. stopSelf is reached on both the bound and unbound
	 * paths.
	 */
	private void finalizeSync(final ProcessResultBundle data) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("threadResultKey", data);
		mSyncResultDao.saveSyncResult(data);
		broadcastMessage(4, bundle);
		if (unbounded()) {
			cancelNotifications();
			mTaroLogger.logAction(mTag, SERVICE_UNBOUNDED_RAISING_NOTIFICATION);
			if (data.hasSyncErrors()) {
				riseSyncFailedNotification(data);
			} else {
				riseSyncSuccessNotification();
			}
		}
		stopSelf();
	}
	
	/**
	 * Reuses the generic notification as a template through recoverBuilder, then swaps in the
	 * success text and a tap intent from getLasSyncResultIntent.
	 */
	private void riseSyncSuccessNotification() {
		Notification notification = getNotification(getString(R.string.notification_sync_process_ended));
		PendingIntent intentBack = getLasSyncResultIntent(SYNC_SUCCESS_REQUEST_CODE);
		notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setContentTitle(getString(R.string.notification_sync_process_ended)).setContentText(getString(R.string.notification_sync_process_ended_success)).setContentIntent(intentBack).build();
		// Same id as the pending intent request code; notifying again with that id replaces the
		// previous success notification.
		mManager.notify(SYNC_SUCCESS_REQUEST_CODE, notification);
	}
	
	private static class SyncHandler extends Handler {
		
		/**
		 * Held weakly so queued messages cannot keep the service from being collected; messages
		 * that arrive after that are dropped.
		 */
		private final WeakReference<SyncService> mSyncService; 
		
		
		public SyncHandler(SyncService syncService) {
			this.mSyncService = new WeakReference<SyncService>(syncService);
		}

		@Override
		public void handleMessage(final Message msg) {
            SyncService syncService = mSyncService.get();
            if (syncService != null) {
            	ProcessResultBundle syncResult = (ProcessResultBundle) msg.getData().getSerializable("threadResultKey");
            	switch (msg.what) {
                	case 4: /* Process ended */
                		syncService.finalizeSync(syncResult);
                		// Clears the static flag shared through TaroService, so isInstanceCreated
                		// turns false for all its subclasses, not just this one.
                		mServiceRunning = false;
                		break;
                	case 7: /* Preconditions not met: save the result, report it and end the service */
                		syncService.mSyncResultDao.saveSyncResult(syncResult);
                		// The result is saved first and then broadcast; no notification is raised
                		// here, whether a client is bound or not.
                		syncService.broadcastMessage(msg);
                    	syncService.stopSelf();
                    	mServiceRunning = false;
                    	break;
                	case 9: /* App update is required; notify the user when no client is bound */
                		syncService.broadcastMessage(msg);
                		// With a client bound, the broadcast is the only report; otherwise the log
                		// line, the notification cleanup and the update notification follow in
                		// that order.
                		if (syncService.unbounded()) {
                			syncService.mTaroLogger.logAction(syncService.mTag, SERVICE_UNBOUNDED_RAISING_NOTIFICATION);
                			syncService.cancelNotifications();
                			syncService.raiseAppUpdateIsRequiredNotification(syncResult);
                		}
                		// Saved after broadcasting, the reverse of the order used for code 7.
                		syncService.mSyncResultDao.saveSyncResult(syncResult);
                		syncService.stopSelf();
                		mServiceRunning = false;
                		break;
                	case 10: /* App downgrade is required; same as previous case */
                		syncService.broadcastMessage(msg);
                		if (syncService.unbounded()) {
                			syncService.mTaroLogger.logAction(syncService.mTag, SERVICE_UNBOUNDED_RAISING_NOTIFICATION);
                			syncService.cancelNotifications();
                			syncService.raiseAppDowngradeIsRequiredNotification(syncResult);
                		}
                		syncService.mSyncResultDao.saveSyncResult(syncResult);
                		syncService.stopSelf();
                    	mServiceRunning = false;
                        break;
                	default: /* Send anything else */
                		// Other codes are passed through and the service keeps running.
                		syncService.broadcastMessage(msg);
                		break;
            	}
            }
        }
	}
	
}
