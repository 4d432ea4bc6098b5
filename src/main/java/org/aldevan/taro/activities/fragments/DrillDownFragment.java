/*
 * Shows one level of a drill-down hierarchy as a searchable list of records loaded in the
 * background, and passes navigation events to the host activity. Arguments built by newInstance or
 * newRootInstance, or saved state, supply the level, the record picked at the previous level and
 * several flags. onCreateView builds the adapter, onResume starts loader 0, and onLoadFinished
 * fills the adapter, then shows either the empty-state panel or the multi-select controls,
 * reapplies the search text and sets up the scroll and search controls. Because the instance is
 * retained, mLoadedRecords and mLoadFinished outlive a recreated view, so onCreateView can rebuild
 * from them.
 */
package org.aldevan.taro.activities.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mapswithme.maps.api.MWMPoint;
import com.mapswithme.maps.api.MapsWithMeApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.TaskListActivity;
import org.aldevan.taro.adapters.HierarchyListAdapter;
import org.aldevan.taro.adapters.HierarchyListAdapter.HierarchyListAdapterCallback;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.async.asynctasks.DrillDownLoaderAsyncTaskLoader;
import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;
import org.aldevan.taro.view.DrillDownHeaderView;

/**
 * Loads its rows through LoaderManager with id 0; the loader's result type is the list of records
 * for the current level.
 */
public class DrillDownFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Record>> {

    /**
     * These keys are shared by the arguments bundle and the saved state, so onCreate reads from
     * either source the same way.
     */
    private static final String CURRENT_HIERARCHY_LEVEL_KEY = "CurrentHierarchyLevelKey";

    private static final String SELECTED_RECORD_KEY = "SelectedRecordKey";

    private static final String IS_ROOT_LEVEL_KEY = "IsRootLevelKey";

    private static final String IS_LAST_LEVEL_KEY = "IsLastLevelKey";

    private static final String HIERARCHIES_ITEMS_DTO = "HierarchiesItemsDto";

    private static final String IS_HEADER_EXPANDED = "IsHeaderExpanded";

    private static final String LAST_HIERARCHY = "lastHierarchy";

    private static final String LAST_LEVEL_SELECTED_RECORDS = "LastLevelSelectedRecords";

    private HierarchyItemDto mCurrentHierarchyLevel;
    private Record mSelectedRecord;

    private ListView mHierarchyListView;
    private View mRootView;
    private boolean mRootLevel;
    private boolean mLastLevel;
    private LinearLayout mGoNextButton;
    private EditText mInputSearch;

    private HierarchyListAdapter mHierarchyAdapter;

    private LinearLayout mBottomButtonLayout;
    private LinearLayout mScrollUpButtonLayout;
    private LinearLayout mSearchBarLayout;
    private RelativeLayout mScrollDownButtonLayout;
    /**
     * Taken from the TaskListActivity host in onAttach and cleared in onDetach; the click handlers
     * call it without a null check, so they rely on the fragment being attached.
     */
    private DrillDownCallbackListener mInstanceClickListener;

    private List<List<HierarchyItemDto>> mHierarchiesItemsDto;

    private boolean mIsHeaderExpanded;
    private boolean mLastHierarchy;
    /**
     * Records checked on a multi-select last level. It is null until
     * handleAllowMultipleRecordsFunctionality creates it, and deselectAllRecords swaps in a fresh
     * list.
     */
    private List<Record> mLastLevelSelectedRecords;
    private CheckBox mSelectAllCheckBox;
    /**
     * Set in onLoadFinished. It stays true for the retained instance, so a recreated view skips
     * the loading spinner.
     */
    private boolean mLoadFinished;

    private List<Record> mLoadedRecords;

    /**
     * Posted to the list view so it runs after the rows are laid out. If every original item has a
     * child row and the search box is empty, the scroll and search controls are hidden; otherwise
     * they are shown. For example, 5 records with 5 child rows hide them, and 20 records with 8
     * visible rows show them. With no items, the controls keep their visibility, but the spinner
     * is removed in every case.
     */
    private final Runnable fitsOnScreen = new Runnable() {
        @Override
        public synchronized void run() {
            if(mHierarchyListView != null && mHierarchyAdapter.getOriginalItemsSize() > 0) {
                if (mHierarchyListView.getChildCount() == mHierarchyAdapter.getOriginalItemsSize()
                        && isSearchBarEmpty()) {
                    mBottomButtonLayout.setVisibility(View.GONE);
                    mScrollUpButtonLayout.setVisibility(View.GONE);
                    mScrollDownButtonLayout.setVisibility(View.GONE);
                    mSearchBarLayout.setVisibility(View.GONE);
                } else {
                    mBottomButtonLayout.setVisibility(View.VISIBLE);
                    mScrollUpButtonLayout.setVisibility(View.VISIBLE);
                    mScrollDownButtonLayout.setVisibility(View.VISIBLE);
                    mSearchBarLayout.setVisibility(View.VISIBLE);
                }
            }
            removeProgressBar();
        }

        private boolean isSearchBarEmpty() {
            return mInputSearch.getText().toString().isEmpty();
        }
    };

