/*
 * Reads cached performance targets and indicators from the encrypted database into DTOs, and
 * writes fetched models back into it. Each load method opens one readable database and walks its
 * main cursor. For every row it builds a PerformanceDto and hands the same database to a per-row
 * rank builder, which runs a second query for that row's name to gather its RankDto list while the
 * outer cursor is still open. The target and indicator paths mirror each other; they differ only
 * in the helper they use and the DTO that wraps the shared PerformanceDto. The save methods pass
 * insertion to the helpers and log database failures rather than rethrowing them.
 */
package org.aldevan.taro.dao;

import android.database.Cursor;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.SQLhelpers.IndicatorSQLiteHelper;
import org.aldevan.taro.databases.SQLhelpers.TargetSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.dtos.performance.IndicatorDto;
import org.aldevan.taro.dtos.performance.PerformanceDto;
import org.aldevan.taro.dtos.performance.RankDto;
import org.aldevan.taro.dtos.performance.TargetDto;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.TaroSQLiteException;
import org.aldevan.taro.logic.DueDateLogic;
import org.aldevan.taro.model.performance.IndicatorModel;
import org.aldevan.taro.model.performance.TargetModel;

public class PerformanceDao {

    /**
     * Returns the value stored under the "performanceSync" preference key, or an empty string when
     * none has been stored; nothing in this class writes that key.
     */
    public String getLastPerformanceSync() {
        return Taro.getInstance().getTaroSharedPreferences().getString("performanceSync", "");
    }

    /**
     * Returns one TargetDto per row of the target cursor, in cursor order, and an empty list when
     * the cursor is null or has no rows.
     */
    public List<TargetDto> loadTargetList(){
        List<TargetDto> targetDtos = new ArrayList<TargetDto>();

        TargetSQLiteHelper targetSQLiteHelper = TaroDBOpenHelper.getInstance().getTargetSQLiteHelper();


        Cursor targetCursor = null;
        try {
            SQLiteDatabase database = targetSQLiteHelper.getReadableDatabase();
            targetCursor = targetSQLiteHelper.getTargetCursor(database);

            if (targetCursor!=null) {
                while (targetCursor.moveToNext()) {
                    try {
                        // A new TargetRankBuilder is made for each row but shares the open
                        // database, so each row's rank query runs while targetCursor is still
                        // being iterated.
                        targetDtos.add(buildTargetDto(targetCursor,new TargetRankBuilder(database, targetSQLiteHelper)));
                    }catch (ParseException e){
                        // The only call that can raise the checked ParseException is the due-date
                        // conversion in buildPerformanceDto. It is rethrown unchecked, which ends
                        // the loop and drops the rows already built, while finally still closes
                        // the cursor.
                        throw new TaroException(e);
                    }
                }
            }
        }finally {
            // The finally block releases the cursor even when a row fails to build; the cursor is
            // still null if getting the database or running the query threw.
            if (targetCursor != null)
                targetCursor.close();
        }
        return targetDtos;
    }

    /**
     * Same flow as loadTargetList, but over the indicator helper, wrapping each PerformanceDto in
     * an IndicatorDto.
     */
    public List<IndicatorDto> loadIndicatorList(){
        List<IndicatorDto> indicatorDtos = new ArrayList<IndicatorDto>();

        IndicatorSQLiteHelper indicatorSQLiteHelper = TaroDBOpenHelper.getInstance().getIndicatorSQLiteHelper();


        Cursor indicatorCursor = null;
        try {
            SQLiteDatabase database = indicatorSQLiteHelper.getReadableDatabase();
            indicatorCursor = indicatorSQLiteHelper.getIndicatorCursor(database);

            if (indicatorCursor!=null) {
                while (indicatorCursor.moveToNext()) {
                    try {
                        indicatorDtos.add(buildIndicatorDto(indicatorCursor,new IndicatorRankBuilder(database,indicatorSQLiteHelper)));
                    }catch (ParseException e){
                        throw new TaroException(e);
                    }
                }
            }
        }finally {
            if (indicatorCursor != null)
                indicatorCursor.close();
        }
        return indicatorDtos;
    }

    /**
     * Inserts the models through the helper; a TaroSQLiteException is logged and swallowed, so
     * callers get no signal that the write failed.
     */
    public void saveTargets(List<TargetModel> targetModelList) {
        TargetSQLiteHelper targetSQLiteHelper = TaroDBOpenHelper.getInstance().getTargetSQLiteHelper();
        try {
            SQLiteDatabase sqLiteDatabase = targetSQLiteHelper.getWritableDatabase();

            targetSQLiteHelper.insertItems(sqLiteDatabase, targetModelList);

        }catch (TaroSQLiteException ex){
            Taro.getInstance().getTaroLogger().logAction(ex.getMessage());
        }
    }

    /**
     * Same as saveTargets for indicators: failures are only logged.
     */
    public void saveIndicators(List<IndicatorModel> indicatorModelList) {
        IndicatorSQLiteHelper indicatorSQLiteHelper = TaroDBOpenHelper.getInstance().getIndicatorSQLiteHelper();
        try {
            SQLiteDatabase sqLiteDatabase = indicatorSQLiteHelper.getWritableDatabase();

            indicatorSQLiteHelper.insertItems(sqLiteDatabase, indicatorModelList);
        }catch (TaroSQLiteException ex){
            Taro.getInstance().getTaroLogger().logAction(ex.getMessage());
        }
    }

