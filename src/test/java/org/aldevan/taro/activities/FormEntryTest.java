/*
 * Opens a three-question form (a required name, a number of plots that may not be negative, and a
 * main crop to choose) through the real form entry activity under Robolectric. It checks moving,
 * validating, prefilling, saving, jumping and leaving. Every test goes through open, which stores
 * the form, its question metadata and a one-task job, registers the two event observers, builds
 * the activity, and idles until the job's first save is announced. The observers collect instance
 * ids that later assertions compare with the ids in the activity's result intent; the @After
 * method takes them off the shared registry.
 */
package org.aldevan.taro.activities;

import static org.aldevan.taro.activities.FormEntryScreen.currentView;
import static org.aldevan.taro.activities.FormEntryScreen.findView;
import static org.aldevan.taro.activities.FormEntryScreen.idle;
import static org.aldevan.taro.activities.FormEntryScreen.idleUntil;
import static org.aldevan.taro.activities.FormEntryScreen.next;
import static org.aldevan.taro.activities.FormEntryScreen.storeForm;
import static org.aldevan.taro.activities.FormEntryScreen.storeJobOfOneFormTask;
import static org.aldevan.taro.activities.FormEntryScreen.widgets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.aldevan.taro.R;
import org.aldevan.taro.application.TaroDialog;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.dtos.SurveySubmissionData;
import org.aldevan.taro.dtos.TaroListViewItemDto;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.forms.model.response.FormsMetadata;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;
import org.aldevan.taro.logic.observers.EventObservers;
import org.aldevan.taro.model.FieldType;
import org.aldevan.taro.model.SalesforceField;
import org.aldevan.taro.utilities.JsonUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.customization.utils.MediaSoftDeleter;
import org.raltalor.collect.android.database.ODKDBOpenHelper;
import org.raltalor.collect.android.widgets.QuestionWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.syterio.taro.commons.security.Security;

/**
 * A task's form, stored as the sync stores it, opened, answered, checked, saved and left.
 */
@RunWith(RobolectricTestRunner.class)
public class FormEntryTest {

    /**
     * The data id SV0001 is the id under which open stores the form and its metadata. The crop
     * choices come in the order Maize, Beans, which the tests rely on when they click the first
     * button.
     */
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Farm Visit</h:title><model><instance><data id='SV0001' version='1'>"
            + "<farmer_name/><plot_count/><crop/></data></instance>"
            + "<bind nodeset='/data/farmer_name' type='string' required='true()'/>"
            + "<bind nodeset='/data/plot_count' type='int' constraint='. &gt;= 0'/>"
            + "<bind nodeset='/data/crop' type='select1'/></model></h:head><h:body>"
            + "<input ref='/data/farmer_name'><label>Farmer name</label></input>"
            + "<input ref='/data/plot_count'><label>Number of plots</label></input>"
            + "<select1 ref='/data/crop'><label>Main crop</label>"
            + "<item><label>Maize</label><value>maize</value></item>"
            + "<item><label>Beans</label><value>beans</value></item></select1></h:body></h:html>";

    /**
     * Instance ids announced by JOB_SAVED events, in arrival order. The list belongs to the test
     * instance, so each test starts with it empty.
     */
    private final List<Object> mSavedJobIds = new ArrayList<Object>();
    /**
     * Instance ids announced by TASK_COMPLETED events; a completed save should add exactly one.
     */
    private final List<Object> mCompletedTaskIds = new ArrayList<Object>();
    private final Observer mJobSaved = new Observer() {
        @Override
        public void update(Observable observable, Object formInstanceId) {
            mSavedJobIds.add(formInstanceId);
        }
    };
    private final Observer mTaskCompleted = new Observer() {
        @Override
        public void update(Observable observable, Object formInstanceId) {
            mCompletedTaskIds.add(formInstanceId);
        }
    };

    @After
    public void unregisterObservers() {
        // The registry is reached through static calls and so outlives the test instance. Without
        // this, a finished test's observers would go on collecting events from later tests.
        EventObservers.unregisterEventObserver(EventObservers.EventType.JOB_SAVED, mJobSaved);
        EventObservers.unregisterEventObserver(EventObservers.EventType.TASK_COMPLETED, mTaskCompleted);
    }