    public interface DrillDownCallbackListener {
        public void onHierarchyDown(Record record);

        public void onShowSelectedRecordDetails(Record record);

        public void onBack();

        public void onNextTask();

        public void onNextDrillDown();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps loaded records, selections and the load flag across
        // configuration changes.
        setRetainInstance(true);

        // Saved state takes priority over the arguments. One of the two must be non-null, so the
        // fragment has to be created through newInstance or newRootInstance.
        Bundle savedInstanceStateToReadFrom = savedInstanceState;
        if (savedInstanceStateToReadFrom == null) {
            savedInstanceStateToReadFrom = getArguments();
        }

        mCurrentHierarchyLevel = (HierarchyItemDto) savedInstanceStateToReadFrom.getSerializable(CURRENT_HIERARCHY_LEVEL_KEY);
        mSelectedRecord = (Record) savedInstanceStateToReadFrom.getSerializable(SELECTED_RECORD_KEY);
        mRootLevel = savedInstanceStateToReadFrom.getBoolean(IS_ROOT_LEVEL_KEY);
        mLastLevel = savedInstanceStateToReadFrom.getBoolean(IS_LAST_LEVEL_KEY);
        mHierarchiesItemsDto = (List<List<HierarchyItemDto>>) savedInstanceStateToReadFrom.getSerializable(HIERARCHIES_ITEMS_DTO);
        mIsHeaderExpanded = savedInstanceStateToReadFrom.getBoolean(IS_HEADER_EXPANDED);
        mLastHierarchy = savedInstanceStateToReadFrom.getBoolean(LAST_HIERARCHY);
        // Neither this key nor IS_HEADER_EXPANDED is written by newInstance, so on first creation
        // these read as null and false.
        mLastLevelSelectedRecords = (List<Record>) savedInstanceStateToReadFrom.getSerializable(LAST_LEVEL_SELECTED_RECORDS);

        // Creates the list only when absent, so an already populated list is kept.
        if(mLoadedRecords == null){
            mLoadedRecords = new ArrayList<Record>();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // initLoader reuses an existing loader with id 0, so a resumed fragment gets its earlier
        // result delivered again instead of starting a new load.
        getLoaderManager().initLoader(0, null, this);

        // Gives the root view focus rather than the search field.
        mRootView.requestFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(CURRENT_HIERARCHY_LEVEL_KEY, mCurrentHierarchyLevel);
        outState.putSerializable(SELECTED_RECORD_KEY, mSelectedRecord);
        outState.putBoolean(IS_ROOT_LEVEL_KEY, mRootLevel);
        outState.putBoolean(IS_LAST_LEVEL_KEY, mLastLevel);
        outState.putSerializable(HIERARCHIES_ITEMS_DTO, (Serializable) mHierarchiesItemsDto);
        outState.putBoolean(IS_HEADER_EXPANDED, mIsHeaderExpanded);
        outState.putBoolean(LAST_HIERARCHY, mLastHierarchy);
        outState.putSerializable(LAST_LEVEL_SELECTED_RECORDS, (Serializable) mLastLevelSelectedRecords);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time when the host is not a TaskListActivity, because the callback
        // listener is obtained from that class.
        if(!(activity instanceof TaskListActivity)) {
            throw new ClassCastException(TaskListActivity.class.getSimpleName() + " expected.");
        }
        mInstanceClickListener = ((TaskListActivity)activity).getDrillDownCallbackListener();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mInstanceClickListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.instance_list_view, container, false);

