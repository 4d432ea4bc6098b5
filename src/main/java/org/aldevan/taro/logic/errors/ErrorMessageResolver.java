/*
 * Turns a server Error, paired with a set of id strings, into the text shown to the user. It first
 * looks for a string resource named by the error's translation key and falls back to the server's
 * message. If the text holds %s, it fills that with a newline-separated list of names. The error
 * code decides whether the list comes from all jobs not yet uploaded, from jobs with the given
 * ids, or from job activities with the given ids.
 */
package org.aldevan.taro.logic.errors;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dtos.JobActivityItemDto;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.model.errors.Error;

public final class ErrorMessageResolver {

    private ErrorMessageResolver() {

    }

    public static String getErrorMessage(Context context, Map.Entry<org.aldevan.taro.model.errors.Error, Set<String>> errorWithJobActivities) {
        String packageName = context.getPackageName();
        org.aldevan.taro.model.errors.Error error = errorWithJobActivities.getKey();
        // getIdentifier returns 0 when no string resource has that name.
        int resId = context.getResources().getIdentifier(error.getErrorMessageTranslation(), "string", packageName);
        String errorMessage;
        if (resId == 0) {
            errorMessage = error.getErrorMessage();
        } else {
            errorMessage = context.getString(resId);
        }

        // Only a literal "%s" triggers filling. A template with %s whose code is not handled below
        // gets an empty string in its place.
        if (errorMessage.contains("%s")) {
            errorMessage = addItemList(errorMessage, errorWithJobActivities);
        }

        return errorMessage;
    }

    private static String addItemList(String errorMessage, Map.Entry<Error, java.util.Set<String>> errorCodesWithJobActivities) {
        String itemList = generateFailedItemsList(errorCodesWithJobActivities);
        return String.format(errorMessage, itemList);
    }

    private static String generateFailedItemsList(Map.Entry<Error, Set<String>> errorCodesWithJobActivities) {
        String result;
        // New DAO instances are created on every call.
        JobAndTaskActivitiesDao jobAndTaskActivitiesDao = new JobAndTaskActivitiesDao();
        JobsDao jobsDao = new JobsDao();

        result = "";

        int errorCode = errorCodesWithJobActivities.getKey().getErrorCodeAsInteger();

        switch (errorCode) {
            // Ignores the entry's set and lists every job that the DAO reports as not uploaded.
            case 20008:
                List<String> ids = jobAndTaskActivitiesDao.getAllNotUploadedJobs();
                List<JobItemDto> jobs = jobsDao.getJobsById(ids);
                result = convertToString(jobs);
                break;
            case 20013:
                // Treats the set's values as job ids.
                jobs = jobsDao.getJobsById(errorCodesWithJobActivities.getValue());
                result = convertToString(jobs);
                break;
            case 30000:
                // Treats the set's values as job activity ids.
                result = buildResult(errorCodesWithJobActivities.getValue(), jobAndTaskActivitiesDao);
                break;
        }

        return result;
    }

    private static String buildResult(Set<String> jobActivitiesIds, JobAndTaskActivitiesDao jobAndTaskActivitiesDao) {
        List<String> jobVisibleNames = new ArrayList<>();
        // Names follow the set's iteration order. An id with no matching activity is skipped, not
        // shown as blank.
        for (String jobActivityId : jobActivitiesIds) {
            JobActivityItemDto jobActivity = jobAndTaskActivitiesDao.getJobActivityDtoById(jobActivityId);
            if (jobActivity != null) {
                jobVisibleNames.add(jobActivity.getVisibleName());
            }
        }

        return convertToString(jobVisibleNames);
    }

    /**
     * Joins each item's toString with a trailing newline: ["A", "B"] gives "A\nB\n", and an empty
     * list gives "".
     */
    private static String convertToString(List<?> items) {
        String result = "";
        for (Object item : items) {
            result += item.toString() + "\n";
        }

        return result;
    }
}
