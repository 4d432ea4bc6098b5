/*
 * Shows a list of Record rows that supports drilling down, opening record details and, optionally,
 * selecting several records with checkboxes, and filters the rows by name. getView sorts the live
 * list, binds each row's name, arrow or checkbox and click listeners, and the listeners recover
 * the row position from a tag on the row's text layout. ContainsFilter searches the mOriginalItems
 * snapshot and collects geo points for the matches in performFiltering. publishResults then
 * reports the geo points through the callback and replaces the shown rows via setData. The flags
 * mFirstLoad and mHasGeolocationField carry state from one filtering to the next.
 */
package org.aldevan.taro.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mapswithme.maps.api.MWMPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.DrillDownFragment;
import org.aldevan.taro.adapters.listeners.TaroViewOnClickAdapter;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.dtos.TaroListViewItemDto;
import org.aldevan.taro.logic.hierarchy.GeoPointsHandler;
import org.aldevan.taro.utilities.CollectionUtils;
import org.aldevan.taro.utilities.IOUtils.IOUtils;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

/**
 * 
 * Adapter for the list of hierarchy records.
 * 
 * This adapter handles the drill down.
 *
 */
public class HierarchyListAdapter extends ArrayAdapter<Record> {
	
	private static final String TAG = HierarchyListAdapter.class.getSimpleName();
	
	private static final String SHOW_HIERARCHY_DETAILS_ICON_TAG = "showHierarchyDetailsIconTag";
	/**
	 * Unfiltered records that ContainsFilter searches; kept apart from mItems so that replacing
	 * the shown rows in setData does not shrink the filter source.
	 */
	private List<Record> mOriginalItems;
	/**
	 * List handed to the constructor and to ArrayAdapter; getView, the click handlers and the
	 * select-all methods index and mutate it by position.
	 */
	private List<Record> mItems;
	private Context mContext;
	private int mResourceId;
	private final HierarchyListAdapterCallback mHierarchyListAdapterCallback;
	private DrillDownFragment.DrillDownCallbackListener mDrillDownCallbackListener;
	private boolean mAllowMultipleRecords;
	private Filter mHierarchyListFilter;
	/**
	 * True until the first publishResults, which forces a geo check on the first filtering.
	 */
	private boolean mFirstLoad;
	/**
	 * Set once a filtering finds geo points; after the first load, later filterings check geo
	 * points only while this is true.
	 */
	private boolean mHasGeolocationField;
    private final TaroLogger mTaroLogger;
	
