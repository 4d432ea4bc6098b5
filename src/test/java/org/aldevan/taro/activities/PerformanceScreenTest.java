/*
 * Stores what a sync would store, a published job plus targets and indicators parsed from a JSON
 * response, then opens PerformanceActivity and checks both tabs. The targets tab starts out
 * selected, which shows as disabled. Clicking the indicators tab refills the same list once the
 * main looper runs. Rows are bound straight from the list's adapter, and text reads one view's
 * string by id.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import org.aldevan.taro.R;
import org.aldevan.taro.dao.PerformanceDao;
import org.aldevan.taro.dao.SyncedData;
import org.aldevan.taro.model.responses.PerformanceGetResponse;
import org.aldevan.taro.utilities.JsonUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PerformanceScreenTest {

    @Test
    public void afterASyncTheTabsListTheStoredTargetsAndIndicatorsWithTheirRanks() {
        // What a sync stores: the published jobs, then the targets and indicators.
        SyncedData.saveJobs("[{id:'J1', name:'Visit', status:'Published', taskTemplates:[]}]");
        // The second target refers to job J9, which is never saved, and the targets list is
        // expected to hold only the J1 target. The J1 ranks are given rank 2 first, while the
        // assertion expects rank 1 first, so the screen must order them by rankNumber.
        PerformanceGetResponse response = JsonUtils.getObj("{targets:["
                + "{targetName:'Visits', timePeriodEndTime:'2030-12-31', timeFrame:'Monthly', rankPosition:2, jobTemplateId:'J1',"
                + " ranks:[{contactName:'Ana', targetValue:10, actualValue:7, rankNumber:2},"
                + " {contactName:'Ben', targetValue:10, actualValue:9, rankNumber:1}]},"
                + "{targetName:'Unpublished job', timePeriodEndTime:'2030-12-31', timeFrame:'Monthly', rankPosition:1,"
                + " jobTemplateId:'J9', ranks:[]}],"
                + " indicators:[{targetName:'Surveys', timePeriodEndTime:'2030-12-31', timeFrame:'Weekly', rankPosition:1,"
                + " ranks:[{contactName:'Ana', targetValue:5, actualValue:5, rankNumber:1}]}]}", PerformanceGetResponse.class);
        // Both lists are saved before the activity is built, so its first load already finds them.
        new PerformanceDao().saveTargets(response.getTargets());
        new PerformanceDao().saveIndicators(response.getIndicators());

        PerformanceActivity activity = Robolectric.setupActivity(PerformanceActivity.class);

        // The tab in use is disabled, so a disabled targets tab shows that targets are the list in
        // view.
        assertFalse(activity.findViewById(R.id.targetsTab).isEnabled());
        ListView targets = (ListView) activity.findViewById(R.id.performanceList);
        assertEquals(1, targets.getAdapter().getCount());
        View visits = row(targets, 0);
        assertEquals("Visits", text(visits, R.id.performanceName));
        assertEquals("Monthly", text(visits, R.id.performanceTimeFrame));
        // The end time lies years ahead and the day count depends on today's date, so only the
        // suffix is checked.
        assertTrue(text(visits, R.id.performanceTimeLeft).endsWith(" days left"));
        // Each rank prints as "rankNumber. contactName: actualValue of targetValue", one per line,
        // lowest rank number first.
        assertEquals("1. Ben: 9 of 10\n2. Ana: 7 of 10", text(visits, R.id.performanceRanks));

        activity.findViewById(R.id.indicatorsTab).performClick();
        // The tab switch posts its work, so the looper is idled before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.findViewById(R.id.indicatorsTab).isEnabled());
        // The same list view serves both tabs; its adapter now holds the indicators.
        ListView indicators = (ListView) activity.findViewById(R.id.performanceList);
        assertEquals(1, indicators.getAdapter().getCount());
        View surveys = row(indicators, 0);
        assertEquals("Surveys", text(surveys, R.id.performanceName));
        assertEquals("Weekly", text(surveys, R.id.performanceTimeFrame));
        assertEquals("1. Ana: 5 of 5", text(surveys, R.id.performanceRanks));
    }

    private static View row(ListView listView, int position) {
        ListAdapter adapter = listView.getAdapter();
        // Passing null as convertView makes the adapter inflate a new row.
        return adapter.getView(position, null, listView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