        mRootView.findViewById(R.id.nextTaskButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mInstanceClickListener.onNextTask();
            }
        });
        mRootView.findViewById(R.id.nextDrillDownButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mInstanceClickListener.onNextDrillDown();
            }
        });

        // The header gets the whole hierarchy list plus the current level. Its back arrow goes
        // through onBack to the listener.
        DrillDownHeaderView drillDownHeader = (DrillDownHeaderView) mRootView.findViewById(R.id.drillDownHeader);
        drillDownHeader.init(mHierarchiesItemsDto, mCurrentHierarchyLevel);
        drillDownHeader.setBackArrowOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        FrameLayout backArrowButton = (FrameLayout) mRootView.findViewById(R.id.drillDownHeaderBackButton);
        backArrowButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mInstanceClickListener.onBack();
            }
        });

        // The adapter gets a copy of mLoadedRecords. On first creation that copy is empty and
        // onLoadFinished fills it; after view recreation it starts with the retained records. The
        // host application context must be Taro to supply the logger.
        mHierarchyAdapter = new HierarchyListAdapter(getActivity(), new ArrayList<Record>(mLoadedRecords),
                mInstanceClickListener, mHierarchyListAdapterCallback, mCurrentHierarchyLevel.isAllowMultipleRecords(),
                ((Taro) getActivity().getApplicationContext()).getTaroLogger());

        mHierarchyListView = (ListView)mRootView.findViewById(R.id.listView);
        mHierarchyListView.setAdapter(mHierarchyAdapter);

        mInputSearch = (EditText) mRootView.findViewById(R.id.inputSearch);
        setListenersForInputSearch();

        // When the load has already finished, the post-load UI is rebuilt here from the retained
        // records, without waiting for the loader.
        if(mLoadFinished) {
            removeProgressBar();

            if(mLoadedRecords.size() == 0){
                handleNoInstancesToSelect();
            }
            else{
                addScrollNavigationButtonsAndSearchBar(mRootView);
            }
        }

        return mRootView;
    }

    public void onBack() {
        mInstanceClickListener.onBack();
    }

    /**
     * The post call comes before the scroll layouts are looked up. This works only because the
     * runnable runs on a later main-thread pass, by which time every layout field it touches has
     * been assigned.
     */
    private void addScrollNavigationButtonsAndSearchBar(View rootView) {
        mBottomButtonLayout = (LinearLayout) rootView.findViewById(R.id.bottom_scroll_bar);
        mSearchBarLayout = (LinearLayout) rootView.findViewById(R.id.searchBarLayout);

        mHierarchyListView.post(fitsOnScreen);

        mScrollUpButtonLayout = (LinearLayout) mBottomButtonLayout.findViewById(R.id.scrollUpButtonLayout);
        mScrollUpButtonLayout.setOnClickListener(new ScrollUpOnClickListener());
        mScrollDownButtonLayout = (RelativeLayout) mBottomButtonLayout.findViewById(R.id.scrollDownButtonLayout);
        mScrollDownButtonLayout.setOnClickListener(new ScrollDownOnClickListener());

        RobotoFontsUtil.setRobotoFont(mScrollUpButtonLayout.findViewById(R.id.scrollUpButton), RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(mScrollDownButtonLayout.findViewById(R.id.scrollDownButton), RobotoFonts.ROBOTO_BOLD);
    }

    private void setListenersForInputSearch() {
        // Each text change refilters the adapter, so the list follows the search box keystroke by
        // keystroke.
        mInputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // filter your list from your input
                performFiltering(cs);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void performFiltering(CharSequence cs) {
        mHierarchyAdapter.getFilter().filter(cs);
    }

    private class ScrollUpOnClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            // Moves one row above the first visible row; for example, first visible position 10
            // scrolls to row 9.
            mHierarchyListView.smoothScrollToPosition(mHierarchyListView.getFirstVisiblePosition() - 1);
        }
    }

    private class ScrollDownOnClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            // Moves one row past the last visible row; for example, last visible position 14
            // scrolls to row 15.
            mHierarchyListView.smoothScrollToPosition(mHierarchyListView.getLastVisiblePosition() + 1);
        }
    }

    /**
     * Replaces the list with the no-records panel. For the last hierarchy it shows the next-task
     * button and hides next-drill-down; otherwise those buttons keep their layout visibility.
     */
    private void handleNoInstancesToSelect() {
        View noRecordsNextDrillDownOrTaskView = mRootView.findViewById(R.id.noRecordsNextDrillDownOrTask);

        if(mLastHierarchy) {
            noRecordsNextDrillDownOrTaskView.findViewById(R.id.nextTaskButton).setVisibility(View.VISIBLE);
            noRecordsNextDrillDownOrTaskView.findViewById(R.id.nextDrillDownButton).setVisibility(View.GONE);
        }

        noRecordsNextDrillDownOrTaskView.setVisibility(View.VISIBLE);

        mRootView.findViewById(R.id.listView).setVisibility(View.GONE);
    }

    /**
     * Runs only on the last level when the level allows multiple records. It shows the select-all
     * row, hides the previous button, restores earlier selections onto the adapter's items and
     * shows the go-next button when at least one record is selected.
     */
    private void handleAllowMultipleRecordsFunctionality() {
        if(mLastLevel && mCurrentHierarchyLevel.isAllowMultipleRecords()){
            mGoNextButton = (LinearLayout) mRootView.findViewById(R.id.hierarchyGoToNext);

            mRootView.findViewById(R.id.selectAllCheckBoxLayout).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.footerPreviousButton).setVisibility(View.GONE);

            RobotoFontsUtil.setRobotoFont(mRootView.findViewById(R.id.selectAllTextView), RobotoFonts.ROBOTO_BOLD);
            RobotoFontsUtil.setRobotoFont(mRootView.findViewById(R.id.footerNextButton), RobotoFonts.ROBOTO_BOLD);

            mSelectAllCheckBox = (CheckBox) mRootView.findViewById(R.id.selectAllCheckBox);
            mSelectAllCheckBox.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(mSelectAllCheckBox.isChecked()){
                        selectAllRecords();
                        mGoNextButton.setVisibility(View.VISIBLE);
                    }
                    else{
                        deselectAllRecords();
                        mGoNextButton.setVisibility(View.GONE);
                    }
                }
            });

            //fill with false
            List<Boolean> selectedRecords = new ArrayList<Boolean>(Arrays.asList(new Boolean[mLoadedRecords.size()]));
            Collections.fill(selectedRecords, false);

            if(mLastLevelSelectedRecords != null) {
                int index = 0;
                // index follows the loop position, so matches are flagged in place. For example,
                // saved [B] against items [A, B, C] marks index 1. Matching relies on Record
                // equality through contains.
                for (Record record : mHierarchyAdapter.getItems()) {
                    if(mLastLevelSelectedRecords.contains(record)){
                        mHierarchyAdapter.getItems().get(index).setSelected(true);
                    }

                    ++index;
                }
            }
            else{
                // Created here so later calls to isAtLeastOneRecordSelected and the select
                // callbacks have a list to work on.
                mLastLevelSelectedRecords = new ArrayList<Record>();
            }

            if(isAtLeastOneRecordSelected()) {
                mGoNextButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * After the adapter flags its rows, the selection list is replaced by every loaded record,
     * whatever the current search text is.
     */
    private void selectAllRecords() {
        mHierarchyAdapter.selectAllRecords();

        mLastLevelSelectedRecords.clear();
        mLastLevelSelectedRecords.addAll(mLoadedRecords);
    }

    /**
     * Swaps in a new list instead of clearing the old one, so a list returned earlier by
     * getLastLevelSelectedRecords keeps its contents.
     */
    private void deselectAllRecords() {
        mHierarchyAdapter.deselectAllRecords();

        mLastLevelSelectedRecords = new ArrayList<Record>();
    }

    /**
     * Returns null both when nothing is selected and when multi-select was never set up, so
     * callers test only for null.
     */
    public List<Record> getLastLevelSelectedRecords() {
        return mLastLevelSelectedRecords != null && !mLastLevelSelectedRecords.isEmpty()? mLastLevelSelectedRecords : null;
    }

    /**
     * Requires mLastLevelSelectedRecords to be non-null, which holds once
     * handleAllowMultipleRecordsFunctionality has run.
     */
    public boolean isAtLeastOneRecordSelected() {
        return mLastLevelSelectedRecords.size() > 0;
    }

    private void removeProgressBar() {
        mRootView.findViewById(R.id.dataLoadingProgressSpinnerLayout).setVisibility(View.GONE);
    }

    /**
     * The adapter reports through this whether the records have map points and when rows are
     * checked or unchecked.
     */
    private final HierarchyListAdapterCallback mHierarchyListAdapterCallback = new HierarchyListAdapterCallback() {

        @Override
        public void onGeoPointsExist(final MWMPoint[] geoPoints) {
            // Shows the map link; tapping it hands the captured points to MapsWithMeApi with an
            // empty title.
            mRootView.findViewById(R.id.viewRecordsOnMapLayout).setVisibility(View.VISIBLE);

            TextView viewRecordsOnMapText = (TextView) mRootView.findViewById(R.id.viewRecordsOnMapText);
            viewRecordsOnMapText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    MapsWithMeApi.showPointsOnMap(getActivity(), "", geoPoints);
                }
            });

            RobotoFontsUtil.setRobotoFont(viewRecordsOnMapText, RobotoFonts.ROBOTO_BOLD);
        }

        @Override
        public void onNoGeoPoints() {
            mRootView.findViewById(R.id.viewRecordsOnMapLayout).setVisibility(View.GONE);
        }

        @Override
        public void selectRecord(int position) {
            // position indexes the adapter's current items. The selected record is appended
            // without a duplicate check, and the go-next button is shown.
            mLastLevelSelectedRecords.add(mHierarchyAdapter.getItems().get(position));
            mGoNextButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void deselectRecord(int position) {
            // Removes the first equal record. The go-next button is hidden when nothing is left,
            // and select-all is unchecked once fewer records are selected than were loaded; for
            // example, 4 selected of 5 loaded unchecks it.
            mLastLevelSelectedRecords.remove(mHierarchyAdapter.getItems().get(position));

            if(!isAtLeastOneRecordSelected()) {
                mGoNextButton.setVisibility(View.GONE);
            }

            if(mLastLevelSelectedRecords.size() < mLoadedRecords.size()) {
                mSelectAllCheckBox.setChecked(false);
            }
        }
    };

    @Override
    public Loader<List<Record>> onCreateLoader(int id, Bundle args) {
        // The loader gets the level, the record from the previous level (null at the root) and the
        // last-level flag.
        return new DrillDownLoaderAsyncTaskLoader(getActivity(), mCurrentHierarchyLevel, mSelectedRecord, mLastLevel);
    }

    @Override
    public void onLoadFinished(Loader<List<Record>> loader, List<Record> data) {
        // The order matters: the adapter gets the data first and then the original items, which
        // fitsOnScreen counts. Only after that come the branch, the refiltering with any typed
        // search text and the control setup.
        mLoadFinished = true;

        mHierarchyAdapter.setData(data);

        mLoadedRecords = new ArrayList<Record>();
        mLoadedRecords.addAll(data);
        mHierarchyAdapter.setOriginalItems(mLoadedRecords);

        if(mLoadedRecords.size() == 0) {
            handleNoInstancesToSelect();
        }
        else{
            handleAllowMultipleRecordsFunctionality();
        }

        performFiltering(mInputSearch.getText());

        // Called for empty results as well; fitsOnScreen then leaves the controls alone but still
        // removes the spinner.
        addScrollNavigationButtonsAndSearchBar(mRootView);
    }

    @Override
    public void onLoaderReset(Loader<List<Record>> loader) {
        // Clears the adapter's rows when the loader's data is released.
        mHierarchyAdapter.setData(null);
    }

    /**
     * A root level has no record from a previous level and sets rootLevel to true.
     */
    public static DrillDownFragment newRootInstance(HierarchyItemDto currentHierarchyLevel, boolean lastLevel,
            List<List<HierarchyItemDto>> hierarchiesItemsDto, boolean lastHierarchy) {
        return newInstance(currentHierarchyLevel, null, true, lastLevel, hierarchiesItemsDto, lastHierarchy);
    }

    public static DrillDownFragment newInstance(HierarchyItemDto currentHierarchyLevel, Record recordSelectedFromPreviousLevel,
                                                boolean rootLevel, boolean lastLevel,
            List<List<HierarchyItemDto>> hierarchiesItemsDto, boolean lastHierarchy) {
        // Only six entries are written. Header expansion and last-level selections are left out,
        // so onCreate reads them as false and null.
        Bundle bundle = new Bundle(5);
        bundle.putSerializable(CURRENT_HIERARCHY_LEVEL_KEY, currentHierarchyLevel);
        bundle.putSerializable(SELECTED_RECORD_KEY, recordSelectedFromPreviousLevel);
        bundle.putBoolean(IS_ROOT_LEVEL_KEY, rootLevel);
        bundle.putBoolean(IS_LAST_LEVEL_KEY, lastLevel);
        bundle.putSerializable(HIERARCHIES_ITEMS_DTO, (Serializable) hierarchiesItemsDto);
        bundle.putBoolean(LAST_HIERARCHY, lastHierarchy);

        DrillDownFragment drillDownFragment = new DrillDownFragment();
        drillDownFragment.setArguments(bundle);

        return drillDownFragment;
    }

}
