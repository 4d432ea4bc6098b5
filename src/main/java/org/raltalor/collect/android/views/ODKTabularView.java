/*
 * Builds a form screen that lays out repeated rows of questions as a grid with fixed headers. The
 * constructor hands the parent an empty prompt array, clears whatever the parent added, and
 * rebuilds mView, mLayout and the widgets list itself. Row 0 holds one header per question, taken
 * from the first row of prompts, and column 0 holds each row's number. Each widget is swapped for
 * a table-friendly variant or trimmed to fit a cell, then stored both in the grid and in widgets.
 * The grid and the Callbacks go to a MatrixTableAdapter that feeds the TableFixHeaders view.
 */
package org.raltalor.collect.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.syterio.taro.commons.views.TableFixHeaders;
import org.javarosa.core.model.FormIndex;
import org.javarosa.form.api.FormEntryCaption;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.adapters.MatrixTableAdapter;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.customization.widgets.TaroNotRequiredWidgetDecorator;
import org.raltalor.collect.android.widgets.BarcodeWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.ImageWidget;
import org.raltalor.collect.android.widgets.QuestionWidget;
import org.raltalor.collect.android.widgets.SelectMultiWidget;
import org.raltalor.collect.android.widgets.SelectOneInTabularViewWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.SignatureWidget;
import org.raltalor.collect.android.widgets.SpinnerMultiWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.raltalor.collect.android.widgets.WidgetFactory;

public class ODKTabularView extends ODKView {

	private TableFixHeaders mTableFixHeaders;

	
	/**
	 * Passed unchanged to MatrixTableAdapter; the implementer gets the FormIndex of the row that
	 * is to be removed.
	 */
	public interface Callbacks {
	        void removeRow(FormIndex formIndex);
	    }
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ODKTabularView(Context context, List<FormEntryPrompt[]> questionPrompts, FormEntryCaption[] groups, ODKTabularView.Callbacks callbacks) {
		// The empty prompt array means the parent creates no question widgets, and removeAllViews
		// then drops any views the parent did add.
		super(context, new FormEntryPrompt[0], groups, false);

        this.removeAllViews();
        // Gets every answer widget of the grid in row-major order.
        widgets = new ArrayList<QuestionWidget>();

        mView = new LinearLayout(getContext());
        mView.setOrientation(LinearLayout.VERTICAL);
        mView.setGravity(Gravity.TOP);
        mView.setPadding(3, 0, 3, 2);

        mLayout = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mLayout.setMargins(0, 3, 0, 0);

        // if it is a group-level field, render a text view with the given text..
		addGroupText(groups);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
              Context.LAYOUT_INFLATER_SERVICE);
		
        View tableView = inflater.inflate(R.layout.tabular_format, null);
		
		// The grid has one more row and one more column than the prompts, for the headers; for
		// example, 3 rows of 4 questions give a 4 by 5 grid. The column count comes from the first
		// row alone, so questionPrompts must hold at least one row.
		mTableFixHeaders = (TableFixHeaders)tableView.findViewById(R.id.table);
		
		// figure out the number of rows and columns
		LinearLayout[][] tableLayout = new LinearLayout[questionPrompts.size() + 1][questionPrompts.get(0).length + 1];

		int curColumn = 0; // use to track the dummy entry in the first cell
		tableLayout[0][curColumn++] = getHeaderCellLayout("", false); // set the first element to be empty
		
		for (FormEntryPrompt questionPrompt : questionPrompts.get(0)) { // we use the first row of answer elements to get the
									  // headings needed
			tableLayout[0][curColumn++] = getHeaderCellLayout(questionPrompt.getQuestionText(), questionPrompt.isRequired());
		}
		
		
		// A single params object is shared by every cell that calls setLayoutParams with it, so
		// margins set in one branch also apply to later cells.
		TableLayout.LayoutParams answerElementLayout = new TableLayout.LayoutParams();
		
