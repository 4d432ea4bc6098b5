/*
 * Gives every screen one logger and one path for showing, finding and closing the app's dialogs.
 * Every dialog goes through buildCustomDialog, which adds a CustomTaroDialogFragment to the
 * support fragment manager under its bundle's tag. The lookup methods then search that manager,
 * either by tag or for the last listed dialog that is still added. Button presses come back
 * through onCustomDialogAction, which turns each Action into dismissing, finishing, retrying,
 * logging in, downloading or cancelling a process. Login, download and cancel work differently
 * when the screen is a BackgroundServiceActivity. handleProcessBroadcast links process broadcast
 * codes to the progress dialog and the error dialogs.
 */
package org.aldevan.taro.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.Arrays;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.appupgrade.NewAppVersionDownloadHandler;
import org.aldevan.taro.bundle.CustomDialogBundle;
import org.aldevan.taro.bundle.CustomErrorDialogBundle;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.logic.errors.ResponseErrorHandler;
import org.aldevan.taro.model.errors.ResponseError;

/**
 * Base of the app's screens: the logger, and the app's dialogs ({@link CustomTaroDialogFragment}),
 * shown and found through the support fragment manager.
 */
public class TaroActivity extends FragmentActivity {

    /**
     * The tag of the progress dialog; one screen shows at most one.
     */
    public static final String PROGRESS_DIALOG_TAG = "progressDialog";

    /**
     * Read from the application singleton while the screen is constructed, before onCreate runs.
     */
    protected TaroLogger mTaroLogger = Taro.getInstance().getTaroLogger();

    /**
     * The runtime class's simple name, e.g. "DashboardActivity".
     */
    protected String mTag = getClass().getSimpleName();

