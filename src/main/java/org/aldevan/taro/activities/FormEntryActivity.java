/*
 * Runs one task of a job as an on-device form, layered on the collect FormEntryActivity it
 * extends. onCreate reads a TaskFlowDataBundle, loads the task's question-to-record mapping and
 * the survey version's scoring data and question metadata, then lets the superclass load the form.
 * loadingComplete wraps the loaded controller in a TaroFormController with optional scoring and
 * printing steps and, for a new job, saves at once so the job gets an instance id. createView,
 * handelEvent and showView build each screen: they skip empty cascading selects, restyle the
 * widgets and prefill mapped answers from the records chosen in the drill-down header.
 * savingComplete then announces the job, completes the task or quits. Navigation shares
 * mSwipeDirection, mReCreationFlag and the serializable BackButtonNavigationController, so these
 * must be set in the order the navigation methods use.
 */
package org.aldevan.taro.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.QuestionPopUpFragment;
import org.aldevan.taro.activities.fragments.QuestionWidgetPopUpFragment;
import org.aldevan.taro.application.DeviceInfo;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.TaroDialog;
import org.aldevan.taro.application.TaroInflater;
import org.aldevan.taro.async.listeners.AsyncTaskListener;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.MappingDto;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.dtos.TaroListViewItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.forms.dao.FormsMetadataDAO;
import org.aldevan.taro.forms.display.ResponseValidationResultDisplayer;
import org.aldevan.taro.forms.logic.AddTableRowsForSelectedMultipleRecordsFromHDD;
import org.aldevan.taro.forms.logic.HDDHelper;
import org.aldevan.taro.forms.logic.ODKForms;
import org.aldevan.taro.forms.logic.PostFormLoaderIterator;
import org.aldevan.taro.forms.logic.ResponseValidator;
import org.aldevan.taro.forms.model.FormQuestionAnswer;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.aldevan.taro.forms.model.domain.SurveyVersionMetadata;
import org.aldevan.taro.logic.TaroDialogBackPressed;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;
import org.aldevan.taro.logic.navigation.BackButtonNavigationController;
import org.aldevan.taro.logic.navigation.TaroFormController;
import org.aldevan.taro.logic.observers.EventObservers;
import org.aldevan.taro.logic.tasks.TaskFlowDataBundle;
import org.aldevan.taro.model.JobActivityStatus;
import org.aldevan.taro.model.SurveyInfo;
import org.aldevan.taro.peripherals.printers.Printer;
import org.aldevan.taro.peripherals.printers.PrinterManager;
import org.aldevan.taro.printing.helpers.ReceiptViewHelper;
import org.aldevan.taro.scoring.asynctask.ScoringTask;
import org.aldevan.taro.scoring.dao.ScoringDAO;
import org.aldevan.taro.scoring.model.ScoringResult;
import org.aldevan.taro.scoring.model.SurveyVersion;
import org.aldevan.taro.utilities.ImageUtils;
import org.aldevan.taro.utilities.RobotoFontsUtil;
import org.aldevan.taro.view.DrillDownHeaderInFormView;
import org.syterio.taro.commons.utils.TabularViewIndicators;
import org.syterio.taro.commons.views.TableFixHeaders;
import org.javarosa.core.model.Constants;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.instance.TreeReference;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryPrompt;
import org.joda.time.DateTime;
import org.raltalor.collect.android.adapters.MatrixTableAdapter;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.customization.utils.MediaSoftDeleter;
import org.raltalor.collect.android.customization.utils.SaveToDiskTaskResult;
import org.raltalor.collect.android.customization.widgets.TaroNotRequiredWidgetDecorator;
import org.raltalor.collect.android.exception.JavaRosaException;
import org.raltalor.collect.android.logic.FormController;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.tasks.SaveToDiskTask;
import org.raltalor.collect.android.views.ODKTabularView;
import org.raltalor.collect.android.views.ODKView;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.IBinaryWidget;
import org.raltalor.collect.android.widgets.ImageWidget;
import org.raltalor.collect.android.widgets.QuestionWidget;
import org.raltalor.collect.android.widgets.SelectMultiWidget;
import org.raltalor.collect.android.widgets.SelectOneAutoAdvanceWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.StringWidget;

import static org.aldevan.taro.logic.observers.EventObservers.EventType.JOB_SAVED;
import static org.aldevan.taro.logic.observers.EventObservers.EventType.TASK_COMPLETED;
import static org.aldevan.taro.utilities.RobotoFonts.ROBOTO_BOLD;
import static org.aldevan.taro.utilities.RobotoFonts.ROBOTO_BOLD_CONDENSED;
import static org.aldevan.taro.utilities.RobotoFonts.ROBOTO_MEDIUM;
import static org.aldevan.taro.utilities.RobotoFonts.ROBOTO_MEDIUM_ITALIC;
import static org.aldevan.taro.utilities.RobotoFonts.ROBOTO_REGULAR;

/**
 * Overrides the superclass's navigation, dialog, saving and activity-result hooks. Almost every
 * method reads the form controller through Taro.getInstance(), which loadingComplete sets.
 */
@SuppressWarnings("unused")
public class FormEntryActivity extends org.raltalor.collect.android.activities.FormEntryActivity {
    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onRestoreInstanceState
     * and handleSavedInstanceState; a key used on one side must match the other side exactly.
     */
    private static final String TYPE_OF_DIALOG = "typeOfDialog";
    private static final String SAVED_DIALOG_DATA = "savedDialogData";
    private static final String NEXT_TASK_VIEW_FLAG = "nextTaskViewFlag";
    private static final String BACK_BUTTON_NAVIGATION_CONTROLLER
            = "backButtonNavigationController";
    /**
     * View tags that applyChooseImageListener and applyCaptureImageListener pass to
     * findViewWithTag to find the two buttons inside an ImageWidget. NEXT_TASK_VIEW_TAG marks the
     * view built by createFormSavedView.
     */
    private static final int CHOOSE_IMAGE_BUTTON_TAG = 9999999;
    private static final int CAPTURE_IMAGE_BUTTON_TAG = 9999998;
    private static final int NEXT_TASK_VIEW_TAG = 9999997;
    private static final String FORM_INSTANCE_SAVED_FLAG = "formInstanceSavedFlag";
    private static final String CURRENT_VIEW_ID_FLAG = "currentViewId";
    private static final String IS_HEADER_EXPANDED = "IsHeaderExpanded";
    private static final String TABULAR_VIEW_INDICATORS = "TabularViewIndicators";
    private static final String IS_CHECKBOX_IN_CHOOSE_IMAGE_DIALOG_CHECKED
            = "IsCheckboxInChooseImageDialogChecked";
    private static final String IS_CHOOSE_IMAGE_DIALOG_VISIBLE = "IsChooseImageDialogVisible";
    /**
     * Positions in the list built by showChooseImageDialog: item 0 is the file manager and item 1
     * the gallery. itemClickSolver switches on the same values, and the "make default" checkbox
     * stores them through setChooseImageFlag.
     */
    private static final int FILER_MANAGER_EVENT = 0;
    private static final int GALLERY_EVENT = 1;
    private static final String TAG = FormEntryActivity.class.getSimpleName();
    /**
     * Dialog ids for onCreateDialog, besides the progress dialogs PROGRESS_DIALOG (1) and
     * SAVING_DIALOG (2) of the superclass.
     */
    private static final int ON_QUIT_TASK_DIALOG = 3;
    /**
     * Ids handled by onCreateDialog. ON_QUIT_TASK_DIALOG has no case there: it is only written to
     * and compared against the saved Bundle.
     */
    private static final int GPS_LOCATION_REQUIRED_DIALOG = 6;
    private static final int CANNOT_GET_LOCATION_DIALOG = 5;
    /**
     * Key for the instance row id, both in the saved Bundle and in every result Intent this
     * activity sets.
     */
    private static final String FORM_INSTANCE_ID = "formInstanceId";
    /**
     * Fragment tags; onRestoreInstanceState finds the recreated widget popup through
     * QUESTION_WIDGET_POPUP.
     */
    private static final String QUESTION_POPUP = "QuestionPopup";
    private static final String QUESTION_WIDGET_POPUP = "QuestionWidgetPopup";
    /**
     * Stores snapshots of the answers when a screen is entered and left. It decides whether
     * leaving from the first screen asks to save, and it survives recreation as a Serializable in
     * the saved Bundle.
     */
    private BackButtonNavigationController mBackButtonNavigationController;
    /**
     * Job this task belongs to; gives the visible name, the status and the observable that
     * savingComplete notifies.
     */
    private JobActivityItemDto mJobActivityItemDto;
    private View mNextButton;
    private View mPrevButton;
    private TaroDialog mProgressDialog;
    private TaroDialog mDialogWithCustomMessage;
    /**
     * Prompt of the image question whose choose button opened the choose-image dialog; the
     * dialog's item listener hands it to itemClickSolver.
     */
    private FormEntryPrompt mPrompt;
    private TaroDialog mChooseImageDialog;
    private TextView mTaskNameView;
    private String mTaskName;
    /**
     * Set by createFormSavedView once the task has been saved and the "next task" screen is shown.
     * From then on createView builds only that screen, the back key quits, most menu items hide
     * and the instance id is no longer overwritten.
     */
    private boolean mNextTaskViewFlag;
    private TaskItemDto mCurrentTask;
    /**
     * While true, createView does not take an ENTERING_SCREEN snapshot. Every navigation method
     * clears it before moving, and createView sets it again after the first snapshot, so
     * rebuilding the same screen keeps the original snapshot.
     */
    private boolean mReCreationFlag;
    /**
     * Whether the task was opened from a saved job; it seeds mFormInstanceSaved and is passed to
     * the back-button controller.
     */
    private boolean mSavedJobActivity;
    private TaroDialog mOnQuitTaskDialog;
    private EditText mOnQuitTaskEditText;
    private String mOnQuitTaskSavedText;
    /**
     * Name the job is saved under; quitTaskActivity returns it. It stays empty unless a quit
     * dialog or the back key on the form-saved screen fills it.
     */
    private String mSaveUnderName = "";
    /**
     * Chooses the result code in finishReturnInstance; it is set only on the back-key path that
     * finishes without a dialog.
     */
    private boolean mBackButtonPressed;
    /**
     * Row id of the saved form instance, taken from save results. It stays 0 until a save reports
     * a non-null id.
     */
    private long mFormInstanceId;
    private TaroDialog mCurrentDialog;
    /**
     * False only for a new job before its first successful save; savingComplete uses it to tell
     * that first save from the save that completes the task.
     */
    private boolean mFormInstanceSaved;
    private Bitmap mSectionHeaderBitmap;
    private boolean mIsHeaderExpanded;
    private DrillDownHeaderInFormView mDrillDownHeader;
    /**
     * True only while super.savingComplete handles a required-but-empty or constraint failure.
     * During that call showNextView can refuse to advance and handleCustomEventsForCurrentView
     * does not mark widgets as answered.
     */
    private boolean mAnswerValidatingFlag;
    private List<SelectedHierarchyFromDrillDownData> mSelectedDataFromAllDrillDowns;
    private SurveyVersionMetadata mSurveyVersionMetadata;
    private SurveyVersion mSurveyVersionScoringData;
    /**
     * Creation time of the printed receipt in milliseconds. 0 means not set; handelEvent resets it
     * whenever a non-receipt screen is built, so rebuilding the receipt screen, for example after
     * rotation, keeps the same time.
     */
    private long mReceiptCreationTimeStamp;
    /**
     * Id of the view shown last; it is saved across recreation and reset to 0 before the hierarchy
     * screen opens.
     */
    private int mCurrentViewId;
    private Printer mPrinter;
    /**
     * Direction of the latest navigation request. NEXT enables skipping empty cascading selects
     * forward, PREVIOUS makes showView step back over them, and NOT_SET disables both.
     */
    private enum SwipeDirection {
        PREVIOUS, NEXT, NOT_SET;
    }

    private SwipeDirection mSwipeDirection = SwipeDirection.NOT_SET;
    /**
     * Mapping rows for the current task, each naming a question, a record object id and a field.
     * hasMappingForThisQuestion returns false at once on an empty list.
     */
    private List<MappingDto> mMapping;
    /**
     * Popup for one tabular cell; it is created in showQuestionWidgetPopUp and found again by tag
     * after recreation.
     */
    private QuestionWidgetPopUpFragment mQuestionWidgetPopUpFragment;

