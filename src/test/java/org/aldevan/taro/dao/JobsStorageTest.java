/*
 * Checks that job templates stored the way a sync stores them are read back correctly by JobsDao,
 * TasksDao, HierarchyDao, RecordsDao and MediaResourcesDao. Before every test, the JOBS templates
 * are saved through SyncedData.saveJobs. Published J1 has a collect-data task with one mapping, a
 * resource task and a two-level drill down. Draft J2 has only a resource task, which lets the
 * tests show what is limited to published jobs. The record tests also store METADATA and RECORDS,
 * and two tests save a second batch to check replacement.
 */
package org.aldevan.taro.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.List;

import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.SQLhelpers.MediaResourcesSQLiteHelper;
import org.aldevan.taro.databases.contracts.MediaResourcesContract;
import org.aldevan.taro.databases.contracts.TaskTemplatesContract;
import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.MappingDto;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.dtos.ResourceTaskItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.model.FieldType;
import org.aldevan.taro.model.ResourceModel;
import org.aldevan.taro.model.SalesforceField;
import org.aldevan.taro.utilities.JSONBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job templates, tasks, mappings, drill downs, their records and media resources as the sync
 * stores them and the screens read them.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsStorageTest {

    /**
     * Written with unquoted keys and single quotes, so it relies on JsonUtils accepting that form.
     * hierarchy is a list of drill downs, each a list of levels. Here J1 has one drill down: H1
     * Account, and then H2 Contact, related to H1 through AccountId.
     */
    private static final String JOBS = "[{id:'J1', name:'Visit', instructions:'Go', status:'Published', taskTemplates:["
            + "{id:'T1', name:'Survey', type:'Collect Data', position:1, formId:'SV1', formTitle:'Household', formVersion:3,"
            + " mappings:[{objectId:'H1', field:'Name', question:'q1'}]},"
            + "{id:'T2', name:'Guide', type:'Resource', position:2, resourceId:'R1', resourceTitle:'Manual', resourceVersion:'2'}],"
            + " hierarchy:[[{objectId:'H1', objectName:'Account', label:'Farms', drilldownName:'Farms', listFields:['Name'],"
            + "  detailFields:['Revenue'], recordFilter:[{filterField:'Type', operator:'=', value:'Farm'}]},"
            + " {objectId:'H2', objectName:'Contact', label:'People', relations:[{parent:'H1', field:'AccountId'}],"
            + "  listFields:['LastName'], allowMultipleRecords:true}]]},"
            + "{id:'J2', name:'Old', status:'Draft', taskTemplates:[{id:'T3', name:'Leaflet', type:'Resource', position:1,"
            + " resourceId:'R2', resourceTitle:'Leaflet', resourceVersion:'1'}]}]";

    /**
     * Field types per object: Revenue is a currency field, and AccountId is the reference field
     * that ties a Contact to an Account.
     */
    private static final String METADATA = "[{objectName:'Account', fields:[{name:'Name', label:'Name', type:'string'},"
            + " {name:'Revenue', label:'Revenue', type:'currency'}]},"
            + "{objectName:'Contact', fields:[{name:'LastName', label:'Last name', type:'string'},"
            + " {name:'AccountId', label:'Farm', type:'reference'}]}]";

    /**
     * A1's name holds an apostrophe inside a double-quoted value, so read-back shows that a quote
     * survives storage. C1 belongs to A1 and C2 to A2, so filtering by farm A1 leaves one person.
     */
    private static final String RECORDS = "[{objectName:'Account', records:[{Id:'A1', Name:\"O'Brien Farm\", Revenue:'12.5'},"
            + " {Id:'A2', Name:'Hill Farm'}]},"
            + "{objectName:'Contact', records:[{Id:'C1', LastName:'Ng', AccountId:'A1'}, {Id:'C2', LastName:'Li', AccountId:'A2'}]}]";

    /**
     * Only the id and the name are set, which is enough for the task and drill-down lookups below.
     */
    private static final JobItemDto VISIT = new JobItemDto("J1", "Visit");

    @Before
    public void syncJobs() {
        SyncedData.saveJobs(JOBS);
    }

    @Test
    public void jobTemplatesWithTasksAndMappingsAreReadBack() throws Exception {
        // J2 is Draft, so it must be missing from the published list (checked two lines down with
        // findJob returning null).
        List<JobItemDto> published = new JobsDao().getPublishedJobTemplatesList();
        JobItemDto job = findJob(published, "J1");
        assertEquals("Visit", job.getName());
        assertEquals("Go", job.getInstructions());
        assertNull(findJob(published, "J2"));

        List<TaskItemDto> tasks = new TasksDao().getTasksList(job);
        assertEquals(2, tasks.size());
        assertEquals("SV1", tasks.get(0).getFormId());
        assertEquals("Household", tasks.get(0).getFormTitle());
        assertEquals(3, tasks.get(0).getFormVersion());
        // T2 has position 2 of two tasks, so it is reported as the last one.
        assertTrue(tasks.get(1).isLast());

        List<MappingDto> mappings = new TasksDao().getMappingForTask("T1");
        assertEquals(1, mappings.size());
        assertEquals("H1", mappings.get(0).getObjectId());
        assertEquals("q1", mappings.get(0).getQuestion());
        // Appending id 1 to the content URI selects a single row by _id. The query is expected to
        // return exactly one row.
        Cursor firstTask = TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper().query(ContentUris.withAppendedId(
                TaskTemplatesContract.ContentMetaData.CONTENT_URI, 1), new String[]{"id"}, null, null, null);
        assertEquals(1, firstTask.getCount());
        firstTask.close();

        // The loop returns as soon as J1 is found and checked. If the loop ends without finding
        // it, the AssertionError after it fails the test.
        JSONArray request = JSONBuilder.convertToJsonArray(new JobsDao().getJobsInfoForRequest());
        for (int i = 0; i < request.length(); i++) {
            JSONObject requestJob = request.getJSONObject(i);
            if ("J1".equals(requestJob.getString("id"))) {
                assertEquals("Published", requestJob.getString("status"));
                assertEquals("SV1", requestJob.getJSONArray("tasks").getJSONObject(0).getString("formId"));
                return;
            }
        }
        throw new AssertionError("J1 missing from the job templates request");
    }

    @Test
    public void aLaterSyncReplacesTheTasksAndMappingsOfAJob() {
        // This second sync keeps J1 but makes it Draft, with only T1 and no mappings. The asserts
        // check that the tasks and mappings are replaced, not merged: T2 and T1's old mapping must
        // be gone.
        SyncedData.saveJobs("[{id:'J1', name:'Visit', status:'Draft', taskTemplates:["
                + "{id:'T1', name:'Survey', type:'Collect Data', position:1, formId:'SV1'}]}]");

        assertEquals("Draft", new JobsDao().getJobStatus("J1"));
        List<TaskItemDto> tasks = new TasksDao().getTasksList(VISIT);
        assertEquals(1, tasks.size());
        assertEquals("T1", tasks.get(0).getId());
        assertTrue(new TasksDao().getMappingForTask("T1").isEmpty());
    }

    @Test
    public void drillDownLevelsAreReadBackInOrder() {
        // The outer list has one entry per drill down, and the inner list holds its levels in
        // order.
        List<List<HierarchyItemDto>> drillDowns = new HierarchyDao().getHierarchiesAsOrderedList(VISIT);

        assertEquals(1, drillDowns.size());
        List<HierarchyItemDto> levels = drillDowns.get(0);
        assertEquals(2, levels.size());
        HierarchyItemDto farms = levels.get(0);
        assertEquals("Account", farms.getObjectName());
        assertEquals("Farms", farms.getHierarchyInfo().getName());
        assertArrayEquals(new String[]{"Name"}, farms.getListFields());
        assertArrayEquals(new String[]{"Revenue"}, farms.getDetailFields());
        assertEquals("Farm", farms.getRecordFilters().get(0).getValue());
        HierarchyItemDto people = levels.get(1);
        assertEquals("Contact", people.getObjectName());
        // The parent field comes from H2's relations entry {parent:'H1', field:'AccountId'}.
        assertEquals("AccountId", people.getParentField());
        assertTrue(people.isAllowMultipleRecords());
    }

    @Test
    public void recordsOfEachLevelAreReadBackWithTheirFieldTypes() {
        SyncedData.saveRecords(METADATA, RECORDS);
        List<HierarchyItemDto> levels = new HierarchyDao().getHierarchiesAsOrderedList(VISIT).get(0);
        RecordsDao recordsDao = new RecordsDao();

        // A null parent reads the top level, which is Account records A1 and A2.
        Record farm = findRecord(recordsDao.getRecords(levels.get(0), null, false), "A1");
        assertEquals("O'Brien Farm", farm.getName());
        assertEquals("12.5", farm.getValue("Revenue"));
        for (SalesforceField field : farm.getSalesforceFields()) {
            if (field.getName().equals("Revenue")) {
                // The type comes from METADATA, where Revenue is declared as 'currency'.
                assertEquals(FieldType.CURRENCY, field.getType());
            }
        }

        // With farm A1 as the parent, only C1 "Ng" is returned, because C2's AccountId is A2.
        List<Record> people = recordsDao.getRecords(levels.get(1), farm, true);
        assertEquals(1, people.size());
        assertEquals("Ng", people.get(0).getName());
    }

    @Test
    public void aLaterSyncUpdatesAndDeletesRecords() {
        SyncedData.saveRecords(METADATA, RECORDS);
        // The second batch renames A1 and lists A2 under delete, so one farm, "North Farm",
        // remains.
        SyncedData.saveRecords(METADATA, "[{objectName:'Account', records:[{Id:'A1', Name:'North Farm'}], delete:['A2']}]");

        List<Record> farms = new RecordsDao().getRecords(
                new HierarchyDao().getHierarchiesAsOrderedList(VISIT).get(0).get(0), null, false);
        assertEquals(1, farms.size());
        assertEquals("North Farm", farms.get(0).getName());
    }

    @Test
    public void mediaResourcesOfPublishedJobsAreListedForDownload() throws Exception {
        ResourceTaskItemDto manual = null;
        // Only resources of published jobs are listed, so T3 from Draft J2 must never appear. T2
        // is captured for the checks that follow.
        for (ResourceTaskItemDto resource : new TasksDao().getAllPublishedResourceTaskTemplates()) {
            assertFalse("draft job's resource", "T3".equals(resource.getTaskTemplateId()));
            if ("T2".equals(resource.getTaskTemplateId())) {
                manual = resource;
            }
        }
        // If T2 was not listed, manual is still null here and the test fails with an exception.
        assertEquals("R1", manual.getResourceId());
        assertEquals("Manual", manual.getResourceTitle());
        assertEquals("2", manual.getResourceVersion());

        MediaResourcesDao mediaResourcesDao = new MediaResourcesDao();
        ResourceModel resource = new ResourceModel(manual);
        // The check looks for a file at the resource path. Creating an empty file there flips the
        // result to false.
        assertTrue(mediaResourcesDao.mediaFileDoesNotExist(resource));
        assertTrue(new File(resource.getResourcePath()).createNewFile());
        assertFalse(mediaResourcesDao.mediaFileDoesNotExist(resource));

        MediaResourcesSQLiteHelper mediaHelper = TaroDBOpenHelper.getInstance().getMediaResourcesSQLiteHelper();
        // The media resource row with _id 1 should exist after the sync, so both the update and
        // the delete report exactly one affected row.
        Uri firstResource = ContentUris.withAppendedId(MediaResourcesContract.ContentMetaData.CONTENT_URI, 1);
        ContentValues pdf = new ContentValues();
        pdf.put("content_type", "application/pdf");
        assertEquals(1, mediaHelper.update(firstResource, pdf, null, null));
        assertEquals(1, mediaHelper.delete(firstResource, null, null));
    }

    /**
     * Returns null when no job matches, which is how J2's absence is asserted.
     */
    private static JobItemDto findJob(List<JobItemDto> jobs, String id) {
        for (JobItemDto job : jobs) {
            if (job.getId().equals(id)) {
                return job;
            }
        }
        return null;
    }

    /**
     * Unlike findJob, a missing record fails at once with its id in the message.
     */
    private static Record findRecord(List<Record> records, String id) {
        for (Record record : records) {
            if (id.equals(record.getValue("Id"))) {
                return record;
            }
        }
        throw new AssertionError("no record " + id);
    }
}
