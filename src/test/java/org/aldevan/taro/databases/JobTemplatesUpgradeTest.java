/*
 * Checks the job-templates database across versions. The first test writes a version-3 database
 * file by hand with sample rows. It then lets JobTemplatesSQLiteHelper open the file, which must
 * upgrade it to version 11 while keeping the data and filling the new columns. The second test
 * opens a helper built for version 12 over the current database and expects a database at 12 with
 * no job templates.
 */
package org.aldevan.taro.databases;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.io.File;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.HierarchyDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.contracts.FieldInfoContract;
import org.aldevan.taro.databases.contracts.HierarchyViewContract;
import org.aldevan.taro.databases.contracts.JobTemplatesContract;
import org.aldevan.taro.databases.contracts.TaskActivityContract;
import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.utilities.DatabaseUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobTemplatesUpgradeTest {

    /**
     * job_templates.db as version 3 left it: before job_activity_instances, the geolocations,
     * detail fields, instructions, task types, hierarchy_info, form titles and field types.
     */
    private static final String[] VERSION_3 = {
            "CREATE TABLE job_templates (_id integer primary key autoincrement, id text not null, name text,"
                    + " instructions text, status text not null, UNIQUE (id) ON CONFLICT REPLACE)",
            "CREATE TABLE task_templates (_id integer primary key autoincrement, id text not null, name text not null,"
                    + " type text not null, form_id text, position int not null, oid text, job_id text not null,"
                    + " UNIQUE (id) ON CONFLICT REPLACE)",
            "CREATE TABLE hierarchy (_id integer primary key autoincrement, object_id text not null, label text not null,"
                    + " object_name text not null, parent text, field text, list_fields text not null, job_id text not null,"
                    + " UNIQUE (object_id, object_name, job_id) ON CONFLICT REPLACE)",
            "CREATE TABLE mapping (_id integer primary key autoincrement, object_id text not null, field text not null,"
                    + " question text not null, task_id text not null)",
            "CREATE TABLE job_activity (_id integer primary key autoincrement, job_id text not null, assigned_id text not null,"
                    + " contact_id text, creation_date datetime, creation_source text, creation_notes text,"
                    + " start_date datetime, end_date datetime, status text)",
            "CREATE TABLE task_activity (_id integer primary key autoincrement, job_activity_id text not null,"
                    + " task_template_id text not null, start_date datetime, end_date datetime, submission text,"
                    + " form_instance_id text)",
            "CREATE TABLE fields_labels (_id integer primary key autoincrement, object_name text not null,"
                    + " field_name text not null, label text not null)",
            "INSERT INTO job_templates (id, name, status) VALUES ('J1', 'Visit', 'Published'), ('J2', 'Audit', 'Published')",
            "INSERT INTO task_templates (id, name, type, form_id, position, job_id)"
                    + " VALUES ('T1', 'Survey', 'Collect Data', 'SV1', 1, 'J1')",
            "INSERT INTO hierarchy (object_id, label, object_name, parent, field, list_fields, job_id) VALUES"
                    + " ('H1', 'Farms', 'Account', NULL, NULL, 'Name,', 'J1'),"
                    + " ('H2', 'People', 'Contact', 'H1', 'AccountId', 'LastName,', 'J1'),"
                    + " ('H3', 'Shops', 'Account', '', NULL, 'Name,', 'J2')",
            "INSERT INTO job_activity (job_id, assigned_id, status) VALUES ('J1', 'U1', 'Closed')",
            "INSERT INTO task_activity (job_activity_id, task_template_id, form_instance_id) VALUES ('1', 'T1', '7')",
            "INSERT INTO fields_labels (object_name, field_name, label) VALUES ('Account', 'Name', 'Farm name')"
    };

    @Test
    public void aVersion3DatabaseIsUpgradedWithItsData() {
        JobTemplatesSQLiteHelper helper = TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper();
        // The shared helper's connection is closed before its file is replaced. Its next
        // getWritableDatabase call then reopens the rebuilt file and runs the upgrade.
        helper.close();
        String path = DatabaseUtils.getTaroDatabasePath(Taro.getInstance(), JobTemplatesSQLiteHelper.DATABASE_NAME);
        // The journal, WAL and shm files are deleted too, so no leftover state from the previous
        // database is applied to the new file.
        for (String suffix : new String[]{"", "-journal", "-wal", "-shm"}) {
            new File(path + suffix).delete();
        }
        // A plain SQLiteDatabase is opened so that none of the helper's create or upgrade code
        // runs while the version-3 schema is built.
        android.database.sqlite.SQLiteDatabase old =
                android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(new File(path), null);
        for (String sql : VERSION_3) {
            old.execSQL(sql);
        }
        // The stored version 3 is what makes the helper run its upgrade from 3 up to 11.
        old.setVersion(3);
        old.close();

        assertEquals(11, helper.getWritableDatabase().getVersion());

        TaskItemDto task = new TasksDao().getTasksList(new JobItemDto("J1", "Visit")).get(0);
        assertEquals("SV1", task.getFormId());
        // Version 3 has no form version column, so the upgraded task reads 0.
        assertEquals(0, task.getFormVersion());
        // The existing task activity for T1 is expected to get its type "Collect Data" from the
        // template after the upgrade.
        assertEquals("Collect Data", firstValue(helper.query(TaskActivityContract.ContentMetaData.CONTENT_URI,
                new String[]{"task_template_type"}, null, null, null)));
        // The fields_labels row is expected to carry over into field info, with field_name "Name"
        // in the first column.
        assertEquals("Name", firstValue(helper.query(FieldInfoContract.ContentMetaData.CONTENT_URI,
                new String[]{"field_name", "field_type"}, null, null, null)));

        // The hierarchy rows include a missing parent stored as NULL (H1) and as an empty string
        // (H3). The upgraded view is expected to give 3 rows at position 0.
        Cursor drillDowns = helper.query(HierarchyViewContract.ContentMetaData.HIERARCHY_VIEW_CONTENT_URI,
                new String[]{"object_id", "position"}, "position = 0", null, null);
        assertEquals(3, drillDowns.getCount());
        drillDowns.close();
        List<HierarchyItemDto> levels = new HierarchyDao().getHierarchiesAsOrderedList(new JobItemDto("J1", "Visit")).get(0);
        // The second level keeps its version-3 label "People".
        assertEquals("People", levels.get(1).getLabel());
    }

    @Test
    public void aDatabaseOfAnUnknownVersionIsMadeAnew() {
        JobTemplatesSQLiteHelper helper = TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper();
        helper.getWritableDatabase();
        helper.close();
        // The helper is built for version 12 by forTessts.
        JobTemplatesSQLiteHelper later = JobTemplatesSQLiteHelper.forTessts(Taro.getInstance(), 12);
        // The finally block closes the version-12 helper even when an assertion fails.
        try {
            assertEquals(12, later.getWritableDatabase().getVersion());
            Cursor jobs = later.query(JobTemplatesContract.ContentMetaData.CONTENT_URI, null, null, null, null);
            assertEquals(0, jobs.getCount());
            jobs.close();
        } finally {
            later.close();
        }
    }

    /**
     * Returns column 0 of the first row and closes the cursor in every case. The callers' queries
     * return rows, so moveToFirst lands on data.
     */
    private static String firstValue(Cursor cursor) {
        try {
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }
}
