/*
 * Edits one cell of the form's question table in a dialog and walks the table cell by cell. The
 * position mRow, mColumn starts from the arguments and changes with previous and next.
 * onSaveInstanceState keeps it, so a recreated popup reopens on the cell it had reached, while the
 * table size stays as first given. Every button first stores the answer through the shared
 * FormController, and only a stored answer lets the popup close or move. A move asks
 * FormEntryActivity to scroll the table before showCell replaces mODKView with the new cell's
 * widget.
 */
package org.aldevan.taro.activities.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Arrays;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.FormEntryActivity;
import org.javarosa.form.api.FormEntryCaption;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.exception.JavaRosaException;
import org.raltalor.collect.android.logic.FormController;
import org.raltalor.collect.android.views.ODKView;
import org.raltalor.collect.android.widgets.QuestionWidget;

/**
 * The popup of a table cell: the cell's question in full, with its own widget, and previous, save
 * and next. Save stores the answer (checked against its required flag and constraint) and shows it
 * in the table; previous and next store it too, then move the popup to the cell before or after,
 * row by row, and scroll the table along.
 *
 * Rows and columns count from 0 without the headers, as the table adapter numbers its cells.
 */
public class QuestionWidgetPopUpFragment extends DialogFragment {

    /**
     * How the table scrolls to follow the popup (FormEntryActivity.scrollTabularView): a cell
     * right or left, to the end of the row above, to the start of the row below, or back to the
     * first column.
     */
    public enum Movement {
        RIGHT, LEFT, UP, DOWN, START_X
    }

    /**
     * ROW and COLUMN are keys in both the arguments and the saved state. ROWS and COLUMNS are keys
     * in the arguments only.
     */
    private static final String ROW = "row";
    private static final String COLUMN = "column";
    private static final String ROWS = "rows";
    private static final String COLUMNS = "columns";

    /**
     * Position of the cell on show, changed by the moves; mRows and mColumns fix the table's size
     * and bound those moves.
     */
    private int mRow;
    private int mColumn;
    private int mRows;
    private int mColumns;
    /**
     * Emptied and refilled on every showCell.
     */
    private ViewGroup mWidgetHolder;
    private View mPreviousButton;
    private View mNextButton;
    /**
     * Built by the last showCell that got its prompt, and read for the answers by every save. It
     * is null until the first such call.
     */
    private ODKView mODKView;

