/*
 * Runs the scored form SV0001 through FormEntryActivity under Robolectric and checks the score
 * list at the end of the form. The scoring data, the form with its metadata, and a one-task job
 * are stored first, and the activity is opened from the job's Intent. Each screen is then answered
 * through its widget before moving on with next. The score rows fill in after the end screen
 * appears, so the test idles until a row exists before asserting.
 */
package org.aldevan.taro.scoring;

import static org.aldevan.taro.activities.FormEntryScreen.currentView;
import static org.aldevan.taro.activities.FormEntryScreen.idleUntil;
import static org.aldevan.taro.activities.FormEntryScreen.next;
import static org.aldevan.taro.activities.FormEntryScreen.storeForm;
import static org.aldevan.taro.activities.FormEntryScreen.storeJobOfOneFormTask;
import static org.aldevan.taro.activities.FormEntryScreen.widgets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.FormEntryActivity;
import org.aldevan.taro.forms.model.response.FormsMetadata;
import org.aldevan.taro.forms.model.response.FormsMetadataResponse;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.views.ODKView;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The server stand-in's scored form SV0001, stored as sync stores it, answered to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoringEndOfFormTest {

    /**
     * Relative path, resolved from the working directory like ScoredForm's.
     */
    private static final String DATA = "stubs/server/data/";

    @Test
    public void aScoredFormsEndShowsEachGroupsScore() throws Exception {
        // Stored before the activity opens, so the end screen has scoring data to show.
        ScoredForm.storeScoringData();
        FormEntryActivity activity = open();

        ((StringWidget) widgets(activity).get(0)).setAnswer("Ann");
        next(activity);
        ((StringWidget) widgets(activity).get(0)).setAnswer("3");
        next(activity);
        ((SelectOneWidget) widgets(activity).get(0)).buttons.get(2).performClick(); // Coffee
        next(activity);

        ViewGroup scores = (ViewGroup) currentView(activity).findViewById(R.id.scoreListLayout);
        // Rows are added after the view exists, so an immediate check could see zero children.
        idleUntil(() -> scores.getChildCount() > 0);
        assertEquals(1, scores.getChildCount());
        ViewGroup row = (ViewGroup) scores.getChildAt(0);
        // Child 0 of a row is the group name and child 1 is its score. The expected figures follow
        // from the stored scoring data for these answers, so changing scoring.json or the answers
        // changes them.
        assertEquals("Cash crop", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("10", ((TextView) row.getChildAt(1)).getText().toString());
    }

    /** Stores the form, its metadata and a one-task job as sync does, then opens the task's form. */
    private static FormEntryActivity open() throws Exception {
        FormsMetadata formsMetadata;
        // Only the metadata list of the parsed response is passed on to storeForm.
        try (Reader reader = new FileReader(DATA + "formDetails.json")) {
            formsMetadata = new Gson().fromJson(reader, FormsMetadataResponse.class).getFormsMetadata();
        }
        storeForm("SV0001", Files.readAllBytes(Paths.get(DATA + "forms/SV0001.xml")), formsMetadata);
        // Stores a job with one task that opens SV0001 and returns the Intent for it. The empty
        // list means no hierarchy selection is stored.
        Intent intent = storeJobOfOneFormTask("JV", "Visit", "TV", "Farm visit", "SV0001", "Farm Visit", null,
                Collections.<SelectedHierarchyFromDrillDownData>emptyList());
        // setup() drives the activity through create, start and resume, so the form starts loading
        // here.
        FormEntryActivity activity = Robolectric.buildActivity(FormEntryActivity.class, intent).setup().get();
        // The question view replaces whatever shows while the form loads, so the test waits for it
        // before handing the activity back.
        idleUntil(() -> currentView(activity) instanceof ODKView);
        assertTrue(currentView(activity) instanceof ODKView);
        return activity;
    }
}