		// Each widget gets the next id, so ids within the table are distinct; for example, 2 rows
		// of 3 questions use 12345 to 12350.
		int uniqueId = 12345;
		// set to +1 on the rows of questionPrompts, since we want to start at the second row
		// of the TableLayout
		for (int curRow = 1; curRow < questionPrompts.size() + 1; curRow++) {
			
			curColumn = 0; // reset curColumn
			// The row header is the 1-based row number, so curRow 1 shows "1".
			tableLayout[curRow][curColumn++] = getHeaderCellLayout(String.valueOf(curRow), false); // add the repitition count
			
			for (FormEntryPrompt questionPrompt : questionPrompts.get(curRow - 1)) {
			
				QuestionWidget qw = WidgetFactory.createWidgetFromPrompt(questionPrompt, getContext(), false);
			
				// Image and signature widgets keep their type. An image widget hides its choose
				// button, and both get an extra 14dip text view.
				if ( qw instanceof ImageWidget || qw instanceof SignatureWidget ) {
					if ( qw instanceof ImageWidget ) {
						((ImageWidget) qw).mChooseButton.setVisibility(View.GONE);
					}
					
					TextView tv = new TextView(context);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					qw.addView(tv);
				} else if (qw instanceof SelectMultiWidget) {
					// Multi-select is replaced by the spinner variant, which shows its selection
					// as text.
					qw = new SpinnerMultiWidget(context, questionPrompt);
					((SpinnerMultiWidget) qw).getSelectionTextTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					answerElementLayout.setMargins(7, 0, 7, 0);
					((SpinnerMultiWidget) qw).getSelectionTextTextView().setLayoutParams(answerElementLayout);
					((SpinnerMultiWidget) qw).getSelectionTextTextView().setVisibility(View.VISIBLE);
					if (qw.getAnswer() == null) {
						((SpinnerMultiWidget) qw).getSelectionTextTextView().setText("");
					} else {
						String savedString = ((SpinnerMultiWidget) qw).getSelectionTextTextView().getText().toString();
						String separator = ":";
						// Keeps the text after the first colon and the character that follows it.
						// For "Selected: a, b" the colon is at 8, so the text starts at 10, giving
						// "a, b". With no colon, indexOf gives -1 and only the first character is
						// dropped.
						int startIndex = savedString.indexOf(separator) + 2;
						savedString = savedString.substring(startIndex, savedString.length());
						((SpinnerMultiWidget) qw).getSelectionTextTextView().setText(savedString);
					}
					
				} else if(qw instanceof SelectOneWidget) {
					// Single-select is rebuilt as the variant meant for the table.
					qw = new SelectOneInTabularViewWidget(context, questionPrompt);
				} else if(qw instanceof GeoPointWidget){
					// Geo points are rebuilt so that the plain string answer shows in place of the
					// display text.
					qw = new GeoPointWidget(context, questionPrompt);
					((GeoPointWidget) qw).getAnswerDisplayTextView().setVisibility(View.GONE);
					((GeoPointWidget) qw).getStringAnswerTextView().setVisibility(View.VISIBLE);
					((GeoPointWidget) qw).getStringAnswerTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					answerElementLayout.setMargins(7, 0, 7, 0);
					((GeoPointWidget) qw).getStringAnswerTextView().setLayoutParams(answerElementLayout);
					
				} else if(qw instanceof BarcodeWidget) {
					((BarcodeWidget) qw).getStringAnswerTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					((BarcodeWidget) qw).getStringAnswerTextView().setVisibility(View.VISIBLE);
				} else if(qw instanceof TaroNotRequiredWidgetDecorator) {
					((TaroNotRequiredWidgetDecorator) qw).getOptionalInputButton().setVisibility(View.VISIBLE);
					((TaroNotRequiredWidgetDecorator) qw).getDecoratedTaroWidget().setVisibility(View.GONE);
					((TaroNotRequiredWidgetDecorator) qw).getStringAnswerTextView().setVisibility(View.VISIBLE);
					// Only an answered widget gets its answer as centered 16dip text. An
					// unanswered one shows just the optional-input button beside an empty text
					// view.
					if (qw.getAnswer() != null) {
						answerElementLayout.setMargins(7, 0, 7, 0);
						
						((TaroNotRequiredWidgetDecorator) qw).getStringAnswerTextView().setLayoutParams(answerElementLayout);
						
						((TaroNotRequiredWidgetDecorator) qw).getStringAnswerTextView().setGravity(Gravity.CENTER);
						((TaroNotRequiredWidgetDecorator) qw).getStringAnswerTextView().setText(qw.getAnswer().getDisplayText());
						((TaroNotRequiredWidgetDecorator) qw).getStringAnswerTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16); // have a bigger font
					}
				}
				
				
				// Help text is hidden except on read-only string widgets. Question text is always
				// hidden because the column header already shows it.
				if(!(qw instanceof StringWidget && ((StringWidget) qw).isReadOnly()) && qw.mHelpText != null)
                    qw.mHelpText.setVisibility(View.GONE);
				qw.mQuestionText.setVisibility(View.GONE);
				qw.setId(uniqueId++);
				tableLayout[curRow][curColumn++] = qw;
				
				// add the widget to a local list for other house keeping
				widgets.add(qw);
			}
		}
		

		// The adapter gets the whole grid, header cells included, along with the callbacks.
		mTableFixHeaders.setAdapter(new MatrixTableAdapter<>(getContext(), tableLayout, callbacks));
		
		mView.addView(mTableFixHeaders, mLayout);
		// mView is wrapped in one more LinearLayout before being attached to this view.
		LinearLayout linearlayout = new LinearLayout(context);
		linearlayout.addView(mView);
        this.addView(linearlayout);
    }

	/**
	 * Wraps a 14dip text view that is cut to two lines with a trailing ellipsis. Only for a
	 * required question is the text parsed as HTML, with a superscript asterisk added.
	 */
	private LinearLayout getHeaderCellLayout(String questionText, boolean isRequired) {
		LinearLayout templateLayout = new LinearLayout(this.getContext());
		TextView tv = new TextView(getContext());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		tv.setMaxLines(2);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		if (isRequired) {
			tv.setText(Html.fromHtml(questionText + "<sup>*</sup>"));
		} else {
			tv.setText(questionText);
		}
		
		templateLayout.addView(tv);
		
		return templateLayout;
    }
	/**
     * Add group text to the view hierarchy
     */
    private void addGroupText(FormEntryCaption[] groups) {
        // Only the first caption is used, so groups must hold at least one entry. A null or empty
        // text adds no view.
        String s = groups[0].getLongText();
        if (s != null && s.length() > 0) {
            TextView tv = new TextView(getContext());
            tv.setText(s);
            // The group text is set four units below the configured question font size.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Collect.getQuestionFontsize() - 4);
            mView.addView(tv, mLayout);
        }
    }
    
    /**
     * Returns the table built in the constructor.
     */
    public TableFixHeaders getTableFixHeaders() {
    	return mTableFixHeaders;
    }
}
