/*
 * Shows when form instance backups were last cleared and how large they are now, and lets the user
 * delete backups older than seven days. onCreate applies fonts, sets the header and creates the
 * Backupper; onResume rereads both values each time the screen becomes visible. onClearLogs
 * deletes the old backups, records the clearing time and reports the remaining size in a dialog. A
 * BackupException is logged and turned into fallback text or an error dialog.
 */
package org.aldevan.taro.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.bundle.CustomDialogBundle;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;
import org.aldevan.taro.utilities.SizeFormatter;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.backup.Backupper;
import org.syterio.taro.commons.exception.BackupException;
import org.joda.time.Days;

/**
 * Allows the user to delete form instance backups older than seven days
 */
public class ClearBackupActivity extends TaroActivity {
    /**
     * Tag used when logging backup exceptions.
     */
    private static final String TAG = ClearBackupActivity.class.getSimpleName();
    private TextView mLastClearingOperationLogTextView;
    private TextView mBackupSizeTextView;
    /**
     * Created with the application context in onCreate; handles the delete, timestamp and size
     * queries.
     */
    private Backupper mBackupper;
    /**
     * Taken from the application singleton in onCreate and used only to log BackupExceptions.
     */
    private Logger mTaroLogger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear_backup);

        RobotoFontsUtil.setRobotoFont(findViewById(R.id.lastClearingOperationLabel), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.lastClearingOperation), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.backupSizeLabel), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.backupSize), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.clearBackupsWarning), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.cancelButton), RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.clearBackupButton), RobotoFonts.ROBOTO_BOLD);

        TextView headerLabel = (TextView) findViewById(R.id.headerLabel);
        headerLabel.setText(getString(R.string.clear_backups));
        RobotoFontsUtil.setRobotoFont(headerLabel, RobotoFonts.ROBOTO_BOLD);

        mLastClearingOperationLogTextView = (TextView) findViewById(R.id.lastClearingOperation);
        mBackupSizeTextView = (TextView) findViewById(R.id.backupSize);
        mBackupper = new Backupper(getApplicationContext());
        mTaroLogger = Taro.getInstance().getTaroLogger();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Values are reread in onResume, so the screen is current whenever it returns to the
        // foreground.
        long lastClearingOperation = mBackupper.getLastClearingOperation();
        String lastClearingOperationForDisplay = prepareLastClearingOperationForDisplay(lastClearingOperation);
        mLastClearingOperationLogTextView.setText(lastClearingOperationForDisplay);

        SizeFormatter sizeFormatter = new SizeFormatter();
        try {
            // If the size query throws, the last-clearing text has already been set and only the
            // size field falls back to an error string.
            sizeFormatter.add(mBackupper.getFormInstancesBackupSizeInBytes());
            mBackupSizeTextView.setText(sizeFormatter.toString());
        } catch (BackupException e) {
            mTaroLogger.logException(TAG, e);
            mBackupSizeTextView.setText(R.string.cannot_fetch_the_backup_size);
        }
    }

    /**
     * Triggered when the user presses the clear backup button.
     * Only files older than 7 days are deleted
     */
    public void onClearLogs(View v) {
        try {
            // Deletes first, then records the time, then measures what is left; any
            // BackupException along the way skips the remaining steps and shows the error dialog
            // instead.
            mBackupper.deleteFormInstancesBackupOlderThan(Days.SEVEN);
            mBackupper.setLastClearingOperation();
            SizeFormatter sizeFormatter = new SizeFormatter();
            sizeFormatter.add(mBackupper.getFormInstancesBackupSizeInBytes());
            // The dialog's OK button finishes the activity, while the back key only dismisses the
            // dialog.
            buildBackupClearedDialog(sizeFormatter.toString());
        } catch (BackupException e) {
            mTaroLogger.logException(TAG, e);
            buldSomethingWentWrongDialog();
        }
    }

    /**
     * Triggered when the back button is pressed. This finishes the activity
     */
    public void onBack(View v) {
        finish();
    }

    /**
     * Formats the timestamp with a medium date and a short time in the default locale,
     * or returns an empty string when no clearing operation was recorded
     */
    private String prepareLastClearingOperationForDisplay(long longLastCleaningOperation) {
        String lastOperation = "";
        // A value of zero or below means no clearing was ever recorded and is shown as an empty
        // string; for example 0 gives "".
        if (longLastCleaningOperation > 0) {
            DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
            lastOperation = dateFormat.format(new Date(longLastCleaningOperation));
        }

        return lastOperation;
    }

    private void buildBackupClearedDialog(String remainingSize) {
        CustomDialogBundle.Builder customDialogBuilder = new CustomDialogBundle.Builder();
        // The remaining size string is placed into the backup_cleared_info resource through
        // String.format.
        customDialogBuilder.setTitleText(getString(R.string.backup_cleared_label))
                .setMessageText(String.format(getString(R.string.backup_cleared_info), remainingSize))
                .setCancelable(true)
                .setLeftButtonText(getString(R.string.ok))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.FINISH)
                .setLeftButtonVisible(true)
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.DISMISS);

        CustomDialogBundle customDialogBundle = customDialogBuilder.build();
        buildCustomDialog(customDialogBundle);
    }
}
