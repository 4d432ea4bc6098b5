/*
 * Writes the logger's logs out through dumpLogs on a background thread, then calls the listener's
 * no-argument completion callback on the UI thread.
 */
package org.aldevan.taro.async.asynctasks;

import android.os.AsyncTask;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.async.listeners.AsyncTaskListener;

public class SaveLogsAsyncTask extends AsyncTask<Void, Void, Void> {

    private TaroLogger mTaroLogger;

    private AsyncTaskListener mAsyncTaskListener;

    public SaveLogsAsyncTask(AsyncTaskListener asyncTaskListener) {

        mTaroLogger   = Taro.getInstance().getTaroLogger();
        mAsyncTaskListener
                = asyncTaskListener;

    }

    @Override
    protected Void doInBackground(Void... params) {
        mTaroLogger.dumpLogs();
        // The task produces no value; completion is signalled only through the listener.
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        mAsyncTaskListener.onTaskCompleted();
    }

}