    /**
     * row and column pick the first cell shown; rows and columns give the table's size.
     */
    public static QuestionWidgetPopUpFragment newInstance(int row, int column, int rows, int columns) {
        QuestionWidgetPopUpFragment fragment = new QuestionWidgetPopUpFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ROW, row);
        arguments.putInt(COLUMN, column);
        arguments.putInt(ROWS, rows);
        arguments.putInt(COLUMNS, columns);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);

        // The popup may have moved on from the cell it was opened on.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        mRow = state.getInt(ROW);
        mColumn = state.getInt(COLUMN);
        // The size is read from the arguments only, because it does not change while the popup is
        // open.
        mRows = getArguments().getInt(ROWS);
        mColumns = getArguments().getInt(COLUMNS);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the position is saved; onCreate prefers it over the arguments.
        outState.putInt(ROW, mRow);
        outState.putInt(COLUMN, mColumn);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.question_widget_popup, container, false);
        mWidgetHolder = (ViewGroup) view.findViewById(R.id.popupWidgetHolder);
        mPreviousButton = view.findViewById(R.id.popupPreviousButton);
        mNextButton = view.findViewById(R.id.popupNextButton);

        // Save closes the popup only after the answer is stored. On a failed save the popup stays
        // open and a toast gives the reason.
        view.findViewById(R.id.popupSaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveAnswer()) {
                    dismiss();
                }
            }
        });
        mPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveAnswer()) {
                    moveToPreviousCell();
                }
            }
        });
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveAnswer()) {
                    moveToNextCell();
                }
            }
        });

        // Builds the first cell's widget and sets whether previous and next are enabled.
        showCell();
        return view;
    }

    /**
     * The widget of the cell shown.
     */
    public QuestionWidget getQuestionWidget() {
        // showCell gives the ODKView a single prompt, so index 0 is that cell's widget.
        return mODKView.getWidgets().get(0);
    }

    /**
     * Builds the cell's widget again, keeping the answer it holds (one that came back from another
     * activity while the popup was open).
     */
    public void refreshPopupLayout() {
        try {
            // Stored with false here, while saveAnswer passes true and reads a failure back; this
            // path keeps whatever the widget holds and checks nothing.
            Collect.getInstance().getFormController().saveAllScreenAnswers(mODKView.getAnswers(), false);
        } catch (JavaRosaException e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // The widget is rebuilt even when the store failed, from whatever the form holds.
        showCell();
    }

    /**
     * Puts the widget of the cell at mRow, mColumn into the popup, under the text of its groups,
     * styled as the form screen styles a popup.
     */
    private void showCell() {
        FormController formController = Collect.getInstance().getFormController();
        FormEntryPrompt prompt;
        try {
            // Each table row is an array of prompts with one entry per column, so the row is
            // picked first and then the column.
            prompt = formController.getQuestionsTable().get(mRow)[mColumn];
        } catch (JavaRosaException e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            // On failure the previous widget and the button states stay as they were.
            return;
        }

        FormEntryCaption[] captions = formController.getFormEntryController().getModel()
                .getCaptionHierarchy(prompt.getIndex());
        // The last caption is dropped and the ones before it are kept as the groups. For example,
        // 3 captions leave the first 2 as the group texts above the widget.
        FormEntryCaption[] groups = Arrays.copyOf(captions, captions.length - 1);

        mODKView = new ODKView(getActivity(), new FormEntryPrompt[]{prompt}, groups, false);
        // The old cell's widget is removed first so the new one does not stack under it.
        mWidgetHolder.removeAllViews();
        mWidgetHolder.addView(mODKView);
        ((FormEntryActivity) getActivity()).applyFontAndMappingForODKViews((ViewGroup) mODKView.getChildAt(0), true);

        // Previous is off only on cell (0,0); next is off only on the last cell, for example row
        // 2, column 3 in a table of 3 rows and 4 columns.
        mPreviousButton.setEnabled(mRow > 0 || mColumn > 0);
        mNextButton.setEnabled(mRow < mRows - 1 || mColumn < mColumns - 1);
    }

    /**
     * Stores the popup's answer, checked, and rebuilds the table at its scroll position so the
     * cell shows it.
     *
     * @return false when the answer did not pass (a toast says why)
     */
    private boolean saveAnswer() {
        FormController formController = Collect.getInstance().getFormController();
        try {
            // A non-null result describes the check that failed; null means the answer was stored.
            FormController.FailedConstraint failed = (FormController.FailedConstraint) formController
                    .saveAllScreenAnswers(mODKView.getAnswers(), true);
            if (failed != null) {
                showConstraintToast(formController, failed);
                return false;
            }
        } catch (JavaRosaException e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }

        FormEntryActivity activity = (FormEntryActivity) getActivity();
        // The scroll values are taken before refreshCurrentView, so the rebuilt table returns to
        // the same place.
        activity.setupTabularViewScrollingValues();
        activity.refreshCurrentView();
        return true;
    }

    private void showConstraintToast(FormController formController, FormController.FailedConstraint failed) {
        String message = null;
        // Only a violated constraint can bring its own text. A required but empty answer, or a
        // constraint without text, falls back to a string resource.
        if (failed.status == FormEntryController.ANSWER_CONSTRAINT_VIOLATED) {
            message = formController.getQuestionPrompt(failed.index).getConstraintText();
        }
        if (message == null) {
            message = getString(failed.status == FormEntryController.ANSWER_REQUIRED_BUT_EMPTY
                    ? R.string.required_answer_error : R.string.invalid_answer_error);
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Steps right along the row, or wraps to column 0 of the next row. With 4 columns, (1,3) goes
     * to (2,0) with DOWN. Next is disabled on the last cell, which keeps mRow inside the table.
     */
    private void moveToNextCell() {
        Movement movement;
        if (mColumn < mColumns - 1) {
            mColumn++;
            movement = Movement.RIGHT;
        } else {
            mRow++;
            mColumn = 0;
            movement = Movement.DOWN;
        }
        ((FormEntryActivity) getActivity()).scrollTabularView(movement);
        showCell();
    }

    /**
     * The mirror of moveToNextCell: with 4 columns, (2,0) goes to (1,3) with UP. Previous is
     * disabled on (0,0), so mRow stays at 0 or above.
     */
    private void moveToPreviousCell() {
        Movement movement;
        if (mColumn > 0) {
            mColumn--;
            movement = Movement.LEFT;
        } else {
            mRow--;
            mColumn = mColumns - 1;
            movement = Movement.UP;
        }
        ((FormEntryActivity) getActivity()).scrollTabularView(movement);
        showCell();
    }

    /**
     * Closed by save, Back or a touch outside: the table takes the screen's state again. A popup
     * closed because the activity goes away stays marked open, so it comes back with it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (isResumed()) {
            ((FormEntryActivity) getActivity()).markPopupAsInvisible();
        }
    }
}
