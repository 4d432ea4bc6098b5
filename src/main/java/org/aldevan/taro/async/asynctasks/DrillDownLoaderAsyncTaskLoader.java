/*
 * Loads the records of one hierarchy level on a background thread for a support-library loader. It
 * fetches them through the records DAO for the given hierarchy item, parent record and last-level
 * flag, then passes them through the item's record filters. deliverResult caches each delivered
 * list in a field, so a later start re-delivers that list instead of querying again. A new
 * background load is forced only when nothing has been cached.
 */
package org.aldevan.taro.async.asynctasks;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.dao.RecordsDao;
import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.utilities.RecordsFilter;

public class DrillDownLoaderAsyncTaskLoader extends AsyncTaskLoader<List<Record>> {

    private static final String TAG = DrillDownLoaderAsyncTaskLoader.class.getSimpleName();

    private TaroLogger mTaroLogger;

    private RecordsDao mRecordsDao;

    private boolean mLastHierarchyLevel;

    private HierarchyItemDto mHierarchyItem;

    private Record mSelectedRecord;

    private List<Record> mLoadedRecords;

    public DrillDownLoaderAsyncTaskLoader(Context context, HierarchyItemDto hierarchyItem, Record selectedRecord, boolean isLastHierarchyLevel) {

        super(context);

        mTaroLogger   = Taro.getInstance().getTaroLogger();
        mRecordsDao   = new RecordsDao();

        mHierarchyItem    = hierarchyItem;
        mSelectedRecord   = selectedRecord;
        mLastHierarchyLevel    = isLastHierarchyLevel;

        // Marks the content as changed at construction, so the loader's first start counts as
        // having pending changes.
        onContentChanged();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // A null cache means no result has been delivered yet, so a real load is forced.
        if (mLoadedRecords != null) {

            deliverResult(mLoadedRecords);

        } else forceLoad();

    }

    @Override
    public void deliverResult(List<Record> data) {
        // Caches every delivered list, including a null one, which onStartLoading then treats as
        // not yet loaded.
        mLoadedRecords = data;
        super.deliverResult(data);
    }

    @Override
    public List<Record> loadInBackground() {

        mTaroLogger.logAction(TAG, "Loading " + mHierarchyItem.getObjectName() + " hierarchy level records.");

        // The DAO result is filtered before it is returned, so the delivered list is the filtered
        // one.
        List<Record> itemList = RecordsFilter.filterRecords(retrieveFromDatabase(mHierarchyItem, mSelectedRecord, mLastHierarchyLevel), mHierarchyItem.getRecordFilters());

        mTaroLogger.logAction(TAG, "Finished loading.");

        return itemList;
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // Stopping cancels any load in flight; the next start forces a load again unless a result
        // was already cached.
        cancelLoad();
    }

    /**
     * Synchronized on the loader instance, so two loads through the same loader never query the
     * DAO at the same time.
     */
    private synchronized List<Record> retrieveFromDatabase(HierarchyItemDto hierarchyItemDto, Record selectedItem, boolean isLast) {
        return mRecordsDao.getRecords(hierarchyItemDto, selectedItem, isLast);
    }

}
