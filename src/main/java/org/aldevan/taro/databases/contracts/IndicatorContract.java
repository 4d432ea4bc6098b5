/*
 * Column names for the two tables of indicatorPerformance.db, with no content URI. The names match
 * TargetContract's one for one, so both performance databases share their column names.
 */
package org.aldevan.taro.databases.contracts;

import android.provider.BaseColumns;

/**
 * Tables of indicatorPerformance.db: indicator and rank. A rank row belongs to the indicator whose targetName is in
 * its performanceName.
 */
public final class IndicatorContract {
    private IndicatorContract() {
    }

    /**
     * Inherits _ID and _COUNT from BaseColumns.
     */
    public static final class IndicatorColumns implements BaseColumns {
        /**
         * These five are the values AbstractPerformanceSQLiteHelper.bindTypeValues binds as
         * parameters 1 to 5, in this order.
         */
        public static final String TARGET_NAME = "targetName";
        public static final String TIME_PERIOD_END_TIME = "timePeriodEndTime";
        public static final String TIME_FRAME = "timeFrame";
        /**
         * Bound with bindLong, so it is stored as an integer.
         */
        public static final String RANK_POSITION = "rankPosition";
        public static final String JOB_TEMPLATE_ID = "jobTemplateId";

        private IndicatorColumns() {
        }
    }

    /**
     * Inherits _ID and _COUNT from BaseColumns.
     */
    public static final class RankColumns implements BaseColumns {
        public static final String PERFORMANCE_NAME = "performanceName";
        public static final String CONTACT_NAME = "contactName";
        public static final String TARGET_VALUE = "targetValue";
        public static final String ACTUAL_VALUE = "actualValue";
        public static final String RANK_NUMBER = "rankNumber";

        private RankColumns() {
        }
    }
}