	public HierarchyListAdapter(Context context, List<Record> items, DrillDownFragment.DrillDownCallbackListener drillDownCallbackListener,
			HierarchyListAdapterCallback hierarchyListAdapterCallback, boolean allowMultipleRecords, TaroLogger taroLogger) {
		super(context, R.layout.hierarchy_list_view, items);
		this.mContext = context;
		this.mDrillDownCallbackListener = drillDownCallbackListener;
		this.mItems = items;
		// A null list becomes an empty copy, so the filter and getOriginalItemsSize never see
		// null.
		this.mOriginalItems = (items != null) ? new ArrayList<Record>(items) : new ArrayList<Record>();
		this.mResourceId = R.layout.hierarchy_list_view;
		this.mHierarchyListAdapterCallback = hierarchyListAdapterCallback;
		this.mAllowMultipleRecords = allowMultipleRecords;
		this.mFirstLoad = true;
		this.mTaroLogger = taroLogger;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	    
		// Sorts the backing list on every row bind, passing the placeholder text used for records
		// without a value; every position below and in the click handlers refers to this sorted
		// order.
		CollectionUtils.sortTaroListViewItemDtoByName(mItems, mContext.getString(R.string.no_value));
		
        View row = convertView;
        final ViewHolder holder;

        // Inflates only when there is no recycled row; the holder travels with the row as its tag,
        // so recycled rows skip the findViewById lookups.
        if (row == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(mResourceId, parent, false);
            holder.mImageLayout = (RelativeLayout) row.findViewById(R.id.imageFileLayout);
            holder.mTextLayout = (RelativeLayout) row.findViewById(R.id.rowContentLayout);
            holder.mRecordCheckBox = (CheckBox) row.findViewById(R.id.recordCheckBox);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
      
        setHierarchyRecordName(position, row);
        removeArrowOnLastLevel(position, row);
        
        // Gives each row's icon layout a distinct tag, e.g. position 3 gives
        // "showHierarchyDetailsIconTag3".
        String showHierarchyDetailsIconTag = SHOW_HIERARCHY_DETAILS_ICON_TAG + position;
        holder.mImageLayout.setTag(showHierarchyDetailsIconTag);

        View.OnClickListener imageListener = new TaroViewOnClickAdapter() {
            @Override
            public void onOneClick(View view) {
            	// The position is read from the row's tag when the click happens rather than
            	// captured here, because a recycled row is rebound to another position.
            	Integer rowPosition = getCurrentRowPosition(view);
				Record record = mItems.get(rowPosition);
                mDrillDownCallbackListener.onShowSelectedRecordDetails(record);
            }
        };
        
        holder.mImageLayout.setOnClickListener(imageListener);
        // This Integer tag is what getCurrentRowPosition reads back for both the details and
        // drill-down clicks.
        holder.mTextLayout.setTag(position);
        
        View.OnClickListener textListener = new TaroViewOnClickAdapter() {
            @Override
            public void onOneClick(View view) {
            	int rowPosition = getCurrentRowPosition(view);
				Record record = mItems.get(rowPosition);
                mDrillDownCallbackListener.onHierarchyDown(record);
            }
        };
        holder.mTextLayout.setClickable(true);
        holder.mTextLayout.setOnClickListener(textListener);
        
        // Restores the checkbox from the record's flag, since a recycled checkbox still shows the
        // previous row's state.
        if (mAllowMultipleRecords) {
        	holder.mRecordCheckBox.setChecked(mItems.get(position).isSelected());
        }
        
        return row;
	}

	public List<Record> getItems() {
		return mItems;
	}

	/**
	 * 
	 * Extracts the current row position from the view.
	 * 
	 */
	private Integer getCurrentRowPosition(View view) {
		// Relies on the layout: the clicked view's parent is a RelativeLayout whose child at index
		// 1 is the text layout tagged in getView; reordering the layout breaks the cast or the
		// tag.
		RelativeLayout rowLayout = (RelativeLayout) view.getParent();
		RelativeLayout hierarchyRowTextLayout = (RelativeLayout) rowLayout.getChildAt(1);
		
		return (Integer) hierarchyRowTextLayout.getTag();
	}
	
	/**
	 * Remove Arrow image on last Hierarchy level, as it doesn't have further children, and it is
	 * last in the hierarchy
	 */
	private void removeArrowOnLastLevel(int position, View row) {
		Record item = mItems.get(position);
		TaroListViewItemDto.Item imageToShow = item.getItem();
		// Rows flagged with ARROW_FLAG show the arrow and hide the checkbox; all other rows hide
		// the arrow and may get a checkbox.
		if (imageToShow == TaroListViewItemDto.Item.ARROW_FLAG) {
			row.findViewById(R.id.imageArrow).setVisibility(View.VISIBLE);
			row.findViewById(R.id.recordCheckBox).setVisibility(View.GONE);
		} else {
			row.findViewById(R.id.imageArrow).setVisibility(View.GONE);
			addCheckBoxIfNeeded(position, row);
		}
	}
	
	/**
	 * 
	 * Add a checkbox to the taro list row view.
	 * 
	 */
	private void addCheckBoxIfNeeded(final int position, View row) {
		if (mAllowMultipleRecords) {
			final CheckBox checkBox = (CheckBox) row.findViewById(R.id.recordCheckBox);
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // By the time onClick runs the click has already toggled the box, so isChecked
                    // gives the new state; the callback is told first, then the record's flag is
                    // updated.
                    if (checkBox.isChecked()) {
                    	mHierarchyListAdapterCallback.selectRecord(position);
                    	mItems.get(position).setSelected(true);
                    } else {
                    	mHierarchyListAdapterCallback.deselectRecord(position);
                    	mItems.get(position).setSelected(false);
                    }
                }
            });
		}
	}

	/**
	 * Marks all records as selected.
	 * 
	 * Refresh the list.
	 */
	public void selectAllRecords() {
		for (Record record : mItems) {
			record.setSelected(true);
		}
		// Rebinding every row makes getView copy the new flags into the checkboxes.
		notifyDataSetChanged();
	}
	
	/**
	 * Marks all records as not selected.
	 * 
	 * Refresh the list.
	 * 
	 */
	public void deselectAllRecords() {
		for (Record record : mItems) {
			record.setSelected(false);
		}
		notifyDataSetChanged();
	}

	private void setHierarchyRecordName(int position, View row) {
		String hierarchyRecordName = mItems.get(position).getName();
		TextView textView = (TextView) row.findViewById(R.id.rowHierarchyName);
		
		// Placeholder names are shown in italic and real names in medium weight; the text is
		// trimmed by the IOUtils helper.
		if (hierarchyRecordName.equals(mContext.getString(R.string.no_value))) {
			RobotoFontsUtil.setRobotoFont(textView, RobotoFonts.ROBOTO_ITALIC);
		} else {
			RobotoFontsUtil.setRobotoFont(textView, RobotoFonts.ROBOTO_MEDIUM);
		}
		textView.setText(IOUtils.trimStringToLengthIfNeeded(hierarchyRecordName));
	}

	/**
	 * Updates the list.
	 * 
	 * @param data the records to show.
	 * 
	 */
	public void setData(List<Record> data) {
		// Replaces the shown rows one by one; a null list leaves the adapter empty.
		clear();
		if (data != null) {
			for (Record d : data) {
				add(d);
			}
		}
		notifyDataSetChanged();
	}
	
	public void setOriginalItems(List<Record> instances) {
		// Stored without copying, unlike in the constructor.
		this.mOriginalItems = instances;
	}
	
	public int getOriginalItemsSize() {
		return this.mOriginalItems.size();
	}

	/**
	 * 
	 * Cached list item fields.
	 * 
	 *
	 */
	private static class ViewHolder {
		private RelativeLayout mImageLayout;
		private RelativeLayout mTextLayout;
		private CheckBox mRecordCheckBox;
	}
	
	@Override
	public Filter getFilter() {
		// Created once on first request and reused afterwards.
		if (mHierarchyListFilter == null) {
			mHierarchyListFilter = new ContainsFilter();
		}
		return mHierarchyListFilter;
	}
	
	/*
	 * Generic filter class, works on "contains" argument
	 * For example, "a" will match every record name containing "a"
	 */
	public class ContainsFilter extends Filter {
		/**
		 * Number of matches from the last filtering, read through getFilteredItemsCount.
		 */
		private int mFilteredItemsCount;
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			if (mFirstLoad) {
	            mTaroLogger.logAction(TAG, "First filtering.");
			}
			FilterResults filterResults = new FilterResults();
			// Both the constraint and each name are lower-cased with the default locale, so
			// matching ignores case; for example "Ro" matches "Rome".
			String infix = constraint.toString().toLowerCase(Locale.getDefault());
			List<Record> filteredItems = new ArrayList<Record>();
			
			// An empty constraint returns every original record, placeholder-named ones included;
			// a non-empty constraint never matches a placeholder-named record.
			if (infix.length() == 0) {
				filteredItems.addAll(mOriginalItems);
				filterResults.count = mOriginalItems.size();
			} else {
				int count = mOriginalItems.size();
				for (int i = 0; i < count; i++) {
					Record record = mOriginalItems.get(i);
					if (!record.getName().equals(mContext.getString(R.string.no_value))) {
						String value = record.getName().toLowerCase(Locale.getDefault());
						if (value.contains(infix)) {
							filteredItems.add(record);
						}
					}
				}
				filterResults.count = filteredItems.size();
			}
			mFilteredItemsCount = filterResults.count;
			MWMPoint[] geoPoints = null;
			// Geo points are gathered only on API level 15 or higher, and only on the first load
			// or once an earlier filtering found geo points; otherwise geoPoints stays null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && (mFirstLoad || mHasGeolocationField)) {
				mTaroLogger.logAction(TAG, "Checking filtered records against geolocation field.");
				GeoPointsHandler handler = new GeoPointsHandler(filteredItems);
				geoPoints = handler.handle(mTaroLogger);
			}
			// Packs the matches and the points into a two-element array that publishResults
			// unpacks by index 0 and 1.
			filterResults.values = new Object[] {filteredItems, geoPoints};
			return filterResults;
		}
		
		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			Object[] resultTuple = (Object[]) results.values;
			List<Record> filteredItems = (List<Record>) resultTuple[0];
			MWMPoint[] geoPoints = (MWMPoint[]) resultTuple[1];
			// A null array, whether the check was skipped or the handler found nothing, is
			// reported as no geo points.
			if (geoPoints == null) {
				mHierarchyListAdapterCallback.onNoGeoPoints();
			} else {
				mTaroLogger.logAction(TAG, "Records have geolocation field.");
				mHierarchyListAdapterCallback.onGeoPointsExist(geoPoints);
				mHasGeolocationField = true;
			}
			// The rows are replaced after the callbacks, and mFirstLoad is cleared only at the
			// end, so the first filtering always runs the geo check.
			setData(filteredItems);
			mFirstLoad = false;
		}
		
		public int getFilteredItemsCount() {
			return mFilteredItemsCount;
		}
		
	}
	
	/**
	 * Implemented by the host to follow checkbox changes by row position and to receive the geo
	 * points found by each filtering.
	 */
	public interface HierarchyListAdapterCallback {
		
		void selectRecord(int position);
		
		void deselectRecord(int position);
		
		void onGeoPointsExist(MWMPoint[] geoPoints);
		
		void onNoGeoPoints();
		
	}
}
