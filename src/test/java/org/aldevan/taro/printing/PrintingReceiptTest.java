/*
 * Tests ReceiptLogic directly under fixed time zones: which answers go on a receipt and how they
 * are rendered, how score lines are formatted, and how Receipt.toString lays them out.
 */
package org.aldevan.taro.printing;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.aldevan.taro.forms.model.FormQuestionAnswer;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.aldevan.taro.printing.logic.ReceiptLogic;
import org.aldevan.taro.printing.model.Receipt;
import org.aldevan.taro.printing.utils.DateTimeDisplay;
import org.aldevan.taro.scoring.model.ScoringResult;
import org.javarosa.core.model.Constants;
import org.javarosa.core.model.data.DateData;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.IntegerData;
import org.javarosa.core.model.data.SelectOneData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.core.model.data.helper.Selection;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrintingReceiptTest {

    /**
     * Wraps a value and its display text in a FormQuestionAnswer; a null value gives a null
     * answer, which stands for an unanswered question.
     */
    private static FormQuestionAnswer answer(String name, int type, Object value, String text) {
        FormQuestionAnswer.Answer answer = null;
        if (value != null) {
            answer = new FormQuestionAnswer.Answer((IAnswerData) value, text);
        }
        return new FormQuestionAnswer(name, answer, type, false, null);
    }

    /**
     * Question metadata keyed by name with the given print flag; the id is derived from the name,
     * and both positions are 0.
     */
    private static QuestionMetadata metadata(String name, boolean print) {
        return new QuestionMetadata("id_" + name, 0, 0, name, print, null, null);
    }

    private final TimeZone mTimeZone = TimeZone.getDefault();
    private final DateTimeZone mDateTimeZone = DateTimeZone.getDefault();

    @After
    public void restoreTimeZones() {
        TimeZone.setDefault(mTimeZone);
        DateTimeZone.setDefault(mDateTimeZone);
    }

    @Test
    public void receiptHoldsTheAnswersMarkedForPrintTheScoresAndTheTime() {
        // Both the JDK and the Joda default zones are set to UTC, so date and time formatting does
        // not depend on the machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DateTimeZone.setDefault(DateTimeZone.UTC);
        Context context = RuntimeEnvironment.getApplication();
        DateTime visit = new DateTime(2024, 5, 1, 0, 0, DateTimeZone.UTC);

        // Five answers: text, integer, a choice with its label, a date with no display text, and
        // an unanswered text question.
        List<FormQuestionAnswer> answers = Arrays.asList(
                answer("farmer_name", Constants.DATATYPE_TEXT, new StringData("Jane"), "Jane"),
                answer("plot_count", Constants.DATATYPE_INTEGER, new IntegerData(3), "3"),
                answer("crop", Constants.DATATYPE_CHOICE, new SelectOneData(new Selection("coffee")), "Coffee"),
                answer("visit_date", Constants.DATATYPE_DATE, new DateData(visit.toDate()), null),
                answer("remarks", Constants.DATATYPE_TEXT, null, null));
        List<QuestionMetadata> questionsMetadata = Arrays.asList(metadata("farmer_name", true),
                metadata("plot_count", false), metadata("crop", true), metadata("visit_date", true),
                metadata("remarks", true));

        ReceiptLogic receiptLogic = new ReceiptLogic(context, answers, questionsMetadata);
        List<String> printed = receiptLogic.getAnswersForReceipt();
        List<String> scores = receiptLogic.convertScoringResultsToReceiptFormat(
                Collections.singletonList(new ScoringResult("Cash crop", 10, false, "2024-05-01")));
        long time = new DateTime(2024, 5, 1, 14, 30, DateTimeZone.UTC).getMillis();
        Receipt receipt = new Receipt(DateTimeDisplay.toReceiptDateTimeFormat(context, time),
                printed, scores);

        // plot_count is dropped because it is not marked for print, and remarks is dropped because
        // it has no answer. The choice prints its label, and the date is printed in short numeric
        // form.
        assertEquals(Arrays.asList("Jane", "Coffee", "5/1/24"), printed);
        assertEquals(Collections.singletonList("Cash crop 10"), scores);
        // The receipt joins the answer lines with line feeds, then adds a blank line, the score
        // lines, another blank line and the time stamp.
        assertEquals("Jane\nCoffee\n5/1/24\n\nCash crop 10\n\n5/1/24 2:30 PM", receipt.toString());
    }
}
