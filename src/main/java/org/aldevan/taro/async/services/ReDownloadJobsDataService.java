/*
 * Runs a background re-download of jobs data as a started service and reports the outcome to the
 * app. Each start command spawns a short worker thread that builds a ReDownloadJobsDataThread
 * wired to this service's handler. It then either starts that thread or, with no internet
 * connection, broadcasts that fact and stops the service. The thread reports back through
 * SyncHandler by message code. For the terminal codes the handler saves the result, rebroadcasts
 * it locally, raises a notification only when no client is bound, and stops the service.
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
import org.aldevan.taro.async.threads.ReDownloadJobsDataThread;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.exceptions.TaroExceptionHandler;

public class ReDownloadJobsDataService extends NetConnectionService<ReDownloadJobsDataThread> {
	
	private static final String SERVICE_UNBOUNDED_RAISING_NOTIFICATION = "Service unbounded. Raising notification.";

	private static final String THERE_IS_NO_INTERNET_CONNECTION_SENDING_MESSAGE_RIGHT_NOW = "There is no internet connection. Sending message right now.";

	/**
	 * Created once per service instance and given to each thread this service builds, so every
	 * thread result arrives through it.
	 */
	private SyncHandler mSyncHandler;
	
	public ReDownloadJobsDataService() {
		super();
		// The no-argument Handler constructor binds to the looper of the constructing thread, so
		// the thread's messages are handled there rather than on the worker threads.
		mSyncHandler = new SyncHandler(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Each start command replaces mWorkerThread, so isWorkerProcessRunning reflects only the
		// most recent worker.
		mWorkerThread = new Thread() {
			
			@Override
			public void run() {
				// Created before the connectivity check, so mTaroThread is replaced on every
				// start, even on runs where the new thread is never started.
				mTaroThread = new ReDownloadJobsDataThread(new TaroExceptionHandler(Directory.getInstance().getStacktracesPath(), mTaroLogger), mSyncHandler);
				if (!isInternetConnectionAvailable()) {
					mTaroLogger.logAction(mTag, THERE_IS_NO_INTERNET_CONNECTION_SENDING_MESSAGE_RIGHT_NOW);
					broadcastNoInternetConnectionMessage();
					// Ends the service without starting the thread; no result is saved on this
					// path.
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
	 * Handles the process-ended message. It marks the result as re-downloaded, saves it,
	 * rebroadcasts it under code 4 with the key "threadResultKey", and stops the service. A bound
	 * client gets only the broadcast. With no client bound, existing notifications are cleared
	 * first, and then a failure or success notification is raised depending on hasSyncErrors.
	 */
	private void finalizeSync(final ProcessResultBundle data) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("threadResultKey", data);
		// Marking happens before the save, so the stored record carries the re-download flag.
		data.setResultRedownloaded();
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
	 * Takes the generic notification from getNotification as a template, overrides its title and
	 * text, and sets its tap action to the pending intent from getLasSyncResultIntent.
	 */
	private void riseSyncSuccessNotification() {
		Notification notification = getNotification(getString(R.string.notification_sync_process_ended));
		PendingIntent intentBack = getLasSyncResultIntent(SYNC_SUCCESS_REQUEST_CODE);
		notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setContentTitle(getString(R.string.notification_sync_process_ended)).setContentText(getString(R.string.notification_sync_process_ended_success)).setContentIntent(intentBack).build();
		// The id is also the request code of the pending intent; a later notify with the same id
		// replaces this notification.
		mManager.notify(SYNC_SUCCESS_REQUEST_CODE, notification);
	}
	
	private static class SyncHandler extends Handler {
		
		/**
		 * Held weakly so a queued message does not keep the service alive; once the service is
		 * collected, messages are ignored.
		 */
		private final WeakReference<ReDownloadJobsDataService> mReDownloadJobsDataService; 
		
		
		public SyncHandler(ReDownloadJobsDataService reDownloadJobsDataService) {
			this.mReDownloadJobsDataService = new WeakReference<ReDownloadJobsDataService>(reDownloadJobsDataService);
		}

		@Override
		public void handleMessage(final Message msg) {
            ReDownloadJobsDataService reDownloadJobsDataService = mReDownloadJobsDataService.get();
            if (reDownloadJobsDataService != null) {
            	// This is null when the message carries no such key; the default branch does not
            	// use it.
            	ProcessResultBundle syncResult = (ProcessResultBundle) msg.getData().getSerializable("threadResultKey");
            	switch (msg.what) {
                	case 4: /* Process ended */
                		reDownloadJobsDataService.finalizeSync(syncResult);
                		// mServiceRunning is static in TaroService, so clearing it here changes
                		// isInstanceCreated for every service sharing that base class.
                		mServiceRunning = false;
                		break;
                	case 7: /* Preconditions not met: save the result, report it and end the service */
                		// Unlike codes 9 and 10, the result is saved before it is broadcast, and
                		// no notification is raised even when unbound.
                		reDownloadJobsDataService.mSyncResultDao.saveSyncResult(syncResult);
                		reDownloadJobsDataService.broadcastMessage(msg);
                    	reDownloadJobsDataService.stopSelf();
                    	mServiceRunning = false;
                    	break;
                	case 9: /* App update is required; notify the user when no client is bound */
                		reDownloadJobsDataService.broadcastMessage(msg);
                		// A bound client receives only the broadcast.
                		if (reDownloadJobsDataService.unbounded()) {
                			reDownloadJobsDataService.mTaroLogger.logAction(reDownloadJobsDataService.mTag, SERVICE_UNBOUNDED_RAISING_NOTIFICATION);
                			reDownloadJobsDataService.cancelNotifications();
                			reDownloadJobsDataService.raiseAppUpdateIsRequiredNotification(syncResult);
                		}
                		reDownloadJobsDataService.mSyncResultDao.saveSyncResult(syncResult);
                		reDownloadJobsDataService.stopSelf();
                		mServiceRunning = false;
                		break;
                	case 10: /* App downgrade is required; same as previous case */
                		reDownloadJobsDataService.broadcastMessage(msg);
                		if (reDownloadJobsDataService.unbounded()) {
                			reDownloadJobsDataService.mTaroLogger.logAction(reDownloadJobsDataService.mTag, SERVICE_UNBOUNDED_RAISING_NOTIFICATION);
                			reDownloadJobsDataService.cancelNotifications();
                			reDownloadJobsDataService.raiseAppDowngradeIsRequiredNotification(syncResult);
                		}
                		reDownloadJobsDataService.mSyncResultDao.saveSyncResult(syncResult);
                		reDownloadJobsDataService.stopSelf();
                    	mServiceRunning = false;
                        break;
                	default: /* Send anything else */
                		// Any other code is forwarded as is; it neither stops the service nor
                		// clears mServiceRunning.
                		reDownloadJobsDataService.broadcastMessage(msg);
                		break;
            	}
            }
        }
	}

}
