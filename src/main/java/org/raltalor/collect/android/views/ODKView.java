/*
 * Builds a fixed view tree once in the constructor and keeps the widgets it creates, in prompt
 * order, so later calls can read them back. getGroupText turns the group captions into one line of
 * text; getAnswers walks the same widget list to collect each question's current answer keyed by
 * its index.
 */
package org.raltalor.collect.android.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryCaption;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.widgets.QuestionWidget;
import org.raltalor.collect.android.widgets.WidgetFactory;

/**
 * The scrolling view of one screen: the groups' text at the top, then a widget per question.
 *
 * The tree is this ScrollView, a LinearLayout, and in it mView, whose first child is the groups'
 * text (hidden when the screen is in no group) and whose other children are the widgets.
 */
public class ODKView extends ScrollView {

    protected LinearLayout mView;
    protected LinearLayout.LayoutParams mLayout;
    /**
     * Same order as the prompts; widget i is child i + 1 of mView, after the group text.
     */
    protected List<QuestionWidget> widgets;

    /**
     * @param advancingPage true when the screen is reached moving forward
     */
    public ODKView(Context context, FormEntryPrompt[] questionPrompts, FormEntryCaption[] groups,
                   boolean advancingPage) {
        super(context);
        widgets = new ArrayList<QuestionWidget>();

        mView = new LinearLayout(context);
        mView.setOrientation(LinearLayout.VERTICAL);
        mView.setGravity(Gravity.TOP);
        mView.setPadding(0, 7, 0, 0);

        mLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins and padding here are in pixels, not dip; mLayout is shared by the group text and
        // every widget.
        mLayout.setMargins(10, 0, 10, 0);

        TextView groupText = new TextView(context);
        groupText.setText(getGroupText(groups));
        // Four units smaller than the question text, e.g. 17 for a question font size of 21.
        groupText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Collect.getQuestionFontsize() - 4);
        // GONE rather than INVISIBLE so an empty caption takes no space; getGroupText returns an
        // empty string when no group has text.
        groupText.setVisibility(groupText.getText().length() == 0 ? View.GONE : View.VISIBLE);
        mView.addView(groupText, mLayout);

        for (FormEntryPrompt prompt : questionPrompts) {
            QuestionWidget questionWidget = WidgetFactory.createWidgetFromPrompt(prompt, context, false);
            widgets.add(questionWidget);
            mView.addView(questionWidget, mLayout);
        }

        // A ScrollView takes a single direct child; this wrapper is that child, with mView inside
        // it.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.addView(mView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(linearLayout, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The groups' texts, outermost first, joined with " > "; a repeat's text gets its instance
     * number, e.g. "Household > Member (2)".
     */
    private static String getGroupText(FormEntryCaption[] groups) {
        StringBuilder text = new StringBuilder();
        for (FormEntryCaption group : groups) {
            String groupText = group.getLongText();
            // A group without text adds neither its text nor a separator.
            if (groupText == null || groupText.isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                text.append(" > ");
            }
            text.append(groupText);
            // Multiplicity counts from zero, so 0 shows as (1); a negative multiplicity adds no
            // number.
            if (group.repeats() && group.getMultiplicity() >= 0) {
                text.append(" (").append(group.getMultiplicity() + 1).append(")");
            }
        }
        return text.toString();
    }

    public List<QuestionWidget> getWidgets() {
        return widgets;
    }

    /**
     * Each widget's answer (null for none), by question index, in screen order.
     */
    public LinkedHashMap<FormIndex, IAnswerData> getAnswers() {
        // A LinkedHashMap keeps the screen order; a widget with no answer is still listed, with a
        // null value.
        LinkedHashMap<FormIndex, IAnswerData> answers = new LinkedHashMap<FormIndex, IAnswerData>();
        for (QuestionWidget questionWidget : widgets) {
            answers.put(questionWidget.getPrompt().getIndex(), questionWidget.getAnswer());
        }
        return answers;
    }
}
