/*
 * Builds dialogs in code on top of a fixed layout that holds a content column and a buttons row.
 * init drops the window title and loads that layout. Each add method makes a view and appends it
 * to the content column, except addTitleBar, which puts its view first. The two buttons are made
 * lazily, once each, and the first one shows the buttons row. A button's layout params depend on
 * the row's orientation, so setButtonsLayoutOrientation redoes them, and onStart sets the window
 * width from the screen width.
 */
package org.aldevan.taro.application;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.aldevan.taro.R;
import org.aldevan.taro.adapters.TaroAdapter;
import org.aldevan.taro.dtos.TaroListViewItemDto;
import org.aldevan.taro.logic.TaroDialogBackPressed;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

/**
 * A dialog put together piece by piece: a title bar, texts, an edit field, a list, a check box or
 * a spinner go one under the other, and the positive and negative buttons below them. The buttons
 * do nothing until the caller gives them a click listener.
 */
public class TaroDialog extends Dialog {

    /**
     * Share of the screen width that the dialog takes.
     */
    private static final float WIDTH_RATIO = 0.9f;
    /**
     * Given in dp and converted through dpToPx for each view, so the spacing scales with screen
     * density.
     */
    private static final int PADDING_DP = 16;

    /**
     * Both are replaced by setDefaultContentView; views added before a reset go with the old
     * layout.
     */
    private LinearLayout mContentLayout;
    private LinearLayout mButtonsLayout;
    /**
     * Null until the matching set method makes the button, so the getters return null before that.
     */
    private Button mPositiveButton;
    private Button mNegativeButton;
    /**
     * When null, the back key cancels the dialog as a plain Dialog does.
     */
    private TaroDialogBackPressed mBackPressed;

    public TaroDialog(Context context) {
        super(context);
        init();
    }

    public TaroDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    private void init() {
        // requestWindowFeature must come before setContentView, which is why init calls them in
        // this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setDefaultContentView();
    }

    /**
     * Starts again from an empty dialog without buttons.
     */
    public void setDefaultContentView() {
        setContentView(R.layout.taro_dialog);
        mContentLayout = (LinearLayout) findViewById(R.id.taroDialogContent);
        mButtonsLayout = (LinearLayout) findViewById(R.id.taroDialogButtons);
        // The old buttons are forgotten so the next set call makes new ones in the fresh layout.
        mPositiveButton = null;
        mNegativeButton = null;
    }

    /**
     * Adds a spinner with a text beside it.
     *
     * @return the text beside the spinner, for the caller to fill
     */
    public TextView addLoginProgressBar() {
        LinearLayout progressLayout = new LinearLayout(getContext());
        progressLayout.setOrientation(LinearLayout.HORIZONTAL);
        progressLayout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = dpToPx(PADDING_DP);
        progressLayout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        progressLayout.addView(progressBar);

        TextView textView = new TextView(getContext());
        // Padding only on the left, which spaces the text from the spinner.
        textView.setPadding(padding, 0, 0, 0);
        RobotoFontsUtil.setRobotoFont(textView, RobotoFonts.ROBOTO_REGULAR);
        progressLayout.addView(textView);

        mContentLayout.addView(progressLayout);
        return textView;
    }

    /**
     * Puts the title bar at the top of the dialog.
     */
    public void addTitleBar(String title) {
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(getContext().getResources().getColor(R.color.white));
        titleView.setBackgroundColor(getContext().getResources().getColor(R.color.header_background));
        int padding = dpToPx(12);
        titleView.setPadding(padding, padding, padding, padding);
        RobotoFontsUtil.setRobotoFont(titleView, RobotoFonts.ROBOTO_BOLD);
        // Index 0 puts the title above anything added earlier. A second call adds a second title
        // bar.
        mContentLayout.addView(titleView, 0);
    }

    public void addTextField(String text) {
        // Gravity.START follows the reading direction, so text aligns right in right-to-left
        // languages.
        addTextField(text, Gravity.START);
    }

