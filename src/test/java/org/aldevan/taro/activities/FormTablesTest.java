/*
 * Drives the form entry activity over a form whose first part is a repeat shown as a table, with a
 * crop text, a size number and a photo in each row, followed by a note. Each test calls open,
 * which stores the form, its metadata and a one-task job, builds the activity, and idles until the
 * job's first save is announced. The helpers adapter, cellView, cell and cellText read the current
 * table through its adapter's grid, where index 0 in each direction holds headers. plotsInInstance
 * counts the rows in the filled-in instance XML held by the form controller. Tests compare the
 * table on screen with that XML, with the controller's answers, and with files in the instance
 * folder.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.QuestionWidgetPopUpFragment;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.dtos.TaroListViewItemDto;
import org.aldevan.taro.forms.model.response.FormsMetadata;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;
import org.aldevan.taro.logic.observers.EventObservers;
import org.aldevan.taro.model.SalesforceField;
import org.aldevan.taro.utilities.JsonUtils;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.StringData;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.adapters.MatrixTableAdapter;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.logic.FormController;
import org.raltalor.collect.android.views.ODKTabularView;
import org.raltalor.collect.android.widgets.ImageWidget;
import org.raltalor.collect.android.widgets.IntegerWidget;
import org.raltalor.collect.android.widgets.QuestionWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.syterio.taro.commons.views.TableFixHeaders;

/**
 * A task's form whose plots are a table (a repeat with the appearance "table"), then a note.
 */
@RunWith(RobolectricTestRunner.class)
public class FormTablesTest {

    /**
     * The repeat plot has the appearance table, so its row group is shown as one grid with a
     * column per question. The crop input carries a hint, which a header tap shows.
     */
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Plots</h:title><model><instance><data id='SV0002' version='1'>"
            + "<plot><row><crop/><size/><photo/></row></plot><note/></data></instance>"
            + "<bind nodeset='/data/plot/row/crop' type='string'/>"
            + "<bind nodeset='/data/plot/row/size' type='int'/>"
            + "<bind nodeset='/data/plot/row/photo' type='binary'/>"
            + "<bind nodeset='/data/note' type='string'/></model></h:head><h:body>"
            + "<repeat nodeset='/data/plot' appearance='table'><group ref='/data/plot/row'><label>Plot</label>"
            + "<input ref='/data/plot/row/crop'><label>Crop</label><hint>The main crop</hint></input>"
            + "<input ref='/data/plot/row/size'><label>Size</label></input>"
            + "<upload ref='/data/plot/row/photo' mediatype='image/*'><label>Photo</label></upload>"
            + "</group></repeat>"
            + "<input ref='/data/note'><label>Note</label></input></h:body></h:html>";

    /** The same form with a question first, so that its table is the second screen. */
    private static final String FORM_WITH_A_FIRST_QUESTION = FORM.replace("<plot>", "<farmer/><plot>")
            .replace("<bind nodeset='/data/note'", "<bind nodeset='/data/farmer' type='string'/><bind nodeset='/data/note'")
            .replace("<repeat ", "<input ref='/data/farmer'><label>Farmer</label></input><repeat ");

    /**
     * Instance ids from JOB_SAVED events; open waits for the first one.
     */
    private final List<Object> mSavedJobIds = new ArrayList<Object>();
    private final Observer mJobSaved = new Observer() {
        @Override
        public void update(Observable observable, Object formInstanceId) {
            mSavedJobIds.add(formInstanceId);
        }
    };

    @After
    public void unregisterObserver() {
        // Takes the observer off the static registry so that later tests do not feed this list.
        EventObservers.unregisterEventObserver(EventObservers.EventType.JOB_SAVED, mJobSaved);
    }

