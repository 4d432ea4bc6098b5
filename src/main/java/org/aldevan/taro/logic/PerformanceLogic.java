/*
 * Prepares the target and indicator lists shown on a two-tab performance screen and hands each
 * list to a fragment. The constructor reads the published job template ids, then starts one
 * background thread per list. getPerformanceFragment waits on the matching thread with join before
 * reading that list, which also makes the thread's write visible. It then records the requested
 * tab as active. After loading, targets tied to a job template that is not published are dropped.
 */
package org.aldevan.taro.logic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.aldevan.taro.activities.fragments.IndicatorPerformanceFragment;
import org.aldevan.taro.activities.fragments.PerformanceFragment;
import org.aldevan.taro.activities.fragments.TargetPerformanceFragment;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dao.PerformanceDao;
import org.aldevan.taro.dtos.performance.IndicatorDto;
import org.aldevan.taro.dtos.performance.TargetDto;

public class PerformanceLogic {

    private static final String TAG = PerformanceLogic.class.getSimpleName();

    private PerformanceDao mPerformanceDao;

    private List<TargetDto> mTargetDtoList;

    private List<IndicatorDto> mIndicatorDtoList;

    private List<String> mJobTemplateIdList;

    private Thread mTargetLoaderThread;

    private Thread mIndicatorLoaderThread;

    private PerformanceType mActiveTab;

    public PerformanceLogic() {
        mPerformanceDao = new PerformanceDao();

        // This must run before the target thread starts, because that thread reads
        // mJobTemplateIdList in removeUnnecessaryTargets.
        JobsDao jobsDao = new JobsDao();
        mJobTemplateIdList = jobsDao.getPublishedJobTemplatesIdList();

        mTargetLoaderThread = new Thread(new TargetLoaderRunnable());
        mTargetLoaderThread.start();

        mIndicatorLoaderThread = new Thread(new IndicatorLoaderRunnable());
        mIndicatorLoaderThread.start();

        mActiveTab = PerformanceType.TARGET;
    }

    /**
     * Removes, in place, every target whose job template id is set but absent from the published
     * list; targets with a null id are kept. For example, with published ids [A], targets with ids
     * A, B and null leave A and the null one. mTargetDtoList must already be loaded.
     */
    public void removeUnnecessaryTargets() {
        Iterator<TargetDto> iterator = mTargetDtoList.iterator();
        while (iterator.hasNext()) {
            TargetDto targetDto = iterator.next();
            if (targetDto.getJobTemplateId() != null) {
                if (!mJobTemplateIdList.contains(targetDto.getJobTemplateId())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * A null type makes the switch throw a NullPointerException. The default branch is reached
     * only by an enum constant that is not handled here.
     */
    public PerformanceFragment getPerformanceFragment(PerformanceType performanceType) {
        PerformanceFragment performanceFragment;
        switch (performanceType) {
            case TARGET:
                performanceFragment = getTargetFragment();
                mActiveTab = PerformanceType.TARGET;
                break;
            case INDICATOR:
                performanceFragment = getIndicatorFragment();
                mActiveTab = PerformanceType.INDICATOR;
                break;
            default:
                throw new IllegalStateException();
        }
        return performanceFragment;
    }

    /**
     * Starts on the target tab.
     */
    public PerformanceFragment getPerformanceFragment() {
        return getPerformanceFragment(PerformanceType.TARGET);
    }

    public PerformanceType getActiveTab() {
        return mActiveTab;
    }

    public void setActiveTab(PerformanceType activeTab) {
        mActiveTab = activeTab;
    }

    private TargetPerformanceFragment getTargetFragment() {
        // If the wait is interrupted, the exception is only logged. The fragment is then built
        // from whatever the list holds at that moment.
        if (mTargetLoaderThread.isAlive()) {
            Taro.getInstance().getTaroLogger().
                    logAction(TAG, "Loading target list in progress. Waiting for thread completion");
            try {
                mTargetLoaderThread.join();
            } catch (InterruptedException exc) {
                Taro.getInstance().getTaroLogger().logExceptionToLogCat(exc);
            }
        }
        // A null list is replaced by an empty ArrayList, so the fragment always receives a list.
        return TargetPerformanceFragment.newInstance(
                mTargetDtoList == null ? new ArrayList<TargetDto>() : mTargetDtoList);
    }

    private IndicatorPerformanceFragment getIndicatorFragment() {
        if (mIndicatorLoaderThread.isAlive()) {
            Taro.getInstance().getTaroLogger().
                    logAction(TAG, "Loading indicator list in progress. Waiting for thread completion");
            try {
                mIndicatorLoaderThread.join();
            } catch (InterruptedException exc) {
                Taro.getInstance().getTaroLogger().logExceptionToLogCat(exc);
            }
        }
        // Same rule as for targets: a null indicator list becomes an empty one.
        return IndicatorPerformanceFragment.newInstance(mIndicatorDtoList == null ?
                new ArrayList<IndicatorDto>() : mIndicatorDtoList);
    }

    /**
     * Runs on mTargetLoaderThread, so filtering finishes before the join in getTargetFragment
     * returns.
     */
    private final class TargetLoaderRunnable implements Runnable {
        @Override
        public void run() {
            mTargetDtoList = mPerformanceDao.loadTargetList();
            removeUnnecessaryTargets();
        }
    }

    private final class IndicatorLoaderRunnable implements Runnable {
        @Override
        public void run() {
            mIndicatorDtoList = mPerformanceDao.loadIndicatorList();
        }
    }

    public enum PerformanceType {
        TARGET,
        INDICATOR
    }
}
