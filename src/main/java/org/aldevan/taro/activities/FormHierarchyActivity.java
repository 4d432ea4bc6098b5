package org.aldevan.taro.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.R;
import org.javarosa.core.model.FormIndex;
import org.javarosa.form.api.FormEntryCaption;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryModel;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.logic.FormController;

/**
 * The question index of the open form: the task's name (the String extra "taskItem") above every
 * relevant question of the form, in form order, with its answer. A question inside groups is named
 * after them, a repeat's with its row number, e.g. "Plots (2) > Crop".
 *
 * Choosing a question moves the form to it and returns RESULT_OK, and the form screen shows it;
 * Back leaves the form where it was and returns RESULT_CANCELED.
 */
public class FormHierarchyActivity extends Activity {

    private static final String TASK_ITEM = "taskItem";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_hierarchy);

        ((TextView) findViewById(R.id.formHierarchyTitle)).setText(getIntent().getStringExtra(TASK_ITEM));

        final List<FormEntryPrompt> questions = getQuestions(Collect.getInstance().getFormController());
        ListView listView = (ListView) findViewById(R.id.formHierarchyList);
        listView.setAdapter(new ArrayAdapter<FormEntryPrompt>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, questions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                FormEntryPrompt prompt = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getQuestionName(prompt));
                ((TextView) view.findViewById(android.R.id.text2)).setText(prompt.getAnswerText());
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Collect.getInstance().getFormController().jumpToIndex(questions.get(position).getIndex());
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Every relevant question, repeats' rows included, without moving the form.
     */
    private static List<FormEntryPrompt> getQuestions(FormController formController) {
        FormEntryModel model = formController.getFormEntryController().getModel();
        List<FormEntryPrompt> questions = new ArrayList<FormEntryPrompt>();

        FormIndex index = model.incrementIndex(FormIndex.createBeginningOfFormIndex(), true);
        while (index.isInForm()) {
            if (model.getEvent(index) == FormEntryController.EVENT_QUESTION && model.isIndexRelevant(index)) {
                questions.add(model.getQuestionPrompt(index));
            }
            index = model.incrementIndex(index, true);
        }
        return questions;
    }

    /**
     * The texts of the question's groups (a repeat's with its row number) and of the question,
     * joined with " > ".
     */
    private static String getQuestionName(FormEntryPrompt prompt) {
        FormEntryCaption[] captions = Collect.getInstance().getFormController().getFormEntryController()
                .getModel().getCaptionHierarchy(prompt.getIndex());
        StringBuilder name = new StringBuilder();

        for (int i = 0; i < captions.length - 1; i++) {
            String text = captions[i].getLongText();
            if (captions[i].repeats() && captions[i].getMultiplicity() >= 0) {
                text = (text == null ? "" : text + " ") + "(" + (captions[i].getMultiplicity() + 1) + ")";
            }
            if (text != null && !text.isEmpty()) {
                name.append(text).append(" > ");
            }
        }
        return name.append(prompt.getLongText()).toString();
    }
}
