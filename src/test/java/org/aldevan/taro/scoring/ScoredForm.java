/*
 * Builds test fixtures for the scored form SV0001 from the files under stubs/server/data.
 * storeScoringData parses scoring.json with Gson and writes it through ScoringDAO. answered parses
 * the XForm with JavaRosa and fills it in by walking every question. The two share no state. Tests
 * call storeScoringData first when scoring must be found in storage, and both methods read through
 * relative paths, so they depend on the working directory.
 */
package org.aldevan.taro.scoring;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Collections;
import java.util.Map;

import org.aldevan.taro.scoring.dao.ScoringDAO;
import org.aldevan.taro.scoring.model.ScoringGetResponse;
import org.aldevan.taro.scoring.model.SurveyVersion;
import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.IntegerData;
import org.javarosa.core.model.data.SelectOneData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.core.model.data.helper.Selection;
import org.javarosa.core.model.instance.InstanceInitializationFactory;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryModel;
import org.javarosa.form.api.FormEntryPrompt;
import org.javarosa.model.xform.XFormsModule;
import org.javarosa.xform.util.XFormUtils;
import org.raltalor.collect.android.logic.FormController;

/**
 * The server stand-in's form SV0001 (farmer_name, plot_count, crop) and its scoring data, as sync
 * stores them.
 */
public final class ScoredForm {

    /**
     * Relative to the working directory, so tests must run from the folder that holds stubs.
     */
    private static final String DATA = "stubs/server/data/";

    private ScoredForm() {
    }

    /** Stores the server stand-in's scoring.json the way sync does and reads SV0001's back. */
    public static SurveyVersion storeScoringData() throws IOException {
        ScoringGetResponse response;
        try (Reader reader = new FileReader(DATA + "scoring.json")) {
            response = new Gson().fromJson(reader, ScoringGetResponse.class);
        }
        ScoringDAO scoringDAO = new ScoringDAO();
        scoringDAO.saveScoringGroup(response);
        // Saves which survey versions this response was requested for, here only SV0001, before
        // that version's scoring data is read back from storage.
        scoringDAO.saveSurveysVersionsUsedForRequest(Collections.singletonList("SV0001"), response);
        return scoringDAO.getSurveyVersionScoringData("SV0001");
    }

    /** Loads SV0001 and answers it: text and integer answers as given, crop by its option value. */
    public static FormController answered(Map<String, String> answers) throws IOException {
        // Registers JavaRosa's XForms module so the parse below can build the form definition.
        new XFormsModule().registerModule();
        FormDef formDef;
        try (InputStream in = new FileInputStream(DATA + "forms/SV0001.xml")) {
            formDef = XFormUtils.getFormFromInputStream(in);
        }
        // The true argument asks for a new data instance, so each call starts from a form with no
        // answers.
        formDef.initialize(true, new InstanceInitializationFactory());
        FormEntryController controller = new FormEntryController(new FormEntryModel(formDef));
        controller.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        int event;
        // Steps through every event up to the end of the form. Group, repeat and other
        // non-question events are skipped, while questions nested inside them are still reached.
        while ((event = controller.stepToNextEvent()) != FormEntryController.EVENT_END_OF_FORM) {
            if (event != FormEntryController.EVENT_QUESTION) {
                continue;
            }
            FormEntryPrompt prompt = controller.getModel().getQuestionPrompt();
            String name = prompt.getQuestion().getBind().getReference().toString();
            // Looks up the last path segment of the bind reference, e.g. a reference ending in
            // /crop is looked up as crop. Questions with no entry in the map stay unanswered.
            String value = answers.get(name.substring(name.lastIndexOf('/') + 1));
            if (value != null) {
                // An answer that cannot be built, such as text that is not a number for an integer
                // question, throws from answer and ends the whole walk.
                controller.answerQuestion(prompt.getIndex(), answer(prompt, value), true);
            }
        }
        // Rewinds so the returned controller starts at the first screen, not at the end event
        // where the loop stopped.
        controller.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        return new FormController(null, controller, null);
    }

    /**
     * Picks the answer type in order. A select option whose value equals the text gives a single
     * selection, an integer question gives IntegerData, and anything else gives StringData. A
     * select with no matching option falls through to the datatype check rather than failing.
     */
    private static IAnswerData answer(FormEntryPrompt prompt, String value) {
        if (prompt.getSelectChoices() != null) {
            for (SelectChoice choice : prompt.getSelectChoices()) {
                if (choice.getValue().equals(value)) {
                    return new SelectOneData(new Selection(choice));
                }
            }
        }
        if (prompt.getDataType() == org.javarosa.core.model.Constants.DATATYPE_INTEGER) {
            // "3" gives IntegerData(3); text such as "3.5" or "three" makes parseInt throw
            // NumberFormatException.
            return new IntegerData(Integer.parseInt(value));
        }
        return new StringData(value);
    }
}
