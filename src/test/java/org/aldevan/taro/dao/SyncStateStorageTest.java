/*
 * SubmissionDao keeps a submission id for each task activity, and that upload counts as
 * interrupted until the submission is deleted. SyncResultDao stores a ProcessResultBundle and
 * reads it back. Saving one that holds sync errors sets the lastSyncSuccessful preference to
 * false. Before anything is saved, it returns null.
 */
package org.aldevan.taro.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sessions of interrupted uploads and the result of the last sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncStateStorageTest {

    @Test
    public void anInterruptedSubmissionIsKeptUntilDeleted() {
        SubmissionDao dao = new SubmissionDao();
        dao.saveSubmission("TA1", "SUB1");

        assertTrue(dao.isTaskUploadInterrupted("TA1"));
        assertEquals("SUB1", dao.getSubmissionForTaskActivity("TA1").getSubmissionId());

        // Deletion is keyed by the submission id, not by the task activity id used for the
        // lookups.
        dao.deleteSubmission("SUB1");
        assertFalse(dao.isTaskUploadInterrupted("TA1"));
    }

    @Test
    public void theLastSyncResultIsRestoredAndItsErrorsMarkTheSyncFailed() {
        List<ResponseError> errors = new ArrayList<ResponseError>();
        errors.add(ResponseError.createStaticResponseError(Error.createTaroIOError()));
        ProcessResultBundle result = new ProcessResultBundle();
        result.putSyncErrors(errors);
        SyncResultDao dao = new SyncResultDao();

        dao.saveSyncResult(result);

        ProcessResultBundle restored = dao.getLastSyncResult();
        assertEquals(Error.createTaroIOError().getErrorCode(),
                restored.getSyncErrors().get(0).getErrors().get(0).getErrorCode());
        // The default true is passed so the assertion only succeeds if false was actually stored.
        assertFalse(Taro.getInstance().getTaroSharedPreferences().getBoolean("lastSyncSuccessful", true));
    }

    @Test
    public void beforeAnySyncThereIsNoLastSyncResult() {
        assertNull(new SyncResultDao().getLastSyncResult());
    }
}
