/*
 * Checks answered questions against per-question regex rules and stops at the first failure,
 * reporting its form index. The instance validate looks up, for each answer, the metadata entry
 * that has a validation and the same name, skips questions that appear in the mapping, and calls
 * the static validate. The static validate fails a required question left blank, passes an
 * optional blank, and otherwise searches the answer text with the rule's regex, turning
 * JavaScript-style flags into Pattern flags. Result pairs a success flag with the failing index.
 */
package org.aldevan.taro.forms.logic;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.aldevan.taro.application.logs.StubLogger;
import org.aldevan.taro.dtos.MappingDto;
import org.aldevan.taro.forms.model.FormQuestionAnswer;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.aldevan.taro.forms.model.domain.QuestionValidation;
import org.syterio.taro.commons.application.logs.Logger;
import org.javarosa.core.model.FormIndex;

public class ResponseValidator {

    private static final String TAG = ResponseValidator.class.getSimpleName();

    private final Logger mLogger;
    private final List<QuestionMetadata> mQuestionsMetadata;
    private final List<MappingDto> mQuestionsMapping;

    public ResponseValidator(List<QuestionMetadata> questionsMetadata, List<MappingDto> questionsMapping, Logger taroLogger) {
        mQuestionsMetadata = questionsMetadata;
        // A null mapping becomes an empty list so the any-check below needs no null test.
        mQuestionsMapping = questionsMapping == null ? Collections.<MappingDto>emptyList() : questionsMapping;
        mLogger = taroLogger;
    }

    public ResponseValidator(List<QuestionMetadata> questionsMetadata) {
        this(questionsMetadata, null, new StubLogger());
    }

    public ResponseValidator(List<QuestionMetadata> questionsMetadata, List<MappingDto> questionsMapping) {
        this(questionsMetadata, questionsMapping, new StubLogger());
    }

    public Result validate(final List<FormQuestionAnswer> answers) {
        Result result = Result.forSuccess();

        try {
            // ignore all questions with mapping here as later
            // (during processing of mapping) we will pick something that
            // we like from the mapped records

            // due to this fact, it's safe to not validate such questions

            for (final FormQuestionAnswer question : answers) {
                // Passing null as the default makes find return null instead of throwing when no
                // metadata entry has both a validation and this name; the first match wins.
                final QuestionMetadata questionMetadataForGivenQuestion = Iterables.find(mQuestionsMetadata, new Predicate<QuestionMetadata>() {
                    @Override
                    public boolean apply(QuestionMetadata input) {
                        return input.hasValidation() && input.getName().equals(question.getQuestionName());
                    }
                }, null);

                // Mapped questions are skipped because a value is picked later from the mapped
                // records.
                final boolean questionHasMapping = Iterables.any(mQuestionsMapping, new Predicate<MappingDto>() {
                    @Override
                    public boolean apply(MappingDto input) {
                        return input.getQuestion() != null && input.getQuestion().equals(question.getQuestionName());
                    }
                });

                // Questions without validation metadata, or with a mapping, keep the current
                // result, which is success here since any failure has already broken the loop.
                if (questionMetadataForGivenQuestion != null && !questionHasMapping) {
                    result = validate(question, questionMetadataForGivenQuestion.getValidation(), mLogger);
                }

                if (result.failure()) {
                    break;
                }
            }
        } catch (RuntimeException e) {
            // Only the exception message is logged, and the result built so far is returned; since
            // a failure breaks the loop at once, that result is success.
            mLogger.logAction(TAG, "Something went wrong during validating answers. Exception: " + e.getMessage());
        }

        return result;
    }

    public static Result validate(FormQuestionAnswer question, QuestionValidation validation) {
        return validate(question, validation, new StubLogger());
    }

    public static Result validate(FormQuestionAnswer question, QuestionValidation validation, Logger logger) {
        Result result = Result.forSuccess();
        final FormQuestionAnswer.Answer answer = question.getAnswer();
        final boolean required = question.isRequired();
        boolean continueValidation = true;

        // if question is not mandatory and user didn't provide an answer - give him a break

        if (answer == null || answer.getText() == null || answer.getText().isEmpty()) {
            if (required) {
                result = Result.forFailure(question.getFormIndex());
            }
            continueValidation = false;
        }

        final String validationRegex = validation.getRegex();
        final String validationFlags = validation.getFlags();
        final int flagsBitmask = convertJavascriptRegexFlagsIntoBitmask(validationFlags);

        if (continueValidation) {
            logger.logAction(TAG, "Validating question " + question.getQuestionName() + " against following regex: " + validationRegex);
            final Pattern validationPattern = Pattern.compile(validationRegex, flagsBitmask);

            // find, not matches, so the regex only has to occur somewhere in the text unless it is
            // anchored, e.g. "\d+" accepts "abc1".
            if (!validationPattern.matcher(answer.getText()).find()) {
                result = Result.forFailure(question.getFormIndex());
                logger.logAction(TAG, "Validation of question " + question.getQuestionName() + " failed.");
            }
        }

        return result;
    }

    /**
     * Repeated flags collapse in the set and letters other than i and m, such as g, add nothing;
     * e.g. "gim" gives CASE_INSENSITIVE | UNICODE_CASE | MULTILINE.
     */
    private static int convertJavascriptRegexFlagsIntoBitmask(String flags) {
        int flagsBitmask = 0;
        final Set<Character> flagsSet = new HashSet<>();

        // make sure that we have only unique flags set
        for (Character flag : flags.toCharArray()) {
            flagsSet.add(flag);
        }

        for (Character flag : flagsSet) {
            switch (flag) {
                // JavaScript 'i' flag maps to unicode-aware case insensitive matching
                case 'i':
                    flagsBitmask |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
                    break;
                // JavaScript 'm' flag maps to multi line matching
                case 'm':
                    flagsBitmask |= Pattern.MULTILINE;
                    break;
            }
        }

        return flagsBitmask;
    }

    /**
     * Immutable outcome of a check; the form index is null for success and points at the failing
     * question otherwise.
     */
    public static final class Result {

        private final boolean mSuccess;
        private final FormIndex mFormIndex;

        public static Result forSuccess() {
            return new Result(true, null);
        }

        public static Result forFailure(FormIndex formIndex) {
            return new Result(false, formIndex);
        }

        private Result(boolean success, FormIndex formIndex) {
            mSuccess = success;
            mFormIndex = formIndex;
        }

        public boolean failure() {
            return !mSuccess;
        }

        public boolean success() {
            return mSuccess;
        }

        public FormIndex getFormIndex() {
            return mFormIndex;
        }
    }
}