    /**
     * @return the dialog shown last and still showing, or null
     */
    public CustomTaroDialogFragment getCurrentDialog() {
        // Every fragment the manager holds is checked and the last match is kept, so with two
        // dialogs open the one later in the list wins. Fragments being removed are skipped, so a
        // dialog already dismissed is not returned.
        CustomTaroDialogFragment currentDialog = null;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof CustomTaroDialogFragment && fragment.isAdded() && !fragment.isRemoving()) {
                currentDialog = (CustomTaroDialogFragment) fragment;
            }
        }
        return currentDialog;
    }

    /**
     * @return the dialog shown under the tag, or null
     */
    public CustomTaroDialogFragment getTaroFragmentDialogByTag(String tag) {
        // The tag may belong to a fragment of another type; the instanceof check turns that case,
        // and a missing tag, into null.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        return fragment instanceof CustomTaroDialogFragment ? (CustomTaroDialogFragment) fragment : null;
    }

    /**
     * Does nothing when no dialog of this type is under the tag, so callers need not check first.
     */
    public void dismissNamedDialog(String tag) {
        CustomTaroDialogFragment dialog = getTaroFragmentDialogByTag(tag);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isDialogAvailable() {
        return getCurrentDialog() != null;
    }

    /**
     * Closes the current dialog, if there is one.
     */
    public void dismiss() {
        // Only the dialog that getCurrentDialog picks is closed; any other dialog stays.
        CustomTaroDialogFragment dialog = getCurrentDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * A dialog with a spinner and the message, that neither the back key nor a touch outside
     * closes.
     */
    public void buildProgressDialogWithCustomMessage(String message) {
        // Uses the shared progress tag, so dismissNamedDialog and the process broadcast codes can
        // reach it.
        buildCustomDialog(new CustomDialogBundle.Builder()
                .setTag(PROGRESS_DIALOG_TAG)
                .setProgress(true)
                .setMessageText(message)
                .setCancelable(false)
                .build());
    }

    /**
     * The progress dialog of a background process, with a cancel button that stops the process
     * (until code 5 disables it, see {@link #handleProcessBroadcast(int, Intent)}).
     */
    protected void buildProcessProgressDialog(String message) {
        // Shares the progress tag with the plain progress dialog, so codes 5, 6 and 7 act on it
        // too. Its cancel button is handled as CANCEL_PROCESS in onCustomDialogAction.
        buildCustomDialog(new CustomDialogBundle.Builder()
                .setTag(PROGRESS_DIALOG_TAG)
                .setProgress(true)
                .setMessageText(message)
                .setCancelable(false)
                .setLeftButtonText(getString(R.string.button_cancel))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.CANCEL_PROCESS)
                .setLeftButtonVisible(true)
                .build());
    }

    /**
     * The broadcast codes that the screens of a background process treat alike: 5 disables the
     * progress dialog's cancel button; 6 (no connection, its error under "singleErrorKey") and 7
     * (the process stopped, its result under "threadResultKey") replace the progress dialog with
     * the error dialog. Other codes are left to the caller.
     */
    protected void handleProcessBroadcast(int messageCode, Intent intent) {
        switch (messageCode) {
            case 5:
                // Found by tag rather than through getCurrentDialog, because another dialog may
                // have been added after it.
                CustomTaroDialogFragment progressDialog = getTaroFragmentDialogByTag(PROGRESS_DIALOG_TAG);
                // Both checks let a code 5 that arrives with no progress dialog, or with no left
                // button on it, pass without effect.
                if (progressDialog != null && progressDialog.getLeftButton() != null) {
                    progressDialog.getLeftButton().setEnabled(false);
                }
                break;
            case 6:
                // The progress dialog is closed first, so the error dialog replaces it instead of
                // showing beside it.
                dismissNamedDialog(PROGRESS_DIALOG_TAG);
                // The single error is wrapped in a one-element list. A missing extra gives a list
                // holding null, which is passed on unchanged.
                buildErrorDialog(Arrays.asList((ResponseError) intent.getSerializableExtra("singleErrorKey")));
                break;
            case 7:
                dismissNamedDialog(PROGRESS_DIALOG_TAG);
                ProcessResultBundle processResult = (ProcessResultBundle) intent.getSerializableExtra("threadResultKey");
                // A missing result, or one without sync errors, only closes the progress dialog
                // and shows nothing else.
                if (processResult != null && processResult.hasSyncErrors()) {
                    buildErrorDialog(processResult.getSyncErrors());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Update and downgrade differ only in their texts. Both pass the URL that the download button
     * later uses.
     */
    public void buildApplicationUpdateRequiredDialog(String appDownloadUrl) {
        buildAppDownloadDialog(getString(R.string.app_update_required_title),
                getString(R.string.app_update_required_message), appDownloadUrl);
    }

    public void buildApplicationDowngradeRequiredDialog(String appDownloadUrl) {
        buildAppDownloadDialog(getString(R.string.app_downgrade_required_title),
                getString(R.string.app_downgrade_required_message), appDownloadUrl);
    }

    /**
     * The error dialog that {@link ResponseErrorHandler} picks for the errors, with the given
     * actions on its left and right buttons.
     */
    public void buildShowErrorWithCustomActionDialog(List<ResponseError> responseErrors,
            CustomTaroDialogFragment.Action leftButtonAction, CustomTaroDialogFragment.Action rightButtonAction) {
        // A null bundle means the handler had no dialog for these errors. The generic dialog is
        // shown instead, and the custom actions are not applied.
        CustomErrorDialogBundle bundle = ResponseErrorHandler.generateErrorDialogBundle(this, responseErrors);
        if (bundle == null) {
            buldSomethingWentWrongDialog();
        } else {
            bundle.setLeftButtonAction(leftButtonAction);
            bundle.setRightButtonAction(rightButtonAction);
            buildCustomDialog(bundle);
        }
    }

    /**
     * The error dialog that {@link ResponseErrorHandler} picks for the errors.
     */
    public void buildErrorDialog(List<ResponseError> responseErrors) {
        // Same fallback as the custom-action version, except the bundle keeps the button actions
        // the handler gave it.
        CustomErrorDialogBundle bundle = ResponseErrorHandler.generateErrorDialogBundle(this, responseErrors);
        if (bundle == null) {
            buldSomethingWentWrongDialog();
        } else {
            buildCustomDialog(bundle);
        }
    }

    /**
     * The generic fallback, with one OK button that only dismisses. No tag is set, so it is found
     * only through getCurrentDialog.
     */
    public void buldSomethingWentWrongDialog() {
        buildCustomDialog(new CustomDialogBundle.Builder()
                .setTitleText(getString(R.string.something_went_wrong_title))
                .setMessageText(getString(R.string.something_went_wrong_message))
                .setLeftButtonText(getString(R.string.button_ok))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.DISMISS)
                .setLeftButtonVisible(true)
                .build());
    }

    /**
     * Tells how much log data is left after clearing; OK finishes the screen, the back key only
     * closes the dialog.
     */
    public void buildClearLogsConfirmationDialog(String remainingLogsSize) {
        // remainingLogsSize is already text and is passed to String.format as the only argument.
        buildCustomDialog(new CustomDialogBundle.Builder()
                .setTitleText(getString(R.string.logs_cleared_label))
                .setMessageText(String.format(getString(R.string.logs_cleared_info), remainingLogsSize))
                .setCancelable(true)
                .setLeftButtonText(getString(R.string.ok))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.FINISH)
                .setLeftButtonVisible(true)
                .setOnBackKeyAction(CustomTaroDialogFragment.Action.DISMISS)
                .build());
    }

    /**
     * Shows the dialog under the bundle's tag. It is added at once, so getCurrentDialog() gives it
     * right after this call; it may be added after the screen's state was saved, since background
     * results arrive while the screen is stopped.
     */
    public void buildCustomDialog(CustomDialogBundle customDialogBundle) {
        // Once the manager is destroyed no dialog can be shown, so a late request is dropped
        // without error.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isDestroyed()) {
            return;
        }
        fragmentManager.beginTransaction()
                .add(CustomTaroDialogFragment.newInstance(customDialogBundle), customDialogBundle.getTag())
                .commitAllowingStateLoss();
        // Runs the add now rather than later, so a lookup by tag in the same call path, such as
        // dismissNamedDialog, already sees the new dialog.
        fragmentManager.executePendingTransactions();
    }

    /**
     * Carries out a dialog button's or the back key's action.
     */
    public void onCustomDialogAction(CustomTaroDialogFragment dialog, CustomTaroDialogFragment.Action action) {
        mTaroLogger.logAction(mTag, "Dialog action " + action + ".");
        // Every action except CANCEL_PROCESS closes the dialog first. CANCEL_PROCESS leaves the
        // progress dialog up; handleProcessBroadcast codes 6 and 7 are what close it.
        switch (action) {
            case DISMISS:
                dialog.dismiss();
                break;
            case FINISH:
                dialog.dismiss();
                finish();
                break;
            case PERFORM_LOGIN_PROCESS:
                dialog.dismiss();
                // A screen bound to the background service runs the login itself. Any other screen
                // goes back to the dashboard, and FLAG_ACTIVITY_CLEAR_TOP drops the screens above
                // an existing dashboard.
                if (this instanceof BackgroundServiceActivity) {
                    ((BackgroundServiceActivity<?>) this).performLoginProcess();
                } else {
                    Intent intent = new Intent(this, DashboardActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
            case ERROR_RETRY:
                dialog.dismiss();
                ResponseErrorHandler.onRetryButtonClick(this);
                break;
            case DOWNLOAD_APP_UPDATE:
                dialog.dismiss();
                // The URL was stored in the bundle by buildAppDownloadDialog. It is read after
                // dismiss from the fragment object, which still holds its bundle.
                String appDownloadUrl = dialog.getCustomDialogBundle().getActionUrl();
                if (this instanceof BackgroundServiceActivity) {
                    ((BackgroundServiceActivity<?>) this).startDownloadAppTask(appDownloadUrl);
                } else {
                    new NewAppVersionDownloadHandler().download(this, appDownloadUrl);
                }
                break;
            case CANCEL_PROCESS:
                if (this instanceof BackgroundServiceActivity) {
                    BackgroundServiceActivity<?> activity = (BackgroundServiceActivity<?>) this;
                    // The fields are read directly from BackgroundServiceActivity. When the
                    // service is not bound the press is ignored and the dialog stays open.
                    if (activity.mBound && activity.mService != null) {
                        activity.mService.cancel();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it: download runs
     * DOWNLOAD_APP_UPDATE with the URL, and cancel only dismisses.
     */
    private void buildAppDownloadDialog(String title, String message, String appDownloadUrl) {
        buildCustomDialog(new CustomDialogBundle.Builder()
                .setTitleText(title)
                .setMessageText(message)
                .setCancelable(false)
                .setActionUrl(appDownloadUrl)
                .setLeftButtonText(getString(R.string.download_button))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.DOWNLOAD_APP_UPDATE)
                .setLeftButtonVisible(true)
                .setRightButtonText(getString(R.string.button_cancel))
                .setRightButtonAction(CustomTaroDialogFragment.Action.DISMISS)
                .setRightButtonVisible(true)
                .build());
    }
}
