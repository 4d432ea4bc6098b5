/*
 * Sets up what the form entry screen needs to open a task's form, and drives that screen in
 * Robolectric tests. storeForm must run first: it writes the encrypted form file, its forms-table
 * row and its question metadata. storeJobOfOneFormTask then looks that row up by form id to build
 * the opening intent, and fails the test if the row is not there. Once the activity is built, idle
 * and idleUntil run background work and the main looper, while next, currentView, widgets and
 * findView read and move the screen. All state lives in the app's stores and singletons, not in
 * this class.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.aldevan.taro.R;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.SyncedData;
import org.aldevan.taro.dtos.FormMetadataDto;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.forms.dao.FormsMetadataDAO;
import org.aldevan.taro.forms.model.response.FormsMetadata;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;
import org.aldevan.taro.logic.tasks.TaskFlowDataBundle;
import org.aldevan.taro.model.JobActivityStatus;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.database.ODKDBOpenHelper;
import org.raltalor.collect.android.database.contracts.FormsContract.FormsColumns;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.ODKView;
import org.raltalor.collect.android.widgets.QuestionWidget;
import org.syterio.taro.commons.security.Security;

/**
 * Test support: a task's form stored as sync stores it, the intent with which the task list opens
 * it, and the form entry screen's current view, widgets and moves.
 */
public final class FormEntryScreen {

    private FormEntryScreen() {
    }

    /**
     * Stores the form file (encrypted), its row in the forms table and its questions' metadata as
     * sync does.
     */
    public static void storeForm(String formId, byte[] formXml, FormsMetadata formsMetadata) throws Exception {
        // The file is named after the form id and placed in the app's forms directory. formRowId
        // later looks for the row whose JR_FORM_ID equals this same id, so the id given here must
        // be the one the row gets from parsing the form.
        File formFile = new File(Collect.FORMS_PATH, formId + ".xml");
        OutputStream out = Security.getInstance().getEncryptor().getEncryptedFileOutputStream(formFile);
        out.write(formXml);
        // The stream is closed before parsing so that every encrypted byte is on disk when the
        // file is read back.
        out.close();
        // The row's data is parsed from the written file itself, so a form that fails to parse
        // fails here, before any question metadata is saved.
        new FormsDao().saveFormMetadata(FormMetadataDto.fromFormInfoMap(FileUtils.parseXML(formFile), formFile.getPath()));

        FormsMetadataDAO metadataDao = new FormsMetadataDAO();
        metadataDao.saveFormsMetadata(formsMetadata);
        // Records the form id as a survey version used in a request, alongside the question
        // metadata saved just before.
        metadataDao.saveSurveyVersionsUsedInRequest(Collections.singletonList(formId));
    }

    /**
     * Stores a published job of one Collect Data task on the stored form as sync does (mappingsJson,
     * the task's mappings, may be null), and returns the intent with which the task list opens the
     * task's form for a new job activity "JA" named "<jobName> 1".
     */
    public static Intent storeJobOfOneFormTask(String jobId, String jobName, String taskId, String taskName,
            String formId, String formTitle, String mappingsJson, List<SelectedHierarchyFromDrillDownData> selected) {
        // The job list is written as lenient JSON text, with single quotes and bare keys.
        // mappingsJson is spliced in raw as the value of mappings, so it must be JSON text in its
        // own right; when it is null, the key is left out altogether.
        SyncedData.saveJobs("[{id:'" + jobId + "', name:'" + jobName + "', status:'Published', taskTemplates:[{id:'"
                + taskId + "', name:'" + taskName + "', type:'Collect Data', position:1, formId:'" + formId
                + "', formTitle:'" + formTitle + "', formVersion:1"
                + (mappingsJson == null ? "" : ", mappings:" + mappingsJson) + "}]}]");

        TaskItemDto task = new TaskItemDto(taskId, taskName, TaskItemDto.COLLECT_DATA_TYPE, null, 1, formTitle,
                formId, 1, jobId);
        // The task is marked last, since it is the job's only task.
        task.setLast(true);
        // The job activity has id "JA" and a visible name made of jobName plus " 1" (for example
        // "Visit 1" for the job "Visit"), and it starts in progress.
        JobActivityItemDto job = new JobActivityItemDto.Builder("JA", null, jobName + " 1")
                .setJob(jobId, jobName).setStatus(JobActivityStatus.IN_PROGRESS).build();

        // An edit intent on the forms table's URI, with the stored form's row id appended as the
        // last path segment.
        Intent intent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(FormsColumns.CONTENT_URI, formRowId(formId)));
        // The bundle carries the selected hierarchy records, the task, the job, and a task
        // activity that has no ids yet.
        intent.putExtra("taskFlowDataBundle", new TaskFlowDataBundle(selected, task, job,
                new TaskActivityItemDto(null, null), false));
        return intent;
    }

    /**
     * Returns the row id of the stored form whose JR_FORM_ID equals formId. The assertion fails
     * the test when storeForm has not run for that id; when several rows match, the first is
     * taken.
     */
    private static long formRowId(String formId) {
        Cursor cursor = ODKDBOpenHelper.getInstance().getFormsSQLiteHelper().query(FormsColumns.CONTENT_URI,
                new String[]{FormsColumns._ID}, FormsColumns.JR_FORM_ID + " = ?", new String[]{formId}, null);
        try {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Lets the background tasks run and the main looper take their results.
     */
    public static void idle() throws InterruptedException {
        // The short sleep gives background threads time to post their results before the main
        // looper's queue is run.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles at most 500 times, until the condition holds; the caller checks the outcome.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round takes at least 10 ms, so this waits about five seconds at most. The condition
        // is checked before each idle, so a condition that already holds costs nothing, and
        // running out of rounds returns quietly.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
        }
    }

    public static void next(FormEntryActivity activity) throws InterruptedException {
        // Moves forward as the footer button does, then idles so the next screen is in place
        // before the caller reads it.
        activity.findViewById(R.id.footerNextButton).performClick();
        idle();
    }

    public static View currentView(FormEntryActivity activity) {
        LinearLayout holder = (LinearLayout) activity.findViewById(R.id.questionholder);
        // Takes the last child, so if the holder ever holds more than one view, the one appended
        // last counts as current. An empty holder gives null.
        return holder.getChildCount() == 0 ? null : holder.getChildAt(holder.getChildCount() - 1);
    }

    public static List<QuestionWidget> widgets(FormEntryActivity activity) {
        // Asserted first so that a missing view fails as an assertion; a current view that is not
        // an ODKView still fails on the cast.
        assertNotNull(currentView(activity));
        return ((ODKView) currentView(activity)).getWidgets();
    }

    /** The first view of the type in the view's tree, or null. */
    public static <T extends View> T findView(View view, Class<T> type) {
        // Searches depth-first in child order and checks a view before its children, so a match
        // higher up or earlier wins. For example, a dialog's decor view holding two EditTexts
        // yields the first in child order.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
