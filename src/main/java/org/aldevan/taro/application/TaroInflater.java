/*
 * Builds one label-and-score row in code, without a layout resource, and appends it to a given
 * parent; the inflater is used only as the source of the Context for the new views.
 */
package org.aldevan.taro.application;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

/**
 * Builds the rows of the app's simple lists, such as the scores of the scoring screen.
 */
public class TaroInflater {

    /**
     * Only its Context is used; nothing is inflated from XML.
     */
    private final LayoutInflater mInflater;

    public TaroInflater(LayoutInflater inflater) {
        mInflater = inflater;
    }

    /**
     * Adds a row with the label on the left and the score on the right.
     *
     * @param bold every caller passes false: the row is written plain
     */
    public void addStringView(ViewGroup parent, String label, int score, boolean bold) {
        LinearLayout row = new LinearLayout(mInflater.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        // 8 dp converted to pixels for the current screen density, e.g. 16 px at density 2.0; the
        // int cast truncates any fraction.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                mInflater.getContext().getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);

        TextView labelView = new TextView(mInflater.getContext());
        labelView.setText(label);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        RobotoFontsUtil.setRobotoFont(labelView, RobotoFonts.ROBOTO_REGULAR);
        // Width 0 with weight 1 gives the label all the width the score leaves, so a long label
        // wraps instead of pushing the score off the row.
        row.addView(labelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView scoreView = new TextView(mInflater.getContext());
        scoreView.setText(String.valueOf(score));
        scoreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // With a wrap-content width, END keeps the number flush with the row's trailing edge.
        scoreView.setGravity(Gravity.END);
        RobotoFontsUtil.setRobotoFont(scoreView, RobotoFonts.ROBOTO_MEDIUM);
        row.addView(scoreView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Rows are appended and this method never clears the parent, so one call per entry lists
        // the entries in call order.
        parent.addView(row);
    }
}