    /**
     * Everything the superclass's loading path reads must exist before super.onCreate: the
     * mapping, scoring data, metadata, cascading select ids and the optional post-load iterator.
     * Only updateViewResources runs afterwards, because the views it styles are looked up in
     * setViewResources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The launching Intent must carry a TaskFlowDataBundle under "taskFlowDataBundle"; without
        // it the cast or the following calls fail.
        TaskFlowDataBundle collectDataTaskFlowBundle = (TaskFlowDataBundle) getIntent()
                .getExtras()
                .getSerializable("taskFlowDataBundle");

        mSelectedDataFromAllDrillDowns = collectDataTaskFlowBundle
                .getSelectedHierarchyFromAllDrillDownsData();

        mCurrentTask = collectDataTaskFlowBundle.getTask();
        mJobActivityItemDto = collectDataTaskFlowBundle.getJobActivity();
        mSavedJobActivity = collectDataTaskFlowBundle.isSavedJob();
        // For a saved job the instance already exists, so loadingComplete skips its initial save.
        mFormInstanceSaved = mSavedJobActivity;
        mTabularViewIndicators = new TabularViewIndicators();

        // Observers are added only when registered. The task observable later receives the
        // instance row id, and the job observable receives mFormInstanceId.
        if (EventObservers.getEventObserver(TASK_COMPLETED) != null) {
            mCurrentTask.getTaskObservable()
                    .addObserver(EventObservers.getEventObserver(TASK_COMPLETED));
        }

        if (EventObservers.getEventObserver(JOB_SAVED) != null) {
            mJobActivityItemDto.getSavingJobObservable()
                    .addObserver(EventObservers.getEventObserver(JOB_SAVED));
        }

        TasksDao tasksDao = new TasksDao();
        mMapping = tasksDao.getMappingForTask(mCurrentTask.getId());
        mBackButtonNavigationController = new BackButtonNavigationController();
        String surveyVersionId;
        Long formInstanceId = collectDataTaskFlowBundle.getTaskActivity().getFormInstanceId();

        // When a saved job has no instance id, it falls back to the task's form id like a new job.
        // Scoring data and metadata below are both loaded for whichever id is chosen.
        if (mSavedJobActivity && formInstanceId != null) {
            // for saved jobs, there's an instance

            FormsDao formsDao = new FormsDao();
            surveyVersionId = formsDao.getFormIdByFormInstanceId(formInstanceId.toString());
        } else {
            // for new jobs, use the form as defined in the task
            surveyVersionId = mCurrentTask.getFormId();
        }

        ScoringDAO scoringDAO = new ScoringDAO();
        mSurveyVersionScoringData = scoringDAO.getSurveyVersionScoringData(surveyVersionId);

        FormsMetadataDAO formsMetadataDAO = new FormsMetadataDAO();
        mSurveyVersionMetadata = formsMetadataDAO.getSurveyVersionMetadata(surveyVersionId);

        // Must come before super.onCreate so that mReCreationFlag is already true when the first
        // screen is rebuilt after a restart; otherwise an ENTERING_SCREEN snapshot would be taken
        // again.
        handleSavedInstanceState(savedInstanceState);
        // The printer is connected in onStart and disconnected in onStop.
        mPrinter = PrinterManager.getPrinter(getApplicationContext(), DeviceInfo.get());
        // Assigns the superclass's field with question name to cascading select id pairs; it needs
        // mSurveyVersionMetadata, which is loaded above.
        mCascadingSelectIds = getCascadingSelectIdsForSurvey();

        // Only when more than one record is selected on the last drill-down level does loading get
        // an extra handler, which receives all drill-down selections.
        if (HDDHelper.moreThanOneRecordSelectedOnLastLevel(mSelectedDataFromAllDrillDowns)) {
            mPostFormLoaderIterator =
                    new PostFormLoaderIterator(Arrays.asList(
                            new PostFormLoaderIterator.FormIndexHandler[]{
                                    new AddTableRowsForSelectedMultipleRecordsFromHDD(
                                            mSelectedDataFromAllDrillDowns)}));
        }

        super.onCreate(savedInstanceState);

        // mQuestionHolder and mFormLoaderListener are superclass fields, set here after the layout
        // exists.
        mQuestionHolder = (LinearLayout) findViewById(R.id.questionholder);
        mFormLoaderListener = this;
        updateViewResources();
    }

    /**
     * Connects after super.onStart so the printer is ready while the activity is visible. onStop
     * mirrors this by disconnecting.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mPrinter.init();
        mPrinter.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPrinter.disconnect();
    }

    /**
     * Decodes the divider bitmap once per activity; applyRobotoFontsForODKSectionHeader puts it
     * under every section header, and onDestroy recycles it.
     */
    @Override
    protected void setViewResources() {
        mSectionHeaderBitmap = ImageUtils.decodeBitmapFromResource(
                Taro.getInstance()
                        .getResources(), R.drawable.divider_horizontal_dim_light);
        setContentView(R.layout.form_entry_layout);
        mTaskNameView = (TextView) findViewById(R.id.taroActionBarTitle);
        mNextButton = findViewById(R.id.footerNextButton);
        mPrevButton = findViewById(R.id.footerPreviousButton);

        findViewById(R.id.formEntryFooter)
                .setBackgroundColor(getResources().getColor(R.color.aldevanGray));
    }

    /**
     * Fonts and title use views found in setViewResources. The title is left untouched when the
     * task has no name, and mTaskName then stays null.
     */
    private void updateViewResources() {
        RobotoFontsUtil.setRobotoFont(mTaskNameView, ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(mNextButton, ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(mPrevButton, ROBOTO_BOLD);

        if (mCurrentTask.getName() != null) {
            mTaskName = mCurrentTask.getName();
            mTaskNameView.setText(mTaskName);
        }

        // The drill-down header is always initialized, even with an empty or null selection list.
        mDrillDownHeader = (DrillDownHeaderInFormView) findViewById(R.id.drillDownHeaderInForm);
        mDrillDownHeader.init(mSelectedDataFromAllDrillDowns);
    }

    /**
     * Restores only the fields that onCreate needs before super.onCreate; everything else comes
     * back in onRestoreInstanceState.
     */
    private void handleSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mReCreationFlag = true;
            mCurrentViewId = savedInstanceState.getInt(CURRENT_VIEW_ID_FLAG);
            mIsHeaderExpanded = savedInstanceState.getBoolean(IS_HEADER_EXPANDED);
        }
    }

    /**
     * The quit dialog's typed name is saved and the dialog dismissed; the stored TYPE_OF_DIALOG
     * makes onRestoreInstanceState rebuild it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mOnQuitTaskDialog != null && mOnQuitTaskDialog.isShowing()) {
            outState.putString(SAVED_DIALOG_DATA, mOnQuitTaskEditText.getText()
                    .toString());

            mOnQuitTaskDialog.dismiss();
            outState.putInt(TYPE_OF_DIALOG, ON_QUIT_TASK_DIALOG);
        }

        // The checkbox value is written only when checked, so a missing key reads back as false
        // (unchecked).
        if (mChooseImageDialog != null && mChooseImageDialog.isShowing()) {
            outState.putBoolean(IS_CHOOSE_IMAGE_DIALOG_VISIBLE, true);

            if (((CheckBox) mChooseImageDialog.findViewById(R.id.taroCheckBoxField)).isChecked()) {
                outState.putBoolean(IS_CHECKBOX_IN_CHOOSE_IMAGE_DIALOG_CHECKED, true);
            }
        }

        // Scroll offsets are captured only when the table itself is visible; while the cell popup
        // is open the indicators are saved as they are.
        if (isTabularView() && !mTabularViewIndicators.isPopupVisible()) {
            setupTabularViewScrollingValues();
        }

        outState.putSerializable(TABULAR_VIEW_INDICATORS, mTabularViewIndicators);
        outState.putBoolean(NEXT_TASK_VIEW_FLAG, mNextTaskViewFlag);
        outState.putBoolean(FORM_INSTANCE_SAVED_FLAG, mFormInstanceSaved);
        outState.putInt(CURRENT_VIEW_ID_FLAG, mCurrentViewId);
        outState.putSerializable(BACK_BUTTON_NAVIGATION_CONTROLLER, mBackButtonNavigationController);
        outState.putLong(FORM_INSTANCE_ID, mFormInstanceId);
        outState.putLong("receiptCreationTimeStamp", mReceiptCreationTimeStamp);
        outState.putBoolean(IS_HEADER_EXPANDED, mIsHeaderExpanded);

        // Reset so the rebuilt screen neither skips a cascading select nor steps back again in
        // showView.
        mSwipeDirection = SwipeDirection.NOT_SET;

        super.onSaveInstanceState(outState);
    }

    /**
     * Hands captured binary data to the widget inside the open cell popup. The popup must exist
     * and its widget must implement IBinaryWidget, or the cast fails.
     */
    @Override
    public void saveAnswerInPopup(Object data) {
        IBinaryWidget widget = (IBinaryWidget) mQuestionWidgetPopUpFragment.getQuestionWidget();
        widget.setBinaryData(data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Called before onPostCreate; restores the dialogs and the state
        // stored in onSaveInstanceState
        if (savedInstanceState.getInt(TYPE_OF_DIALOG) == ON_QUIT_TASK_DIALOG) {
            // Set before the dialog is built so showOnQuitIncompleteTaskDialog puts the saved text
            // into the new edit field.
            mOnQuitTaskSavedText = savedInstanceState.getString(SAVED_DIALOG_DATA);

            showOnQuitIncompleteTaskDialog();
        }

        // Only the unchecked case needs action; a checkbox saved as checked is left as the new
        // dialog creates it.
        if (savedInstanceState.getBoolean(IS_CHOOSE_IMAGE_DIALOG_VISIBLE)) {
            showChooseImageDialog();

            if (!savedInstanceState.getBoolean(IS_CHECKBOX_IN_CHOOSE_IMAGE_DIALOG_CHECKED)) {
                ((CheckBox) mChooseImageDialog.findViewById(R.id.taroCheckBoxField))
                        .setChecked(false);
            }
        }

        if (isTabularView()) {
            // The saved indicators replace those made in onCreate. The popup fragment is recreated
            // by the FragmentManager and found by its tag, and when it was visible the table's
            // scroll target is set to its widget's index.
            mTabularViewIndicators = (TabularViewIndicators) savedInstanceState
                    .getSerializable(TABULAR_VIEW_INDICATORS);
            mQuestionWidgetPopUpFragment = (QuestionWidgetPopUpFragment) getSupportFragmentManager()
                    .findFragmentByTag(QUESTION_WIDGET_POPUP);

            if (mTabularViewIndicators.isPopupVisible()) {
                scrollTableToSpecificWidget(
                        mQuestionWidgetPopUpFragment.getQuestionWidget()
                                .getPrompt()
                                .getIndex()
                );
            }
        }

        // Restores the navigation snapshots, the form-saved state, the instance id and the receipt
        // time before the superclass restores its own state.
        mBackButtonNavigationController = (BackButtonNavigationController)
                savedInstanceState.getSerializable(BACK_BUTTON_NAVIGATION_CONTROLLER);
        mNextTaskViewFlag = savedInstanceState.getBoolean(NEXT_TASK_VIEW_FLAG);
        mFormInstanceSaved = savedInstanceState.getBoolean(FORM_INSTANCE_SAVED_FLAG);
        mFormInstanceId = savedInstanceState.getLong(FORM_INSTANCE_ID);
        mReceiptCreationTimeStamp = savedInstanceState.getLong(
                "receiptCreationTimeStamp");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The back key is always consumed here, in one of three cases. On the form-saved screen it
     * quits under the job's visible name. On the first screen, where the previous button is
     * hidden, it either asks how to leave or finishes. Anywhere else it steps back one screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean shouldUseSuperHandling;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mNextTaskViewFlag) {
                mSaveUnderName = mJobActivityItemDto.getVisibleName();
                quitTaskActivity();
            } else if (!mPrevButton.isShown()) {
                // The LEAVING_SCREEN snapshot must be taken before asking the controller, which
                // compares it with the entering one.
                mBackButtonNavigationController.storeAnswerData(mCurrentView, BackButtonNavigationController.LEAVING_SCREEN);

                if (mBackButtonNavigationController.shouldDisplayOnQuitTaskDialog(
                        mSavedJobActivity,
                        mCurrentTask.getPosition()
                )) {
                    showOnQuitTaskDialog();
                } else {
                    // Marks the finish as a back-key exit, so finishReturnInstance sets code 23
                    // instead of RESULT_OK.
                    mBackButtonPressed = true;
                    finishReturnInstance();
                }
            } else {
                showPreviousView();
            }

            shouldUseSuperHandling = true;
        } else {
            shouldUseSuperHandling = super.onKeyDown(keyCode, event);
        }

