/*
 * Lays out a horizontal header: a back arrow on the left, hidden by default, and a vertical pair
 * of texts taking the rest of the width, with the drill-down's name at 18 sp and the level path at
 * 14 sp. init finds which of the job's hierarchies holds the current level, writes the labels of
 * that hierarchy's levels from the first up to the current one, and shows the arrow only past the
 * first level. What the arrow does is left to the caller through setBackArrowOnClickListener,
 * which works whether it is called before or after init.
 */
package org.aldevan.taro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

/**
 * The header of a drill-down level: the drill-down's name and the path of level labels walked
 * down to the current level, with a back arrow below the first level.
 */
public class DrillDownHeaderView extends LinearLayout {

    /**
     * Separates level labels in the path text.
     */
    private static final String PATH_SEPARATOR = " \u203A ";

    private ImageView mBackArrow;
    private TextView mDrillDownNameView;
    private TextView mLevelsPathView;

    public DrillDownHeaderView(Context context) {
        super(context);
        createViews(context);
    }

    public DrillDownHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createViews(context);
    }

    private void createViews(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // 4 dp in pixels, used both for the outer padding and for the gap between arrow and texts.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        mBackArrow = new ImageView(context);
        mBackArrow.setImageResource(android.R.drawable.ic_menu_revert);
        mBackArrow.setContentDescription(context.getString(R.string.content_description_back));
        mBackArrow.setClickable(true);
        mBackArrow.setVisibility(GONE);
        addView(mBackArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(padding, 0, 0, 0);

        mDrillDownNameView = new TextView(context);
        mDrillDownNameView.setTextColor(getResources().getColor(R.color.white));
        mDrillDownNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        texts.addView(mDrillDownNameView);

        mLevelsPathView = new TextView(context);
        mLevelsPathView.setTextColor(getResources().getColor(R.color.white));
        mLevelsPathView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        texts.addView(mLevelsPathView);

        // Width 0 with weight 1 gives the texts all the width the arrow does not use.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Shows the drill-down that holds the current level: its name and the labels of its levels up
     * to the current one.
     *
     * @param hierarchies  every drill-down of the job, each a list of its levels
     * @param currentLevel the level shown
     */
    public void init(List<List<HierarchyItemDto>> hierarchies, HierarchyItemDto currentLevel) {
        List<HierarchyItemDto> levels = null;
        // Stays -1 when no hierarchy holds the level, which also keeps the back arrow hidden.
        int currentIndex = -1;

        // The first hierarchy that holds the level wins; every list in hierarchies must be
        // non-null.
        for (List<HierarchyItemDto> hierarchy : hierarchies) {
            currentIndex = indexOf(hierarchy, currentLevel);
            if (currentIndex >= 0) {
                levels = hierarchy;
                break;
            }
        }

        // The name comes from the level's own hierarchy info, not from the matched list; without
        // info the name is empty and its view is hidden.
        String drillDownName = currentLevel.getHierarchyInfo() != null
                ? currentLevel.getHierarchyInfo().getName() : "";
        mDrillDownNameView.setText(drillDownName);
        mDrillDownNameView.setVisibility(drillDownName.isEmpty() ? GONE : VISIBLE);

        StringBuilder path = new StringBuilder();
        if (levels == null) {
            // No matching hierarchy: the path is just the current level's label, with no
            // separators.
            path.append(currentLevel.getLabel());
        } else {
            // With levels X, Y, Z and Y current (index 1), the text is X, separator, Y and the
            // arrow shows; with X current, the text is "X" and there is no arrow.
            for (int i = 0; i <= currentIndex; i++) {
                if (i > 0) {
                    path.append(PATH_SEPARATOR);
                }
                path.append(levels.get(i).getLabel());
            }
        }
        mLevelsPathView.setText(path.toString());

        // The arrow shows only when there is a level above the current one to go back to.
        mBackArrow.setVisibility(currentIndex > 0 ? VISIBLE : GONE);

        RobotoFontsUtil.setRobotoFont(mDrillDownNameView, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(mLevelsPathView, RobotoFonts.ROBOTO_REGULAR);
    }

    public void setBackArrowOnClickListener(View.OnClickListener listener) {
        mBackArrow.setOnClickListener(listener);
    }

    /**
     * The level's index in the drill-down: the same object, or, after the levels were restored
     * from saved state, the level with the same object id.
     */
    private static int indexOf(List<HierarchyItemDto> hierarchy, HierarchyItemDto level) {
        // Identity is tried first, then object id. An item with a null id never matches by id, so
        // such levels are found only as the same object. level must be non-null.
        for (int i = 0; i < hierarchy.size(); i++) {
            HierarchyItemDto item = hierarchy.get(i);
            if (item == level || (item.getObjectId() != null && item.getObjectId().equals(level.getObjectId()))) {
                return i;
            }
        }
        return -1;
    }
}
