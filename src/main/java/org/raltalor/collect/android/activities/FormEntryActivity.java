/*
 * Drives form filling. onCreate resolves the intent's uri to a form file and an optional instance
 * file and runs FormLoaderTask; loadingComplete then installs the resulting FormController in the
 * Collect singleton, which every other method reads through getFormController. createView builds
 * screens from the controller's current event, and showView swaps them into mQuestionHolder.
 * showNextView and showPreviousView store the screen's answers before stepping the controller, and
 * swipes and self-advancing widgets feed into them. Results from capture activities reach the
 * waiting widget or table popup, and saveDataToDisk hands off to SaveToDiskTask, whose result
 * savingComplete handles.
 */
package org.raltalor.collect.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.javarosa.core.model.FormIndex;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.customization.forms.logic.PostFormLoaderIteratorInterface;
import org.raltalor.collect.android.customization.utils.SaveToDiskTaskResult;
import org.raltalor.collect.android.database.ODKDBOpenHelper;
import org.raltalor.collect.android.database.contracts.FormsContract.FormsColumns;
import org.raltalor.collect.android.database.contracts.InstanceContract;
import org.raltalor.collect.android.database.contracts.InstanceContract.InstanceColumns;
import org.raltalor.collect.android.exception.JavaRosaException;
import org.raltalor.collect.android.listeners.AdvanceToNextListener;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import org.raltalor.collect.android.listeners.FormSavedListener;
import org.raltalor.collect.android.logic.FormController;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.tasks.SaveToDiskTask;
import org.raltalor.collect.android.views.ODKTabularView;
import org.raltalor.collect.android.views.ODKView;
import org.raltalor.collect.android.widgets.BarcodeWidget;
import org.raltalor.collect.android.widgets.IBinaryWidget;
import org.raltalor.collect.android.widgets.QuestionWidget;
import org.syterio.taro.commons.utils.StreamUtils;
import org.syterio.taro.commons.utils.TabularViewIndicators;

/**
 * Fills in a form, one screen at a time.
 *
 * The intent's data names what to open: a row of the forms table (content://...forms/ID) starts a
 * new instance of that form, a row of the instances table (content://...instances/ID) goes on with
 * a saved instance. The form is loaded in the background behind dialog 1; the screens are built
 * from the form controller, and moved through with next and previous (or a swipe). Saving runs in
 * the background behind dialog 2 and ends in savingComplete with SAVED (500) or SAVED_AND_EXIT
 * (504), or with the answer status that stopped it.
 *
 * A subclass gives the content view (setViewResources, which must hold a LinearLayout for the
 * screens, set into mQuestionHolder) and the dialogs and popups of repeats and tables.
 */