    private TargetDto buildTargetDto(Cursor cursor, TargetRankBuilder rankBuilder) throws ParseException{
        // Column indexes are looked up by name for every row; Cursor.getColumnIndex yields -1 for
        // a column the query did not return.
        return new TargetDto(buildPerformanceDto(cursor,cursor.getColumnIndex("targetName"),cursor.getColumnIndex("timePeriodEndTime"),
                cursor.getColumnIndex("timeFrame"),cursor.getColumnIndex("rankPosition"),cursor.getColumnIndex("jobTemplateId"),rankBuilder));
    }

    private IndicatorDto buildIndicatorDto(Cursor cursor, IndicatorRankBuilder rankBuilder) throws ParseException{
        // Reads the same column names as target rows, including "targetName", so the indicator
        // cursor must expose them under these names.
        return new IndicatorDto(buildPerformanceDto(cursor,cursor.getColumnIndex("targetName"),cursor.getColumnIndex("timePeriodEndTime"),
                cursor.getColumnIndex("timeFrame"),cursor.getColumnIndex("rankPosition"),cursor.getColumnIndex("jobTemplateId"),rankBuilder));
    }

    /**
     * Reads one row's fields at the given indexes, asks the rank builder for ranks keyed by the
     * row's name value, and stores the end-time string in the form DueDateLogic's toString gives
     * it.
     */
    private PerformanceDto buildPerformanceDto(Cursor cursor, int targetNameColumnIndex, int timePeriodEndColumnIndex,
                                               int timeFrameColumnIndex, int rankPositionColumnIndex, int jobTemplateIdColumnIndex,
                                               RankBuilder rankBuilder) throws ParseException{
        String name = cursor.getString(targetNameColumnIndex);
        String dueDate = cursor.getString(timePeriodEndColumnIndex);
        String timeFrame = cursor.getString(timeFrameColumnIndex);
        int rankPosition = cursor.getInt(rankPositionColumnIndex);
        String jobTemplateId = cursor.getString(jobTemplateIdColumnIndex);

        // The name is the only value passed to the rank lookup, so it is the sole link between a
        // performance row and its ranks.
        List<RankDto> rankDtoList = rankBuilder.getRankList(name);

        return new PerformanceDto(name, new DueDateLogic(dueDate).toString(), timeFrame, rankPosition, jobTemplateId, rankDtoList);
    }

    /**
     * Subclasses supply the per-table rank query; buildRankDto is the shared mapping of one rank
     * cursor row to a RankDto.
     */
    abstract class RankBuilder{
        public abstract List<RankDto> getRankList(String performanceName);

        public RankDto buildRankDto(Cursor cursor, int contactNameColumnIndex, int targetValueColumnIndex, int actualValueColumnIndex, int rankNumberColumnIndex){
            String performerName = cursor.getString(contactNameColumnIndex);
            int targetValue = cursor.getInt(targetValueColumnIndex);
            int actualValue = cursor.getInt(actualValueColumnIndex);
            int rankNumber = cursor.getInt(rankNumberColumnIndex);
            return new RankDto(performerName, targetValue, actualValue, rankNumber);
        }
    }

    /**
     * Holds the database and helper of the enclosing load call; it never closes the database,
     * which stays owned by the caller.
     */
    class TargetRankBuilder extends RankBuilder {
        private SQLiteDatabase database;
        private TargetSQLiteHelper helper;

        TargetRankBuilder(SQLiteDatabase sqLiteDatabase, TargetSQLiteHelper targetSQLiteHelper) {
            this.database = sqLiteDatabase;
            this.helper = targetSQLiteHelper;
        }

        @Override
        public List<RankDto> getRankList(String performanceName) {
            List<RankDto> rankDtoList = new ArrayList<RankDto>();
            Cursor rankCursor = null;
            try {
                // Collects every row of the rank cursor for the given name in cursor order. A null
                // cursor gives an empty list, and finally closes the cursor even if mapping a row
                // throws.
                rankCursor = helper.getRankCursor(database, performanceName);

                if (rankCursor!=null) {
                    while (rankCursor.moveToNext()) {
                        rankDtoList.add(buildRankDto(rankCursor, rankCursor.getColumnIndex("contactName"), rankCursor.getColumnIndex("targetValue"),
                                rankCursor.getColumnIndex("actualValue"), rankCursor.getColumnIndex("rankNumber")));

                    }
                }
            }finally {
                if (rankCursor != null)
                    rankCursor.close();
            }
            return rankDtoList;
        }
    }

    /**
     * Indicator counterpart of TargetRankBuilder with identical column names; it differs only in
     * the helper whose getRankCursor it calls.
     */
    class IndicatorRankBuilder extends RankBuilder{
        private final SQLiteDatabase database;
        private final IndicatorSQLiteHelper helper;

        IndicatorRankBuilder(SQLiteDatabase sqLiteDatabase, IndicatorSQLiteHelper indicatorSQLiteHelper) {
            this.database = sqLiteDatabase;
            this.helper = indicatorSQLiteHelper;
        }

        @Override
        public List<RankDto> getRankList(String performanceName) {
            List<RankDto> rankDtoList = new ArrayList<RankDto>();
            Cursor rankCursor = null;
            try {
                rankCursor = helper.getRankCursor(database, performanceName);

                if (rankCursor!=null) {
                    while (rankCursor.moveToNext()) {
                        rankDtoList.add(buildRankDto(rankCursor, rankCursor.getColumnIndex("contactName"), rankCursor.getColumnIndex("targetValue"),
                                rankCursor.getColumnIndex("actualValue"), rankCursor.getColumnIndex("rankNumber")));

                    }
                }
            }finally {
                if (rankCursor != null)
                    rankCursor.close();
            }
            return rankDtoList;
        }
    }
}