    public void addTextField(String text, int gravity) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setGravity(gravity);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padding = dpToPx(PADDING_DP);
        textView.setPadding(padding, padding, padding, padding);
        RobotoFontsUtil.setRobotoFont(textView, RobotoFonts.ROBOTO_REGULAR);
        mContentLayout.addView(textView);
    }

    /**
     * @return the edit field, holding the given text
     */
    public EditText addEditTextField(String text) {
        EditText editText = new EditText(getContext());
        editText.setText(text);
        editText.setSingleLine(true);
        RobotoFontsUtil.setRobotoFont(editText, RobotoFonts.ROBOTO_REGULAR);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = dpToPx(PADDING_DP);
        params.setMargins(margin, 0, margin, margin);
        mContentLayout.addView(editText, params);
        return editText;
    }

    public void addListView(ArrayList<TaroListViewItemDto> items, AdapterView.OnItemClickListener onItemClickListener) {
        ListView listView = new ListView(getContext());
        // Rows use taro_list_row, with the arrow shown for ARROW_FLAG items.
        listView.setAdapter(new TaroAdapter(getContext(), R.layout.taro_list_row, items));
        listView.setOnItemClickListener(onItemClickListener);
        mContentLayout.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds a check box with the id taroCheckBoxField, unchecked.
     */
    public void setCheckBox(String text) {
        CheckBox checkBox = new CheckBox(getContext());
        // The fixed id lets the caller find the box with findViewById and read whether it is
        // checked.
        checkBox.setId(R.id.taroCheckBoxField);
        checkBox.setText(text);
        RobotoFontsUtil.setRobotoFont(checkBox, RobotoFonts.ROBOTO_REGULAR);
        int padding = dpToPx(8);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding, padding, padding, padding);
        mContentLayout.addView(checkBox, params);
    }

    /**
     * Adds the positive button after any negative one (on the right, or below it).
     */
    public void setPositiveButton(String text) {
        // Made only once; a later call changes just the text, so a listener already set on the
        // button stays.
        if (mPositiveButton == null) {
            mPositiveButton = createButton();
            mButtonsLayout.addView(mPositiveButton, createButtonParams());
        }
        mPositiveButton.setText(text);
    }

    public View getPositiveButton() {
        return mPositiveButton;
    }

    /**
     * Adds the negative button before any positive one (on the left, or above it).
     */
    public void setNegativeButton(String text) {
        if (mNegativeButton == null) {
            mNegativeButton = createButton();
            // Index 0 puts it ahead of a positive button already there, and a positive button
            // added later is appended after it. The order therefore holds whichever button is set
            // first.
            mButtonsLayout.addView(mNegativeButton, 0, createButtonParams());
        }
        mNegativeButton.setText(text);
    }

    public View getNegativeButton() {
        return mNegativeButton;
    }

    /**
     * @param orientation LinearLayout.HORIZONTAL for buttons side by side, LinearLayout.VERTICAL
     *                    for one under the other
     */
    public void setButtonsLayoutOrientation(int orientation) {
        mButtonsLayout.setOrientation(orientation);
        // Existing buttons get params for the new orientation, since the horizontal zero width
        // would give a button no width in a vertical row.
        for (int i = 0; i < mButtonsLayout.getChildCount(); i++) {
            mButtonsLayout.getChildAt(i).setLayoutParams(createButtonParams());
        }
    }

    /**
     * The listener gets the back key in place of the dialog's own cancel.
     */
    public void setBackPressed(TaroDialogBackPressed backPressed) {
        mBackPressed = backPressed;
    }

    @Override
    public void onBackPressed() {
        // With a listener set, back no longer cancels the dialog unless the listener does so.
        if (mBackPressed != null) {
            mBackPressed.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The width is set on every start, because nothing sets it when the dialog is built.
        onScreenOrientationChanged();
    }

    /**
     * Fits the dialog's width to the screen again, after the screen turned.
     */
    public void onScreenOrientationChanged() {
        Window window = getWindow();
        // Without a window there is nothing to size.
        if (window != null) {
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            // For example, a screen 1080 px wide gives (int)(1080 * 0.9) = 972 px, while the
            // height follows the content.
            window.setLayout((int) (displayMetrics.widthPixels * WIDTH_RATIO), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private Button createButton() {
        Button button = new Button(getContext());
        RobotoFontsUtil.setRobotoFont(button, RobotoFonts.ROBOTO_BOLD);
        // The buttons row becomes visible once the first button exists.
        mButtonsLayout.setVisibility(View.VISIBLE);
        return button;
    }

    private LinearLayout.LayoutParams createButtonParams() {
        if (mButtonsLayout.getOrientation() == LinearLayout.HORIZONTAL) {
            // Zero width with weight 1 shares the row equally, so two buttons take half each.
            return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        }
        // In a vertical row each button takes the full width.
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dpToPx(int dp) {
        // For example, 16 dp at density 2.0 gives 32 px, and the cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getContext().getResources().getDisplayMetrics());
    }
}
