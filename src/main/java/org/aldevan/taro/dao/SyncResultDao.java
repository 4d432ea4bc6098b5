/*
 * Persists the outcome of a sync run as a serialized string in shared preferences, marks the run
 * as successful or not, and reports it to analytics. getLastSyncResult reads the same preference
 * key back into a ProcessResultBundle. Both directions go through IOUtils and log their checked
 * failures instead of throwing them.
 */
package org.aldevan.taro.dao;

import android.content.SharedPreferences;

import java.io.IOException;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.analytics.AnalyticsSupervisor;
import org.aldevan.taro.application.analytics.sinks.EventAnalyticsDataSink;
import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.utilities.IOUtils.IOUtils;

public class SyncResultDao {
    private static final String TAG = SyncResultDao.class.getSimpleName();

    public void saveSyncResult(ProcessResultBundle syncResult) {
        Taro application = Taro.getInstance();

        try {
            String syncResultEncodedAsString = IOUtils.objectToString(syncResult);
            SharedPreferences.Editor editor = application.getTaroSharedPreferences().edit();
            editor.putString("lastSyncResultEncodedAsString", syncResultEncodedAsString);

            // commit writes synchronously before returning, so the stored result is in place
            // before the status bookkeeping below.
            editor.commit();
        } catch (IOException ioE) {
            application.getTaroLogger().logExceptionToLogCat(ioE);
        } finally {
            // This block runs in finally, so the run is classified even when serialization fails.
            // Any one of these makes it unsuccessful: a non-null, non-empty error list, an
            // available update or a required downgrade, or an interruption. For example, an empty
            // error list with an update available still takes the unsuccessful branch.
            if ((syncResult.getSyncErrors() != null && !syncResult.getSyncErrors().isEmpty()) || isAppUpdateOrDowngradeAvailable(syncResult) || syncResult.isSyncInterrupted()) {
                //if the sync informations contains errors, an update availability event or a sync interruption, something during the sync occurred
                Taro.getInstance().markSyncAsUnsuccessful();
                Taro.getInstance().updateLastUnsuccessfulSyncTime();
                AnalyticsSupervisor.superviseSyncUnsuccessfulTracking(syncResult.isSyncInterruptedByUser());
            } else {
                //If not, the process went successful
                Taro.getInstance().markSyncAsSuccessful();
                Taro.getInstance().updateLastSuccessfulSyncTime();
                // The redownload mark is set only on the successful branch.
                if (syncResult.isRedownloaded()) {
                    Taro.getInstance().markLastSyncAsRedownloaded();
                }
                AnalyticsSupervisor.superviseSyncSuccessfulTracking();
            }
        }
        // The flush sits outside the finally, so it is skipped if serialization threw an unchecked
        // exception. A RuntimeException from the sink is logged and never escapes saveSyncResult.
        try {
            //flush the details of sync process through a custom analytics data sink
            EventAnalyticsDataSink.getErrorCodesSink(syncResult.getSyncErrors()).flush();
        }catch (RuntimeException e){
            Taro.getInstance().getTaroLogger().logAction(TAG, "Flushing data to GA failed, exception: "+e.getMessage());
        }
    }

    private boolean isAppUpdateOrDowngradeAvailable(ProcessResultBundle syncResult) {
        return (syncResult.isAppUpdateAvailable() || syncResult.isAppDowngradeRequired());
    }

    /**
     * Restores the last {@link org.aldevan.taro.bundle.ProcessResultBundle} which was saved
     * after a synchronization operation.
     *
     * @return the last synchronization {@link org.aldevan.taro.bundle.ProcessResultBundle}
     *         (null if it can't be restored)
     *
     */
    public ProcessResultBundle getLastSyncResult() {
        Taro application = Taro.getInstance();
        String lastSyncResultEncodedAsString = application.getTaroSharedPreferences().getString("lastSyncResultEncodedAsString", "");

        ProcessResultBundle syncResult = null;
        try {
            // Each caught failure, whether unreadable data, an unknown class or a value of another
            // type, is logged and leaves syncResult null, which is what the method then returns.
            syncResult = (ProcessResultBundle) IOUtils.stringToObject(lastSyncResultEncodedAsString);
        } catch (IOException ioE) {
            application.getTaroLogger().logExceptionToLogCat(ioE);
        } catch (ClassNotFoundException cnfE) {
            application.getTaroLogger().logExceptionToLogCat(cnfE);
        } catch (ClassCastException ccE) {
            application.getTaroLogger().logExceptionToLogCat(ccE);
        }

        return syncResult;
    }
}
