package org.aldevan.taro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.aldevan.taro.R;
import org.aldevan.taro.async.services.ReDownloadJobsDataService;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

/**
 * Asks the user to confirm, then downloads all job data again (ReDownloadJobsDataService). When
 * it is done without errors, the dashboard shows the new job list.
 */
public class ReDownloadJobsActivity extends BackgroundServiceActivity<ReDownloadJobsDataService> {

    public ReDownloadJobsActivity() {
        super(ReDownloadJobsDataService.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.redownload_jobs_view);

        RobotoFontsUtil.setRobotoFont(findViewById(R.id.headerLabel), RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.reDownloadJobsWarning), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.cancelButton), RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.continueButton), RobotoFonts.ROBOTO_BOLD);
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        int messageCode = intent.getIntExtra("broadcastMessageCode", 0);
        if (messageCode == 4) {
            onReDownloadFinished((ProcessResultBundle) intent.getSerializableExtra("threadResultKey"));
        } else if (messageCode > 100) {
            setCurrentSyncProgressInfo(messageCode);
        } else {
            handleProcessBroadcast(messageCode, intent);
        }
    }

    /**
     * The continue button; also the retry of the error dialogs, which passes null.
     */
    public void onContinueCallback(View view) {
        if (backgroundProcessIsNotRunning()) {
            mTaroLogger.logAction(mTag, "Starting jobs re-download.");
            buildProcessProgressDialog(getString(R.string.redownloading_jobs));
            startService(getServiceIntent());
        }
    }

    public void onBack(View view) {
        finish();
    }

    private void onReDownloadFinished(ProcessResultBundle result) {
        dismissNamedDialog(PROGRESS_DIALOG_TAG);

        if (result != null && result.hasSyncErrors()) {
            buildErrorDialog(result.getSyncErrors());
        } else if (result != null && !result.isSyncInterrupted()) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