    @Test
    public void aDownloadedFormOpensOnItsFirstQuestion() throws Exception {
        FormEntryActivity activity = open(null, Collections.<SelectedHierarchyFromDrillDownData>emptyList());

        QuestionWidget first = widgets(activity).get(0);
        assertTrue(first instanceof StringWidget);
        assertEquals("Farmer name", first.getPrompt().getQuestionText());
        // The first screen has nothing to go back to, so the previous button is hidden but keeps
        // its space in the footer.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.footerPreviousButton).getVisibility());
        // A new job is saved once it is open, and announced with its instance id.
        assertEquals(1, mSavedJobIds.size());
    }

    @Test
    public void answersMoveOnToTheEndAndSaveAnEncryptedInstanceThatTheUploadReads() throws Exception {
        FormEntryActivity activity = open(null, Collections.<SelectedHierarchyFromDrillDownData>emptyList());

        ((StringWidget) widgets(activity).get(0)).setAnswer("Ann");
        // Going forward and straight back shows that the name typed before the move is still shown
        // on return.
        next(activity);
        activity.findViewById(R.id.footerPreviousButton).performClick();
        assertEquals("Ann", ((StringWidget) widgets(activity).get(0)).getAnswerEditText().getText().toString());
        next(activity);
        ((StringWidget) widgets(activity).get(0)).setAnswer("3");
        next(activity);
        ((SelectOneWidget) widgets(activity).get(0)).buttons.get(0).performClick();
        next(activity);
        activity.findViewById(R.id.saveFromButton).performClick();
        waitUntilFinishing(activity);

        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default of -1 makes a missing extra fail the next comparison.
        long instanceId = shadowOf(activity).getResultIntent().getLongExtra("formInstanceId", -1);
        // The saved-job event and the result carry the same instance id. assertEquals compares
        // them as objects, so the event must deliver a Long.
        assertEquals(mSavedJobIds.get(0), instanceId);
        assertEquals(Collections.<Object>singletonList(instanceId), mCompletedTaskIds);

        // Looks the instance file up as the submission code does, from a task activity that points
        // at the returned instance id.
        SurveySubmissionData submission = new FormsDao().getSurveysSubmissionDataFromCollectDataTaskActivities(
                Collections.singletonList(new TaskActivityItemDto("TA", instanceId))).get(0);
        File instanceFile = new File(submission.getFormInstanceFilePath());
        // The file on disk is encrypted: its raw bytes do not contain the typed name, while the
        // decrypted text below does.
        assertFalse(new String(java.nio.file.Files.readAllBytes(instanceFile.toPath()), "UTF-8").contains("Ann"));
        String xml = new String(Security.getInstance().getEncryptor().decryptFileToByteArray(instanceFile, false), "UTF-8");
        assertTrue(xml, xml.contains("<farmer_name>Ann</farmer_name>"));
        assertTrue(xml, xml.contains("<plot_count>3</plot_count>"));
        assertTrue(xml, xml.contains("<crop>maize</crop>"));
    }