        return shouldUseSuperHandling;
    }

    /**
     * Any move to a new screen drops the tabular scroll and popup state. At the end of the form
     * the direction keeps its previous value instead of becoming NEXT.
     */
    @Override
    protected void showNextView() {
        mTabularViewIndicators = new TabularViewIndicators();

        FormController formController = Taro.getInstance().getFormController();

        mBackButtonNavigationController.storeAnswerData(mCurrentView, BackButtonNavigationController.LEAVING_SCREEN);
        mReCreationFlag = false;

        if (!isEndOfForm(formController)) {
            mSwipeDirection = SwipeDirection.NEXT;
        }

        // Advances when the screen is tabular, or when it is not a geopoint question, or when its
        // geopoint answers save without error. Otherwise it shows the GPS dialog and cancels the
        // swipe. The geopoint check saves that screen's answers as a side effect.
        if (isGeoLocationScreenButNoRequiredAnswer() || isTabularView()) {
            // This branch matters only when showNextView is called while mAnswerValidatingFlag is
            // set. A non-tabular question that has a mapping then gets a toast instead of
            // advancing.
            if (mAnswerValidatingFlag && hasMappingForThisQuestion(null) && !isTabularView()) {
                Taro.getInstance().showCustomToast(R.string.required_answer_error, Toast.LENGTH_SHORT);
                setBeenSwiped(false);
            } else {
                super.showNextView();
            }
        } else {
            showDialog(GPS_LOCATION_REQUIRED_DIALOG);
            setBeenSwiped(false);
        }
    }

    @Override
    protected void showPreviousView() {
        // Stepping back also drops the tabular scroll and popup state; the snapshot and flag steps
        // match showNextView.
        mTabularViewIndicators = new TabularViewIndicators();
        FormController formController = Taro.getInstance().getFormController();
        mBackButtonNavigationController.storeAnswerData(mCurrentView, BackButtonNavigationController.LEAVING_SCREEN);
        mReCreationFlag = false;

        try {
            // Probing a copy leaves the real controller where it is. PREVIOUS is recorded only
            // when a real screen lies behind; on the first screen it is cleared, so an empty
            // cascading select there is shown rather than stepped back from again.
            if (formController.copy().stepToPreviousScreenEvent() != FormEntryController.EVENT_BEGINNING_OF_FORM) {
                mSwipeDirection = SwipeDirection.PREVIOUS;
            } else {
                mSwipeDirection = SwipeDirection.NOT_SET;
            }

            // Runs inside the try as well, since the superclass's move may also throw
            // JavaRosaException; errors are logged and shown in a non-fatal error dialog.
            super.showPreviousView();
        } catch (JavaRosaException e) {
            Taro.getInstance().getTaroLogger().logException(TAG, e);
            createErrorDialog(e.getMessage(), false);
        }
    }

    /**
     * Frees the old screen's drawables before building a new one. Empty cascading selects are
     * skipped only when the controller currently stands on a question. A failing form step leaves
     * newView null and shows an error dialog.
     */
    @Override
    protected View createView(int event, boolean advancingPage) {
        View newView = null;

        if (mCurrentView != null && !mNextTaskViewFlag) {
            unbindDrawables(mCurrentView);
        }

        FormController formEntryController = Taro.getInstance().getFormController();

        if (formEntryController.currentPromptIsQuestion()) {
            skipAllEmptyCascadingSelectsWhenNavigateNext(formEntryController);
        }

        // Once the task is saved, every rebuild, for example after rotation, shows the form-saved
        // screen again instead of a form screen.
        if (mNextTaskViewFlag) {
            unbindDrawables(mCurrentView);
            newView = createFormSavedView();
        } else {
            try {
                newView = handelEvent(advancingPage, formEntryController);
            } catch (JavaRosaException e) {
                Taro.getInstance().getTaroLogger().logException(TAG, e);
                createErrorDialog(e.getMessage(), false);
            }
        }

        // Takes the ENTERING_SCREEN snapshot only for the first view built after a navigation;
        // later rebuilds of the same screen keep it.
        if (!mReCreationFlag) {
            mBackButtonNavigationController.storeAnswerData(newView, BackButtonNavigationController.ENTERING_SCREEN);
            mReCreationFlag = true;
        }

        return newView;
    }

    /**
     * Builds the view for the controller's current event. Beginning of form and new-repeat prompts
     * are never shown: the controller steps past them, recursing for each new-repeat prompt until
     * it reaches a question, group or end screen. End of form goes to handleEndOfFormEvent.
     */
    private View handelEvent(boolean advancingPage, FormController formEntryController)
            throws JavaRosaException {
        View newView;
        int event = formEntryController.getEvent();

        // The add-row button depends on the controller position, so it is reapplied after the step
        // below.
        applyAddRowButton();

        switch (event) {
            case FormEntryController.EVENT_BEGINNING_OF_FORM:
                // The beginning of form has no user-facing view.  Display the
                // first real screen instead.
                event = formEntryController.stepToNextScreenEvent();
                applyAddRowButton();
                // fall through to next case

            default:

                // Same probe as in showPreviousView. When a copy stepping back reaches the
                // beginning of the form, this is the first screen. The previous button is then
                // hidden, and onKeyDown and onFling read that visibility as "first screen".
                if (formEntryController.copy()
                        .stepToPreviousScreenEvent() == FormEntryController.EVENT_BEGINNING_OF_FORM) {
                    mPrevButton.setVisibility(View.INVISIBLE);
                } else {
                    mPrevButton.setVisibility(View.VISIBLE);
                }

                // Recursion re-enters this method, which recomputes both buttons and the add-row
                // button for the screen after the new-repeat prompt.
                if (formEntryController.getEvent() == FormEntryController
                        .EVENT_PROMPT_NEW_REPEAT) {
                    formEntryController.stepToNextScreenEvent();

                    newView = handelEvent(advancingPage, formEntryController);
                    return newView;
                } else if (!formEntryController.getFormIndex()
                        .isEndOfFormIndex()) {
                    mNextButton.setVisibility(View.VISIBLE);
                } else {
                    mNextButton.setVisibility(View.INVISIBLE);
                }

                newView = super.createView(event, advancingPage);
                // Assumes the superclass view is a ViewGroup whose first child is also a
                // ViewGroup; that child gets the header and widget styling and mapping prefill.
                applyFontAndMappingForODKViews((ViewGroup) ((ViewGroup) newView)
                        .getChildAt(0), false);

                adjustSoftKeyboardMode();

                break;
            case FormEntryController.EVENT_END_OF_FORM:
                newView = handleEndOfFormEvent((TaroFormController) formEntryController);

                break;
        }

        // Any screen not tagged "ReceiptView" clears the receipt time, so the next visit to the
        // receipt gets a new timestamp.
        if (!"ReceiptView".equals(newView.getTag())) {
            mReceiptCreationTimeStamp = 0;
        }

        return newView;
    }

    /**
     * Tables pan the window for the soft keyboard instead of resizing it; other screens resize.
     */
    private void adjustSoftKeyboardMode() {
        if (isTabularView()) {
            getWindow().setSoftInputMode(WindowManager
                    .LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else {
            getWindow().setSoftInputMode(WindowManager
                    .LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Uses the sub-step the TaroFormController tracks after the last question. Scoring and
     * printing appear only when loadingComplete set their flags; any other sub-step shows the
     * plain end view.
     */
    private View handleEndOfFormEvent(TaroFormController formEntryController) {
        TaroFormController.EndFormSubFlowStep endFormSubFlowStep =
                formEntryController.getCurrentEndFormSubEvent();
        View newView;

        switch (endFormSubFlowStep) {
            case SCORING:
                newView = createScoringView();
                // The scoring view is returned empty; ScoringTask computes the groups in the
                // background and OnScoringCalculated adds a line per result to this same view.
                ScoringTask scoringTask = new ScoringTask(new OnScoringCalculated(
                        new TaroInflater(LayoutInflater.from(this)),
                        newView));
                scoringTask.execute(mSurveyVersionScoringData.getScoringGroups());
                break;
            case PRINTING:
                if (mReceiptCreationTimeStamp == 0) {
                    mReceiptCreationTimeStamp = new DateTime().getMillis();
                }

                // The helper gets a copy of the controller, so whatever it does with it leaves the
                // live position unchanged. It receives the printer connected in onStart.
                newView = ReceiptViewHelper.create(this,
                        Taro.getInstance().getFormController().copy()
                        , mSurveyVersionMetadata,
                        mSurveyVersionScoringData, mReceiptCreationTimeStamp, mPrinter);
                break;
            default:
                mNextButton.setVisibility(View.INVISIBLE);
                mPrevButton.setVisibility(View.VISIBLE);
                newView = createEndOfFormView();
                break;
        }

        return newView;
    }

    /**
     * Runs after every screen change. It records the view id, marks decorated widgets as answered,
     * restyles invalid table cells and locks the drill-down header while a table is shown.
     */
    @Override
    public void showView(View next,
                         org.raltalor.collect.android.activities.FormEntryActivity
                                 .AnimationType from) {
        super.showView(next, from);
        mCurrentViewId = mCurrentView.getId();

        handleCustomEventsForCurrentView();

        if (isTabularView()) {
            refreshTableViewStyle();
        }

        if (jobWithHierarchy()) {
            adjustDrillDownHeaderFunctionality();
        }

        // When moving backward onto a cascading select (a question with a "query" attribute) whose
        // first widget is unanswered, it steps back again. This repeats screen by screen until an
        // answered one is reached or showPreviousView clears the direction on the first screen.
        if (mSwipeDirection.equals(SwipeDirection.PREVIOUS) && Taro.getInstance()
                .getFormController()
                .currentCaptionPromptIsQuestion()) {
            if (Taro.getInstance()
                    .getFormController()
                    .getQuestionPrompt()
                    .getFormElement()
                    .getAdditionalAttribute(null, "query")
                    != null) {
                if (mCurrentView instanceof ODKView &&
                        ((ODKView) mCurrentView)
                                .getWidgets()
                                .get(0).getAnswer() == null) {
                    showPreviousView();
                }
            }
        }
    }

    /**
     * The drill-down header may be expanded only on non-tabular screens; nothing happens when the
     * header view is missing.
     */
    private void adjustDrillDownHeaderFunctionality() {
        if (mDrillDownHeader != null) {
            if (isTabularView()) {
                mDrillDownHeader.disableDrillDownHeaderExpanding();
            } else {
                mDrillDownHeader.enableDrillDownHeaderExpanding();
            }
        }
    }

    /**
     * A job has a hierarchy when at least one drill-down selection exists; null and empty lists
     * both count as none.
     */
    private boolean jobWithHierarchy() {
        return mSelectedDataFromAllDrillDowns != null &&
                !mSelectedDataFromAllDrillDowns.isEmpty();
    }

    /**
     * Releases the view's drawables and hides the keyboard through the shared helper.
     */
    private void unbindDrawables(View view) {
        Taro taro = Taro.getInstance();
        ImageUtils.unbindDrawablesAndHideKeyboard(view, taro);
    }

    /**
     * Stops at the end of the form, at the first prompt that is not a skippable cascading
     * select, or on the prompt whose step fails, once its error is shown.
     */
    private void skipAllEmptyCascadingSelectsWhenNavigateNext(
            FormController formController) {
        // Each pass re-reads the controller's current prompt. The emptiness test in
        // shouldCascadingSelectBeSkipped looks at mCurrentView, the screen being left, not at the
        // prompt being tested.
        while (!isEndOfForm(formController) &&
                formController.currentCaptionPromptIsQuestion() &&
                shouldCascadingSelectBeSkipped(
                        formController.getQuestionPrompt())) {
            try {
                formController.stepToNextScreenEvent();
            } catch (JavaRosaException e) {
                Taro.getInstance().getTaroLogger().logException(TAG, e);
                createErrorDialog(e.getMessage(), false);
                break;
            }
        }
    }

    /**
     * True only if all three hold: the prompt has a "query" attribute, the direction is NEXT, and
     * mCurrentView is an ODKView whose first widget has no answer. For example, moving forward
     * from a screen whose first widget is empty onto a query question skips it; the same move
     * backward does not.
     */
    private boolean shouldCascadingSelectBeSkipped(
            FormEntryPrompt formEntryPrompt) {
        boolean result = false;

        if (formEntryPrompt.getFormElement()
                .getAdditionalAttribute(null, "query") != null &&
                mSwipeDirection.equals(SwipeDirection.NEXT)) {

            if (mCurrentView instanceof ODKView &&
                    ((ODKView) mCurrentView)
                            .getWidgets()
                            .get(0).getAnswer() == null) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Compares only the event; an end-of-form index reached by jumpToIndex counts once the
     * controller reports that event.
     */
    private boolean isEndOfForm(FormController formController) {
        return formController.getEvent() ==
                FormEntryController.EVENT_END_OF_FORM;
    }

    /**
     * Returns null for any id not listed, including ON_QUIT_TASK_DIALOG. Both progress cases reuse
     * mProgressDialog, so dismissDialogs closes whichever was built last.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        TaroDialog dialog = null;
        TextView viewWithDialogText;
        switch (id) {
            case PROGRESS_DIALOG:
                // loading progress
                mProgressDialog = new TaroDialog(this,
                        R.style.ProgressDialogTheme);
                mProgressDialog.setDefaultContentView();

                viewWithDialogText = mProgressDialog.addLoginProgressBar();
                viewWithDialogText.setText(getString(R.string.loading_form));

                // The loading dialog cannot be cancelled, and its key listener is cleared so the
                // back key does nothing while the form loads.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setOnKeyListener(null);
                mCurrentDialog = mProgressDialog;
                dialog = mProgressDialog;
                break;
            case SAVING_DIALOG:
                // saving progress
                mProgressDialog = new TaroDialog(this,
                        R.style.ProgressDialogTheme);
                mProgressDialog.setDefaultContentView();

                viewWithDialogText = mProgressDialog.addLoginProgressBar();
                viewWithDialogText.setText(getString(R.string.saving_form));
                mCurrentDialog = mProgressDialog;
                dialog = mProgressDialog;
                break;
            case CANNOT_GET_LOCATION_DIALOG:
                dialog = initDialogWithCustomMessage(
                        getString(R.string.cannot_get_location), CANNOT_GET_LOCATION_DIALOG);
                break;
            case GPS_LOCATION_REQUIRED_DIALOG:
                dialog = initDialogWithCustomMessage(
                        getString(R.string.gps_location_required), GPS_LOCATION_REQUIRED_DIALOG);
                break;
            default:
                break;
        }

        return dialog;
    }

    /**
     * Builds a non-cancelable message dialog whose OK button and back key both close it. The id is
     * captured so that removeDialog drops Android's cached copy and the next showDialog calls
     * onCreateDialog again.
     */
    private TaroDialog initDialogWithCustomMessage(String message, final int id) {
        mDialogWithCustomMessage = new TaroDialog(FormEntryActivity.this);

        mDialogWithCustomMessage.setCancelable(false);
        mDialogWithCustomMessage.addTextField(message, Gravity.CENTER_VERTICAL);
        mDialogWithCustomMessage.setPositiveButton(getString(R.string.button_ok));
        mDialogWithCustomMessage.getPositiveButton()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissDialogWithCustomMessage(id);
                    }
                });

        mDialogWithCustomMessage.setBackPressed(new TaroDialogBackPressed() {
            @Override
            public void onBackPressed() {
                dismissDialogWithCustomMessage(id);
            }
        });

        mCurrentDialog = mDialogWithCustomMessage;

        return mDialogWithCustomMessage;
    }

    /**
     * After the superclass finishes, it adds the end-of-form sub-steps. With non-empty scoring
     * groups on a device passing isBeWoMACH1 that has something printable, formOptions holds both
     * SCORING_FLAG and PRINTING_FLAG; with no scoring groups and no printable content it stays 0.
     */
    @Override
    public void loadingComplete(FormLoaderTask task) {
        super.loadingComplete(task, false);

        int formOptions = 0;

        if (mSurveyVersionScoringData != null &&
                !mSurveyVersionScoringData.getScoringGroups().isEmpty()) {
            // scoring step
            formOptions |= TaroFormController.SCORING_FLAG;
        }

        if (DeviceInfo.get().isBeWoMACH1() && anythingToBePrinted()) {
            // printing step
            formOptions |= TaroFormController.PRINTING_FLAG;
        }

        // Wraps the Collect controller with the flags, the question metadata and the mapping. From
        // here on Taro.getInstance().getFormController() returns this wrapper, which handelEvent
        // casts to TaroFormController at end of form.
        TaroFormController formController =
                TaroFormController.fromODK(Collect.getInstance()
                        .getFormController(),
                        formOptions,
                        mSurveyVersionMetadata
                                .getQuestionsMetadata(),
                        mMapping);
        Taro.getInstance().setFormController(formController);

        // A new job is saved as soon as it loads; the SAVED result then takes the branch that
        // announces the job rather than completing the task.
        if (!mFormInstanceSaved) {
            saveDataToDisk(false, false, mTaskName);
        }
    }

    /**
     * Printing is needed if the metadata marks any question as printable or the scoring data
     * enables printing; a null source counts as nothing to print.
     */
    private boolean anythingToBePrinted() {
        return (mSurveyVersionMetadata != null &&
                mSurveyVersionMetadata.printAnyQuestion()) ||
                (mSurveyVersionScoringData != null &&
                        mSurveyVersionScoringData.isPrintingEnabled());
    }

    /**
     * Lets the open TaroDialog lay itself out again after rotation; the activity handles the
     * configuration change itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mCurrentDialog != null) {
            mCurrentDialog.onScreenOrientationChanged();
        }
    }

    /**
     * Closes a showing progress dialog and forgets the current dialog, so later configuration
     * changes are not forwarded to it.
     */
    private void dismissDialogs() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mCurrentDialog = null;
    }

    /**
     * Dialogs are closed before pausing so none remains attached to a window that is going away.
     */
    @Override
    protected void onPause() {
        dismissDialogs();
        super.onPause();
    }

    @Override
    public void savingComplete(SaveToDiskTaskResult result) {
        // The saving progress dialog built in onCreateDialog.
        dismissDialog(SAVING_DIALOG);
        // The validation cases call the superclass with mAnswerValidatingFlag set around the call
        // and cleared afterwards, so it is true only during that call.
        int saveStatus = result.getStatusCode();
        switch (saveStatus) {
            case FormEntryController.ANSWER_REQUIRED_BUT_EMPTY:
            case FormEntryController.ANSWER_CONSTRAINT_VIOLATED:
                mAnswerValidatingFlag = true;
                super.savingComplete(result);
                mAnswerValidatingFlag = false;
                break;
            case SaveToDiskTask.SAVED:
                // saved
                if (!result.isBackupSuccessful()) {
                    showCustomToast(getString(R.string.creating_backup_failed), Toast.LENGTH_SHORT);
                }

                // The id is read before the branches below, so observers and the result Intent get
                // the newest row id.
                getFormInstanceIdFromResult(result);

                // The first SAVED after loading a new job comes from the save in loadingComplete.
                // It only announces the job with its instance id. Every later SAVED marks the task
                // completed and finishes it.
                if (mFormInstanceSaved) {
                    mCurrentTask.markAsCompleted();
                    mCurrentTask.getTaskObservable()
                            .setChanged();
                    mCurrentTask.getTaskObservable()
                            .notifyObservers(result.getInstanceRowId());
                    finishTask();
                } else {
                    mJobActivityItemDto.getSavingJobObservable()
                            .setChanged();
                    mJobActivityItemDto.getSavingJobObservable()
                            .notifyObservers(mFormInstanceId);
                    mFormInstanceSaved = true;
                }

                break;

            // Returns to the caller with the save name and instance id after the backup check.
            case SaveToDiskTask.SAVED_AND_EXIT:
                // saved and exit
                if (!result.isBackupSuccessful()) {
                    showCustomToast(getString(R.string.creating_backup_failed), Toast.LENGTH_SHORT);
                }

                getFormInstanceIdFromResult(result);
                quitTaskActivity();

                break;

            default:
                super.savingComplete(result);
                break;
        }
    }

    /**
     * Keeps the old id when the result has none, and does not change it once the form-saved screen
     * is up.
     */
    private void getFormInstanceIdFromResult(SaveToDiskTaskResult result) {
        if (!mNextTaskViewFlag && result.getInstanceRowId() != null) {
            mFormInstanceId = result.getInstanceRowId();
        }
    }

    /**
     * The last task of a job finishes with RESULT_OK; any other task shows the form-saved screen,
     * whose button later calls finishReturnInstance.
     */
    private void finishTask() {
        if (mCurrentTask.isLast()) {
            finishReturnInstance();
        } else {
            showView(createFormSavedView(), AnimationType.RIGHT);
        }
    }

    /**
     * Refreshes the cell popup once after returning from an external activity; onActivityResult
     * sets the refresh flag only while the popup is visible.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (isTabularView() &&
                mTabularViewIndicators.isPopupVisible() &&
                mTabularViewIndicators.shouldPopupBeRefreshed()
                ) {
            mQuestionWidgetPopUpFragment.refreshPopupLayout();
            mTabularViewIndicators.setShouldPopupBeRefreshed(false);
        }
    }

    /**
     * Widgets are marked as answered before saving; with the cell popup open, the current view is
     * refreshed first. When constraints are evaluated and the superclass succeeds on an ODKView,
     * the result of ResponseValidator, which checks this screen's answers against the question
     * metadata and mapping, replaces success. For example, a true superclass result with a failed
     * validation returns false, shows the message and, in a table, marks the failing cell.
     */
    @Override
    public boolean saveAnswersForCurrentScreen(
            boolean evaluateConstraints) {
        handleCustomEventsForCurrentView();

        if (mQuestionWidgetPopUpFragment != null &&
                mQuestionWidgetPopUpFragment.isVisible()) {
            refreshCurrentView();
        }

        boolean success = super.saveAnswersForCurrentScreen(evaluateConstraints);

        if (success && evaluateConstraints && mCurrentView instanceof ODKView) {
            ResponseValidator responseValidator = new ResponseValidator(
                    mSurveyVersionMetadata.getQuestionsMetadata(),
                    mMapping,
                    Taro.getInstance().getTaroLogger()
            );

            List<FormQuestionAnswer> answers = ODKForms.getQuestionList(
                    Taro.getInstance()
                            .getFormController()
                            .copy(),
                    ((ODKView) mCurrentView).getAnswers()
                            );
            ResponseValidator.Result result = responseValidator.validate(answers);

            if (result.failure()) {
                ResponseValidationResultDisplayer.display();

                if (isTabularView()) {
                    handleInvalidCell(result.getFormIndex());
                }
            }

            success = result.success();
        }

        return success;
    }

    /**
     * Tells each TaroNotRequiredWidgetDecorator on the screen that its answer came from the user;
     * this is skipped while a validation failure is being handled.
     */
    private void handleCustomEventsForCurrentView() {
        if (mCurrentView instanceof ODKView) {
            List<QuestionWidget> questionWidgets = ((ODKView) mCurrentView).getWidgets();

            for (QuestionWidget questionWidget : questionWidgets) {
                if (questionWidget instanceof TaroNotRequiredWidgetDecorator
                        && !mAnswerValidatingFlag) {
                    ((TaroNotRequiredWidgetDecorator) questionWidget).setAnswerEnteredByUser(true);
                }
            }
        }
    }

    /**
     * Steps the Collect controller onto the repeat prompt, adds a new instance and advances to it.
     * A failing step shows a non-fatal error with the cause.
     */
    @Override
    public void addRow(View view) {
        try {
            FormController formEntryController = Collect.getInstance().getFormController();

            formEntryController.stepToNextScreenEvent();
            formEntryController.newRepeat();
            showNextView();
        } catch (JavaRosaException e) {
            createErrorDialog("Cannot add a row to the tabular repeat section!" +
                    " Original cause: " + e.getMessage(), false);
        }
    }

    /**
     * The add-row button shows only on a table in an unlimited repeat section when no last-level
     * record was selected in the drill-down; in every other case it is GONE, so it takes no space.
     */
    private void applyAddRowButton() {
        Button addRowButton = ((Button) findViewById(R.id.addRowButton));

        if (isTabularView() && Taro.getInstance()
                .getFormController()
                .indexIsInUnlimitedRepeatSection() &&
                !HDDHelper.atLeastOneRecordSelectedOnLastLevel(mSelectedDataFromAllDrillDowns)) {
            addRowButton
                    .setVisibility(View.VISIBLE);
            RobotoFontsUtil.setRobotoFont(addRowButton, ROBOTO_MEDIUM);
        } else {
            addRowButton
                    .setVisibility(View.GONE);

        }
    }

    /**
     * Restyles the section header, which is the first child. It gets 14dp padding above and below,
     * 22sp text cut at the first '>' (for example "Household > Members" becomes "Household"), a
     * bold font and the divider image inserted right below it. Text without '>' or starting with
     * it is kept whole.
     */
    private void applyRobotoFontsForODKSectionHeader(ViewGroup viewGroup) {
        View header = viewGroup.getChildAt(0);

        header.setFocusableInTouchMode(true);

        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, Taro
                .getInstance()
                .getResources()
                .getDisplayMetrics());
        header.setPadding(0, margin, 0, margin);

        if (header instanceof TextView) {
            ((TextView) header).setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

            TextView textView = (TextView) header;
            String text = textView.getText().toString();
            int index = text.indexOf('>');

            if (index > 0) {
                textView.setText(text.substring(0, index).trim());
            }
        }

        RobotoFontsUtil.setRobotoFont(header, ROBOTO_BOLD);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView separatorHeader = new ImageView(Taro.getInstance());
        separatorHeader.setScaleType(ImageView.ScaleType.FIT_XY);
        separatorHeader.setImageBitmap(mSectionHeaderBitmap);
        separatorHeader.setLayoutParams(layoutParams);

        viewGroup.addView(separatorHeader, 1);

        // The header was made focusable in touch mode above, so it can take focus here.
        header.requestFocus();
    }

    /**
     * Required questions get a superscript asterisk after their text; a null question text becomes
     * an empty string without an asterisk. Optional questions are left as they are.
     */
    private void applyQuestionWidgetPrompt(QuestionWidget qWidget) {
        FormEntryPrompt formEntryPrompt = qWidget.getPrompt();
        String promptText = formEntryPrompt.getQuestionText();

        if (formEntryPrompt.isRequired()) {
            qWidget.mQuestionText.setText(promptText == null ? "" :
                    Html.fromHtml(promptText + "<sup>*</sup>"));
        }
    }

    /**
     * Clears the widget layout's margins and gives help text 10dp padding above and 20dp below
     * when present.
     */
    private void applyQuestionWidgetPadding(QuestionWidget qWidget) {
        qWidget.mLayout.setMargins(0, 0, 0, 0);

        if (qWidget.mHelpText != null) {
            int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, Taro.getInstance().getResources().getDisplayMetrics());
            int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    20, Taro.getInstance().getResources().getDisplayMetrics());

            qWidget.mHelpText.setPadding(0, marginTop, 0, marginBottom);
        }
    }

    /**
     * For each of the three select-widget kinds, the choices get the left margin and vertical
     * spacing passed in, while the widget's own right padding is kept; other widget kinds are
     * ignored.
     */
    private void applyMultiSelectionWidgetPadding(int marginLeft, int marginSelections,
                                                  QuestionWidget qWidget) {
        if (qWidget instanceof SelectMultiWidget) {
            SelectMultiWidget widget = (SelectMultiWidget) qWidget;

            for (CheckBox checkBox : widget.mCheckboxes) {
                checkBox.setPadding(marginLeft, marginSelections, qWidget.getPaddingRight(),
                        marginSelections);
            }
        }
    }

    private void applySelectionWidgetPadding(int marginLeft, int marginSelections,
                                             QuestionWidget qWidget) {
        if (qWidget instanceof SelectOneAutoAdvanceWidget) {
            SelectOneAutoAdvanceWidget widget = (SelectOneAutoAdvanceWidget) qWidget;

            for (RadioButton rb : widget.buttons) {
                rb.setPadding(marginLeft, marginSelections, qWidget.getPaddingRight(),
                        marginSelections);
            }
        }
    }

    private void applySelectWidgetPadding(int marginLeft, int marginSelections,
                                          QuestionWidget qWidget) {
        if (qWidget instanceof SelectOneWidget) {
            SelectOneWidget widget = (SelectOneWidget) qWidget;

            for (RadioButton rb : widget.buttons) {
                rb.setPadding(marginLeft, marginSelections, qWidget
                        .getPaddingRight(), marginSelections);
            }
        }
    }

    /**
     * Radio buttons and check boxes get 22sp text in the medium font; any other view is ignored.
     */
    private void applyRadioButtonFontStyle(View view) {
        if (view instanceof RadioButton) {
            RadioButton c = (RadioButton) view;
            c.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            RobotoFontsUtil.setRobotoFont(c, ROBOTO_MEDIUM);
        }
    }

    private void applyCheckBoxFontStyle(View view) {
        if (view instanceof CheckBox) {
            CheckBox c = (CheckBox) view;
            c.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            RobotoFontsUtil.setRobotoFont(c, ROBOTO_MEDIUM);
        }
    }

    /**
     * Prefills mapped answers before styling, so a mapped widget is filled and locked on every
     * screen build. Help text is 14dip inside table cells and 18sp in lists or the popup.
     */
    private void applyQuestionWidgetFontStyle(QuestionWidget qWidget) {
        setMapping(qWidget);

        if (qWidget.mQuestionText != null) {
            RobotoFontsUtil.setRobotoFont(qWidget, ROBOTO_MEDIUM);
            qWidget.mQuestionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        }

        if (qWidget.mHelpText != null) {
            if (isTabularView() && !mTabularViewIndicators.isPopupVisible()) {
                qWidget.mHelpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            } else {
                qWidget.mHelpText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }

            RobotoFontsUtil.setRobotoFont(qWidget.mHelpText, ROBOTO_MEDIUM_ITALIC);
        }
    }

    /**
     * With no default source stored (-1), the choose button remembers the prompt and opens the
     * choice dialog; otherwise it goes straight to the stored source for this widget's prompt.
     */
    private void applyChooseImageListener(final QuestionWidget qWidget) {
        if (qWidget instanceof ImageWidget) {
            final Button chooseImage = (Button) qWidget.findViewWithTag(CHOOSE_IMAGE_BUTTON_TAG);
            final Taro taro = Taro.getInstance();
            chooseImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (taro.getChooseImageFlag() == -1) {
                        mPrompt = qWidget.getPrompt();
                        showChooseImageDialog();
                    } else {
                        itemClickSolver(taro.getChooseImageFlag(), qWidget.getPrompt());
                    }
                }
            });
        }
    }

    /**
     * Every plain button becomes gray with white text. Buttons inside table cells (not from the
     * popup) get 13dip text, 10px side padding and the fixed tabular button height, centered; all
     * others get 18sp text.
     */
    private void applyButtonStyle(View view, boolean isFromPopup) {
        view.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_custom_button));
        ((Button) view).setTextColor(getResources().getColor(R.color.white));

        if (isTabularView() && !isFromPopup) {
            ((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            view.setPadding(10, 0, 10, 0);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    getResources().getDimensionPixelSize(R.dimen.tabular_view_button_height));
            layoutParams.gravity = Gravity.CENTER;
            view.setLayoutParams(layoutParams);
        } else {
            ((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }

        RobotoFontsUtil.setRobotoFont(view, ROBOTO_MEDIUM);
    }

    /**
     * The adapter's information must be a LinearLayout[][] of cell layouts; each cell is styled as
     * table content, never as popup content.
     */
    private void applyTableViewStyleAndPerformance(View view) {
        MatrixTableAdapter matrixTableAdapter = ((MatrixTableAdapter) ((TableFixHeaders) view)
                .getAdapter());
        LinearLayout[][] tableLayouts =
                (LinearLayout[][]) matrixTableAdapter.getInformation();

        for (LinearLayout[] tableRow : tableLayouts) {
            for (LinearLayout layout : tableRow) {
                applyWidgetsStyleAndPerformance(layout, false);
            }
        }
    }

    /**
     * Builds a new choice dialog on every call; list positions 0 and 1 match FILER_MANAGER_EVENT
     * and GALLERY_EVENT. When "make default" is checked, the chosen position is stored in the
     * application object, so later choose clicks skip the dialog.
     */
    private void showChooseImageDialog() {
        mChooseImageDialog = new TaroDialog(FormEntryActivity.this);

        mChooseImageDialog.addTitleBar(getString(R.string.choose_image_label));

        ArrayList<TaroListViewItemDto> content =
                new ArrayList<>(Arrays.asList(
                        new TaroListViewItemDto(getString(R.string.choose_image_file_manager),
                                TaroListViewItemDto.Item.ARROW_FLAG),
                        new TaroListViewItemDto(getString(R.string.choose_image_gallery),
                                TaroListViewItemDto.Item.ARROW_FLAG)
                ));

        AdapterView.OnItemClickListener itemClickListener = new AdapterView
                .OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (((CheckBox) mChooseImageDialog.findViewById(R.id.taroCheckBoxField))
                        .isChecked()) {
                    Taro.getInstance().setChooseImageFlag(position);
                }

                itemClickSolver(position, mPrompt, mChooseImageDialog);
            }
        };

        mChooseImageDialog.addListView(content, itemClickListener);
        mChooseImageDialog.setCheckBox(getString(R.string.choose_image_make_default));
        mChooseImageDialog.show();
    }

    /**
     * Walks the view tree depth-first. Converted at a density of 2.0, the 40dp left margin is 80px
     * and the 10dp spacing is 20px. Each child is styled by kind and every child that is a
     * ViewGroup is visited recursively, including QuestionWidgets and tables.
     */
    private void applyWidgetsStyleAndPerformance(ViewGroup viewGroup, boolean isFromPopup) {
        int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                40, Taro.getInstance().getResources().getDisplayMetrics());
        int marginSelections = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, Taro.getInstance().getResources().getDisplayMetrics());

        if (viewGroup instanceof QuestionWidget) {
            applyAdjustmentsToQuestionWidget(marginLeft, marginSelections, (QuestionWidget)
                    viewGroup);
        }

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);

            // CheckBox and RadioButton extend Button through CompoundButton, so they are excluded
            // here and get their fonts in the last branch instead.
            if (view instanceof Button && !(view instanceof CompoundButton)) {
                applyButtonStyle(view, isFromPopup);
            } else if (view instanceof TextView && isTabularView()) {
                RobotoFontsUtil.setRobotoFont(view,
                        ROBOTO_BOLD);
            } else if (view instanceof TableFixHeaders) {
                applyTableViewStyleAndPerformance(view);
            } else if (view instanceof QuestionWidget) {
                QuestionWidget qWidget = ((QuestionWidget) view);
                applyAdjustmentsToQuestionWidget(marginLeft, marginSelections, qWidget);
            } else {
                applyCheckBoxFontStyle(view);
                applyRadioButtonFontStyle(view);
            }

            if (view instanceof ViewGroup) {
                applyWidgetsStyleAndPerformance((ViewGroup) view, isFromPopup);
            }
        }
    }

    /**
     * Order matters: setMapping inside applyQuestionWidgetFontStyle fills mapped answers before
     * the prompt, padding and image-button listeners are applied.
     */
    private void applyAdjustmentsToQuestionWidget(int marginLeft,
                                                  int marginSelections,
                                                  QuestionWidget qWidget) {
        applyQuestionWidgetFontStyle(qWidget);
        applyQuestionWidgetPrompt(qWidget);
        applyQuestionWidgetPadding(qWidget);
        applySelectWidgetPadding(marginLeft,
                marginSelections,
                qWidget);
        applySelectionWidgetPadding(marginLeft,
                marginSelections, qWidget
        );
        applyMultiSelectionWidgetPadding(marginLeft,
                marginSelections, qWidget
        );
        applyCaptureImageListener(qWidget);
        applyChooseImageListener(qWidget);
    }

    /**
     * The target index is recorded before the camera starts, so the result is delivered to this
     * widget. If no camera activity exists, the index is cleared again and no widget waits for
     * data.
     */
    private void applyCaptureImageListener(final QuestionWidget qWidget) {
        if (qWidget instanceof ImageWidget) {
            Button captureImage =
                    (Button) qWidget.findViewWithTag(CAPTURE_IMAGE_BUTTON_TAG);
            captureImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes into Collect.TMPFILE_PATH, and onActivityResult resizes
                    // that same file for IMAGE_CAPTURE.
                    File f = new File(Collect.TMPFILE_PATH);
                    i.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(f));
                    try {
                        Taro.getInstance().getFormController()
                                .setIndexWaitingForData(
                                        qWidget.getPrompt()
                                                .getIndex()
                                );
                        // image capture request
                        startActivityForResult(i,
                                IMAGE_CAPTURE);
                    } catch (
                            ActivityNotFoundException e
                            ) {
                        Taro.getInstance().getFormController()
                                .setIndexWaitingForData(
                                        null
                                );
                    }
                }
            });
        }
    }

    /**
     * After an external activity returns, the table is scrolled to the widget still waiting for
     * binary data; screens that are not tables are ignored.
     */
    private void handleWidgetPositionInTabularView() {
        if (mCurrentView instanceof ODKTabularView) {
            List<QuestionWidget> questionWidgets = ((ODKTabularView) mCurrentView).getWidgets();

            for (QuestionWidget questionWidget : questionWidgets) {
                if (questionWidget instanceof IBinaryWidget &&
                        ((IBinaryWidget) questionWidget).isWaitingForBinaryData()) {
                    scrollTableToSpecificWidget(questionWidget.getPrompt().getIndex());
                }
            }
        }
    }

    /**
     * Sets the target cell: the column comes from the question's position in the table and the row
     * from its repeat instance index. The table reads these indicators when it is next laid out.
     */
    public void scrollTableToSpecificWidget(FormIndex formIndex) {
        mTabularViewIndicators.setLastSelectedWidgetIndexX(getColumnIndex(formIndex));
        mTabularViewIndicators.setLastSelectedWidgetIndexY(formIndex.getInstanceIndex());
        mTabularViewIndicators.setNavigateToSpecificWidget(true);
    }

    public void markPopupAsInvisible() {
        mTabularViewIndicators.setPopupVisible(false);
    }

    /**
     * Table state is updated before the superclass stores the result. With the popup open, it only
     * asks onPostResume to refresh it. Otherwise the table counts one more unsaved answer and
     * drops its invalid-cell mark.
     */
    @Override
    protected void onActivityResult(int requestCode, int
            resultCode, Intent intent) {
        handleWidgetPositionInTabularView();

        if (mTabularViewIndicators.isPopupVisible()) {
            mTabularViewIndicators.setShouldPopupBeRefreshed(true);
        } else if (isTabularView()) {
            mTabularViewIndicators.increaseUnsavedAnswerCount();
            mTabularViewIndicators.setInvalidCell(null);
        }

        // A cancelled location capture shows the "cannot get location" dialog; the result is still
        // passed to the superclass.
        if (resultCode == RESULT_CANCELED && requestCode == LOCATION_CAPTURE) {
            // request to get location must have failed
            showDialog(CANNOT_GET_LOCATION_DIALOG);
        }

        // Images are resized in place before super.onActivityResult runs. The image chooser uses
        // IMAGE_CHOOSER, the same code as in itemClickSolver.
        switch (requestCode) {
            case IMAGE_CAPTURE:
                // image capture
                ImageUtils.resizeAndRotateImage(Collect.TMPFILE_PATH);
                break;

            case SIGNATURE_CAPTURE:
                // signature capture
                ImageUtils.resizeSignatureImage(Collect.TMPFILE_PATH);
                break;

            default:
                break;

        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns false only for a geopoint question whose answers fail to save; every other screen
     * returns true.
     */
    private boolean isGeoLocationScreenButNoRequiredAnswer() {
        FormController formController = Taro.getInstance().getFormController();

        if (formController.currentCaptionPromptIsQuestion()) {
            FormEntryPrompt formEntryPrompt = formController.getQuestionPrompt();

            if (formEntryPrompt.getDataType() == Constants.DATATYPE_GEOPOINT) {
                return isRequiredAnswerForCurrentScreen(formController);
            }
        }

        return true;
    }

    /**
     * Saves this screen's answers with constraints. A null result counts as success, and a
     * JavaRosaException counts as failure after it is logged and shown. It assumes mCurrentView is
     * an ODKView.
     */
    private boolean isRequiredAnswerForCurrentScreen(FormController formController) {
        LinkedHashMap<FormIndex, IAnswerData> answers =
                ((ODKView) mCurrentView).getAnswers();

        boolean result;

        try {
            result = formController.saveAllScreenAnswers(answers, true) == null;
        } catch (JavaRosaException e) {
            Taro.getInstance().getTaroLogger().logException(TAG, e);
            createErrorDialog(e.getMessage(), false);
            result = false;
        }

        return result;
    }

    /**
     * With a null view it checks the Collect controller's current prompt; otherwise the view must
     * be a QuestionWidget. It is true when any mapping row names the same question; an empty
     * mapping gives false without looking at the prompt.
     */
    private boolean hasMappingForThisQuestion(View view) {
        boolean result = false;

        if (mMapping.size() != 0) {
            FormEntryPrompt formEntryPrompt;

            if (view != null) {
                formEntryPrompt = ((QuestionWidget) view).getPrompt();
            } else {
                FormController formController =
                        Collect.getInstance().getFormController();
                formEntryPrompt = formController.getQuestionPrompt();
            }

            String currentQuestionName = getQuestionName(formEntryPrompt);

            for (MappingDto mappingDto : mMapping) {
                if (mappingDto.getQuestion().equals(currentQuestionName)) {
                    result = true;

                    break;
                }
            }
        }

        return result;
    }

    /**
     * Used when a default source is stored; no dialog is open, so none is dismissed.
     */
    private void itemClickSolver(int listItemId, FormEntryPrompt formEntryPrompt) {
        itemClickSolver(listItemId, formEntryPrompt, null);
    }

    /**
     * Both sources record the waiting index before starting and use the IMAGE_CHOOSER request code
     * that onActivityResult checks. Only the gallery path catches a missing handler and then
     * clears the index again. Unknown positions do nothing.
     */
    private void itemClickSolver(int listItemId, FormEntryPrompt formEntryPrompt,
                                 TaroDialog dialog) {
        switch (listItemId) {
            case FILER_MANAGER_EVENT:
                Intent intent = new Intent(this, FileManagerActivity.class);
                Taro.getInstance().getFormController().setIndexWaitingForData(
                        formEntryPrompt.getIndex());
                dismissDialog(dialog);
                // image chooser request
                startActivityForResult(intent, IMAGE_CHOOSER);
                break;
            case GALLERY_EVENT:
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("image/*");
                try {
                    Taro.getInstance().getFormController()
                            .setIndexWaitingForData(formEntryPrompt.getIndex());
                    dismissDialog(dialog);
                    startActivityForResult(i, IMAGE_CHOOSER);
                } catch (ActivityNotFoundException e) {
                    Taro.getInstance().getFormController()
                            .setIndexWaitingForData(null);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Null-tolerant helper for TaroDialog; it differs from Activity.dismissDialog(int), which
     * savingComplete uses for managed dialogs.
     */
    private void dismissDialog(TaroDialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Styles the header in the first child and then the whole tree. isFromPopup keeps popup
     * buttons at full size even on a tabular screen.
     */
    public void applyFontAndMappingForODKViews(ViewGroup view, boolean isFromPopup) {
        applyRobotoFontsForODKSectionHeader((ViewGroup) view.getChildAt(0));
        applyWidgetsStyleAndPerformance(view, isFromPopup);
    }

    /**
     * For each mapping row on this question, it finds the drill-down record for the widget's
     * repeat instance and copies the mapped field into string or geopoint widgets. A missing
     * record shows up as a NullPointerException and is logged as an action; the widget is then
     * left unchanged.
     */
    private void setMapping(QuestionWidget qWidget) {
        String questionName = getQuestionName(qWidget.getPrompt());

        for (MappingDto mapping : mMapping) {
            if (mapping.getQuestion().equals(questionName)) {
                Record record = getRecordFromMapping(mapping,
                        qWidget.getPrompt().getIndex().getInstanceIndex());
                String answer;

                try {
                    answer = record.getValue(mapping.getField());

                    if (qWidget instanceof StringWidget) {
                        handleStringWidget((StringWidget) qWidget, answer);
                    } else if (qWidget instanceof GeoPointWidget) {
                        handleGeoPointWidget((GeoPointWidget) qWidget, answer);
                    }
                } catch (NullPointerException npe) {
                    Taro.getInstance().getTaroLogger().logAction(TAG,
                            "Inserting mapped object failed." +
                                    "No such instance for selected mapping.");
                } catch (ClassCastException cce) {
                    Taro.getInstance().getTaroLogger().logAction(TAG,
                            "Inserting mapped object failed. Question " +
                                    "isn't string widget type");
                }
            }
        }
    }

    /**
     * Fills the mapped value only into an empty answer, so user or saved answers stay. The input
     * is always disabled, even when the value was already there.
     */
    private void handleGeoPointWidget(GeoPointWidget qWidget, String answer) {
        if (qWidget.getAnswer() == null ||
                qWidget.getAnswer().getValue() == null) {
            qWidget.setAnswer(answer);
        }

        qWidget.disableInput();
    }

    /**
     * Same rule as for geopoints: fill only when empty, then lock the widget.
     */
    private void handleStringWidget(StringWidget qWidget, String answer) {
        if (qWidget.getAnswer() == null ||
                qWidget.getAnswer().getValue() == null) {
            qWidget.setAnswer(answer);
        }

        qWidget.disableInput();
    }

    /**
     * Looks through the drill-down selections in order. For each one, any selected record whose
     * hierarchy id matches wins first; otherwise the last-level record at the repeat index is
     * used, if that index is within range and its hierarchy id matches. For example, index 2 with
     * three last-level records checks the third one. The first match is returned; with no match
     * the result is null.
     */
    private Record getRecordFromMapping(MappingDto mapping, int repeatSectionIndex) {
        Record result = null;

        for (SelectedHierarchyFromDrillDownData selectedHierarchyFromDrillDownData
                : mSelectedDataFromAllDrillDowns) {

            for (Record record : selectedHierarchyFromDrillDownData.getSelectedRecords()) {
                if (record.getHierarchyId().equals(mapping.getObjectId())) {
                    result = record;

                    break;
                }
            }

            if (result == null
                    && selectedHierarchyFromDrillDownData.getLastLevelSelectedRecords() != null
                    && selectedHierarchyFromDrillDownData.getLastLevelSelectedRecords().size()
                    > repeatSectionIndex && repeatSectionIndex >= 0) {
                if (selectedHierarchyFromDrillDownData
                        .getLastLevelSelectedRecords()
                        .get(repeatSectionIndex)
                        .getHierarchyId()
                        .equals(mapping.getObjectId())) {
                    result = selectedHierarchyFromDrillDownData
                            .getLastLevelSelectedRecords()
                            .get(repeatSectionIndex);
                } else {
                    result = null;
                }
            }

            if (result != null) {
                return result;
            }
        }

        return result;
    }

    /**
     * Takes the step at position size + refLevel of the question's reference. For an absolute
     * reference, where JavaRosa uses a ref level of -1, /data/group/name has size 3, so index 2 is
     * "name", the question's own name.
     */
    private String getQuestionName(FormEntryPrompt prompt) {
        FormIndex formIndex = prompt.getIndex();

        TreeReference reference = formIndex.getReference();

        int refLvl = reference.getRefLevel();
        int size = reference.size();

        return reference.getName(size + refLvl);
    }

    /**
     * Returns the instance id with result code 23 after a back-key exit and RESULT_OK otherwise,
     * then finishes.
     */
    @Override
    protected void finishReturnInstance() {
        Bundle resultBundle = new Bundle();
        resultBundle.putLong(FORM_INSTANCE_ID, mFormInstanceId);
        Intent intent = new Intent();
        intent.putExtras(resultBundle);

        if (mBackButtonPressed) {
            // back button pressed with answered data
            setResult(23, intent);
        } else {
            setResult(RESULT_OK, intent);
        }

        finish();
    }

    /**
     * Plain end-of-form view with the save button; handleEndOfFormEvent sets the footer buttons
     * for it.
     */
    private View createEndOfFormView() {
        View endView = View.inflate(this, R.layout.form_entry_end_view, null);

        RobotoFontsUtil.setRobotoFont(endView.findViewById(R.id.endFormHeader),
                ROBOTO_BOLD_CONDENSED);
        RobotoFontsUtil.setRobotoFont(endView.findViewById(R.id.endFormText),
                ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(endView.findViewById(R.id.saveFromButton),
                ROBOTO_MEDIUM);

        return endView;
    }

    /**
     * Both footer buttons stay visible so the user can go back from scoring or on to the next
     * step.
     */
    private View createScoringView() {
        View scoringView = View.inflate(this, R.layout.form_entry_scoring, null);

        RobotoFontsUtil.setRobotoFont(scoringView.findViewById(R.id.scoringFormHeader),
                ROBOTO_BOLD_CONDENSED);

        mNextButton.setVisibility(View.VISIBLE);
        mPrevButton.setVisibility(View.VISIBLE);

        return scoringView;
    }

    /**
     * Building this view flips the activity into the form-saved state: the flag changes back-key,
     * menu and createView behavior, and the footer with both navigation buttons is hidden.
     */
    private View createFormSavedView() {
        View formSavedView = View.inflate(this, R.layout.form_entry_form_saved, null);
        mNextTaskViewFlag = true;

        formSavedView.setTag(NEXT_TASK_VIEW_TAG);

        findViewById(R.id.formEntryFooter).setVisibility(View.GONE);

        RobotoFontsUtil.setRobotoFont(formSavedView.findViewById(R.id.endFormSavedHeader),
                ROBOTO_BOLD_CONDENSED);
        RobotoFontsUtil.setRobotoFont(formSavedView.findViewById(R.id.endFormSavedText),
                ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(formSavedView.findViewById(R.id.nextTaskButton),
                ROBOTO_MEDIUM);

        return formSavedView;
    }

    /**
     * Result code 18 carries the save name and instance id in a new Intent with the launching
     * action, then finishes.
     */
    private void quitTaskActivity() {
        Bundle resultBundle = new Bundle();
        resultBundle.putString("jobActivityVisibleName", mSaveUnderName);
        resultBundle.putLong(FORM_INSTANCE_ID, mFormInstanceId);

        Intent currentIntent = getIntent();
        Intent intent = new Intent(currentIntent.getAction());
        intent.putExtras(resultBundle);
        // back button with finished saved task
        setResult(18,
                intent);
        finish();
    }

    /**
     * Saves with the exit option and the given completion state; savingComplete then handles
     * SAVED_AND_EXIT or a validation failure.
     */
    private void saveAndQuit(boolean completed) {
        saveDataToDisk(true, completed, mTaskName);
    }

    /**
     * Undoes pending media changes before returning RESULT_CANCELED; the view argument is not
     * used, so callers may pass null.
     */
    public void onBackCallback(View v) {
        MediaSoftDeleter.getInstance().revertChanges();

        Intent currentIntent = getIntent();
        Intent intent = new Intent(currentIntent.getAction());
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Takes the leaving snapshot and clears mReCreationFlag like a normal move, saves the current
     * answers without constraints, then jumps to the beginning. The refresh then lands on the
     * first screen through handelEvent.
     */
    public void onGoToStartCallback(View v) {
        mBackButtonNavigationController.storeAnswerData(mCurrentView, BackButtonNavigationController.LEAVING_SCREEN);
        mReCreationFlag = false;

        FormController formController = Taro.getInstance().getFormController();

        if (formController.currentPromptIsQuestion()) {
            saveAnswersForCurrentScreen(false);
        }

        formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        refreshCurrentView();
    }

    /**
     * Same sequence as going to the start, but it jumps to the end index, which handelEvent turns
     * into the end-of-form step.
     */
    public void onGoToEndCallback(View v) {
        mBackButtonNavigationController.storeAnswerData(mCurrentView, BackButtonNavigationController.LEAVING_SCREEN);
        mReCreationFlag = false;

        FormController formController = Taro.getInstance().getFormController();

        if (formController.currentPromptIsQuestion()) {
            saveAnswersForCurrentScreen(false);
        }

        formController.jumpToIndex(FormIndex.createEndOfFormIndex());
        refreshCurrentView();
    }

    /**
     * Saves the answers without constraints and opens the hierarchy screen for a result;
     * mCurrentViewId is cleared because the current screen may change while it is open.
     */
    public void onViewIndexCallback(View v) {
        mBackButtonNavigationController.storeAnswerData(mCurrentView, BackButtonNavigationController.LEAVING_SCREEN);
        mReCreationFlag = false;

        FormController formController = Taro.getInstance().getFormController();

        if (formController.currentPromptIsQuestion()) {
            saveAnswersForCurrentScreen(false);
        }

        Intent i = new Intent(this, FormHierarchyActivity.class);
        i.putExtra("taskItem", mTaskName);
        startActivityForResult(i, HIERARCHY_ACTIVITY);

        mCurrentViewId = 0;
    }

    /**
     * Shows a long toast with the survey title and version for this job and task.
     */
    public void onSurveyVersionCallback(View v) {
        JobAndTaskActivitiesDao jobAndTaskActivitiesDao = new JobAndTaskActivitiesDao();
        SurveyInfo surveyInfo = jobAndTaskActivitiesDao.getSurveyInfo(mJobActivityItemDto.getId(),
                mCurrentTask.getId());

        String info = String.format(getString(R.string.survey_info),
                surveyInfo.getSurveyTitle(), surveyInfo.getSurveyVersion());
        Toast toast = Toast.makeText(getApplicationContext(), info, Toast.LENGTH_LONG);
        toast.show();
    }

    public void onQuitJobCallback(View v) {
        showOnQuitTaskDialog();
    }

    /**
     * A job whose status equals CLOSED gets the dialog that always saves as completed; any other
     * status gets the one that keeps the task's completion state.
     */
    private void showOnQuitTaskDialog() {
        if (JobActivityStatus.CLOSED.getValue().equals(mJobActivityItemDto.getStatus())) {
            showOnQuitCompleteTaskDialog();
        } else {
            showOnQuitIncompleteTaskDialog();
        }
    }

    /**
     * Built anew on each call and pre-filled with the job's visible name, or with text kept across
     * recreation. Save stores the typed name and saves with the task's completion state; Discard
     * reverts media and cancels.
     */
    private void showOnQuitIncompleteTaskDialog() {
        mOnQuitTaskDialog = new TaroDialog(this);

        mOnQuitTaskDialog.addTitleBar(getString(R.string.leave_incomplete_job_title));
        mOnQuitTaskDialog.addTextField(getString(R.string.leave_incomplete_job_body));
        mOnQuitTaskEditText = mOnQuitTaskDialog
                .addEditTextField(mJobActivityItemDto.getVisibleName());

        mOnQuitTaskDialog.setButtonsLayoutOrientation(LinearLayout.HORIZONTAL);
        mOnQuitTaskDialog.setNegativeButton(getString(R.string.discard));
        mOnQuitTaskDialog.setPositiveButton(getString(R.string.save));

        if (mOnQuitTaskSavedText != null) {
            mOnQuitTaskEditText.setText(mOnQuitTaskSavedText);
        }

        mOnQuitTaskDialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnQuitTaskDialog.dismiss();
                mSaveUnderName = mOnQuitTaskEditText.getText().toString();
                saveAndQuit(mCurrentTask.isCompleted());
            }
        });

        mOnQuitTaskDialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnQuitTaskDialog.dismiss();
                onBackCallback(view);
            }
        });

        mOnQuitTaskDialog.show();
    }

    /**
     * Same layout as the incomplete-job dialog, but Save always passes completed = true.
     */
    private void showOnQuitCompleteTaskDialog() {
        mOnQuitTaskDialog = new TaroDialog(this);

        mOnQuitTaskDialog.addTitleBar(getString(R.string.leave_complete_job_title));
        mOnQuitTaskDialog.addTextField(getString(R.string.leave_complete_job_body));
        mOnQuitTaskEditText = mOnQuitTaskDialog.addEditTextField(mJobActivityItemDto
                .getVisibleName());

        mOnQuitTaskDialog.setButtonsLayoutOrientation(LinearLayout.HORIZONTAL);
        mOnQuitTaskDialog.setNegativeButton(getString(R.string.discard));
        mOnQuitTaskDialog.setPositiveButton(getString(R.string.save));

        if (mOnQuitTaskSavedText != null) {
            mOnQuitTaskEditText.setText(mOnQuitTaskSavedText);
        }

        mOnQuitTaskDialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnQuitTaskDialog.dismiss();
                mSaveUnderName = mOnQuitTaskEditText.getText().toString();
                saveAndQuit(true);
            }
        });

        mOnQuitTaskDialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnQuitTaskDialog.dismiss();
                onBackCallback(null);
            }
        });

        mOnQuitTaskDialog.show();
    }

    /**
     * Resets the table's saved scroll position so the next screen starts at the origin.
     */
    public void onNextCallback(View v) {
        if (isTabularView()) {
            mTabularViewIndicators.setTabularViewX(0);
            mTabularViewIndicators.setTabularViewY(0);
        }

        showNextView();
    }

    /**
     * Records a single invalid cell as row → column (for example instance 3 in column 1 gives
     * {3=1}), scrolls to it and rebuilds the view so refreshTableViewStyle can mark it.
     */
    @Override
    protected void handleInvalidCell(FormIndex formIndex) {
        int rowNumber = formIndex.getInstanceIndex();
        int columnNumber = getColumnIndex(formIndex);

        Map<Integer, Integer> invalidCell = new HashMap<>();
        invalidCell.put(rowNumber, columnNumber);
        mTabularViewIndicators.setInvalidCell(invalidCell);

        scrollTableToSpecificWidget(formIndex);
        refreshCurrentView();
    }

    /**
     * Counts columns of the first table row until one matches the local index two levels below the
     * given index. A match on the third prompt returns 2. With no match it returns the column
     * count, and after an exception the count reached so far.
     */
    private int getColumnIndex(FormIndex formIndex) {
        int i = 0;
        FormController formController = Taro.getInstance().getFormController();

        try {
            FormEntryPrompt[] prompts = formController.getQuestionsTable().get(0);

            for (FormEntryPrompt formEntryPrompt : prompts) {
                if (formIndex .getNextLevel()
                        .getNextLevel()
                        .getLocalIndex() == formEntryPrompt
                        .getIndex()
                        .getNextLevel()
                        .getNextLevel()
                        .getLocalIndex()) {

                    break;
                }

                i++;
            }
        } catch (JavaRosaException jre) {
            Taro.getInstance().getTaroLogger().logException(TAG, jre);
        }

        return i;
    }

    /**
     * Runs only when an invalid cell is recorded. Counters start at -1, so the first row and
     * column of the layouts get -1 and data cells start at (0, 0); this lines them up with the
     * zero-based row and column stored by handleInvalidCell.
     */
    private void refreshTableViewStyle() {
        if (mTabularViewIndicators.getInvalidCell() != null &&
                !mTabularViewIndicators.getInvalidCell().isEmpty()) {
            int x;
            int y = -1;

            View view = ((ODKTabularView) mCurrentView).getTableFixHeaders();

            MatrixTableAdapter matrixTableAdapter = ((MatrixTableAdapter) ((TableFixHeaders) view)
                    .getAdapter());
            LinearLayout[][] tableLayouts =
                    (LinearLayout[][]) matrixTableAdapter.getInformation();

            matrixTableAdapter.setInvalidCell(mTabularViewIndicators.getInvalidCell());

            for (LinearLayout[] tableRow : tableLayouts) {
                x = -1;

                for (LinearLayout layout : tableRow) {
                    matrixTableAdapter.setupCellStyle(layout, y, x);
                    x++;
                }

                y++;
            }
        }
    }

    /**
     * Like onNextCallback, it resets the table's saved scroll before moving.
     */
    public void onPrevCallback(View v) {
        if (isTabularView()) {
            mTabularViewIndicators.setTabularViewX(0);
            mTabularViewIndicators.setTabularViewY(0);
        }

        showPreviousView();
    }

    /**
     * Saves without exit and as completed, then flags changed answers for the back-button
     * controller.
     */
    public void onSaveFormCallback(View v) {
        saveDataToDisk(false, true, mTaskName);
        mBackButtonNavigationController.setAnswersChangedFlag(true);
    }

    public void onNextTaskCallback(View v) {
        finishReturnInstance();
    }

    /**
     * Replaces any open alert. Adding a repeat advances to it unless the index is in a field list,
     * where the view is refreshed instead. Declining advances after a 500 ms pause.
     */
    @Override
    protected void createRepeatDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }

        FormController formController = Collect.getInstance().getFormController();
        Collect.getInstance()
                .getActivityLogger()
                .logInstanceAction(this, "createRepeatDialog", "show");
        mAlertDialog = new AlertDialog.Builder(this).create();
        mAlertDialog.setIcon(android.R.drawable.ic_dialog_info);
        DialogInterface.OnClickListener repeatListener =
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FormController formController = Collect.getInstance().getFormController();
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // Add Group
                                Collect.getInstance()
                                        .getActivityLogger()
                                        .logInstanceAction(this, "createRepeatDialog",
                                                "addRepeat");
                                try {
                                    formController.newRepeat();
                                } catch (Exception e) {
                                    createErrorDialog(e.getMessage(), false);
                                    break;
                                }

                                if (!formController.indexIsInFieldList()) {
                                    showNextView();
                                    break;
                                }

                                refreshCurrentView();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // no more
                                Collect.getInstance()
                                        .getActivityLogger()
                                        .logInstanceAction(this, "createRepeatDialog", "showNext");
                                new Thread() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    sleep(500);
                                                } catch (InterruptedException e) {
                                                    Taro.getInstance()
                                                            .getTaroLogger()
                                                            .logException(
                                                                    TAG, e);
                                                }
                                                showNextView();
                                            }
                                        });
                                    }
                                }.start();
                                break;
                        }
                    }
                };

        mAlertDialog.setTitle(getString(R.string.entering_repeat_ask));
        mAlertDialog.setMessage(getString(R.string.add_repeat,
                formController.getLastGroupText()));
        mAlertDialog.setButton(getString(R.string.entering_repeat), repeatListener);
        mAlertDialog.setButton2(getString(R.string.add_repeat_no), repeatListener);
        mAlertDialog.setCancelable(false);
        // The superclass's swipe flag is cleared so the dialog's buttons drive navigation.
        mBeenSwiped = false;
        mAlertDialog.show();
    }

    /**
     * Asks before removing a repeat instance; the message and log show repeatCount + 1, so a count
     * of 0 reads as row 1. Confirming deletes it and steps back one screen.
     */
    @Override
    protected void createDeleteRowConfirmDialog(final FormIndex formIndex) {

        final FormController formController = Collect.getInstance().getFormController();
        final int repeatCount = formController.getRepeatCountForIndex(formIndex);

        mAlertDialog = new AlertDialog.Builder(this).create();
        mAlertDialog.setIcon(android.R.drawable.ic_dialog_info);
        mAlertDialog.setTitle(getString(R.string.remove_this_row_dialog_title));
        mAlertDialog.setMessage(getString(R.string.remove_this_row_and_all_its_answers_dialog_message,
                repeatCount + 1));
        DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FormController formController = Collect.getInstance().getFormController();
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: // yes
                        Taro.getInstance()
                                .getTaroLogger()
                                .logAction(TAG, "Deleting row " + (repeatCount + 1));

                        formController.deleteRepeat(formIndex);
                        showPreviousView();

                        Taro.getInstance()
                                .getTaroLogger()
                                .logAction(TAG, "Successfully deleted row " + (repeatCount + 1));

                        break;

                    default: // no
                        Taro.getInstance().getTaroLogger().logAction(TAG, "Deleting row cancelled");

                        break;
                }
            }
        };
        mAlertDialog.setCancelable(false);
        mAlertDialog.setButton(getString(R.string.remove_row), quitListener);
        mAlertDialog.setButton2(getString(R.string.button_cancel), quitListener);
        mAlertDialog.show();
    }

    /**
     * Recycles the divider bitmap after the superclass has torn down, releases drawables under the
     * content view and asks for garbage collection.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        mSectionHeaderBitmap.recycle();
        mSectionHeaderBitmap = null;

        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);

        unbindDrawables(rootView);
        ImageUtils.runGarbageCollector();
    }

    /**
     * Closes the message dialog and removes it from the managed cache, so the next showDialog with
     * this id builds it again.
     */
    private void dismissDialogWithCustomMessage(int dialogId) {
        mDialogWithCustomMessage.dismiss();
        removeDialog(dialogId);
    }

    /**
     * Swipes are ignored on tables and on the form-saved screen. On the first screen a rightward
     * fling (e2 x greater than e1 x, for example 100 to 300) is ignored, since there is nothing
     * before it. Everything else goes to the superclass.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean res;

        if (isTabularView() ||
                mCurrentView.getId() == R.id.formEntryFormSaved
                ) {
            res = false;
        } else if (!mPrevButton.isShown() && e2.getX() - e1.getX() > 0) {
            res = false;
        } else {
            res = super.onFling(e1, e2, velocityX, velocityY);
        }

        return res;
    }

    /**
     * After the task is saved, the navigation and survey info items are hidden. Job deletion is
     * always hidden here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem viewIndex = menu.findItem(R.id.view_index);
        MenuItem surveyVersion = menu.findItem(R.id.survey_version);
        MenuItem goToStart = menu.findItem(R.id.go_to_start);
        MenuItem goToEnd = menu.findItem(R.id.go_to_end);
        MenuItem deleteJob = menu.findItem(R.id.delete_job);

        if (mNextTaskViewFlag) {
            viewIndex.setVisible(false);
            surveyVersion.setVisible(false);
            goToStart.setVisible(false);
            goToEnd.setVisible(false);
        } else {
            viewIndex.setVisible(true);
            surveyVersion.setVisible(true);
            goToStart.setVisible(true);
            goToEnd.setVisible(true);
        }

        deleteJob.setVisible(false);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.getMenuInflater().inflate(R.menu.form_entry_actions, menu);

        return true;
    }

    /**
     * Items map to the same callbacks as the on-screen buttons, passing a null view; unknown items
     * return false so the system can handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();

        if (itemId == R.id.view_index) {
            onViewIndexCallback(null);
        } else if (itemId == R.id.survey_version) {
            onSurveyVersionCallback(null);
        } else if (itemId == R.id.go_to_start) {
            onGoToStartCallback(null);
        } else if (itemId == R.id.go_to_end) {
            onGoToEndCallback(null);
        } else if (itemId == R.id.leave_job) {
            onQuitJobCallback(null);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * No context menu appears for mapped questions, whose input is locked, or for a string widget
     * whose answer field has focus. The view must be a QuestionWidget.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (!hasMappingForThisQuestion(v) && isNotStringWidgetOrIsNotFocused(v)) {
            super.onCreateContextMenu(menu,v,menuInfo);
        }
    }

    /**
     * Current answers are saved without constraints before the popup opens, so the popup starts
     * from stored values.
     */
    @Override
    public void showQuestionWidgetPopUp(int row, int column, int rows, int columns) {
        saveAnswersForCurrentScreen(false);

        mQuestionWidgetPopUpFragment = QuestionWidgetPopUpFragment.newInstance(row, column, rows,
                columns);
        mQuestionWidgetPopUpFragment.show(getSupportFragmentManager(), QUESTION_WIDGET_POPUP);
        mTabularViewIndicators.setPopupVisible(true);
    }

    @Override
    public void showQuestionPopUp(String questionText, String questionSupportingText) {
        QuestionPopUpFragment questionPopupFragment = QuestionPopUpFragment.newInstance(questionText,
                questionSupportingText);
        questionPopupFragment.show(getSupportFragmentManager(), QUESTION_POPUP);
    }

    /**
     * Assumes a tabular screen; index selects the widget in its widget list.
     */
    @Override
    public String getQuestionSupportingText(int index) {
        return ((ODKTabularView) mCurrentView).getWidgets().get(index)
                .getPrompt().getHelpText();
    }

    /**
     * Moves the table by one cell, using the width of column 1 and the height of row 1. UP and
     * DOWN also shift sideways by all columns but one: with 4 columns 100px wide, UP scrolls by
     * (300, -height) and DOWN by (-300, height). START_X returns to x = 0 at the saved y.
     */
    public void scrollTabularView(QuestionWidgetPopUpFragment.Movement movement) {
        int cellWidth = ((ODKTabularView) mCurrentView).getTableFixHeaders()
                .getAdapter().getWidth(1);
        int cellHeight = ((ODKTabularView) mCurrentView).getTableFixHeaders()
                .getAdapter().getHeight(1);
        int columnCount = ((ODKTabularView) mCurrentView).getTableFixHeaders()
                .getAdapter().getColumnCount();

        switch (movement) {
            case RIGHT:
                ((ODKTabularView) mCurrentView).getTableFixHeaders().scrollBy(cellWidth, 0);
                break;
            case LEFT:
                ((ODKTabularView) mCurrentView).getTableFixHeaders().scrollBy(-cellWidth, 0);
                break;
            case UP:
                ((ODKTabularView) mCurrentView).getTableFixHeaders().scrollBy(
                        (columnCount - 1) * cellWidth, -cellHeight);
                break;
            case DOWN:
                ((ODKTabularView) mCurrentView).getTableFixHeaders().scrollBy(
                        -((columnCount - 1) * cellWidth), cellHeight);
                break;
            case START_X:
                ((ODKTabularView) mCurrentView).getTableFixHeaders()
                        .scrollTo(0, mTabularViewIndicators.getTabularViewY());
                break;
            default:
                break;
        }
    }

    /**
     * False only for a StringWidget whose answer field has focus. The view must be a
     * QuestionWidget, or the cast fails.
     */
    private boolean isNotStringWidgetOrIsNotFocused(View v) {
        boolean result = true;
        QuestionWidget questionWidget = (QuestionWidget) v;

        if (questionWidget instanceof StringWidget) {
            if (((StringWidget) v).isAnswerFocused()) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Builds question name → cascading select id from the survey metadata, skipping null or empty
     * ids; a later duplicate name replaces an earlier one.
     */
    private Map<String, String> getCascadingSelectIdsForSurvey() {
        List<QuestionMetadata> questionMetadataList = mSurveyVersionMetadata.getQuestionsMetadata();
        Map<String, String> cascadingSelectIds = new HashMap<>();

        String cascadingSelectId;

        for (QuestionMetadata questionMetadata : questionMetadataList) {
            cascadingSelectId = questionMetadata.getCascadingSelectId();

            if (cascadingSelectId != null && !cascadingSelectId.isEmpty()) {
                cascadingSelectIds.put(questionMetadata.getName(), cascadingSelectId);
            }
        }

        return cascadingSelectIds;
    }

    /**
     * Static, so the listener holds only the inflater and the scoring view and no reference to the
     * activity.
     */
    public static final class OnScoringCalculated implements AsyncTaskListener {
        private final TaroInflater mInflater;
        private final View mScoringView;

        private OnScoringCalculated(TaroInflater inflater, View scoringView) {
            mInflater = inflater;
            mScoringView = scoringView;
        }

        /**
         * The first result must be the list of ScoringResult; each adds a name and score line to
         * the score list. Nothing happens when the view or its list layout is missing.
         */
        @Override
        public void onTaskCompleted(Object... results) {
            if (mInflater != null && mScoringView != null) {
                ViewGroup scoreListLayout = (ViewGroup) mScoringView
                        .findViewById(R.id.scoreListLayout);

                if (scoreListLayout != null) {
                    for (ScoringResult result : (List<ScoringResult>) results[0]) {
                        mInflater.addStringView(scoreListLayout,
                                result.getScoringGroupName(),
                                result.getScore(),
                                false);
                    }
                }
            }
        }
    }
}
