/*
 * Adapts a two-dimensional array of pre-built cell views to a scrolling table, where row 0 and
 * column 0 of the array hold the headers. The table addresses headers as row or column -1 and data
 * from 0, so getView shifts both indices by one to reach the array. The constructor stores the
 * array, then picks the row height from the data types in the form controller's questions table,
 * then converts the dip sizes to pixels. Each returned cell is styled and wired so that taps open
 * the activity's question pop-ups and a long press on a row header asks the callbacks to remove
 * that row.
 */
package org.raltalor.collect.android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.syterio.taro.commons.adapters.BaseTableAdapter;
import org.javarosa.core.model.Constants;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.customization.widgets.TaroNotRequiredWidgetDecorator;
import org.raltalor.collect.android.exception.JavaRosaException;
import org.raltalor.collect.android.views.ODKTabularView;
import org.raltalor.collect.android.widgets.DecimalWidget;
import org.raltalor.collect.android.widgets.IntegerWidget;
import org.raltalor.collect.android.widgets.QuestionWidget;
import org.raltalor.collect.android.widgets.SelectOneInTabularViewWidget;
import org.raltalor.collect.android.widgets.SpinnerMultiWidget;
import org.raltalor.collect.android.widgets.StringWidget;

/**
 *
 * This class is used to setup table created based on Matrix question data.
 *
 */
public class MatrixTableAdapter<T> extends BaseTableAdapter {

    private int mFirstColumnWidth;
    private int mFirstRowHeight;
    /**
     * Pixel sizes of data cells, computed from mWidthDip and mHeightDip by adjustCellSizeInHeader;
     * they stay zero until the constructor runs it.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Dip sizes of data cells: adjustCellWidth may widen the width to fill the screen, and
     * adjustCellSize raises the height to 100 when it finds a widget with a button.
     */
    private int mWidthDip = 135;
    private int mHeightDip = 60;
    private final Context mContext;
    /**
     * Every element reached by getView must be a LinearLayout, since getView casts each cell to
     * one.
     */
    private T[][] mTable;
    /**
     * True when some row of the questions table holds a prompt that is not text, integer or
     * decimal; it raises both the row height and the vertical cell padding.
     */
    private boolean mIsWidgetWithButtonInTable;

    /**
     * Tells which cell has invalid data inserted.
     * Key of this Map is row number and value - column number.
     */
    private Map<Integer, Integer> mInvalidCell;

    private ODKTabularView.Callbacks mCallbacks;

    public MatrixTableAdapter(final Context context, final T[][] objects, final ODKTabularView.Callbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;

        setInformation(objects);
        // Must run before adjustCellSizeInHeader, which converts mHeightDip to pixels;
        // setInformation must come first because adjustCellWidth reads the column count from the
        // array.
        adjustCellSize();
        adjustCellSizeInHeader();
    }

    /**
     * Define table's content.
     */
    private void setInformation(T[][] objects) {
        this.mTable = objects;
    }

    /**
     * Get table's content.
     *
     * @return Content which is used as table values.
     */
    public T[][] getInformation() {
        return mTable;
    }

    @Override
    public int getRowCount() {
        // The header row is not counted, so an array of 5 rows gives 4 data rows.
        return mTable.length - 1;
    }

    @Override
    public int getColumnCount() {
        // Counts columns from the header row alone, minus the row-header column; for example, a
        // header row of 4 gives 3.
        return mTable[0].length - 1;
    }

