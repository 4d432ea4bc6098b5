/*
 * Builds a single error, code 20016, that names every job and task built on one form version.
 * getCorruptedXFormData finds the task templates stored for the form's version id and pairs each
 * one with its job's name. generateCorruptedXFormError formats those records into a list and
 * inserts it into the corrupted_xform string. CorruptedXFormData is an immutable record whose
 * equality depends only on the job and task names.
 */
package org.aldevan.taro.logic.errors;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.forms.model.Form;
import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;

public final class CorruptedXFormErrorHelper {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Private constructor: only the static methods are used.
     */
    private CorruptedXFormErrorHelper() {
        
    }

    public static List<CorruptedXFormData> getCorruptedXFormData(Form form, JobsDao jobsDao, TasksDao tasksDao) {
        List<CorruptedXFormData> corruptedXFormDatas = new LinkedList<CorruptedXFormData>();
        // The lookup is by version id, so only tasks tied to this exact form version are returned.
        List<TaskItemDto> corruptedTasks = tasksDao.getTaskTemplatesByFormId(form.getVersionId());
        for (TaskItemDto task : corruptedTasks) {
            JobItemDto job = jobsDao.getJobItemDtoFromId(task.getJobId());
            // The constructor takes the job name before the task name, the reverse of the order of
            // the lookups above.
            corruptedXFormDatas.add(new CorruptedXFormData(job.getName(), task.getName(), form.getTitle(), form.getVersionNumber()));
        }

        return corruptedXFormDatas;
    }

    public static ResponseError generateCorruptedXFormError(Context context, List<CorruptedXFormData> corruptedXFormDatas) {
        StringBuilder pathsListBuilder = new StringBuilder("");
        // The item template receives the survey, the task name and the job name, in that order.
        String corruptedXFormListItem = context.getString(R.string.corrupted_xform_list_item);
        // Together with the separator added before each item, this leaves a blank line before the
        // first entry. One item gives separator, separator, item, separator, separator.
        pathsListBuilder.append(LINE_SEPARATOR);
        for (CorruptedXFormData corruptedXFormData : corruptedXFormDatas) {
            String survey = String.format("%s (v%s)", corruptedXFormData.getSurveyTitle(), corruptedXFormData.getSurveyVersionNumber());
            pathsListBuilder
                    .append(LINE_SEPARATOR)
                    .append(String.format(corruptedXFormListItem, survey, corruptedXFormData.getTaskName(), corruptedXFormData.getJobName()));
        }
        // Two separators end the list with a blank line before any text that follows %s.
        pathsListBuilder.append(LINE_SEPARATOR).append(LINE_SEPARATOR);

        // The whole list, blank lines included, fills the single %s of the corrupted_xform
        // template.
        String errorMessage = String.format(Taro.getInstance().getString(R.string.corrupted_xform), pathsListBuilder.toString());
        return ResponseError.createStaticResponseError(new Error(20016, errorMessage, null));
    }

    public static class CorruptedXFormData {
        private final String mTaskName;
        private final String mJobName;
        private final String mSurveyTitle;
        private final int mSurveyVersionNumber;

        public CorruptedXFormData(String jobName, String taskName, String surveyTitle, int surveyVersionNumber) {
            mJobName = jobName;
            mTaskName = taskName;
            mSurveyTitle = surveyTitle;
            mSurveyVersionNumber = surveyVersionNumber;
        }

        public String getTaskName() {
            return mTaskName;
        }

        public String getJobName() {
            return mJobName;
        }

        public String getSurveyTitle() {
            return mSurveyTitle;
        }

        public int getSurveyVersionNumber() {
            return mSurveyVersionNumber;
        }

        @Override
        public boolean equals(Object o) {
            // Starts as true, so the same-reference branch needs no statement.
            boolean equal = true;
            if (this == o) {
                ;
            } else if (o == null || getClass() != o.getClass()) {
                equal = false;
            } else {
                CorruptedXFormData that = (CorruptedXFormData) o;

                // Only the job and task names are compared. Survey title and version are ignored,
                // so records for one job and task from different form versions are equal.
                if (mJobName != null ? !mJobName.equals(that.mJobName) : that.mJobName != null) equal = false;
                else if (mTaskName != null ? !mTaskName.equals(that.mTaskName) : that.mTaskName != null) equal = false;
            }

            return equal;
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal records get equal hash codes.
            int result = mJobName != null ? mJobName.hashCode() : 0;
            result = 31 * result + (mTaskName != null ? mTaskName.hashCode() : 0);
            return result;
        }
    }
}
