/*
 * Builds a header of two white text views stacked vertically, a bold summary and a regular full
 * listing, and only one of them is visible at a time. init turns each drill-down's selection into
 * one line in each view: the summary line holds the last-level records joined by commas, or else
 * the name of the last record of the path, and the full line holds the whole path followed by the
 * last-level records. A click swaps the two views while mExpandingEnabled holds. The header is
 * hidden whenever no drill-down produced a summary line.
 */
package org.aldevan.taro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

/**
 * The header of a task's form that names the records chosen in the job's drill-downs: one line
 * per drill-down with its deepest choice (the records checked on its last level, or the last
 * record walked through). A tap expands it to every record chosen on every level, and collapses it
 * again; expanding can be turned off (on a table screen, which needs the room).
 */
public class DrillDownHeaderInFormView extends LinearLayout {

    /**
     * Separates successive levels of a path in the expanded text.
     */
    private static final String PATH_SEPARATOR = " \u203A ";
    /**
     * Separates several records checked on the same last level.
     */
    private static final String LIST_SEPARATOR = ", ";

    private TextView mCollapsedView;
    private TextView mExpandedView;
    /**
     * Read on every click; it is true by default, so a header inflated from layout expands until
     * disableDrillDownHeaderExpanding is called.
     */
    private boolean mExpandingEnabled = true;

    public DrillDownHeaderInFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createViews(context);
    }

    private void createViews(Context context) {
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.header_background));
        // 6 dp in pixels for the current density; at density 2.0 this gives 12 px, and the cast
        // truncates fractions.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        mCollapsedView = new TextView(context);
        mCollapsedView.setTextColor(getResources().getColor(R.color.white));
        mCollapsedView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(mCollapsedView);

        mExpandedView = new TextView(context);
        mExpandedView.setTextColor(getResources().getColor(R.color.white));
        mExpandedView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Starts hidden so the summary shows first; setExpanded always keeps the two views'
        // visibility opposite.
        mExpandedView.setVisibility(GONE);
        addView(mExpandedView);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mExpandingEnabled) {
                    // The expanded view's visibility is the only toggle state, so no separate flag
                    // can drift from what is on screen.
                    setExpanded(mExpandedView.getVisibility() != VISIBLE);
                }
            }
        });
        // Hidden until init produces at least one non-empty summary line.
        setVisibility(GONE);
    }

    /**
     * Fills the header; it stays hidden for a job without drill-downs.
     */
    public void init(List<SelectedHierarchyFromDrillDownData> selectedDataFromAllDrillDowns) {
        StringBuilder collapsed = new StringBuilder();
        StringBuilder expanded = new StringBuilder();

        // A null list behaves like an empty one: both texts stay empty and the header ends hidden.
        if (selectedDataFromAllDrillDowns != null) {
            for (SelectedHierarchyFromDrillDownData drillDownData : selectedDataFromAllDrillDowns) {
                List<Record> path = drillDownData.getSelectedRecords();
                List<Record> lastLevel = drillDownData.getLastLevelSelectedRecords();

                // With path A, B and last level C, D, the summary line is "C, D" and the full line
                // is A, B and then "C, D" joined by the path separator; with an empty last level
                // the summary is just "B". getSelectedRecords must not return null, since it is
                // dereferenced here and in join.
                String deepest = lastLevel != null && !lastLevel.isEmpty() ? join(lastLevel, LIST_SEPARATOR)
                        : path.isEmpty() ? "" : path.get(path.size() - 1).getName();
                appendLine(collapsed, deepest);

                String all = join(path, PATH_SEPARATOR);
                if (lastLevel != null && !lastLevel.isEmpty()) {
                    // When the path is empty, the last-level records stand alone, so the line does
                    // not start with a separator.
                    all = all.isEmpty() ? join(lastLevel, LIST_SEPARATOR)
                            : all + PATH_SEPARATOR + join(lastLevel, LIST_SEPARATOR);
                }
                // A drill-down with nothing chosen adds no line, so no blank rows appear between
                // the others.
                appendLine(expanded, all);
            }
        }

        mCollapsedView.setText(collapsed.toString());
        mExpandedView.setText(expanded.toString());
        RobotoFontsUtil.setRobotoFont(mCollapsedView, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(mExpandedView, RobotoFonts.ROBOTO_REGULAR);
        // Every init starts collapsed, even if the header was expanded before.
        setExpanded(false);
        // Visibility is decided by the summary text alone.
        setVisibility(collapsed.length() == 0 ? GONE : VISIBLE);
    }

    public void enableDrillDownHeaderExpanding() {
        mExpandingEnabled = true;
    }

    /**
     * Collapses the header and keeps it so.
     */
    public void disableDrillDownHeaderExpanding() {
        mExpandingEnabled = false;
        // Collapses at once, so a header that was open when clicks were switched off does not stay
        // open.
        setExpanded(false);
    }

    private void setExpanded(boolean expanded) {
        mExpandedView.setVisibility(expanded ? VISIBLE : GONE);
        mCollapsedView.setVisibility(expanded ? GONE : VISIBLE);
    }

    /**
     * Puts a line break only between lines and skips empty lines, so the text never starts or ends
     * with a break.
     */
    private static void appendLine(StringBuilder text, String line) {
        if (line.isEmpty()) {
            return;
        }
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(line);
    }

    /**
     * Names are joined in list order with the separator only between them; an empty list gives an
     * empty string.
     */
    private static String join(List<Record> records, String separator) {
        StringBuilder text = new StringBuilder();
        for (Record record : records) {
            if (text.length() > 0) {
                text.append(separator);
            }
            text.append(record.getName());
        }
        return text.toString();
    }
}