    @Override
    public View getView(final int row, final int column, final View convertView, final ViewGroup parent) {
        // convertView is ignored and the stored view itself is returned, so a position always
        // yields the same instance.
        final View view = (LinearLayout) mTable[row + 1][column + 1];
        setupCellStyle((LinearLayout) view, row, column);

        //Set widget clickable
        if (view instanceof TaroNotRequiredWidgetDecorator) {
            ((TaroNotRequiredWidgetDecorator) view).getOptionalInputButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((FormEntryActivity)mContext).showQuestionWidgetPopUp(row, column, getRowCount(), getColumnCount());
                }
            });
        } else if (view instanceof SelectOneInTabularViewWidget) {
            ((SelectOneInTabularViewWidget) view).getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((FormEntryActivity)mContext).showQuestionWidgetPopUp(row, column, getRowCount(), getColumnCount());
                }
            });
        } else if (view instanceof StringWidget
                && !(view instanceof IntegerWidget) && !(view instanceof DecimalWidget)) {
            ((StringWidget) view).getAnswerEditText().setClickable(false);
            ((StringWidget) view).getAnswerEditText().setCursorVisible(false);
            ((StringWidget) view).getAnswerEditText().setFocusable(false);
            ((StringWidget) view).getAnswerEditText().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The text field was made non-focusable, so no keyboard opens; lifting the
                    // finger opens the pop-up instead, and returning false leaves the event
                    // unconsumed.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((FormEntryActivity)mContext).showQuestionWidgetPopUp(row, column,
                                getRowCount(), getColumnCount());
                    }
                    return false;
                }
             });
        } else if(view instanceof SpinnerMultiWidget) {
            ((SpinnerMultiWidget) view).getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((FormEntryActivity) mContext).showQuestionWidgetPopUp(row, column, getRowCount(), getColumnCount());
                }
            });
        }

        //Set widget clickable
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Integer and decimal widgets are left out here, so tapping those cells opens no
                // pop-up.
                if (v instanceof QuestionWidget
                        && !(v instanceof IntegerWidget) && !(view instanceof DecimalWidget)) {
                    ((FormEntryActivity)mContext).setupTabularViewScrollingValues();
                    ((FormEntryActivity)mContext).showQuestionWidgetPopUp(row, column, getRowCount(), getColumnCount());
                }
                else if (row == -1 && column > -1) {
                    // Header cells must have a TextView as their first child; the column index is
                    // used to look up that question's supporting text.
                    String questionText = ((TextView) (((LinearLayout) view).getChildAt(0))).getText().toString();
                    String questionSupportingText = ((FormEntryActivity) mContext).getQuestionSupportingText(column);
                    ((FormEntryActivity) mContext).showQuestionPopUp(questionText, questionSupportingText);
                }
            }
        });

        //Invoke remove row callback
        if (row > 0 && column == -1) {
            // Row 0 gets no listener, so the first data row cannot be removed by a long press; the
            // row's first data cell supplies the prompt index passed to the callback.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mTable[row + 1].length >= 2 && mTable[row + 1][1] instanceof QuestionWidget) {
                        mCallbacks.removeRow(((QuestionWidget) mTable[row + 1][1]).getPrompt().getIndex());
                    }

                    return false;
                }
            });
        }
        return view;
    }

    @Override
    public int getHeight(int row) {
        // Header row height is fixed at 60 dip, while data rows share mHeight.
        return (row == -1) ? mFirstRowHeight : mHeight;
    }

    @Override
    public int getWidth(int column) {
        return (column == -1) ? mFirstColumnWidth : mWidth;
    }

    @Override
    public int getItemViewType(int row, int column) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Prepare background for every cell individually.
     *
     * @param layout is a cell in the table
     * @param row is certain row in the table
     * @param column is certain column in the table
     */
    public void setupCellStyle(LinearLayout layout, int row, int column) {
        //Setting background
        if (row == -1) {
            layout.setBackgroundResource(R.drawable.table_cell_for_first_row);
        } else {
            // The map keeps one column per row, so at most one cell per row is marked invalid; the
            // stored Integer is unboxed before it is compared with column.
            if (mInvalidCell != null && mInvalidCell.get(row) != null && mInvalidCell.get(row) == column) {
                layout.setBackgroundResource(R.drawable.table_cell_for_invalid_question);
            } else {
                // Data row 0 is the first visible row, so even indices take the odd-row drawable
                // and the backgrounds alternate.
                if ((row) % 2 == 0) {
                    layout.setBackgroundResource(R.drawable.table_cell_for_odd_rows);
                } else {
                    layout.setBackgroundResource(R.drawable.table_cell_for_even_rows);
                }
            }
        }

        //Setting padding
        if (mIsWidgetWithButtonInTable && row != -1) {
            // Extra top and bottom padding, in raw pixels, leaves room for button widgets; header
            // cells keep 5 on every side.
            layout.setPadding(5, 30, 5, 40);
        } else {
            layout.setPadding(5, 5, 5, 5);
        }

        //Setting gravity
        layout.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Basing on widget type set suitable cell height for the table.
     */
    private void adjustCellSize() {
        try {
            // Reads the form controller's questions table rather than mTable, so the height
            // depends on the controller's current state.
            List<FormEntryPrompt[]> table =
                    Collect.getInstance().getFormController().getQuestionsTable();

            for (FormEntryPrompt[] rowPrompts : table) {
                // The flag is overwritten for each row until one row holds a prompt that is not
                // text, integer or decimal; an empty row yields false.
                mIsWidgetWithButtonInTable = Iterables.any(Arrays.asList(rowPrompts),
                        new Predicate<FormEntryPrompt>() {
                            @Override
                            public boolean apply(FormEntryPrompt formEntryPrompt) {
                                int type = formEntryPrompt.getDataType();
                                return (type != Constants.DATATYPE_TEXT) &&
                                        (type != Constants.DATATYPE_INTEGER) &&
                                        (type != Constants.DATATYPE_DECIMAL);
                            }
                        });
                if (mIsWidgetWithButtonInTable) {
                    mHeightDip = 100;
                    break;
                }
            }
        } catch (JavaRosaException e) {
            // On failure the flag stays false and rows keep the 60 dip height.
            e.printStackTrace();
        }
    }

    /**
     * Calculates cell's width and height and header width and height.
     */
    private void adjustCellSizeInHeader() {
        // Runs first so that the widened mWidthDip is the value converted below.
        adjustCellWidth();

        Resources r = mContext.getResources();
        // Converts dips to pixels for the current density; for example, 135 dip at density 2.0
        // becomes 270 px.
        mWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mWidthDip, r.getDisplayMetrics()));
        mHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mHeightDip, r.getDisplayMetrics()));
        mFirstRowHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics()));
        // This 20 dip row-header column is the same 20 reserved in adjustCellWidth.
        mFirstColumnWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics()));
    }

    /**
     * Only replaces the map; the new backgrounds appear when getView next styles each cell.
     */
    public void setInvalidCell(Map<Integer, Integer> cell) {
        this.mInvalidCell = cell;
    }

    /**
     * Widens the cells to fill the screen if all columns together are narrower than it.
     */
    private void adjustCellWidth() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        float screenWidthDip = metrics.widthPixels / metrics.density;

        // Example: 3 columns on a 600 dip screen need 3 × 135 + 20 = 425 dip, so the width becomes
        // (600 - 4 - 20) / 3 = 192 dip; content wider than the screen keeps 135.
        if (getColumnCount() * mWidthDip + 20 < screenWidthDip) {
            mWidthDip = (int) ((screenWidthDip - 4/*border space*/ - 20) / getColumnCount());
        }
    }
}
