/*
 * Adapts a list of Taro items to rows inflated from a layout the caller picks. Each row, new or
 * recycled, gets the item's name in Roboto Regular. Where the layout has an arrow, the arrow is
 * shown only for ARROW_FLAG items.
 */
package org.aldevan.taro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.dtos.TaroListViewItemDto;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

/**
 * Shows Taro list items in rows of the given layout. The row layout holds a TextView rowName for
 * the item's name and a view rowArrow, shown for items with the ARROW_FLAG.
 */
public class TaroAdapter extends ArrayAdapter<TaroListViewItemDto> {

    /**
     * The same list the adapter shows.
     */
    protected List<TaroListViewItemDto> mItems;
    /**
     * Used to get the inflater for new rows.
     */
    protected Context mContext;
    private final int mResourceId;

    /**
     * The unchecked casts accept a list of any TaroListViewItemDto subtype. The adapter and mItems
     * share that same list.
     */
    @SuppressWarnings("unchecked")
    public TaroAdapter(Context context, int resourceId, List<? extends TaroListViewItemDto> objects) {
        super(context, resourceId, (List<TaroListViewItemDto>) objects);
        mContext = context;
        mResourceId = resourceId;
        mItems = (List<TaroListViewItemDto>) objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // A recycled row still holds the last item's values until they are set below.
            row = LayoutInflater.from(mContext).inflate(mResourceId, parent, false);
        }

        TaroListViewItemDto item = mItems.get(position);

        TextView nameView = (TextView) row.findViewById(R.id.rowName);
        nameView.setText(item.getName());
        RobotoFontsUtil.setRobotoFont(nameView, RobotoFonts.ROBOTO_REGULAR);

        View arrowView = row.findViewById(R.id.rowArrow);
        // Layouts without rowArrow are allowed, and the null check skips them. Visibility is set
        // on every call, so an arrow from an earlier item never lingers on a recycled row.
        if (arrowView != null) {
            arrowView.setVisibility(item.getItem() == TaroListViewItemDto.Item.ARROW_FLAG ? View.VISIBLE : View.GONE);
        }

        return row;
    }
}
