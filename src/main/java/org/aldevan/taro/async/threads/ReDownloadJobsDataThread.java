/*
 * Puts two steps ahead of the shared sync downloads: the update check, then a local wipe of the
 * template tables and of the saved sync time. TaroThread runs the steps in list order and stops at
 * the first one that returns false. The wipe therefore happens only if the update check lets the
 * process continue, and the downloads start only after the wipe has finished.
 */
package org.aldevan.taro.async.threads;

import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collection;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.FieldInfoContract;
import org.aldevan.taro.databases.contracts.HierarchyInfoContract;
import org.aldevan.taro.databases.contracts.HierarchyLevelContract;
import org.aldevan.taro.databases.contracts.JobTemplatesContract;
import org.aldevan.taro.databases.contracts.MappingContract;
import org.aldevan.taro.databases.contracts.TaskTemplatesContract;

/**
 * Replaces the stored jobs with the server's: after the app update check (101) it removes the
 * stored job templates with their tasks, drill downs, mappings and field labels and forgets the
 * last sync time, so the server sends every job again; then it runs every download of
 * {@link AbstractSyncThread}. The job activities the user worked on are kept. Cancelling is
 * disabled (5) before the removal.
 */
public class ReDownloadJobsDataThread extends AbstractSyncThread {

    /**
     * Preference written by the jobs download and sent back as lastSync.
     */
    private static final String LAST_SYNC_TIMESTAMP = "timestamp";

    /**
     * Each URI is deleted in this array order, with no selection. A new template table needs its
     * URI added here, or its rows survive the wipe.
     */
    private static final Uri[] JOB_TEMPLATES_DATA_URIS = {
            JobTemplatesContract.ContentMetaData.CONTENT_URI,
            TaskTemplatesContract.ContentMetaData.CONTENT_URI,
            HierarchyLevelContract.ContentMetaData.CONTENT_URI,
            HierarchyInfoContract.ContentMetaData.CONTENT_URI,
            MappingContract.ContentMetaData.CONTENT_URI,
            FieldInfoContract.ContentMetaData.CONTENT_URI
    };

    public ReDownloadJobsDataThread(Thread.UncaughtExceptionHandler uncaughtExceptionHandler, Handler handler) {
        super(uncaughtExceptionHandler, handler);
    }

    @Override
    protected Collection<OperationCallback> buildOperationList() {
        ArrayList<OperationCallback> operations = new ArrayList<OperationCallback>();
        operations.add(buildAppUpdateCheckOperation());
        operations.add(buildRemoveJobsDataOperation());
        // The downloads are queued after the wipe, so the data they store is not deleted again.
        operations.addAll(super.buildOperationList());
        return operations;
    }

    private OperationCallback buildRemoveJobsDataOperation() {
        return new OperationCallback() {
            @Override
            public boolean operate() {
                // Sent before anything is deleted. The interrupt() below does nothing, so a cancel
                // that still arrives lets the wipe finish and stops only the steps after it.
                sendDisableCancelProcessMessage();
                mTaroLogger.logAction(mTag, "Removing stored job templates data.");
                JobTemplatesSQLiteHelper jobTemplatesSQLiteHelper = TaroDBOpenHelper.getInstance()
                        .getJobTemplatesSQLiteHelper();
                for (Uri uri : JOB_TEMPLATES_DATA_URIS) {
                    jobTemplatesSQLiteHelper.delete(uri, null, null);
                }
                // commit() writes synchronously, so the timestamp is gone before the jobs download
                // that follows reads it.
                Taro.getInstance().getTaroSharedPreferences().edit().remove(LAST_SYNC_TIMESTAMP).commit();
                // Always true; only an interrupt keeps the downloads from running next.
                return true;
            }

            @Override
            public void interrupt() {
                // Local work only; it ends by itself.
            }
        };
    }
}
