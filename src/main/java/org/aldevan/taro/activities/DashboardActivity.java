package org.aldevan.taro.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.authentication.OAuthUrlSettingActivity;
import org.aldevan.taro.adapters.JobListAdapter;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.ToastWrapper;
import org.aldevan.taro.async.services.SyncService;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.netServices.authorization.AuthRequestResult;
import org.aldevan.taro.netServices.authorization.AuthorizationManager;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

/**
 * The launcher. With no user signed in it shows the sign-in (server URL, user name and password,
 * or the community sign-in); with a user signed in it lists the published jobs and runs the sync.
 * <p>
 * Intent extras it reacts to: "startSyncTask" (true starts a sync, as the error dialogs' retry
 * does) and "threadResultKey" (a sync result that asks for another app version).
 */
public class DashboardActivity extends BackgroundServiceActivity<SyncService> implements AdapterView.OnItemClickListener {

    /**
     * The chosen job (a {@link JobItemDto}) handed to the task list.
     */
    public static final String JOB_ITEM_EXTRA = "jobItem";

    private static final String USERNAME_PREFERENCE = "username";
    private static final String SERVER_URL_PREFERENCE = "url";

    private AuthorizationManager mAuthorizationManager;

    /**
     * Whether a layout was set, and whether it is the job list (else the sign-in).
     */
    private boolean mContentShown;
    private boolean mShowingJobs;

    private EditText mServerUrlEditText;
    private EditText mUserNameEditText;
    private EditText mPasswordEditText;

    private ListView mJobsListView;
    private JobListAdapter mJobListAdapter;

    public DashboardActivity() {
        super(SyncService.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After an upgrade from an older version code its steps run first. No stored code means a
        // fresh install, which has nothing to upgrade.
        int lastAppVersionCode = Taro.getInstance().getLastAppVersionCode();
        if (lastAppVersionCode == 0) {
            Taro.getInstance().setLastAppVersionCodeToCurrentOne();
        } else if (lastAppVersionCode < Taro.getInstance().getAppVersionCode()) {
            startActivity(new Intent(this, AppUpgradeActivity.class));
        }
        mAuthorizationManager = new AuthorizationManager();
        showContentForSignInState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showContentForSignInState();

        // Each intent is handled once; the flag stays false after a recreation and turns true
        // again with the next onNewIntent.
        if (mProcessNewIntent) {
            mProcessNewIntent = false;
            processIntent(getIntent());
        }
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        int messageCode = intent.getIntExtra("broadcastMessageCode", 0);
        if (messageCode == 4) {
            onSyncFinished((ProcessResultBundle) intent.getSerializableExtra("threadResultKey"));
        } else if (messageCode > 100) {
            setCurrentSyncProgressInfo(messageCode);
        } else {
            handleProcessBroadcast(messageCode, intent);
        }
    }

    public void onSignIn(View view) {
        String serverUrl = mServerUrlEditText.getText().toString();
        String userName = mUserNameEditText.getText().toString().trim();
        char[] password = mPasswordEditText.getText().toString().toCharArray();

        buildProgressDialogWithCustomMessage(getString(R.string.signing_in));
        new LoginAsyncTask(this, userName, password, serverUrl).execute();
    }

    public void onOAuthSignIn(View view) {
        startActivity(new Intent(this, OAuthUrlSettingActivity.class));
    }

    public void onSync(View view) {
        startSync();
    }

    public void onSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void onPerformance(View view) {
        startActivity(new Intent(this, PerformanceActivity.class));
    }

    /**
     * Opens the chosen job's tasks.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mJobListAdapter.unselectAll();
        mJobListAdapter.select(position);

        JobItemDto jobItem = (JobItemDto) mJobListAdapter.getItem(position);
        mTaroLogger.logAction(mTag, "Job " + jobItem.getId() + " chosen.");

        Intent intent = new Intent(this, TaskListActivity.class);
        intent.putExtra(JOB_ITEM_EXTRA, jobItem);
        startActivity(intent);
    }

    /**
     * Starts a sync unless one is running. The progress dialog's cancel button stops it.
     */
    private void startSync() {
        if (backgroundProcessIsNotRunning()) {
            mTaroLogger.logAction(mTag, "Starting sync.");
            cancelOngoingSyncNotifications();
            buildProcessProgressDialog(getString(R.string.please_wait));
            startService(getServiceIntent());
        }
    }

    private void onSyncFinished(ProcessResultBundle syncResult) {
        dismissNamedDialog(PROGRESS_DIALOG_TAG);
        showContentForSignInState();

        if (syncResult != null && syncResult.hasSyncErrors()) {
            buildErrorDialog(syncResult.getSyncErrors());
        } else if (syncResult != null && !syncResult.isSyncInterrupted()) {
            ToastWrapper.centeredShortToast(R.string.sync_finished).show();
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
            }
        }

        if (extras.getBoolean("startSyncTask", false) && mAuthorizationManager.isUserLoggedIn()) {
            startSync();
        }
    }

