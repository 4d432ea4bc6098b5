package org.aldevan.taro.scoring.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.scoring.model.FormQuestion;
import org.aldevan.taro.scoring.model.FormQuestion.Answer;
import org.aldevan.taro.scoring.model.FormQuestion.Index;
import org.aldevan.taro.scoring.model.Option;
import org.aldevan.taro.scoring.model.Question;
import org.aldevan.taro.scoring.model.ScoreValue;
import org.aldevan.taro.scoring.model.ScoringGroup;
import org.aldevan.taro.scoring.model.ScoringResult;
import org.javarosa.core.model.FormIndex;
import org.javarosa.form.api.FormEntryController;
import org.raltalor.collect.android.logic.FormController;

/**
 * Scores a filled form against scoring groups. A score value counts when the question name, the
 * option id and the section and question positions all match.
 */
public class ScoringLogic {

	/**
	 * Calculates score for every scoring group and returns the result.
	 * 
	 * @param scoringGroups - list of scoring groups.
	 * @param formQuestions - list of questions from the form.
	 * @return the list of scoring results.
	 */
	public List<ScoringResult> calculateScoreForSurvey(
			List<ScoringGroup> scoringGroups, List<FormQuestion> formQuestions) {
		
		final List<ScoringResult> results = new ArrayList<ScoringResult>();
		
		// For every scoring group....
		for (ScoringGroup scoringGroup : scoringGroups) {
			// The score restarts at zero for each group. Every group yields one result, even when
			// nothing matched.
			int score = 0;
			
			// Through every question...
			for (FormQuestion formQuestion : formQuestions) {
				
				// ....that has answers...
				if (formQuestion.hasAnswers()) {
					// Questions without answers add nothing. getScoreValues() must not be null, or
					// the inner loop throws.
					score += calculateScore(scoringGroup.getScoreValues(), formQuestion);
				}
			}
			
			results.add(new ScoringResult(scoringGroup.getCaption(), score, scoringGroup.isPPI(),
					scoringGroup.getCreatedDate()));
		}		
		
		// Sort the results.
		Collections.sort(results);		
		
		return results;
	}

	private int calculateScore(List<ScoreValue> scoreValues, FormQuestion formQuestion) {
		
		int score = 0;
		
		// Through every score value....
		for (ScoreValue scoreValue : scoreValues) {
			
			Option option = scoreValue.getOption();
			Question question = option.getQuestion();
			
			// If score value's question's name equals to form question's name..
			if (formQuestion.getQuestionName().equals(question.getQuestionName())) {
				
				score += sumScore(formQuestion, scoreValue, option, question);
			} 
		}
		
		return score;
	}

	private int sumScore(FormQuestion formQuestion, ScoreValue scoreValue,
			Option option, Question question) {		
		
		int score = 0;
		
		// Through every answer...
		for (Answer answer : formQuestion.getAnswers()) {
			
			final boolean answersAreEqual = validateAnswer(answer, option);
			final boolean indextAreEqual = validateIndexes(formQuestion.getIndex(), question);
			
			if (answersAreEqual && indextAreEqual) {
				// Each matching selected answer adds the value. If options "a" (2) and "b" (3) are
				// both selected and both scored, the question adds 5.
				score += scoreValue.getValue();
			}
		}
		
		return score;
	}

	private boolean validateAnswer(Answer answer, Option option) {
		
		// getOptionID() must not be null, or this throws.
		final boolean answersAreEqual = answer.getOptionID()
				.equals(option.getOptionID());
		
		return answersAreEqual;
	}
	
	private boolean validateIndexes(Index index, Question question) {
		
		// Both the section and the question position must match the form index; matching only one
		// of them adds nothing.
		final boolean sectionIndexesAreEqual = index.getSectionIndex() 
				== question.getSectionPosition();
		final boolean questionIndexAreEqual = index.getQuestionIndex() 
				== question.getPosition();
		
		return sectionIndexesAreEqual && questionIndexAreEqual;
	}

	/**
	 * Loads the list of questions and its answers from the form.
	 * @return the list of questions from the filled form.
	 */
	public List<FormQuestion> getQuestionList() {
		
		// Get the form controller.
		final FormController formController = Taro.getInstance().getFormController();
		// Stepping is done on the result of copy(), not on the controller held by Taro.
		final FormController formControllerToBeProcessed = formController.copy();
		final List<FormQuestion> questions = new ArrayList<FormQuestion>();
		
		// Go to the beginning of the form.
		formControllerToBeProcessed.jumpToIndex(FormIndex.createBeginningOfFormIndex());
		
		int event = 0;
		
		while((event = formControllerToBeProcessed.stepToNextEvent(true)) 
				!= FormEntryController.EVENT_END_OF_FORM) {
		
			// Check whether it's a question or not.
			if (event == FormEntryController.EVENT_QUESTION
				&& !formControllerToBeProcessed.getQuestionPrompt().isReadOnly()) {
				
				FormIndex index = formControllerToBeProcessed.getFormIndex();
				String question = formControllerToBeProcessed.getQuestionPrompt().getQuestion().getBind().getReference().toString();				
				// The name is the last path segment of the bind reference, e.g. "/data/grp/q1"
				// gives "q1".
				String questionName = question.substring(question.lastIndexOf('/') + 1);
		
				// Get the answers of the question.
				if (formControllerToBeProcessed.getQuestionPrompt().getAnswerValue() != null) {
					// The ids come from the display text split on ", ", e.g. "a, b" gives ["a",
					// "b"]. The names come from the answer text split on single spaces.
					String[] answersId = formControllerToBeProcessed.getQuestionPrompt().getAnswerValue().getDisplayText().split(", ");
					String[] answerNames = formControllerToBeProcessed.getQuestionPrompt().getAnswerText().split(" ");
					
					final List<Answer> answers = new ArrayList<FormQuestion.Answer>();
					
					// Ids and names are paired by position. If there are fewer names than ids,
					// this throws ArrayIndexOutOfBoundsException.
					for (int i = 0; i < answersId.length; i++) {
						
						answers.add(i, new Answer(answerNames[i], answersId[i]));
					}
					
					// Create an entry for the given result in memory
					questions.add(new FormQuestion(questionName, index, answers));
				} else {
					
					// Create question without answers.
					questions.add(new FormQuestion(questionName, index, null));
				}
			}	
		}
		
		return questions;		
	}
}
