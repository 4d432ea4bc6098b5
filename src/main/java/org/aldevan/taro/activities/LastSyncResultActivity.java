package org.aldevan.taro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.dao.SyncResultDao;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

/**
 * Shows a sync result: the one in the extra "threadResultKey", or else the last one saved. When it
 * closes, the screens waiting on a running process hear of it.
 */
public class LastSyncResultActivity extends TaroActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.last_sync_result_view);

        RobotoFontsUtil.setRobotoFont(findViewById(R.id.headerLabel), RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.okButton), RobotoFonts.ROBOTO_BOLD);

        ProcessResultBundle syncResult = (ProcessResultBundle) getIntent().getSerializableExtra("threadResultKey");
        if (syncResult == null) {
            syncResult = new SyncResultDao().getLastSyncResult();
        }

        TextView resultTextView = (TextView) findViewById(R.id.lastSyncResultText);
        resultTextView.setText(describe(syncResult));
        RobotoFontsUtil.setRobotoFont(resultTextView, RobotoFonts.ROBOTO_REGULAR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("org.aldevan.taro.intent.action.LAST_SYNC_RESULT_ACTIVITY_FINISHED_BROADCAST"));
        }
    }

    public void onBack(View view) {
        finish();
    }

    private String describe(ProcessResultBundle syncResult) {
        String description;
        if (syncResult == null) {
            description = getString(R.string.last_sync_none);
        } else if (syncResult.hasSyncErrors()) {
            description = getString(R.string.last_sync_with_errors) + "\n\n"
                    + CustomTaroDialogFragment.buildErrorMessage(this, syncResult.getSyncErrors());
        } else if (syncResult.isAppUpdateAvailable() || syncResult.isAppDowngradeRequired()) {
            description = getString(R.string.last_sync_app_update_required);
        } else if (syncResult.isSyncInterruptedByUser()) {
            description = getString(R.string.last_sync_cancelled);
        } else if (syncResult.isSyncInterrupted()) {
            description = getString(R.string.last_sync_interrupted);
        } else if (syncResult.isRedownloaded()) {
            description = getString(R.string.last_sync_redownloaded);
        } else {
            description = getString(R.string.last_sync_successful);
        }
        return description;
    }
}
