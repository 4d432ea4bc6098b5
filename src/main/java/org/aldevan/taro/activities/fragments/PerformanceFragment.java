/*
 * Shows a list of PerformanceDto objects in a ListView, with an empty-state view when there are
 * none. A subclass's newInstance stores the list through setPerformanceList before the fragment is
 * shown. onCreateView copies that list into PerformanceListAdapter, which fills each row with the
 * name, time frame, due-date text and a block of ranking lines.
 */
package org.aldevan.taro.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.dtos.performance.PerformanceDto;
import org.aldevan.taro.dtos.performance.RankDto;

/**
 * Lists performances, one row each: the name, the time frame with the time left until the due
 * date, and the ranking. The subclasses' newInstance hands in the list.
 */
public abstract class PerformanceFragment extends Fragment {

    /**
     * Held in the fragment, not in its arguments, because the DTOs can't go into a Bundle; a
     * fragment that the system re-creates shows an empty list.
     */
    private List<? extends PerformanceDto> mPerformanceList = new ArrayList<PerformanceDto>();

    /**
     * This has to be called before onCreateView, because the adapter copies the list there; a
     * later call doesn't change rows that are already shown.
     */
    protected void setPerformanceList(List<? extends PerformanceDto> performanceList) {
        mPerformanceList = performanceList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.performance_list, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.performanceList);
        // The empty view is shown whenever the adapter has no rows, which includes a fragment
        // re-created by the system.
        listView.setEmptyView(rootView.findViewById(R.id.noPerformanceText));
        listView.setAdapter(new PerformanceListAdapter(getActivity(), mPerformanceList));
        return rootView;
    }

    private static class PerformanceListAdapter extends ArrayAdapter<PerformanceDto> {

        PerformanceListAdapter(Context context, List<? extends PerformanceDto> performanceList) {
            // The copy turns the wildcard list into the List<PerformanceDto> that ArrayAdapter
            // needs, and it keeps the adapter's rows apart from the caller's list.
            super(context, R.layout.performance_list_row, new ArrayList<PerformanceDto>(performanceList));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused as it is, and every field below is set again, so no text
            // from an earlier item stays behind.
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.performance_list_row, parent, false);
            }
            PerformanceDto performance = getItem(position);

            ((TextView) row.findViewById(R.id.performanceName)).setText(performance.getName());
            ((TextView) row.findViewById(R.id.performanceTimeFrame)).setText(performance.getTimeFrame());
            // The DAO already turned the due date into the "N days left" text.
            ((TextView) row.findViewById(R.id.performanceTimeLeft)).setText(performance.getDueDate());

            // The ranks are joined with newlines and no trailing newline, each formatted by
            // rank_line from its number, performer, actual and target. Two ranks give two lines,
            // and an empty rank list gives empty text.
            StringBuilder ranks = new StringBuilder();
            for (RankDto rank : performance.getRankList()) {
                if (ranks.length() > 0) {
                    ranks.append('\n');
                }
                ranks.append(getContext().getString(R.string.rank_line, rank.getRankNumber(),
                        rank.getPerformer(), rank.getActual(), rank.getTarget()));
            }
            ((TextView) row.findViewById(R.id.performanceRanks)).setText(ranks.toString());

            return row;
        }
    }
}