    @Test
    public void theTableShowsItsHeadersAndRows() throws Exception {
        FormEntryActivity activity = open(Collections.<SelectedHierarchyFromDrillDownData>emptyList());

        MatrixTableAdapter<?> adapter = adapter(activity);
        // A new job starts with a single row. That row's number in the header column is 1, though
        // its adapter index is 0.
        assertEquals(1, adapter.getRowCount());
        assertEquals(3, adapter.getColumnCount());
        assertEquals("Crop", cellText(adapter, -1, 0));
        assertEquals("Size", cellText(adapter, -1, 1));
        assertEquals("Photo", cellText(adapter, -1, 2));
        assertEquals("1", cellText(adapter, 0, -1));
        assertTrue(cell(adapter, 0, 0) instanceof StringWidget);
        assertTrue(cell(adapter, 0, 1) instanceof IntegerWidget);
        assertTrue(cell(adapter, 0, 2) instanceof ImageWidget);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addRowButton).getVisibility());

        // A header tap shows the column's question with its help text.
        cellView(adapter, -1, 0).performClick();
        // Idled so that the popup fragment's transaction has run before the fragment is looked up.
        idle();
        View header = activity.getSupportFragmentManager().findFragmentByTag("QuestionPopup").getView();
        assertEquals("Crop", ((TextView) header.findViewById(R.id.questionPopupText)).getText().toString());
        assertEquals("The main crop", ((TextView) header.findViewById(R.id.questionPopupSupportingText)).getText().toString());
    }

    @Test
    public void rowsAreAddedAndRemovedAfterTheConfirmation() throws Exception {
        FormEntryActivity activity = open(FORM_WITH_A_FIRST_QUESTION, Collections.<SelectedHierarchyFromDrillDownData>emptyList());
        // Moves past the farmer question to the table on the second screen.
        next(activity);
        ((StringWidget) cell(adapter(activity), 0, 0)).setAnswer("Maize");

        activity.findViewById(R.id.addRowButton).performClick();
        idle();
        activity.findViewById(R.id.addRowButton).performClick();
        idle();
        // Each add shows both in the adapter and in the instance XML, three rows in all.
        assertEquals(3, adapter(activity).getRowCount());
        assertEquals(3, plotsInInstance());
        ((StringWidget) cell(adapter(activity), 1, 0)).setAnswer("Beans");
        ((StringWidget) cell(adapter(activity), 2, 0)).setAnswer("Rice");

        // A long press on the second row's number asks; cancelling keeps the row.
        cellView(adapter(activity), 1, -1).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling leaves all three plots in the instance.
        idle();
        assertEquals(3, plotsInInstance());

        cellView(adapter(activity), 1, -1).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Confirming removes the second row, Beans. The remaining rows close up, so Rice moves to
        // index 1.
        assertEquals(2, plotsInInstance());
        String xml = new String(Collect.getInstance().getFormController().getFilledInFormXml(), "UTF-8");
        assertTrue(xml, xml.contains("<crop>Maize</crop>"));
        assertTrue(xml, xml.contains("<crop>Rice</crop>"));
        assertFalse(xml, xml.contains("Beans"));
        // The adapter is fetched anew from the current view after the removal.
        MatrixTableAdapter<?> adapter = adapter(activity);
        assertEquals(2, adapter.getRowCount());
        assertEquals("Maize", ((StringWidget) cell(adapter, 0, 0)).getAnswerEditText().getText().toString());
        assertEquals("Rice", ((StringWidget) cell(adapter, 1, 0)).getAnswerEditText().getText().toString());

        // Removing the last row shows the table too.
        cellView(adapter, 1, -1).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Removing a row when two remain leaves one, and the table with its add button is still
        // shown.
        assertEquals(1, adapter(activity).getRowCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addRowButton).getVisibility());
    }

    @Test
    public void aCellPopupSavesItsAnswerIntoTheTable() throws Exception {
        FormEntryActivity activity = open(Collections.<SelectedHierarchyFromDrillDownData>emptyList());

        // A tap on a cell opens that cell's question in a popup fragment.
        cell(adapter(activity), 0, 0).performClick();
        idle();
        QuestionWidgetPopUpFragment popup = (QuestionWidgetPopUpFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("QuestionWidgetPopup");
        assertNotNull(popup);
        assertEquals("Crop", popup.getQuestionWidget().getPrompt().getLongText());
        ((StringWidget) popup.getQuestionWidget()).setAnswer("Sorghum");
        // Saving the popup closes it and writes the answer both to the cell and to the form
        // controller.
        popup.getView().findViewById(R.id.popupSaveButton).performClick();
        idle();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("QuestionWidgetPopup"));
        QuestionWidget cell = cell(adapter(activity), 0, 0);
        assertEquals("Sorghum", ((StringWidget) cell).getAnswerEditText().getText().toString());
        assertEquals("Sorghum", Collect.getInstance().getFormController()
                .getQuestionPrompt(cell.getPrompt().getIndex()).getAnswerText());
    }

    @Test
    public void aRowRemovedWhileTheFormStandsElsewhereTakesItsOwnPhotoAlong() throws Exception {
        FormEntryActivity activity = open(Collections.<SelectedHierarchyFromDrillDownData>emptyList());
        // Adds a second row, whose photo is answered below.
        activity.findViewById(R.id.addRowButton).performClick();
        idle();
        FormController formController = Collect.getInstance().getFormController();
        // An empty file in the instance folder, named as row 2's photo answer.
        File photo = new File(formController.getInstancePath().getParentFile(), "plot2.jpg");
        assertTrue(photo.createNewFile());
        // The answer is set through the form entry controller rather than through the widget.
        formController.getFormEntryController().answerQuestion(
                cell(adapter(activity), 1, 2).getPrompt().getIndex(), new StringData("plot2.jpg"), true);

        // The form stands on the first row's group while the second row is removed.
        formController.jumpToIndex(cell(adapter(activity), 0, 0).getPrompt().getIndex());
        formController.getFormEntryController().stepToPreviousEvent();
        // Removing row 2 while the form stands on row 1 still has to delete row 2's own photo
        // file, leaving one plot.
        formController.deleteRepeat(cell(adapter(activity), 1, 0).getPrompt().getIndex());

        assertEquals(1, plotsInInstance());
        assertFalse(photo.exists());
    }

    @Test
    public void threeSelectedRecordsPreAddThreeRows() throws Exception {
        // The same three records fill both lists of the hierarchy data; one row is expected for
        // each.
        List<Record> records = Arrays.asList(record("Plot A", "P1"), record("Plot B", "P2"), record("Plot C", "P3"));
        FormEntryActivity activity = open(Collections.singletonList(
                new SelectedHierarchyFromDrillDownData(records, records)));

        assertEquals(3, adapter(activity).getRowCount());
        assertEquals(3, plotsInInstance());
        // The rows follow the records, so none are added by hand.
        assertEquals(View.GONE, activity.findViewById(R.id.addRowButton).getVisibility());
    }

    @Test
    public void aCapturedImageIsResizedAndStoredAsTheAnswer() throws Exception {
        FormEntryActivity activity = open(Collections.<SelectedHierarchyFromDrillDownData>emptyList());

        // The view tagged 9999998 in row 0's photo cell starts the capture that the next lines
        // check.
        cell(adapter(activity), 0, 2).findViewWithTag(9999998).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1, camera.requestCode);
        // The camera app writes a large picture where it was told to.
        File taken = new File(((android.net.Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        taken.getParentFile().mkdirs();
        // 2000 by 1500 pixels, larger than the 640-pixel long side the stored copy must have.
        Bitmap picture = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(taken);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        // The result comes back with no data, so the stored picture must come from the path the
        // activity handed out.
        shadowOf(activity).receiveResult(camera.intent, android.app.Activity.RESULT_OK, null);
        idle();

        FormController formController = Collect.getInstance().getFormController();
        FormIndex photoIndex = cell(adapter(activity), 0, 2).getPrompt().getIndex();
        String answer = formController.getQuestionPrompt(photoIndex).getAnswerText();
        assertNotNull(answer);
        // The answer is a file name relative to the instance folder.
        File stored = new File(formController.getInstancePath().getParentFile(), answer);
        assertTrue(stored.exists());
        // Once stored, the captured file is no longer at its original path.
        assertFalse(taken.exists());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the stored image's size, without decoding its pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stored.getPath(), options);
        // Resized to a long side of 640 (the legacy graphics of the test host decode a re-read
        // stream at a made-up size, so the aspect ratio is not checked here).
        assertEquals(640, Math.max(options.outWidth, options.outHeight));
    }

    @Test
    public void aChosenImageIsStoredAsTheAnswerOfItsOwnRow() throws Exception {
        FormEntryActivity activity = open(Collections.<SelectedHierarchyFromDrillDownData>emptyList());
        // A second row is added so that the test can tell which row gets the image.
        activity.findViewById(R.id.addRowButton).performClick();
        idle();

        // The view tagged 9999999 in row 0's photo cell opens a dialog listing ways to get a
        // picture.
        cell(adapter(activity), 0, 2).findViewWithTag(9999999).performClick();
        ListView pickers = findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Clicking item 1 in that list starts a content pick, as the next assertion checks.
        pickers.performItemClick(pickers.getAdapter().getView(1, null, pickers), 1, 1);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The picked file is placed in the parent folder of the temporary-file path.
        File picked = new File(new File(Collect.TMPFILE_PATH).getParent(), "picked.jpg");
        FileOutputStream out = new FileOutputStream(picked);
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The picked picture comes back as the result's data URI.
        shadowOf(activity).receiveResult(gallery.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(picked)));
        idle();

        FormController formController = Collect.getInstance().getFormController();
        // Only row 0, whose button started the pick, gets an answer. Row 1, though added later,
        // stays empty.
        assertNotNull(formController.getQuestionPrompt(cell(adapter(activity), 0, 2).getPrompt().getIndex()).getAnswerText());
        assertNull(formController.getQuestionPrompt(cell(adapter(activity), 1, 2).getPrompt().getIndex()).getAnswerText());
    }

    @Test
    public void theIndexJumpsToTheChosenQuestion() throws Exception {
        FormEntryActivity activity = open(Collections.<SelectedHierarchyFromDrillDownData>emptyList());
        ((StringWidget) cell(adapter(activity), 0, 0)).setAnswer("Maize");

        // The index is opened for a result; the test then builds the hierarchy activity itself
        // from that intent.
        shadowOf(activity).clickMenuItem(R.id.view_index);
        ShadowActivity.IntentForResult index = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6, index.requestCode);
        FormHierarchyActivity hierarchy = Robolectric.buildActivity(FormHierarchyActivity.class, index.intent)
                .setup().get();

        // The hierarchy's title is the form's title.
        assertEquals("Plots", ((TextView) hierarchy.findViewById(R.id.formHierarchyTitle)).getText().toString());
        ListView list = (ListView) hierarchy.findViewById(R.id.formHierarchyList);
        // There are four entries. The first is row 1's crop with its answer, and the fourth,
        // clicked below, leads to the note.
        assertEquals(4, list.getAdapter().getCount());
        View crop = list.getAdapter().getView(0, null, list);
        assertEquals("(1) > Plot > Crop", ((TextView) crop.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Maize", ((TextView) crop.findViewById(android.R.id.text2)).getText().toString());

        // Choosing an entry finishes the hierarchy with RESULT_OK. The two activities are built
        // separately, so that result is handed to the form entry activity by hand below.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertTrue(hierarchy.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(hierarchy).getResultCode());
        shadowOf(activity).receiveResult(index.intent, android.app.Activity.RESULT_OK, null);
        idle();

        List<QuestionWidget> widgets = widgets(activity);
        // The jump leaves the table: the current view is a plain question view showing Note.
        assertFalse(currentView(activity) instanceof ODKTabularView);
        assertEquals("Note", widgets.get(0).getPrompt().getLongText());
    }

    //--------------------------------------------------------------------------------------

    /**
     * Opens the plots form, whose table is its first screen.
     */
    private FormEntryActivity open(List<SelectedHierarchyFromDrillDownData> selected) throws Exception {
        FormEntryActivity activity = open(FORM, selected);
        assertTrue(currentView(activity) instanceof ODKTabularView);
        return activity;
    }

    /**
     * Stores the given form, its metadata and a one-task job as the sync does, then opens the
     * task's form and waits until its first screen shows and the job is saved.
     */
    private FormEntryActivity open(String form, List<SelectedHierarchyFromDrillDownData> selected) throws Exception {
        // The metadata names all five questions, farmer included, so it fits both forms in this
        // file.
        storeForm("SV0002", form.getBytes("UTF-8"), JsonUtils.getObj("{surveyVersions:[{surveyVersionId:'SV0002', questions:["
                + "{questionId:'q1', name:'crop', position:0}, {questionId:'q2', name:'size', position:1},"
                + "{questionId:'q3', name:'photo', position:2}, {questionId:'q4', name:'note', position:3},"
                + "{questionId:'q5', name:'farmer', position:4}]}]}",
                FormsMetadata.class));
        // No mappings are given; selected records, if any, travel in the intent's bundle.
        Intent intent = storeJobOfOneFormTask("JP", "Plots", "TP", "Plots", "SV0002", "Plots", null, selected);
        EventObservers.registerEventObserver(EventObservers.EventType.JOB_SAVED, mJobSaved);

        FormEntryActivity activity = Robolectric.buildActivity(FormEntryActivity.class, intent).setup().get();
        // Waits for the job's first save, then idles once more so the first screen is in place.
        idleUntil(() -> !mSavedJobIds.isEmpty());
        idle();
        return activity;
    }

    private static Record record(String name, String id) {
        // With no fields, the record brings a name and an id but no values to map.
        return new Record(name, TaroListViewItemDto.Item.ARROW_FLAG, id, Collections.<SalesforceField>emptyList());
    }

    private static int plotsInInstance() throws Exception {
        String xml = new String(Collect.getInstance().getFormController().getFilledInFormXml(), "UTF-8");
        // Counts literal "<plot>" opening tags. The limit -1 keeps trailing empty pieces:
        // "a<plot>b<plot>" splits into three pieces and gives 2, where the default split would
        // drop the last piece and give 1.
        return xml.split("<plot>", -1).length - 1;
    }

    private static MatrixTableAdapter<?> adapter(FormEntryActivity activity) {
        // The cast fails unless the current screen is the table.
        TableFixHeaders table = ((ODKTabularView) currentView(activity)).getTableFixHeaders();
        return (MatrixTableAdapter<?>) table.getAdapter();
    }

    /**
     * The stored view of a cell, row and column as the adapter numbers them (-1 for headers).
     */
    private static LinearLayout cellView(MatrixTableAdapter<?> adapter, int row, int column) {
        // The grid stores headers at index 0, so -1 maps to 0. For example, (-1, 0) reads [0][1],
        // the first column header, and (0, -1) reads [1][0], the first row's number.
        return (LinearLayout) adapter.getInformation()[row + 1][column + 1];
    }

    private static QuestionWidget cell(MatrixTableAdapter<?> adapter, int row, int column) {
        // Body cells are the question widgets themselves, so the stored view can be cast directly.
        return (QuestionWidget) cellView(adapter, row, column);
    }

    private static String cellText(MatrixTableAdapter<?> adapter, int row, int column) {
        // In a header cell, the first child holds the label or the row number text.
        return ((TextView) cellView(adapter, row, column).getChildAt(0)).getText().toString();
    }
}
