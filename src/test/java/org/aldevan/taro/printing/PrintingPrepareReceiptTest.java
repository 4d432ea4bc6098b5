/*
 * Runs PrepareReceiptTask, an asynchronous task, on a form answered through ScoredForm, and checks
 * the Receipt it hands to its callback.
 */
package org.aldevan.taro.printing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.aldevan.taro.forms.model.domain.SurveyVersionMetadata;
import org.aldevan.taro.printing.async.PrepareReceiptTask;
import org.aldevan.taro.printing.model.Receipt;
import org.aldevan.taro.printing.utils.DateTimeDisplay;
import org.aldevan.taro.scoring.ScoredForm;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.logic.FormController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrintingPrepareReceiptTest {

    @Test
    public void receiptHoldsTheAnswersMarkedForPrintTheScoresAndTheTime() throws Exception {
        Map<String, String> answers = new HashMap<>();
        answers.put("farmer_name", "Jane");
        answers.put("plot_count", "3");
        answers.put("crop", "coffee");
        // The controller is also registered on the Taro singleton, while the task itself is given
        // a copy of it.
        FormController formController = ScoredForm.answered(answers);
        Taro.getInstance().setFormController(formController);
        // Only farmer_name and crop are marked for print, so plot_count is left off the receipt;
        // crop's answer "coffee" is printed by its label.
        SurveyVersionMetadata metadata = new SurveyVersionMetadata("SV0001", Arrays.asList(
                new QuestionMetadata("QU0001", 0, 0, "farmer_name", true, null, null),
                new QuestionMetadata("QU0002", 0, 1, "plot_count", false, null, null),
                new QuestionMetadata("QU0003", 0, 2, "crop", true, null, "CS0001")));
        Context context = RuntimeEnvironment.getApplication();
        long time = new DateTime(2024, 5, 1, 14, 30).getMillis();

        final Receipt[] receipt = new Receipt[1];
        new PrepareReceiptTask(context, metadata, ScoredForm.storeScoringData(), time,
                results -> receipt[0] = (Receipt) results[0]).execute(formController.copy());
        // Waits up to 1000 times 10 ms, idling the main looper each round so that the task's
        // result callback, which is posted there, gets to run.
        for (int i = 0; i < 1000 && receipt[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The expected receipt: the printed answers, a blank line, the score line, another blank
        // line, and the time as formatted by DateTimeDisplay.
        assertEquals("Jane\nCoffee\n\nCash crop 10\n\n"
                + DateTimeDisplay.toReceiptDateTimeFormat(context, time), receipt[0].toString());
    }
}
