package org.aldevan.taro.scoring;

import static org.junit.Assert.assertEquals;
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
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.FormEntryActivity;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.SyncedData;
import org.aldevan.taro.dtos.FormMetadataDto;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.TaskActivityItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.forms.dao.FormsMetadataDAO;
import org.aldevan.taro.forms.model.response.FormsMetadataResponse;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;
import org.aldevan.taro.logic.tasks.TaskFlowDataBundle;
import org.aldevan.taro.model.JobActivityStatus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.database.ODKDBOpenHelper;
import org.raltalor.collect.android.database.contracts.FormsContract.FormsColumns;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.ODKView;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.syterio.taro.commons.security.Security;

/**
 * The server stand-in's scored form SV0001, stored as sync stores it, answered to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoringEndOfFormTest {

    private static final String DATA = "stubs/server/data/";

    @Test
    public void aScoredFormsEndShowsEachGroupsScore() throws Exception {
        ScoredForm.storeScoringData();
        FormEntryActivity activity = open();

        ((StringWidget) widgets(activity).get(0)).setAnswer("Ann");
        next(activity);
        ((StringWidget) widgets(activity).get(0)).setAnswer("3");
        next(activity);
        ((SelectOneWidget) widgets(activity).get(0)).buttons.get(2).performClick(); // Coffee
        next(activity);

        ViewGroup scores = (ViewGroup) currentView(activity).findViewById(R.id.scoreListLayout);
        for (int i = 0; i < 500 && scores.getChildCount() == 0; i++) {
            idle();
        }
        assertEquals(1, scores.getChildCount());
        ViewGroup row = (ViewGroup) scores.getChildAt(0);
        assertEquals("Cash crop", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("10", ((TextView) row.getChildAt(1)).getText().toString());
    }

    /** Stores the form, its metadata and a one-task job as sync does, then opens the task's form. */
    private static FormEntryActivity open() throws Exception {
        File formFile = new File(Collect.FORMS_PATH, "SV0001.xml");
        OutputStream out = Security.getInstance().getEncryptor().getEncryptedFileOutputStream(formFile);
        out.write(Files.readAllBytes(Paths.get(DATA + "forms/SV0001.xml")));
        out.close();
        new FormsDao().saveFormMetadata(FormMetadataDto.fromFormInfoMap(FileUtils.parseXML(formFile), formFile.getPath()));
        try (Reader reader = new FileReader(DATA + "formDetails.json")) {
            FormsMetadataDAO metadataDao = new FormsMetadataDAO();
            metadataDao.saveFormsMetadata(new Gson().fromJson(reader, FormsMetadataResponse.class).getFormsMetadata());
            metadataDao.saveSurveyVersionsUsedInRequest(Collections.singletonList("SV0001"));
        }
        SyncedData.saveJobs("[{id:'JV', name:'Visit', status:'Published', taskTemplates:[{id:'TV', name:'Farm visit',"
                + " type:'Collect Data', position:1, formId:'SV0001', formTitle:'Farm Visit', formVersion:1}]}]");

        TaskItemDto task = new TaskItemDto("TV", "Farm visit", TaskItemDto.COLLECT_DATA_TYPE, null, 1, "Farm Visit",
                "SV0001", 1, "JV");
        task.setLast(true);
        JobActivityItemDto job = new JobActivityItemDto.Builder("JA", null, "Visit 1")
                .setJob("JV", "Visit").setStatus(JobActivityStatus.IN_PROGRESS).build();
        Intent intent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(FormsColumns.CONTENT_URI, formRowId()));
        intent.putExtra("taskFlowDataBundle", new TaskFlowDataBundle(
                Collections.<SelectedHierarchyFromDrillDownData>emptyList(), task, job,
                new TaskActivityItemDto(null, null), false));
        FormEntryActivity activity = Robolectric.buildActivity(FormEntryActivity.class, intent).setup().get();
        for (int i = 0; i < 500 && !(currentView(activity) instanceof ODKView); i++) {
            idle();
        }
        assertTrue(currentView(activity) instanceof ODKView);
        return activity;
    }

    private static long formRowId() {
        Cursor cursor = ODKDBOpenHelper.getInstance().getFormsSQLiteHelper().query(FormsColumns.CONTENT_URI,
                new String[]{FormsColumns._ID}, FormsColumns.JR_FORM_ID + " = ?", new String[]{"SV0001"}, null);
        try {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void next(FormEntryActivity activity) throws InterruptedException {
        activity.findViewById(R.id.footerNextButton).performClick();
        idle();
    }

    private static View currentView(FormEntryActivity activity) {
        LinearLayout holder = (LinearLayout) activity.findViewById(R.id.questionholder);
        return holder.getChildCount() == 0 ? null : holder.getChildAt(holder.getChildCount() - 1);
    }

    private static List<org.raltalor.collect.android.widgets.QuestionWidget> widgets(FormEntryActivity activity) {
        assertNotNull(currentView(activity));
        return ((ODKView) currentView(activity)).getWidgets();
    }
}
