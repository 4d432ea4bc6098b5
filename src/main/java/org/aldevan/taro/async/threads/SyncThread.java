/*
 * Adds three leading steps, in a fixed order, ahead of the shared downloads. TaroThread runs them
 * in list order, and any step that returns false skips all later ones, the downloads included.
 */
package org.aldevan.taro.async.threads;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The sync: the app update check (101), the wait for pending location fixes (102), so that the
 * job activities carry their locations, the upload of the completed jobs and their surveys
 * (103, 104), then every download of {@link AbstractSyncThread}.
 */
public class SyncThread extends AbstractSyncThread {

    public SyncThread(Thread.UncaughtExceptionHandler uncaughtExceptionHandler, Handler handler) {
        super(uncaughtExceptionHandler, handler);
    }

    @Override
    protected Collection<OperationCallback> buildOperationList() {
        ArrayList<OperationCallback> operations = new ArrayList<OperationCallback>();
        operations.add(buildAppUpdateCheckOperation());
        operations.add(buildWaitForGeoLocationOperation());
        operations.add(buildUploadOperation());
        operations.addAll(super.buildOperationList());
        return operations;
    }
}
