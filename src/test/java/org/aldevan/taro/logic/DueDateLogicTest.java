/*
 * Checks that DueDateLogic turns a yyyy-MM-dd due date into text that counts the days left.
 */
package org.aldevan.taro.logic;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DueDateLogicTest {

    @Test
    public void aDueDateThreeDaysAheadReadsAsThreeDaysLeft() throws Exception {
        // The due date is today's calendar date plus three days, formatted in the default locale,
        // so the result is the same on any run date.
        Calendar dueDay = Calendar.getInstance();
        dueDay.add(Calendar.DAY_OF_MONTH, 3);
        String dueDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(dueDay.getTime());

        assertEquals("3 days left", new DueDateLogic(dueDate).toString());
    }
}
