package org.aldevan.taro.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.dao.FormsDao;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.TaroListViewItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.forms.dao.FormsMetadataDAO;
import org.raltalor.collect.android.application.Collect;

public class JobListAdapter extends TaroAdapter {

	public JobListAdapter(Context context, int resourceId, List<? extends TaroListViewItemDto> objects) {
		super(context, resourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // Recycled rows keep the previous job's warning, count and background, so the style is
	    // reset before the annotations are applied.
	    View row = super.getView(position, convertView, parent);
	    row = setJobRowStyleToDefault(row);
	    JobItemDto jobItem = (JobItemDto) mItems.get(position);
	    addJobListAnnotationIfAny(row, jobItem);
	    
	    if (mItems.get(position).isSelected()) {
	    	row.setBackgroundColor(mContext.getResources().getColor(R.color.aldevanBlueSelection));
	    }
	    
	    return row;
	}
	
	public void select(int position) {
		mItems.get(position).setSelected(true);
		notifyDataSetChanged();
	}
	
	/**
	 * Does not refresh the list; views show the change only after the next notifyDataSetChanged.
	 */
	public void unselectAll() {
		for (TaroListViewItemDto dto : mItems) {
			dto.setSelected(false);
		}
	}
	
	/**
	 * Shows a warning icon if the job has missing forms or cascading select files.
	 * Otherwise shows the number of saved jobs, if there are any.
	 * 
	 * @param row the current row item
	 * @param jobItem the current job
	 */
	private void addJobListAnnotationIfAny(View row, JobItemDto jobItem) {
		TextView numberOfJobs = (TextView) row.findViewById(R.id.jobsNumber);
		ImageView warningIcon = (ImageView) row.findViewById(R.id.imageWarning);
		
		// Queried on every bind of the row.
		int count = new JobAndTaskActivitiesDao().getNumberOfSavedJobs(jobItem);
		
		// A warning takes precedence over the saved-jobs count; a count of zero leaves the number
		// hidden.
		if (hasJobCorruptedFormsOrCascadingSelectFiles(jobItem)) {  
			warningIcon.setVisibility(View.VISIBLE);
		} else if (count != 0) {
			numberOfJobs.setText(String.valueOf(count));
			numberOfJobs.setVisibility(View.VISIBLE);
		}
    }
	
	/**
	 * Checks if any task of the job that collects data uses a form which doesn't exist
	 * or whose cascading select files are missing.
	 * @param jobItem The job item.
	 * @return True if any of the forms used in this job is corrupted. False if there aren't any corrupted form.
	 */
	private boolean hasJobCorruptedFormsOrCascadingSelectFiles (JobItemDto jobItem) {
		boolean formCorrupted = false;
		List<TaskItemDto> taskList = new TasksDao().getTasksList(jobItem);
		FormsDao formsDao;
		// For each task, check if the associated form exist and is not corrupted.
		for (TaskItemDto taskItem : taskList) {
			// Only tasks that collect data and have a form ID are checked; an empty task list
			// gives false.
			if (taskItem.isCollectDataAndHasFormId()) {
				formsDao = new FormsDao();
				if (!formsDao.formExists(taskItem.getFormId())) {
					formCorrupted = true;
					break;
				} else {
					// Check if the associated cascading select files exist for this task's form.
					java.util.Set<String> cascadingSelectFileIds = new FormsMetadataDAO().getCascadingSelectIdsForFormId(taskItem.getFormId());
					for (String selectFileId : cascadingSelectFileIds) {
						// Expected file is CASCADING_SELECTS_PATH plus "/<id>.csv", e.g. id
						// "crops" gives ".../crops.csv".
						File selectFile = new File(Collect.CASCADING_SELECTS_PATH + "/" + selectFileId + ".csv");
						if (!selectFile.exists()) {
							formCorrupted = true;
							break;
						}
					}
				}					
			}
		}
		return formCorrupted;
	}
	
	/**
	 * Resets the default style for the row.
	 * 
	 * @param row the current row
	 */
	private View setJobRowStyleToDefault(View row) {
		TextView numberOfJobs = (TextView) row.findViewById(R.id.jobsNumber);
		ImageView warningIcon = (ImageView) row.findViewById(R.id.imageWarning);
		
		numberOfJobs.setVisibility(View.INVISIBLE);
		warningIcon.setVisibility(View.INVISIBLE);
		
		row.setBackgroundColor(mContext.getResources().getColor(R.color.white));
		
		return row;
	}
}
