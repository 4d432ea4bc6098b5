/*
 * Lets the user see when the app's logs were last cleared and how much space they take, and clear
 * them. All log work goes through a TaroLogsManager created in onCreate; onResume shows its
 * last-clearing text and size each time the screen becomes visible. Clearing is followed by a
 * confirmation dialog showing the size read after the clear.
 */
package org.aldevan.taro.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.aldevan.taro.R;
import org.aldevan.taro.application.logs.TaroLogsManager;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

public class ClearLogsActivity extends TaroActivity {

    private TextView mLastClearingOperationLogTextView;
    private TextView mLogSizeTextView;
    private TaroLogsManager mTaroLogsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clear_logs_view);

        RobotoFontsUtil.setRobotoFont(findViewById(R.id.lastClearingOperationLabel), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.lastClearingOperation), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.logSizeLabel), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.logSize), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.clearLogsWarning), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.cancelButton), RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.clearLogsButton), RobotoFonts.ROBOTO_BOLD);

        TextView headerLabel = (TextView) findViewById(R.id.headerLabel);
        headerLabel.setText(getString(R.string.clear_logs_label));
        RobotoFontsUtil.setRobotoFont(headerLabel, RobotoFonts.ROBOTO_BOLD);

        mLastClearingOperationLogTextView = (TextView)findViewById(R.id.lastClearingOperation);
        mLogSizeTextView = (TextView)findViewById(R.id.logSize);
        // Each activity instance creates its own manager; onResume and onClearLogs both read from
        // it.
        mTaroLogsManager = new TaroLogsManager();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both values are reread on every resume, so they reflect a clear done before the screen
        // returned.
        mLastClearingOperationLogTextView.setText(mTaroLogsManager.getLastClearingOperation());
        mLogSizeTextView.setText(mTaroLogsManager.getLogsSize());
    }

    public void onClearLogs(View v) {
        mTaroLogsManager.clearLogs();
        // The size is read after clearing, so the dialog reports what remains.
        buildClearLogsConfirmationDialog(mTaroLogsManager.getLogsSize());
    }

    public void onBack(View v) {
        finish();
    }
}
