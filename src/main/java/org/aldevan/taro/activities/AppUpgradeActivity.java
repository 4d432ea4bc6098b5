/*
 * Shows the progress of post-upgrade migration work run by AppUpgradeIntentService and closes
 * itself once that work is done. onCreate starts the service only when the stored last version
 * code is lower than the current one and no service instance exists, and finishes at once when
 * there is nothing to upgrade. While resumed, a local broadcast receiver turns each progress
 * broadcast into a dialog message through ProgressMessageResolver, and onResume rereads the
 * service's current progress to catch up on anything reported while paused. Reaching
 * APP_UPGRADE_COMPLETED, by broadcast or on resume, finishes the activity.
 */
package org.aldevan.taro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.async.services.AppUpgradeIntentService;

public class AppUpgradeActivity extends TaroActivity {

	private static final String TAG = AppUpgradeActivity.class.getSimpleName();

	private TaroLogger mTaroLogger;

	private int mLastAppVersionCode;

	private LocalBroadcastManager mLocalBroadcastManager;

	private AppUpgradeLocalBroadcastReceiver mBroadcastReceiver;

	private ProgressMessageResolver mProgressMessageResolver;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTaroLogger = Taro.getInstance().getTaroLogger();
		// Compared below with the current version code: a stored 3 against a current 4 starts the
		// migration, while equal codes finish the activity.
		mLastAppVersionCode = Taro.getInstance().getLastAppVersionCode();
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		mBroadcastReceiver = new AppUpgradeLocalBroadcastReceiver();
		mProgressMessageResolver = new ProgressMessageResolver();

		AppUpgradeIntentService service = AppUpgradeIntentService.getService();

		if (service == null) {
			/**
			 * Start the {@link AppUpgradeIntentService} only if the application has been upgraded from previous version
			 * and if the application hasn't started the {@link AppUpgradeIntentService} already
			 */
			if (mLastAppVersionCode < Taro.getInstance().getAppVersionCode()) {
				mTaroLogger.logAction(TAG, "Service not running. Starting service.");
				startAppUpgradeService();
			} else {
				mTaroLogger.logAction(TAG, "App already updated.");
				finish();
			}
		} else {
			// A running service means a migration is already under way, so the activity only shows
			// its progress.
			mTaroLogger.logAction(TAG, "Service already running.");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter appUpgradeProgressIntentFiler = new IntentFilter();
		appUpgradeProgressIntentFiler.addAction("org.aldevan.taro.intent.action.APP_UPGRADE_PROGRESS");
		// The receiver is registered before the current progress is read, so a change reported
		// after this read still reaches the dialog.
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, appUpgradeProgressIntentFiler);

		/**
		 * If the current progress is already {@link AppUpgradeIntentService.Progress#APP_UPGRADE_COMPLETED}
		 * then finish the activity
		 */
		if (AppUpgradeIntentService.getCurrentProgress() != AppUpgradeIntentService.Progress.APP_UPGRADE_COMPLETED) {
			showProgressDialogOrChangeMessage(mProgressMessageResolver.resolveProgressMessage(this, AppUpgradeIntentService.getCurrentProgress()));
		} else {
			finalizeAppUpdate();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Broadcasts sent while paused are missed; onResume makes up for this by reading the
		// current progress again.
		mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Starts the {@link AppUpgradeIntentService} to perform the migration tasks
	 */
	private void startAppUpgradeService() {
		Intent intent = new Intent(this, AppUpgradeIntentService.class);
		intent.putExtra("lastAppVersion", mLastAppVersionCode);
		startService(intent);
	}

	private void showProgressDialogOrChangeMessage(String progressMessage) {
		CustomTaroDialogFragment currentDialog;
		// Prefers the dialog already shown, then one found by PROGRESS_DIALOG_TAG; only when
		// neither exists is a new progress dialog built, so repeated updates change the text in
		// place instead of stacking dialogs.
		if (getCurrentDialog() != null) {
			currentDialog = getCurrentDialog();
		} else {
			currentDialog = getTaroFragmentDialogByTag(PROGRESS_DIALOG_TAG);
		}

		if (currentDialog != null) {
			TextView tv = currentDialog.getTextView();
			tv.setText(progressMessage);
		} else {
			dismissNamedDialog(PROGRESS_DIALOG_TAG);
			buildProgressDialogWithCustomMessage(progressMessage);
		}
	}

	/**
	 * The method finalizes the applications after the updating is complete
	 */
	private void finalizeAppUpdate() {
		finish();
	}

	/**
	 * Inner class that listens for broadcast messages from {@link AppUpgradeIntentService}
	 * indicating the progress
	 */
	private class AppUpgradeLocalBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent dataIntent) {
			// The "progress" extra is read as an Object and cast back to the Progress enum.
			AppUpgradeIntentService.Progress progress = (AppUpgradeIntentService.Progress) dataIntent.getExtras().get("progress");
			mTaroLogger.logAction(TAG, "Received progress broadcast: " + progress.getMessage());

			// Completion closes the activity; every other stage updates the dialog message.
			switch (progress) {
				case APP_UPGRADE_COMPLETED:
					finalizeAppUpdate();
					break;

				default:
					showProgressDialogOrChangeMessage(mProgressMessageResolver.resolveProgressMessage(context, progress));
					break;
			}
		}
	}

	private class ProgressMessageResolver {

		public String resolveProgressMessage(Context context, AppUpgradeIntentService.Progress progress) {
			String progressMessage;

			// A null progress and any value not listed below both show the waiting-for-service
			// text.
			if (progress == null) {
				progressMessage = context.getString(R.string.waiting_for_service);
			} else {
				switch (progress) {
					case ENCRYPT_FILES_STARTED:
						progressMessage = context.getString(R.string.encrypting_files);
						break;

					case ENCRYPT_DATABASES_STARTED:
						progressMessage = context.getString(R.string.encrypting_databases);
						break;

					case ENCRYPT_SHARED_PREFERENCES_STARTED:
						progressMessage = context.getString(R.string.encrypting_preferences);
						break;

					case MOVE_DATA_STARTED:
						progressMessage = context.getString(R.string.moving_app_data);
						break;

					case MOVE_ODK_DATABASES_STARTED:
						progressMessage = context.getString(R.string.moving_odk_databases);
						break;

					default:
						progressMessage = context.getString(R.string.waiting_for_service);
						break;
				}
			}

			return progressMessage;
		}
	}
}
