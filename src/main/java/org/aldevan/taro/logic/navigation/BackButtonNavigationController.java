/*
 * Snapshots a question screen's answers when it is entered and compares them with its answers when
 * it is left, latching a changed flag that only setAnswersChangedFlag clears.
 * shouldDisplayOnQuitTaskDialog then combines that flag with the saved-job state and the task
 * position.
 */
package org.aldevan.taro.logic.navigation;

import android.view.View;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.IAnswerData;
import org.raltalor.collect.android.views.ODKView;

/**
 * Tells whether leaving a task's form with Back must ask what to do with it: it remembers the
 * answers a screen showed when it was entered and notes a change when the screen is left with
 * other answers.
 */
public class BackButtonNavigationController implements Serializable {

    /**
     * Phases of storeAnswerData.
     */
    public static final int ENTERING_SCREEN = 1;
    public static final int LEAVING_SCREEN = 2;

    private static final int FIRST_TASK_POSITION = 1;

    /**
     * Starts empty, so leaving a question screen before any entering call counts as a change once
     * its answer map has any entry.
     */
    private HashMap<String, String> mEnteredAnswers = new HashMap<String, String>();
    private boolean mAnswersChanged;

    /**
     * @param view  the screen; only a question screen (ODKView) has answers
     * @param phase ENTERING_SCREEN (1) or LEAVING_SCREEN (2)
     */
    public void storeAnswerData(View view, int phase) {
        HashMap<String, String> answers = getAnswers(view);
        if (phase == ENTERING_SCREEN) {
            mEnteredAnswers = answers;
        } else if (phase == LEAVING_SCREEN && !answers.equals(mEnteredAnswers)) {
            mAnswersChanged = true;
        }
    }

    /**
     * True when the job holds something to keep: answers were changed, the job was saved before,
     * or it is past its first task (positions start at 1).
     */
    public boolean shouldDisplayOnQuitTaskDialog(boolean savedJob, int taskPosition) {
        // Example: an unsaved job with unchanged answers asks at task position 2 but not at
        // position 1.
        return mAnswersChanged || savedJob || taskPosition > FIRST_TASK_POSITION;
    }

    public void setAnswersChangedFlag(boolean answersChanged) {
        mAnswersChanged = answersChanged;
    }

    private static HashMap<String, String> getAnswers(View view) {
        HashMap<String, String> answers = new HashMap<String, String>();
        if (view instanceof ODKView) {
            for (Map.Entry<FormIndex, IAnswerData> answer : ((ODKView) view).getAnswers().entrySet()) {
                // Keys are the question indexes as text and values the display text, null for an
                // unanswered question, so both answering and clearing a question change the map.
                answers.put(answer.getKey().toString(),
                        answer.getValue() == null ? null : answer.getValue().getDisplayText());
            }
        }
        return answers;
    }
}
