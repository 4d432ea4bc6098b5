/*
 * Shows a question's full text and its help text in a dialog without a title bar. newInstance puts
 * both strings into the fragment's arguments, which outlive a recreated fragment. onCreateView
 * reads them back into the layout's two text views each time the view is built, and its OK button
 * only dismisses the dialog.
 */
package org.aldevan.taro.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.aldevan.taro.R;

/**
 * The popup of a table header: the whole text of the column's question, which the header cell may
 * cut short, and the question's help text (hidden when it has none).
 */
public class QuestionPopUpFragment extends DialogFragment {

    /**
     * Bundle keys, used both when the arguments are written and when they are read back.
     */
    private static final String QUESTION_TEXT = "questionText";
    private static final String SUPPORTING_TEXT = "supportingText";

    /**
     * The texts travel in the arguments, not in fields, so a fragment the system recreates still
     * finds them.
     */
    public static QuestionPopUpFragment newInstance(String questionText, String supportingText) {
        QuestionPopUpFragment fragment = new QuestionPopUpFragment();
        Bundle arguments = new Bundle();
        arguments.putString(QUESTION_TEXT, questionText);
        arguments.putString(SUPPORTING_TEXT, supportingText);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, because the layout itself carries all the text.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.question_popup, container, false);

        ((TextView) view.findViewById(R.id.questionPopupText)).setText(getArguments().getString(QUESTION_TEXT));

        String supportingText = getArguments().getString(SUPPORTING_TEXT);
        TextView supportingTextView = (TextView) view.findViewById(R.id.questionPopupSupportingText);
        supportingTextView.setText(supportingText);
        // Null and "" both give GONE, so the help view takes no space at all: a question without
        // help shows only its text and the OK button.
        supportingTextView.setVisibility(supportingText == null || supportingText.isEmpty() ? View.GONE : View.VISIBLE);

        view.findViewById(R.id.questionPopupOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