public abstract class FormEntryActivity extends FragmentActivity implements FormLoaderListener,
        FormSavedListener, AdvanceToNextListener, GestureDetector.OnGestureListener, ODKTabularView.Callbacks {

    /**
     * Request codes of the activities whose results come back to onActivityResult.
     */
    public static final int IMAGE_CAPTURE = 1;
    /**
     * Reuses the widget's own request code so the scan it starts comes back under this case.
     */
    public static final int BARCODE_CAPTURE = BarcodeWidget.BARCODE_CAPTURE;
    public static final int LOCATION_CAPTURE = 5;
    public static final int HIERARCHY_ACTIVITY = 6;
    public static final int IMAGE_CHOOSER = 7;
    public static final int SIGNATURE_CAPTURE = 14;

    /**
     * Managed dialogs, built by the subclass's onCreateDialog.
     */
    public static final int PROGRESS_DIALOG = 1;
    public static final int SAVING_DIALOG = 2;

    /**
     * Extra of a location result: "latitude longitude altitude accuracy".
     */
    public static final String LOCATION_RESULT = "value";
    private static final String BARCODE_RESULT = "SCAN_RESULT";

    private static final int DELETE_ANSWER = 1;
    /**
     * In dp; onFling multiplies it by the screen density.
     */
    private static final int SWIPE_MIN_DISTANCE_DP = 100;

    public enum AnimationType {
        LEFT, RIGHT, FADE
    }

    /**
     * Shared with the subclass: it holds the table's scroll offsets that showView restores and the
     * popup flag that setBinaryData reads. It must be set before a table is shown, since showView
     * reads it without a null check.
     */
    protected TabularViewIndicators mTabularViewIndicators;
    /**
     * The cascading-select id of each question name that has one.
     */
    protected Map<String, String> mCascadingSelectIds;
    /**
     * Run on a new instance once it is loaded; may be null.
     */
    protected PostFormLoaderIteratorInterface mPostFormLoaderIterator;
    protected LinearLayout mQuestionHolder;
    /**
     * Handed to the loader task; onCreate sets it to this before the task is created.
     */
    protected FormLoaderListener mFormLoaderListener;
    protected View mCurrentView;
    protected AlertDialog mAlertDialog;
    /**
     * Set once a fling has moved the screen and reset by showView or when a move is refused, so
     * one gesture moves at most one screen.
     */
    protected boolean mBeenSwiped;

    private GestureDetector mGestureDetector;
    private FormLoaderTask mFormLoaderTask;
    private SaveToDiskTask mSaveToDiskTask;
    /**
     * The widget long-pressed last, which the clear-answer item acts on.
     */
    private QuestionWidget mContextMenuWidget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so mQuestionHolder exists before any screen is shown.
        setViewResources();

        mGestureDetector = new GestureDetector(this, this);
        mFormLoaderListener = this;
        mBeenSwiped = false;

        // A saved state alone is not enough: after the form was left, onDestroy cleared the
        // controller, so a load is needed again.
        if (savedInstanceState != null && getFormController() != null) {
            // Recreated (the screen turned): the form is still loaded; its screen is built once
            // the subclass has finished creating.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    refreshCurrentView();
                }
            });
            return;
        }

        // Drops any controller from an earlier form, so isTabularView and saves see null while
        // this one loads.
        Collect.getInstance().setFormController(null);
        String[] paths = getFormAndInstancePaths(getIntent().getData());
        if (paths == null) {
            createErrorDialog("No form to open: " + getIntent().getData(), true);
            return;
        }

        // paths[1] is null for a new instance.
        mFormLoaderTask = new FormLoaderTask(paths[1], mPostFormLoaderIterator);
        mFormLoaderTask.setFormLoaderListener(mFormLoaderListener);
        // The dialog is shown before execute; both loadingComplete and loadingError dismiss it.
        showDialog(PROGRESS_DIALOG);
        mFormLoaderTask.execute(paths[0]);
    }

    /**
     * Sets the content view and finds the views the subclass uses.
     */
    protected abstract void setViewResources();

    /**
     * @return the XForm's path and the saved instance's path (null for a new one), or null when
     * the uri names no stored form or instance
     */
    private String[] getFormAndInstancePaths(Uri uri) {
        if (uri == null) {
            return null;
        }

        String instancePath = null;
        // By default the uri's last segment is the form's _ID, so a forms uri ending in 12 selects
        // the form with _ID 12.
        String formSelection = FormsColumns._ID + " = ?";
        String[] formSelectionArgs = new String[]{uri.getLastPathSegment()};

        // An instances uri: read the instance's file and form id, then select the form by
        // JR_FORM_ID instead of _ID.
        if (InstanceContract.AUTHORITY.equals(uri.getAuthority())) {
            Cursor instance = ODKDBOpenHelper.getInstance().getInstanceSQLiteHelper().query(uri,
                    new String[]{InstanceColumns.INSTANCE_FILE_PATH, InstanceColumns.JR_FORM_ID}, null, null, null);
            try {
                // No instance row gives null, which onCreate turns into an error dialog that
                // leaves the form.
                if (!instance.moveToFirst()) {
                    return null;
                }
                instancePath = instance.getString(0);
                formSelection = FormsColumns.JR_FORM_ID + " = ?";
                formSelectionArgs = new String[]{instance.getString(1)};
            } finally {
                instance.close();
            }
        }

        Cursor form = ODKDBOpenHelper.getInstance().getFormsSQLiteHelper().query(FormsColumns.CONTENT_URI,
                new String[]{FormsColumns.FORM_FILE_PATH}, formSelection, formSelectionArgs, null);
        try {
            // Only the first row is used, so if several forms share the form id, the first one
            // returned wins.
            return form.moveToFirst() ? new String[]{form.getString(0), instancePath} : null;
        } finally {
            form.close();
        }
    }

    protected FormController getFormController() {
        return Collect.getInstance().getFormController();
    }

    //--------------------------------------------------------------------------------------
    //  Loading
    //--------------------------------------------------------------------------------------

    @Override
    public void loadingComplete(FormLoaderTask task) {
        // The listener callback builds the first screen at once.
        loadingComplete(task, true);
    }

    /**
     * Installs the loaded form's controller and shows its first screen.
     *
     * @param showFirstScreenNow false to build the first screen only after the current callback
     *                           has returned, so an override can first finish setting up the
     *                           controller
     */
    public void loadingComplete(FormLoaderTask task, boolean showFirstScreenNow) {
        // Order matters: the task reference is dropped so onDestroy no longer detaches it, and the
        // controller is installed before refreshCurrentView reads it.
        dismissDialog(PROGRESS_DIALOG);
        mFormLoaderTask = null;
        Collect.getInstance().setFormController(task.getFormController());

        if (showFirstScreenNow) {
            refreshCurrentView();
        } else {
            // Posted to the message queue, so it runs after the current callback returns; the
            // isFinishing check skips the build if the activity was finished in between.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        refreshCurrentView();
                    }
                }
            });
        }
    }

    @Override
    public void loadingError(String errorMsg) {
        dismissDialog(PROGRESS_DIALOG);
        mFormLoaderTask = null;
        createErrorDialog(errorMsg, true);
    }

    //--------------------------------------------------------------------------------------
    //  Screens
    //--------------------------------------------------------------------------------------

    /**
     * Builds the screen at the controller's index again (after a jump, a save error, a return
     * from another activity). A question inside a field-list group is shown on its group's screen.
     */
    public void refreshCurrentView() {
        // Requires a loaded controller; this is not called while loading.
        FormController formController = getFormController();
        int event = formController.getEvent();

        try {
            if (!isTabularView()) {
                if (event == FormEntryController.EVENT_QUESTION && formController.indexIsInFieldList()) {
                    // A question inside a field list has no screen of its own, so the controller
                    // steps back to the event of the group that owns the screen.
                    event = formController.stepToPreviousScreenEvent();
                } else if ((event == FormEntryController.EVENT_GROUP || event == FormEntryController.EVENT_REPEAT
                        || event == FormEntryController.EVENT_REPEAT_JUNCTURE) && !formController.indexIsInFieldList()) {
                    // A group or repeat that is not a field list has no screen either, so the
                    // controller steps forward to the first screen inside it.
                    event = formController.stepToNextScreenEvent();
                }
            }
        } catch (JavaRosaException e) {
            createErrorDialog(e.getMessage(), false);
        }

        showView(createView(event, false), AnimationType.FADE);
    }

    /**
     * Builds the screen of the given event at the controller's index: a table, the questions of a
     * question or field-list screen, or (at the end) a plain end screen. At the beginning of the
     * form it moves on to the first screen. At a new-repeat prompt it asks about adding a repeat
     * and keeps the current screen.
     */
    protected View createView(int event, boolean advancingPage) {
        FormController formController = getFormController();

        switch (event) {
            case FormEntryController.EVENT_BEGINNING_OF_FORM:
                try {
                    // The beginning has no screen: one step forward, then build that screen,
                    // passing advancingPage through.
                    return createView(formController.stepToNextScreenEvent(), advancingPage);
                } catch (JavaRosaException e) {
                    createErrorDialog(e.getMessage(), false);
                    return createEmptyView();
                }
            case FormEntryController.EVENT_END_OF_FORM:
                return createEmptyView();
            case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
                createRepeatDialog();
                // Returning the current view makes showView leave it attached rather than remove
                // and re-add it.
                return mCurrentView != null ? mCurrentView : createEmptyView();
            default:
                // A table index is shown as an ODKTabularView, which takes the place of the
                // question list.
                if (isTabularView()) {
                    try {
                        return new ODKTabularView(this, formController.getQuestionsTable(),
                                formController.getGroupsForCurrentIndex(), this);
                    } catch (JavaRosaException e) {
                        createErrorDialog(e.getMessage(), false);
                        return createEmptyView();
                    }
                }
                return new ODKView(this, formController.getQuestionPrompts(),
                        formController.getGroupsForCurrentIndex(), advancingPage);
        }
    }

    private View createEmptyView() {
        // Zero prompts with the group headers of the current index.
        return new ODKView(this, new FormEntryPrompt[0], getFormController().getGroupsForCurrentIndex(), false);
    }

    /**
     * Puts the screen in place of the current one.
     */
    public void showView(View next, AnimationType from) {
        // When the same view comes back, as at a new-repeat prompt, nothing is removed.
        if (mCurrentView != null && mCurrentView != next) {
            mQuestionHolder.removeView(mCurrentView);
        }
        mCurrentView = next;
        // A reused view already has a parent; adding it again would throw in Android.
        if (next.getParent() == null) {
            mQuestionHolder.addView(next, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // A new screen allows the next fling.
        mBeenSwiped = false;

        // Tables reopen at the offsets saved by setupTabularViewScrollingValues.
        if (next instanceof ODKTabularView) {
            ((ODKTabularView) next).getTableFixHeaders().scrollTo(mTabularViewIndicators.getTabularViewX(),
                    mTabularViewIndicators.getTabularViewY());
        } else if (next instanceof ODKView) {
            for (QuestionWidget questionWidget : ((ODKView) next).getWidgets()) {
                // Registration makes a long press on the widget reach onCreateContextMenu with the
                // widget as v.
                registerForContextMenu(questionWidget);
            }
        }
    }

    /**
     * Saves the screen's answers, checking them, then shows the next screen (or, at a new-repeat
     * prompt, asks about adding a repeat).
     */
    protected void showNextView() {
        FormController formController = getFormController();

        // Answers are checked only on a question or a table; group and end screens have nothing to
        // store. On a failure the screen stays and the swipe flag is reset, so another fling can
        // retry.
        if ((formController.currentPromptIsQuestion() || isTabularView()) && !saveAnswersForCurrentScreen(true)) {
            mBeenSwiped = false;
            return;
        }

        try {
            int event = formController.stepToNextScreenEvent();
            if (event == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
                // The controller now stands on the prompt and the screen stays; the subclass's
                // dialog decides what follows.
                createRepeatDialog();
            } else {
                showView(createView(event, true), AnimationType.RIGHT);
            }
        } catch (JavaRosaException e) {
            createErrorDialog(e.getMessage(), false);
        }
    }

    /**
     * Saves the screen's answers without checking them, then shows the previous screen.
     */
    protected void showPreviousView() {
        FormController formController = getFormController();

        if (formController.currentPromptIsQuestion()) {
            // Unchecked, so invalid answers never block going back.
            saveAnswersForCurrentScreen(false);
        }

        // At the beginning there is no earlier screen, so nothing moves.
        if (formController.getEvent() == FormEntryController.EVENT_BEGINNING_OF_FORM) {
            mBeenSwiped = false;
            return;
        }

        try {
            int event = formController.stepToPreviousScreenEvent();
            showView(createView(event, false), AnimationType.LEFT);
        } catch (JavaRosaException e) {
            createErrorDialog(e.getMessage(), false);
        }
    }

    /**
     * Moves on, for widgets that advance by themselves.
     */
    @Override
    public void advance() {
        showNextView();
    }

    /**
     * Stores the answers of the current screen.
     *
     * @param evaluateConstraints true to check each answer's required flag and constraint; the
     *                            first that fails is shown and stops the save
     * @return false when an answer failed or JavaRosa failed
     */
    public boolean saveAnswersForCurrentScreen(boolean evaluateConstraints) {
        FormController formController = getFormController();

        // Any view other than an ODKView counts as nothing to store and returns true.
        if (formController != null && mCurrentView instanceof ODKView) {
            try {
                // The controller returns the first failing answer, or null when all passed or were
                // not checked.
                FormController.FailedConstraint failed = (FormController.FailedConstraint) formController
                        .saveAllScreenAnswers(((ODKView) mCurrentView).getAnswers(), evaluateConstraints);
                if (failed != null) {
                    if (isTabularView()) {
                        // On a table the failing cell is marked before the toast.
                        handleInvalidCell(failed.index);
                    }
                    createConstraintToast(failed.index, failed.status);
                    return false;
                }
            } catch (JavaRosaException e) {
                createErrorDialog(e.getMessage(), false);
                return false;
            }
        }
        return true;
    }

    private void createConstraintToast(FormIndex index, int status) {
        String message;
        // An empty required answer gets the generic text. Any other status uses the question's
        // constraint message, or the generic invalid text when the question has none.
        if (status == FormEntryController.ANSWER_REQUIRED_BUT_EMPTY) {
            message = getString(R.string.required_answer_error);
        } else {
            message = getFormController().getQuestionPrompt(index).getConstraintText();
            if (message == null) {
                message = getString(R.string.invalid_answer_error);
            }
        }
        showCustomToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * True when the controller stands on a table (a repeat shown as a table).
     */
    public boolean isTabularView() {
        FormController formController = getFormController();
        // While no controller is loaded, nothing counts as a table.
        return formController != null && formController.indexIsInTable(formController.getFormIndex());
    }

    /**
     * Keeps the table's scroll position, so the table is shown there again.
     */
    public void setupTabularViewScrollingValues() {
        if (mCurrentView instanceof ODKTabularView) {
            View table = ((ODKTabularView) mCurrentView).getTableFixHeaders();
            mTabularViewIndicators.setTabularViewX(table.getScrollX());
            mTabularViewIndicators.setTabularViewY(table.getScrollY());
        }
    }

    @Override
    public void removeRow(FormIndex formIndex) {
        // The table's answers are stored, unchecked, before asking, so they are kept whatever is
        // chosen.
        saveAnswersForCurrentScreen(false);
        createDeleteRowConfirmDialog(formIndex);
    }

    /**
     * Asks whether to add a repeat instance at the current new-repeat prompt.
     */
    protected abstract void createRepeatDialog();

    /**
     * Asks whether to remove the row (repeat instance) holding the index.
     */
    protected abstract void createDeleteRowConfirmDialog(FormIndex formIndex);

    /**
     * Marks the table cell of the index as invalid and shows it.
     */
    protected abstract void handleInvalidCell(FormIndex formIndex);

    /**
     * Adds a row to the table shown (the add-row button's onClick).
     */
    public abstract void addRow(View view);

    /**
     * Hands an answer that came back from another activity to the open cell popup.
     */
    public abstract void saveAnswerInPopup(Object data);

    /**
     * Opens the popup of a table cell; row and column count from 0, without the headers.
     */
    public abstract void showQuestionWidgetPopUp(int row, int column, int rows, int columns);

    /**
     * Opens the popup of a table header.
     */
    public abstract void showQuestionPopUp(String questionText, String questionSupportingText);

    /**
     * The help text of the table column's question.
     */
    public abstract String getQuestionSupportingText(int column);

    //--------------------------------------------------------------------------------------
    //  Saving
    //--------------------------------------------------------------------------------------

    /**
     * Saves the current screen's answers (unchecked), then the instance in the background.
     *
     * @param exit            the form is to be left after the save (SAVED_AND_EXIT)
     * @param complete        the instance is saved as completed: every answer must pass
     * @param updatedSaveName the name to list the instance under; the form title when empty
     * @return false when the screen's answers could not be stored
     */
    protected boolean saveDataToDisk(boolean exit, boolean complete, String updatedSaveName) {
        // Only storing can fail here; checks for a completed instance come back later through
        // savingComplete.
        if (!saveAnswersForCurrentScreen(false)) {
            return false;
        }

        mSaveToDiskTask = new SaveToDiskTask(exit, complete, updatedSaveName);
        mSaveToDiskTask.setFormSavedListener(this);
        // The dialog is shown before execute; savingComplete dismisses it.
        showDialog(SAVING_DIALOG);
        mSaveToDiskTask.execute();
        return true;
    }

    @Override
    public void savingComplete(SaveToDiskTaskResult result) {
        dismissDialog(SAVING_DIALOG);
        // Dropping the reference keeps onDestroy from detaching a task that has already finished.
        mSaveToDiskTask = null;

        switch (result.getStatusCode()) {
            case SaveToDiskTask.SAVED:
                showCustomToast(getString(R.string.data_saved_ok), Toast.LENGTH_SHORT);
                break;
            case SaveToDiskTask.SAVED_AND_EXIT:
                finishReturnInstance();
                break;
            case FormEntryController.ANSWER_REQUIRED_BUT_EMPTY:
            case FormEntryController.ANSWER_CONSTRAINT_VIOLATED:
                // The controller stands on the answer that stopped the save; refreshing may move
                // it to the answer's field-list group.
                FormIndex index = getFormController().getFormIndex();
                refreshCurrentView();
                if (isTabularView()) {
                    // The cell is marked with the index read before the refresh, the answer's own
                    // index.
                    handleInvalidCell(index);
                }
                createConstraintToast(index, result.getStatusCode());
                break;
            default:
                // Every other status, including save failures, ends in a long error toast.
                showCustomToast(getString(R.string.data_saved_error), Toast.LENGTH_LONG);
                break;
        }
    }

    /**
     * Leaves the form, telling the caller it went well.
     */
    protected void finishReturnInstance() {
        setResult(RESULT_OK);
        finish();
    }

    //--------------------------------------------------------------------------------------
    //  Answers from other activities
    //--------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        FormController formController = getFormController();
        // With no form loaded, for example after it was left, results are ignored.
        if (formController == null) {
            return;
        }

        if (resultCode == RESULT_CANCELED) {
            // A cancelled capture clears the waiting index, so no widget keeps waiting.
            formController.setIndexWaitingForData(null);
            return;
        }

        switch (requestCode) {
            case IMAGE_CAPTURE:
            case SIGNATURE_CAPTURE:
                // Named by the current time in milliseconds inside the instance's folder; mkdirs
                // creates the folder if it is missing.
                File image = new File(formController.getInstancePath().getParentFile(),
                        System.currentTimeMillis() + ".jpg");
                image.getParentFile().mkdirs();
                // The captured image is moved from the shared temporary path; if the rename fails,
                // no answer is set.
                if (new File(Collect.TMPFILE_PATH).renameTo(image)) {
                    setBinaryData(image);
                }
                break;
            case IMAGE_CHOOSER:
                File chosen = copyIntoInstanceFolder(intent.getData(), formController);
                if (chosen != null) {
                    setBinaryData(chosen);
                }
                break;
            case BARCODE_CAPTURE:
                // The scanned text becomes the answer as it is.
                setBinaryData(intent.getStringExtra(BARCODE_RESULT));
                break;
            case LOCATION_CAPTURE:
                // The location string in the format given for LOCATION_RESULT.
                setBinaryData(intent.getStringExtra(LOCATION_RESULT));
                break;
            case HIERARCHY_ACTIVITY:
                // A question may have been chosen there: the controller stands on it.
                refreshCurrentView();
                break;
            default:
                break;
        }
    }

    /**
     * Gives the answer to the widget waiting for it (in the open cell popup, else on the screen).
     */
    private void setBinaryData(Object data) {
        // An open table popup takes precedence over the screen.
        if (mTabularViewIndicators != null && mTabularViewIndicators.isPopupVisible()) {
            saveAnswerInPopup(data);
        } else if (mCurrentView instanceof ODKView) {
            for (QuestionWidget questionWidget : ((ODKView) mCurrentView).getWidgets()) {
                // Only a widget flagged as waiting, the one that started the activity, gets the
                // data.
                if (questionWidget instanceof IBinaryWidget && ((IBinaryWidget) questionWidget).isWaitingForBinaryData()) {
                    ((IBinaryWidget) questionWidget).setBinaryData(data);
                }
            }
            // Unchecked, so the new answer is stored right away.
            saveAnswersForCurrentScreen(false);
        }
        // Cleared in both branches, so the next result is not taken as an answer to this one.
        getFormController().setIndexWaitingForData(null);
    }

    /**
     * Copies a chosen image into the instance's folder, under a name of its own.
     */
    private File copyIntoInstanceFolder(Uri uri, FormController formController) {
        if (uri == null) {
            return null;
        }
        String name = uri.getLastPathSegment();
        // "photo.png" keeps ".png"; "photo", or a name whose only dot is its first character,
        // falls back to ".jpg".
        String extension = name != null && name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : ".jpg";
        File target = new File(formController.getInstancePath().getParentFile(),
                System.currentTimeMillis() + extension);
        try {
            target.getParentFile().mkdirs();
            InputStream in = getContentResolver().openInputStream(uri);
            try {
                OutputStream out = new FileOutputStream(target);
                // The nested finally blocks close the output and then the input, even when the
                // copy throws.
                try {
                    StreamUtils.copyStreams(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return target;
        } catch (IOException e) {
            // The error is shown and null is returned, so no answer is set.
            createErrorDialog(e.getMessage(), false);
            return null;
        }
    }

    //--------------------------------------------------------------------------------------
    //  Dialogs, toasts, menus
    //--------------------------------------------------------------------------------------

    /**
     * Shows an error; with shouldExit the form is left once it is acknowledged.
     */
    protected void createErrorDialog(String errorMsg, final boolean shouldExit) {
        // Only one error dialog at a time: an earlier one that is still showing is dismissed.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = new AlertDialog.Builder(this).create();
        mAlertDialog.setIcon(android.R.drawable.ic_dialog_info);
        mAlertDialog.setTitle(getString(R.string.error_occured));
        mAlertDialog.setMessage(errorMsg);
        mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (shouldExit) {
                            finish();
                        }
                    }
                });
        // Not cancelable, so only OK closes it, and OK is where a requested exit happens.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
    }

    protected void showCustomToast(String message, int duration) {
        Toast toast = Toast.makeText(this, message, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * A long press on a question offers to clear its answer.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only QuestionWidgets are registered in showView, so v is one.
        mContextMenuWidget = (QuestionWidget) v;
        menu.add(0, DELETE_ANSWER, 0, getString(R.string.clear_answer));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == DELETE_ANSWER && mContextMenuWidget != null) {
            mContextMenuWidget.clearAnswer();
            // The cleared answer is stored right away, unchecked.
            saveAnswersForCurrentScreen(false);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    //--------------------------------------------------------------------------------------
    //  Swipes
    //--------------------------------------------------------------------------------------

    public void setBeenSwiped(boolean beenSwiped) {
        mBeenSwiped = beenSwiped;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every touch first; its result is ignored, so children still receive
        // all events.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A mostly horizontal fling moves to the next screen (right to left) or the previous one.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Either event can be null; a screen already moved by this gesture ignores further flings.
        if (e1 == null || e2 == null || mBeenSwiped) {
            return false;
        }

        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // At density 2.0 the minimum is 200 px.
        float minDistance = SWIPE_MIN_DISTANCE_DP * getResources().getDisplayMetrics().density;

        // At density 2.0, dx -300 and dy 100 pass both tests and show the next screen; dx -300 and
        // dy 160 fail, because 300 is not more than 320.
        if (Math.abs(dx) > minDistance && Math.abs(dx) > 2 * Math.abs(dy)) {
            // Set before moving; showView clears it after a move, and a refused move clears it
            // too.
            mBeenSwiped = true;
            if (dx < 0) {
                showNextView();
            } else {
                showPreviousView();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    protected void onDestroy() {
        // Detaching the listeners keeps tasks that finish after destruction from calling into this
        // activity.
        if (mFormLoaderTask != null) {
            mFormLoaderTask.setFormLoaderListener(null);
        }
        if (mSaveToDiskTask != null) {
            mSaveToDiskTask.setFormSavedListener(null);
        }
        // A form that is left is unloaded; a recreated activity keeps it.
        if (isFinishing()) {
            Collect.getInstance().setFormController(null);
        }
        super.onDestroy();
    }
}