    @Test
    public void aRequiredQuestionLeftEmptyStopsTheMove() throws Exception {
        FormEntryActivity activity = open(null, Collections.<SelectedHierarchyFromDrillDownData>emptyList());

        // Moving on with the required name left empty keeps the screen on farmer_name and shows a
        // toast.
        next(activity);

        assertEquals("farmer_name", questionName(widgets(activity).get(0)));
        assertEquals(activity.getString(R.string.required_answer_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRegexValidationFailsOnABadAnswer() throws Exception {
        FormEntryActivity activity = open(null, Collections.<SelectedHierarchyFromDrillDownData>emptyList());

        ((StringWidget) widgets(activity).get(0)).setAnswer("Ann 42");
        next(activity);
        assertEquals("farmer_name", questionName(widgets(activity).get(0)));
        assertEquals(activity.getString(R.string.regex_validation_failed), ShadowToast.getTextOfLatestToast());

        ((StringWidget) widgets(activity).get(0)).setAnswer("Ann");
        next(activity);
        assertEquals("plot_count", questionName(widgets(activity).get(0)));
    }

    @Test
    public void mappedAnswersArePrefilledAndLocked() throws Exception {
        // A record with id HL1 and a Name field; the mapping passed to open ties object HL1's Name
        // to farmer_name.
        Record farmer = new Record("Ann Farmer", TaroListViewItemDto.Item.ARROW_FLAG, "HL1",
                Collections.singletonList(new SalesforceField("Name", "Ann Farmer", FieldType.STRING)));
        FormEntryActivity activity = open("[{objectId:'HL1', field:'Name', question:'farmer_name'}]",
                Collections.singletonList(new SelectedHierarchyFromDrillDownData(
                        Collections.singletonList(farmer), null)));

        StringWidget name = (StringWidget) widgets(activity).get(0);
        assertEquals("Ann Farmer", name.getAnswerEditText().getText().toString());
        // The prefilled answer is shown but cannot be edited. It also meets the required check, so
        // the next move succeeds.
        assertFalse(name.getAnswerEditText().isEnabled());
        next(activity);
        assertEquals("plot_count", questionName(widgets(activity).get(0)));
    }

    @Test
    public void anEmptyCascadingSelectThatCannotBeSteppedPastStopsOnItsError() throws Exception {
        // The crop list is a cascading select. Past it, a repeat whose relevance fails on the name
        // until a minute from now, so that a step that keeps failing ends in time.
        String until = String.valueOf((System.currentTimeMillis() + 60000) / 86400000.0);
        // The jr namespace is added for jr:template. A repeat visit with a day question follows
        // crop in both the instance and the body, and the crop select gains query='crops'.
        String form = FORM.replace("<h:html ", "<h:html xmlns:jr='http://openrosa.org/javarosa' ")
                .replace("<crop/>", "<crop/><visit jr:template=''><day/></visit>")
                .replace("</model>", "<bind nodeset='/data/visit' relevant='decimal-date-time(now()) &gt; " + until
                        + " or date(/data/farmer_name) &gt; 0'/></model>")
                .replace("<select1 ref='/data/crop'>", "<select1 ref='/data/crop' query='crops'>")
                .replace("</h:body>", "<repeat nodeset='/data/visit'><input ref='/data/visit/day'><label>Day</label>"
                        + "</input></repeat></h:body>");
        FormEntryActivity activity = open(form, null, Collections.<SelectedHierarchyFromDrillDownData>emptyList());
        ((StringWidget) widgets(activity).get(0)).setAnswer("Ann");
        next(activity);

        // Leaving the number of plots empty steps over the crop list, which fails.
        next(activity);

        // The screen stays on crop, and the latest alert carries the generic error title.
        assertEquals("crop", questionName(widgets(activity).get(0)));
        assertEquals(activity.getString(R.string.error_occured),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void backOntoAnEmptyCascadingSelectOnTheFirstScreenShowsIt() throws Exception {
        // Cuts out the crop select, from its opening tag up to the end of the body. It is put back
        // with query='crops' before the name question, so the body runs crop, farmer_name,
        // plot_count.
        String crop = FORM.substring(FORM.indexOf("<select1"), FORM.indexOf("</h:body>"));
        String form = FORM.replace(crop, "").replace("<input ref='/data/farmer_name'>",
                crop.replace("<select1 ref='/data/crop'>", "<select1 ref='/data/crop' query='crops'>")
                        + "<input ref='/data/farmer_name'>");
        FormEntryActivity activity = open(form, null, Collections.<SelectedHierarchyFromDrillDownData>emptyList());
        // One move forward from the first screen reaches farmer_name.
        next(activity);
        assertEquals("farmer_name", questionName(widgets(activity).get(0)));

        activity.findViewById(R.id.footerPreviousButton).performClick();
        idle();

        assertEquals("crop", questionName(widgets(activity).get(0)));
    }

    @Test
    public void theMenuJumpsToTheEndAndBackToTheStart() throws Exception {
        FormEntryActivity activity = open(null, Collections.<SelectedHierarchyFromDrillDownData>emptyList());

        shadowOf(activity).clickMenuItem(R.id.go_to_end);
        // The end screen is recognised by its save button.
        assertNotNull(currentView(activity).findViewById(R.id.saveFromButton));

        shadowOf(activity).clickMenuItem(R.id.go_to_start);
        assertEquals("farmer_name", questionName(widgets(activity).get(0)));
    }

    @Test
    public void leavingWithSaveKeepsTheJobUnderTheGivenName() throws Exception {
        FormEntryActivity activity = open(null, Collections.<SelectedHierarchyFromDrillDownData>emptyList());
        ((StringWidget) widgets(activity).get(0)).setAnswer("Ann");

        // Leave job opens a dialog with a name field; its positive button keeps the job under that
        // name and leaves.
        shadowOf(activity).clickMenuItem(R.id.leave_job);
        TaroDialog dialog = (TaroDialog) ShadowDialog.getLatestDialog();
        findView(dialog.getWindow().getDecorView(), EditText.class).setText("Ann's farm");
        dialog.getPositiveButton().performClick();
        waitUntilFinishing(activity);

        assertEquals(18, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Ann's farm", result.getStringExtra("jobActivityVisibleName"));
        long instanceId = result.getLongExtra("formInstanceId", -1);
        assertEquals(mSavedJobIds.get(0), instanceId);
        // Reads the instance row straight from the instances table by the returned id.
        Cursor instance = ODKDBOpenHelper.getInstance().getInstanceSQLiteHelper().query(
                ContentUris.withAppendedId(org.raltalor.collect.android.database.contracts.InstanceContract
                        .InstanceColumns.CONTENT_URI, instanceId), new String[]{"displayName", "status"}, null, null, null);
        assertTrue(instance.moveToFirst());
        // The instance is listed under the task's name; the job's name goes back to the caller.
        assertEquals("Farm visit", instance.getString(0));
        // Leaving keeps the answers but does not mark the instance complete.
        assertEquals("incomplete", instance.getString(1));
        instance.close();
    }

    @Test
    public void leavingWithDiscardRevertsTheChanges() throws Exception {
        FormEntryActivity activity = open(null, Collections.<SelectedHierarchyFromDrillDownData>emptyList());
        // A media file in the instance's folder, beside the instance file.
        File photo = new File(Collect.getInstance().getFormController().getInstancePath().getParentFile(), "photo.jpg");
        assertTrue(photo.createNewFile());
        // After marking, the file is gone from its path, as the next assertion shows; discarding
        // the job has to bring it back.
        MediaSoftDeleter.getInstance().markLastFile(photo.getPath());
        assertFalse(photo.exists());

        shadowOf(activity).clickMenuItem(R.id.leave_job);
        ((TaroDialog) ShadowDialog.getLatestDialog()).getNegativeButton().performClick();

        assertTrue(activity.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(photo.exists());
    }

    @Test
    public void backOnTheFirstScreenOfAnUntouchedJobLeavesWithoutAsking() throws Exception {
        FormEntryActivity activity = open(null, Collections.<SelectedHierarchyFromDrillDownData>emptyList());

        // Back is sent straight to onKeyDown. An untouched job on its first screen finishes
        // without a dialog.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(activity.isFinishing());
        assertEquals(23, shadowOf(activity).getResultCode());
    }

    //--------------------------------------------------------------------------------------

    private FormEntryActivity open(String mappingsJson, List<SelectedHierarchyFromDrillDownData> selected)
            throws Exception {
        // Uses this file's plain three-question form.
        return open(FORM, mappingsJson, selected);
    }

    /**
     * Stores the form, its metadata (a regex on farmer_name) and a one-task job as the sync does,
     * then opens the task's form and waits until its first screen shows and the job is saved.
     */
    private FormEntryActivity open(String form, String mappingsJson, List<SelectedHierarchyFromDrillDownData> selected)
            throws Exception {
        storeForm("SV0001", form.getBytes("UTF-8"), JsonUtils.getObj("{surveyVersions:[{surveyVersionId:'SV0001', questions:["
                + "{questionId:'q1', name:'farmer_name', position:0, validation:'^[A-Za-z ]+$', validationFlags:''},"
                + "{questionId:'q2', name:'plot_count', position:1}, {questionId:'q3', name:'crop', position:2}]}]}",
                FormsMetadata.class));
        Intent intent = storeJobOfOneFormTask("JV", "Visit", "TV", "Farm visit", "SV0001", "Farm Visit",
                mappingsJson, selected);
        // In place of the task list's observers (a task list of an earlier test may have left its own).
        EventObservers.registerEventObserver(EventObservers.EventType.JOB_SAVED, mJobSaved);
        EventObservers.registerEventObserver(EventObservers.EventType.TASK_COMPLETED, mTaskCompleted);

        // setup() takes the activity through creation, start and resume, using the intent built
        // above.
        FormEntryActivity activity = Robolectric.buildActivity(FormEntryActivity.class, intent).setup().get();
        // The first JOB_SAVED event marks the job's first save after opening.
        idleUntil(() -> !mSavedJobIds.isEmpty());
        // One more idle lets the first screen settle before it is checked.
        idle();
        assertNotNull(currentView(activity));
        return activity;
    }

    private static void waitUntilFinishing(FormEntryActivity activity) throws InterruptedException {
        // idleUntil gives up quietly, so this assertion is what fails a save or leave that never
        // finishes.
        idleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    private static String questionName(QuestionWidget widget) {
        // The last step of the question's reference, for example farmer_name for
        // /data/farmer_name, or day for /data/visit/day.
        return widget.getPrompt().getIndex().getReference().getNameLast();
    }
}
