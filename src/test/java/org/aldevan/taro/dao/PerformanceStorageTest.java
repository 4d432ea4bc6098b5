/*
 * Parses performance JSON into a PerformanceGetResponse, saves its targets and indicators through
 * PerformanceDao, and reads them back. The first test checks the fields and rank order. The second
 * checks that a save rejected for a rank without contactName does not affect the next, complete
 * save.
 */
package org.aldevan.taro.dao;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.aldevan.taro.dtos.performance.IndicatorDto;
import org.aldevan.taro.dtos.performance.RankDto;
import org.aldevan.taro.dtos.performance.TargetDto;
import org.aldevan.taro.model.responses.PerformanceGetResponse;
import org.aldevan.taro.utilities.JsonUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Performance targets and indicators with their ranks, as the sync saves them.
 */
@RunWith(RobolectricTestRunner.class)
public class PerformanceStorageTest {

    /**
     * The ranks are listed out of order (2, 1, 10) and spliced into both a target and an
     * indicator. Read-back order Ben, Ana, Cy shows they are sorted by rankNumber as a number:
     * sorted as text, "10" would come before "2".
     */
    private static final String RANKS = "ranks:[{contactName:'Ana', targetValue:10, actualValue:7, rankNumber:2},"
            + " {contactName:'Ben', targetValue:10, actualValue:9, rankNumber:1},"
            + " {contactName:'Cy', targetValue:10, actualValue:1, rankNumber:10}]";

    @Test
    public void targetsAndIndicatorsAreReadBackWithRanksInRankOrder() {
        PerformanceGetResponse response = JsonUtils.getObj("{targets:[{targetName:'Visits', timePeriodEndTime:'2030-12-31',"
                + " timeFrame:'Monthly', rankPosition:2, jobTemplateId:'J1', " + RANKS + "}],"
                + " indicators:[{targetName:'Surveys', timePeriodEndTime:'2030-12-31', timeFrame:'Weekly', rankPosition:1, "
                + RANKS + "}]}", PerformanceGetResponse.class);
        PerformanceDao dao = new PerformanceDao();
        dao.saveTargets(response.getTargets());
        dao.saveIndicators(response.getIndicators());

        List<TargetDto> targets = dao.loadTargetList();
        assertEquals(1, targets.size());
        TargetDto visits = targets.get(0);
        assertEquals("Visits", visits.getName());
        assertEquals("Monthly", visits.getTimeFrame());
        assertEquals(2, visits.getRankPosition());
        assertEquals("J1", visits.getJobTemplateId());
        List<RankDto> ranks = visits.getRankList();
        assertEquals(3, ranks.size());
        // Ben has rankNumber 1, so he comes first, with actual 9 against target 10.
        assertEquals("Ben", ranks.get(0).getPerformer());
        assertEquals(9, ranks.get(0).getActual());
        assertEquals(10, ranks.get(0).getTarget());
        assertEquals("Ana", ranks.get(1).getPerformer());
        assertEquals("Cy", ranks.get(2).getPerformer());

        List<IndicatorDto> indicators = dao.loadIndicatorList();
        assertEquals(1, indicators.size());
        assertEquals("Surveys", indicators.get(0).getName());
        assertEquals(3, indicators.get(0).getRankList().size());
    }

    @Test
    public void aRankWithoutAContactDoesNotSpoilTheNextSave() {
        // This rank has no contactName, unlike the ones in RANKS.
        String unnamedRank = "ranks:[{targetValue:10, actualValue:7, rankNumber:1}]";
        PerformanceDao dao = new PerformanceDao();
        PerformanceGetResponse unnamed = performances(unnamedRank);
        // An IllegalArgumentException is caught and ignored, so the test passes whether or not the
        // save throws. What matters is the state left afterwards.
        try {
            dao.saveTargets(unnamed.getTargets());
        } catch (IllegalArgumentException expected) {
        }
        try {
            dao.saveIndicators(unnamed.getIndicators());
        } catch (IllegalArgumentException expected) {
        }

        // Exactly three ranks must come back for both the target and the indicator. A rank left
        // over from the failed save would make four.
        PerformanceGetResponse response = performances(RANKS);
        dao.saveTargets(response.getTargets());
        dao.saveIndicators(response.getIndicators());

        assertEquals(3, dao.loadTargetList().get(0).getRankList().size());
        assertEquals(3, dao.loadIndicatorList().get(0).getRankList().size());
    }

    /**
     * Builds a response with the Visits target and the Surveys indicator, both using the same
     * ranks fragment.
     */
    private static PerformanceGetResponse performances(String ranks) {
        return JsonUtils.getObj("{targets:[{targetName:'Visits', timePeriodEndTime:'2030-12-31', timeFrame:'Monthly',"
                + " rankPosition:2, " + ranks + "}], indicators:[{targetName:'Surveys', timePeriodEndTime:'2030-12-31',"
                + " timeFrame:'Weekly', rankPosition:1, " + ranks + "}]}", PerformanceGetResponse.class);
    }
}
