package org.aldevan.taro.activities;

import android.os.Bundle;
import android.view.View;

import org.aldevan.taro.R;
import org.aldevan.taro.logic.PerformanceLogic;
import org.aldevan.taro.logic.PerformanceLogic.PerformanceType;

/**
 * The performance screen: the stored targets and indicators in two tabs, opened from the
 * dashboard. The tab buttons swap in {@link PerformanceLogic}'s fragments; the active tab's button
 * is disabled.
 */
public class PerformanceActivity extends TaroActivity {

    private PerformanceLogic mPerformanceLogic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.performance_view);

        // Starts loading both lists at once.
        mPerformanceLogic = new PerformanceLogic();
        showTab(mPerformanceLogic.getActiveTab());
    }

    public void onTargets(View view) {
        showTab(PerformanceType.TARGET);
    }

    public void onIndicators(View view) {
        showTab(PerformanceType.INDICATOR);
    }

    private void showTab(PerformanceType performanceType) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.performanceContainer, mPerformanceLogic.getPerformanceFragment(performanceType))
                .commit();
        findViewById(R.id.targetsTab).setEnabled(performanceType != PerformanceType.TARGET);
        findViewById(R.id.indicatorsTab).setEnabled(performanceType != PerformanceType.INDICATOR);
    }
}