    /**
     * Shows the sign-in or the job list, whichever fits whether a user is signed in; the job list
     * is read again each time.
     */
    private void showContentForSignInState() {
        boolean userLoggedIn = mAuthorizationManager.isUserLoggedIn();
        if (!mContentShown || userLoggedIn != mShowingJobs) {
            mContentShown = true;
            mShowingJobs = userLoggedIn;
            if (userLoggedIn) {
                setUpJobList();
            } else {
                setUpSignIn();
            }
        }

        if (mShowingJobs) {
            refreshJobList();
        }
    }

    private void setUpSignIn() {
        setContentView(R.layout.dashboard_login);

        RobotoFontsUtil.setRobotoFont(findViewById(R.id.headerLabel), RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.signInButton), RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.oauthSignInButton), RobotoFonts.ROBOTO_BOLD);

        mServerUrlEditText = (EditText) findViewById(R.id.serverUrlEditText);
        mUserNameEditText = (EditText) findViewById(R.id.userNameEditText);
        mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
        RobotoFontsUtil.setRobotoFont(mServerUrlEditText, RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(mUserNameEditText, RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(mPasswordEditText, RobotoFonts.ROBOTO_REGULAR);

        mServerUrlEditText.setText(Taro.getInstance().getPreferenceString(SERVER_URL_PREFERENCE));
        mUserNameEditText.setText(Taro.getInstance().getPreferenceString(USERNAME_PREFERENCE));
    }

    private void setUpJobList() {
        setContentView(R.layout.dashboard_jobs);

        RobotoFontsUtil.setRobotoFont(findViewById(R.id.headerLabel), RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.noJobsText), RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.syncButton), RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.settingsButton), RobotoFonts.ROBOTO_BOLD);

        mJobsListView = (ListView) findViewById(R.id.jobsList);
        mJobsListView.setEmptyView(findViewById(R.id.noJobsText));
        mJobsListView.setOnItemClickListener(this);
    }

    private void refreshJobList() {
        List<JobItemDto> jobs = new JobsDao().getPublishedJobTemplatesList();
        mJobListAdapter = new JobListAdapter(this, R.layout.job_list_row, jobs);
        mJobsListView.setAdapter(mJobListAdapter);
    }

    private void onLoginFinished(AuthRequestResult result) {
        dismissNamedDialog(PROGRESS_DIALOG_TAG);

        if (result.isSuccess()) {
            mTaroLogger.logAction(mTag, "Signed in; starting the first sync.");
            showContentForSignInState();
            startSync();
        } else {
            Response response = result.getResponse();
            ResponseError responseError;
            if (response.hasErrors()) {
                responseError = response.getResponseError();
            } else if (response.basic().getStatusCode() == 404) {
                responseError = ResponseError.getSFServerNotFoundError();
            } else {
                responseError = ResponseError.createStaticResponseError(Error.createTaroUnknownError());
            }
            buildErrorDialog(Arrays.asList(responseError));
        }
    }

    /**
     * Signs in off the UI thread and hands the result to the dashboard, if it is still there.
     */
    private static class LoginAsyncTask extends AsyncTask<Void, Void, AuthRequestResult> {

        private final WeakReference<DashboardActivity> mActivity;
        private final String mUserName;
        private final char[] mPassword;
        private final String mServerUrl;

        LoginAsyncTask(DashboardActivity activity, String userName, char[] password, String serverUrl) {
            mActivity = new WeakReference<DashboardActivity>(activity);
            mUserName = userName;
            mPassword = password;
            mServerUrl = serverUrl;
        }

        @Override
        protected AuthRequestResult doInBackground(Void... params) {
            return new AuthorizationManager().login(mUserName, mPassword, mServerUrl);
        }

        @Override
        protected void onPostExecute(AuthRequestResult result) {
            DashboardActivity activity = mActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.onLoginFinished(result);
            }
        }
    }
}
