package org.aldevan.taro.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.aldevan.taro.R;
import org.aldevan.taro.async.asynctasks.SaveLogsAsyncTask;
import org.aldevan.taro.async.asynctasks.ZipTaroWorksFilesAsyncTask;
import org.aldevan.taro.async.listeners.AsyncTaskListener;
import org.aldevan.taro.async.services.LogoutService;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.netServices.authorization.AuthorizationManager;
import org.aldevan.taro.utilities.IOUtils.FilesZipper;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

/**
 * Sign-out (LogoutService), re-download of the jobs, clearing the logs and the backups, and
 * sending the logs or a backup as a zip archive.
 * <p>
 * Intent extras it reacts to: "startSyncTask" (true signs out again, as the error dialogs' retry
 * does) and "threadResultKey" (the result of a sign-out, from its notification).
 */
public class SettingsActivity extends BackgroundServiceActivity<LogoutService> {

    /**
     * The authority of the app's FileProvider (see the manifest).
     */
    private static final String FILE_PROVIDER_AUTHORITY = "org.aldevan.taro.fileprovider";

    private static final String ZIP_MIME_TYPE = "application/zip";

    public SettingsActivity() {
        super(LogoutService.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_view);

        RobotoFontsUtil.setRobotoFont(findViewById(R.id.headerLabel), RobotoFonts.ROBOTO_BOLD);
        ViewGroup buttons = (ViewGroup) findViewById(R.id.settingsButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            RobotoFontsUtil.setRobotoFont(buttons.getChildAt(i), RobotoFonts.ROBOTO_BOLD);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mProcessNewIntent) {
            mProcessNewIntent = false;
            processIntent(getIntent());
        }
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        int messageCode = intent.getIntExtra("broadcastMessageCode", 0);
        if (messageCode == 4) {
            onLogoutFinished((ProcessResultBundle) intent.getSerializableExtra("threadResultKey"));
        } else if (messageCode > 100) {
            setCurrentSyncProgressInfo(messageCode);
        } else {
            handleProcessBroadcast(messageCode, intent);
        }
    }

    public void onSignOut(View view) {
        startLogout();
    }

    public void onReDownloadJobs(View view) {
        startActivity(new Intent(this, ReDownloadJobsActivity.class));
    }

    public void onClearLogs(View view) {
        startActivity(new Intent(this, ClearLogsActivity.class));
    }

    public void onClearBackups(View view) {
        startActivity(new Intent(this, ClearBackupActivity.class));
    }

    /**
     * Writes the logs out, zips the logs and stack traces, and offers the archive for sending.
     */
    public void onSendLogs(View view) {
        saveLogsAndZip(false);
    }

    /**
     * Like {@link #onSendLogs(View)}, with the databases, preferences, form instances, their
     * backups and the forms in the archive too.
     */
    public void onSendBackup(View view) {
        saveLogsAndZip(true);
    }

    private void startLogout() {
        if (backgroundProcessIsNotRunning()) {
            mTaroLogger.logAction(mTag, "Starting sign-out.");
            cancelOngoingSyncNotifications();
            buildProgressDialogWithCustomMessage(getString(R.string.signing_out));
            startService(getServiceIntent());
        }
    }

    /**
     * Once the user is signed out, the dashboard shows the sign-in.
     */
    private void onLogoutFinished(ProcessResultBundle logoutResult) {
        dismissNamedDialog(PROGRESS_DIALOG_TAG);

        if (logoutResult != null && logoutResult.hasSyncErrors()) {
            buildErrorDialog(logoutResult.getSyncErrors());
        } else if (!new AuthorizationManager().isUserLoggedIn()) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    private void processIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        ProcessResultBundle processResult = (ProcessResultBundle) extras.getSerializable("threadResultKey");
        if (processResult != null) {
            if (processResult.isAppUpdateAvailable()) {
                setAppUpdateAvailableDialog(processResult.getAppUpdateDownloadUrl());
            } else if (processResult.isAppDowngradeRequired()) {
                setAppDowngradeRequiredDialog(processResult.getAppUpdateDownloadUrl());
            } else if (processResult.hasSyncErrors()) {
                buildErrorDialog(processResult.getSyncErrors());
            }
        }

        if (extras.getBoolean("startSyncTask", false)) {
            startLogout();
        }
    }

    private void saveLogsAndZip(final boolean backup) {
        buildProgressDialogWithCustomMessage(getString(R.string.zipping_files));

        final String archiveName = (backup ? "TaroWorks_backup_" : "TaroWorks_logs_")
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".zip";
        final FilesZipper.OutputArchiveFileNameResolver archiveFileNameResolver = new FilesZipper.OutputArchiveFileNameResolver() {
            @Override
            public String getOutputArchiveFileName() {
                return archiveName;
            }
        };
        final AsyncTaskListener zipListener = new AsyncTaskListener() {
            @Override
            public void onTaskCompleted(Object... results) {
                onArchiveReady((String) results[0]);
            }
        };

        new SaveLogsAsyncTask(new AsyncTaskListener() {
            @Override
            public void onTaskCompleted(Object... results) {
                if (backup) {
                    ZipTaroWorksFilesAsyncTask.zipBackup(zipListener, archiveFileNameResolver).execute();
                } else {
                    ZipTaroWorksFilesAsyncTask.zipLogs(zipListener, archiveFileNameResolver).execute();
                }
            }
        }).execute();
    }

    /**
     * @param archivePath the zip archive, or null when zipping failed
     */
    private void onArchiveReady(String archivePath) {
        if (isFinishing()) {
            return;
        }
        dismissNamedDialog(PROGRESS_DIALOG_TAG);

        if (archivePath == null) {
            buldSomethingWentWrongDialog();
            return;
        }

        File archive = new File(archivePath);
        Uri archiveUri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, archive);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType(ZIP_MIME_TYPE);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, archive.getName());
        sendIntent.putExtra(Intent.EXTRA_STREAM, archiveUri);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.send_files_chooser)));
    }
}
