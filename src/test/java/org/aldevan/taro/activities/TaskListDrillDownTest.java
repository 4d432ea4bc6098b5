/*
 * Saves a synced job whose one hierarchy has two levels, Region and then Farmer, opens
 * TaskListActivity for it and walks the drill-down: the first level, one region's farmers, search,
 * select-all and hand-off to the form, and the map of located records. Records load and filter on
 * background threads, so each step goes through waitUntil, which idles the main looper until the
 * list has settled. The helpers bind rows before reading any names, because binding sorts the
 * items. Location fixes are fed through the LocationManager shadow, and the test checks that they
 * end up as the job activity's start and stop locations.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mapswithme.maps.api.MWMPoint;
import com.mapswithme.maps.api.MapsWithMeApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.adapters.HierarchyListAdapter;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.SyncedData;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.JobActivityContract;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.logic.hierarchy.GeoPointsHandler;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;
import org.aldevan.taro.logic.observers.EventObservers;
import org.aldevan.taro.logic.tasks.TaskFlowDataBundle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A synced job with one drill-down (Region, then its Farmers, several of which can be checked),
 * walked in TaskListActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskListDrillDownTest {

    /**
     * Job JD has a single Collect Data task TD; its hierarchy lists Region (HR) and then Farmer
     * (HF), which is filtered by its Region__c field against the chosen HR record and allows
     * several records to be selected.
     */
    private static final String JOBS = "[{id:'JD', name:'Farm check', status:'Published',"
            + " taskTemplates:[{id:'TD', name:'Survey', type:'Collect Data', position:1, formId:'SVD',"
            + " formTitle:'Survey', formVersion:1}],"
            + " hierarchy:[["
            + "{objectId:'HR', objectName:'Region__c', label:'Region', drilldownName:'Farms',"
            + " listFields:['Name'], detailFields:['Name']},"
            + "{objectId:'HF', objectName:'Farmer__c', label:'Farmer', drilldownName:'Farms', allowMultipleRecords:true,"
            + " relations:[{parent:'HR', field:'Region__c'}], listFields:['Name'], detailFields:['Location__c']}]]}]";

    /**
     * Farmer__c has the location field Location__c, which is the Farmer level's only detail field.
     */
    private static final String METADATA = "[{objectName:'Region__c', fields:[{name:'Name', label:'Name', type:'string'}]},"
            + "{objectName:'Farmer__c', fields:[{name:'Name', label:'Name', type:'string'},"
            + " {name:'Region__c', label:'Region', type:'reference'}, {name:'Location__c', label:'Farm', type:'location'}]}]";

    /**
     * Region R1 has three farmers (F1 to F3) and R2 has one (F4); F2's location is empty, so only
     * F1 and F3 carry points. The first two numbers are latitude and longitude, so F1's "0.35
     * 32.58" becomes the map point at latitude 0.35, longitude 32.58.
     */
    private static final String RECORDS = "[{objectName:'Region__c', records:[{Id:'R1', Name:'North'}, {Id:'R2', Name:'South'}]},"
            + "{objectName:'Farmer__c', records:["
            + "{Id:'F1', Name:'Brian', Region__c:'R1', Location__c:'0.35 32.58 1200 5'},"
            + "{Id:'F2', Name:'Amina', Region__c:'R1', Location__c:''},"
            + "{Id:'F3', Name:'Anna', Region__c:'R1', Location__c:'0.31 32.61 0 0'},"
            + "{Id:'F4', Name:'John', Region__c:'R2', Location__c:'1.1 33.0 0 0'}]}]";

    private TaskListActivity mActivity;

    @Before
    public void openSyncedJob() {
        SyncedData.saveJobs(JOBS);
        SyncedData.saveRecords(METADATA, RECORDS);

        Intent intent = new Intent(Taro.getInstance(), TaskListActivity.class);
        // Hands over the job under the extra key DashboardActivity defines.
        intent.putExtra(DashboardActivity.JOB_ITEM_EXTRA, new JobItemDto("JD", "Farm check"));
        ActivityController<TaskListActivity> controller = Robolectric.buildActivity(TaskListActivity.class, intent);
        // setup() brings the activity to the resumed state; the first level then loads in the
        // background.
        mActivity = controller.setup().get();
    }

    @Test
    public void aSyncedJobsFirstLevelListsItsRecords() {
        // The names come back in the adapter's sorted order.
        assertEquals("[North, South]", waitForNames(2).toString());
        assertEquals("Region", findHeaderPath().getText().toString());
    }

    @Test
    public void choosingARecordOpensTheNextLevelFilteredByIt() {
        waitForNames(2);
        chooseRow("North");

        // Only R1's three farmers are listed, sorted by name; F4, which belongs to R2, is filtered
        // out.
        assertEquals("[Amina, Anna, Brian]", waitForNames(3).toString());
        // The header path joins the level labels with U+203A, the single right-pointing angle
        // quotation mark.
        assertEquals("Region \u203A Farmer", findHeaderPath().getText().toString());
    }

    @Test
    public void searchNarrowsTheList() {
        waitForNames(2);
        chooseRow("North");
        waitForNames(3);

        ((EditText) mActivity.findViewById(R.id.inputSearch)).setText("AN");

        // The search ignores case and matches inside names: "AN" matches F3 and F1, but not F2,
        // whose name contains no "an".
        assertEquals("[Anna, Brian]", waitForNames(2).toString());
    }

    @Test
    public void selectAllOnTheLastLevelHandsEveryRecordToTheForm() {
        waitForNames(2);
        chooseRow("North");
        waitForNames(3);

        // Selecting every record on the last level shows the go-to-next area with its footer
        // button.
        mActivity.findViewById(R.id.selectAllCheckBox).performClick();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.hierarchyGoToNext).getVisibility());
        mActivity.findViewById(R.id.footerNextButton).performClick();
        // A fix at latitude 0.35, longitude 32.58 is delivered here; it is later read back as the
        // job activity's start location.
        reachLocation(32.58);

        Intent formIntent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals("org.aldevan.taro.activities.FormEntryActivity", formIntent.getComponent().getClassName());
        TaskFlowDataBundle bundle = (TaskFlowDataBundle) formIntent.getSerializableExtra("taskFlowDataBundle");
        assertEquals("TD", bundle.getTask().getId());
        // Index 0 is the job's only drill-down: its earlier levels give the chosen R1 record, and
        // its last level gives the three checked farmers.
        SelectedHierarchyFromDrillDownData drillDown = bundle.getSelectedHierarchyFromAllDrillDownsData().get(0);
        assertEquals("[North]", names(drillDown.getSelectedRecords()).toString());
        assertEquals(3, drillDown.getLastLevelSelectedRecords().size());
        // containsAll is used because the order of the last-level selections is not asserted.
        assertTrue(names(drillDown.getLastLevelSelectedRecords()).containsAll(Arrays.asList("Amina", "Anna", "Brian")));

        // The form saves the job and completes its only task: the job is closed, ready to upload.
        EventObservers.getEventObserver(EventObservers.EventType.JOB_SAVED).update(null, 77L);
        EventObservers.getEventObserver(EventObservers.EventType.TASK_COMPLETED).update(null, 77L);
        // A RESULT_OK reply that carries the same instance id finishes the task list.
        shadowOf(mActivity).receiveResult(formIntent, Activity.RESULT_OK, new Intent().putExtra("formInstanceId", 77L));
        assertTrue(mActivity.isFinishing());
        // A second fix at longitude 32.61 arrives after the finish and is expected to become the
        // stop location.
        reachLocation(32.61);
        Cursor locations = TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper().query(
                JobActivityContract.ContentMetaData.CONTENT_URI, new String[]{"start_geolocation", "stop_geolocation"},
                "_id = ?", new String[]{bundle.getJobActivity().getId()}, null);
        assertTrue(locations.moveToFirst());
        // Locations are stored longitude first, so the fix at latitude 0.35, longitude 32.58 is
        // saved starting with "32.58 0.35 "; only that prefix is checked.
        assertTrue(locations.getString(0).startsWith("32.58 0.35 "));
        assertTrue(locations.getString(1).startsWith("32.61 0.35 "));
        locations.close();
        JobAndTaskActivitiesDao dao = new JobAndTaskActivitiesDao();
        // The closed job now appears among the jobs that are not yet uploaded.
        assertTrue(dao.getAllNotUploadedJobs().contains("JD"));
        // The Collect Data task's activity holds form instance 77, ready for submission.
        assertEquals(Long.valueOf(77), dao.getCollectDataTaskActivitiesForSubmission(
                dao.getJobActivityDtoById(bundle.getJobActivity().getId())).get(0).getFormInstanceId());
    }

    private void reachLocation(double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(0.35);
        location.setLongitude(longitude);
        // simulateLocation hands the fix to the listeners registered on the shadow manager; idling
        // then runs whatever they post.
        shadowOf((LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordsWithLocationsGoToTheMapIntentAndNoneGivesTheNoPointsPath() {
        waitForNames(2);
        // No region record carries a location, so on the first level the map link stays hidden and
        // GeoPointsHandler returns null for these items.
        assertEquals(View.GONE, mActivity.findViewById(R.id.viewRecordsOnMapLayout).getVisibility());
        assertNull(new GeoPointsHandler(adapter().getItems()).handle(Taro.getInstance().getTaroLogger()));

        chooseRow("North");
        waitForNames(3);
        // The map link's visibility is awaited on its own, apart from the list count.
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return mActivity.findViewById(R.id.viewRecordsOnMapLayout).getVisibility() == View.VISIBLE;
            }
        });
        mActivity.findViewById(R.id.viewRecordsOnMapText).performClick();

        Intent mapIntent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MapsWithMeApi.ACTION_SHOW_POINTS, mapIntent.getAction());
        MWMPoint[] points = (MWMPoint[]) mapIntent.getSerializableExtra(MapsWithMeApi.EXTRA_POINTS);
        // Two points, F1 and F3; F2's empty location yields none.
        assertEquals(2, points.length);
        for (MWMPoint point : points) {
            if (point.getName().equals("Brian")) {
                assertEquals(0.35, point.getLat(), 1e-9);
                assertEquals(32.58, point.getLon(), 1e-9);
            } else {
                assertEquals("Anna", point.getName());
            }
        }
    }

    /**
     * A condition polled by this file's waitUntil.
     */
    private interface Condition {
        boolean holds();
    }

    /**
     * Runs the main looper until the condition holds; the loader and the filter work on their own
     * threads.
     */
    private static void waitUntil(Condition condition) {
        // A ten-second deadline; the condition is checked before each idle, so one that already
        // holds returns without running the looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Sleeps 10 ms between rounds so the loader and filter threads can run.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private HierarchyListAdapter adapter() {
        ListView listView = (ListView) mActivity.findViewById(R.id.listView);
        // Returns null until the list view exists, so the condition in waitForNames can be polled
        // before the list is inflated.
        return listView == null ? null : (HierarchyListAdapter) listView.getAdapter();
    }

    /**
     * The names the shown level lists, in the adapter's order, once it lists this many.
     */
    private List<String> waitForNames(final int count) {
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                // Also waits for the loading spinner to be gone, so a list that only briefly has
                // the right count before loading ends is not read.
                return adapter() != null && adapter().getCount() == count
                        && mActivity.findViewById(R.id.dataLoadingProgressSpinnerLayout).getVisibility() == View.GONE;
            }
        });
        List<String> names = new ArrayList<String>();
        ListView listView = (ListView) mActivity.findViewById(R.id.listView);
        // Every row is bound in a first pass and the names are read in a second, so each read sees
        // the final sorted order.
        for (int i = 0; i < count; i++) {
            // Binding a row sorts the adapter's items by name.
            adapter().getView(i, null, listView);
        }
        for (int i = 0; i < count; i++) {
            names.add(adapter().getItem(i).getName());
        }
        return names;
    }

    private void chooseRow(String name) {
        ListView listView = (ListView) mActivity.findViewById(R.id.listView);
        for (int i = 0; i < adapter().getCount(); i++) {
            // Each row is bound before its item is read, and binding sorts, so the item at index i
            // matches the row just built.
            View row = adapter().getView(i, null, listView);
            if (adapter().getItem(i).getName().equals(name)) {
                // The click goes to the row's content layout rather than to the list item.
                row.findViewById(R.id.rowContentLayout).performClick();
                return;
            }
        }
        // Reached only when no listed item has that name.
        fail(name + " not listed");
    }

    /**
     * The header's levels path: the last text of the header view.
     */
    private TextView findHeaderPath() {
        ViewGroup header = (ViewGroup) mActivity.findViewById(R.id.drillDownHeader);
        // Depends on the header layout: its second child holds the texts, and their second child
        // is the path.
        ViewGroup texts = (ViewGroup) header.getChildAt(1);
        return (TextView) texts.getChildAt(1);
    }

    private static List<String> names(List<Record> records) {
        List<String> names = new ArrayList<String>();
        for (Record record : records) {
            names.add(record.getName());
        }
        return names;
    }
}
