/*
 * Stores and reads question and survey-version metadata through a FormsMetadataSQLiteHelper,
 * either the one held by the TaroDBOpenHelper singleton or one passed in. Saving hands each row to
 * the helper's insert methods. Reading runs queries on the helper's readable database over the
 * "question" and "survey_version" tables, and closes each cursor in a finally block. The
 * cascading-select lookups chain together: a select id leads to the form version ids of the
 * questions that use it, TasksDao maps those forms to job ids, and job status from JobsDao decides
 * whether a select still needs downloading.
 */
package org.aldevan.taro.forms.dao;

import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.dao.TasksDao;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.forms.database.FormsMetadataSQLiteHelper;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.aldevan.taro.forms.model.domain.QuestionValidation;
import org.aldevan.taro.forms.model.domain.SurveyVersionMetadata;
import org.aldevan.taro.forms.model.response.FormsMetadata;
import org.aldevan.taro.forms.model.response.Question;
import org.aldevan.taro.forms.model.response.SurveyVersion;
import org.raltalor.collect.android.application.Collect;

public class FormsMetadataDAO {

    private final FormsMetadataSQLiteHelper mFormsMetadataSQLiteHelper;
    /**
     * Template for a single-column equality filter, for example "form_version_id = ?"; the value
     * is passed separately in whereArgs as a bound parameter, not pasted into the SQL.
     */
    private static final String FORMAT = "%s = ?";

    /**
     * Takes the helper from the TaroDBOpenHelper singleton; the second constructor lets a caller
     * supply its own helper.
     */
    public FormsMetadataDAO() {
        this(TaroDBOpenHelper.getInstance().getFormsMetadataSQLiteHelper());
    }

    public FormsMetadataDAO(FormsMetadataSQLiteHelper formsMetadataSQLiteHelper) {
        this.mFormsMetadataSQLiteHelper = formsMetadataSQLiteHelper;
    }

    /**
     * Returns every stored survey_version_id in cursor order. An empty table or a null cursor
     * gives an empty list.
     */
    public List<String> getSurveysVersionsIds() {
        List<String> surveysVersionsIds = new ArrayList<String>();

        final String[] columns = {"survey_version_id"};

        Cursor cursor = mFormsMetadataSQLiteHelper.getReadableDatabase().query("survey_version", columns, null, null, null, null, null);

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int surveyVersionIdColumnIndex = cursor.getColumnIndex("survey_version_id");
                    surveysVersionsIds.add(cursor.getString(surveyVersionIdColumnIndex));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return surveysVersionsIds;
    }

    /**
     * Scans the cascadingSelectId of every question row in every form and keeps those that pass
     * shouldCascadingSelectBeDownloaded. The HashSet keeps one copy when several questions share a
     * select. Each row may cost a file check plus further queries, so the work grows with the
     * number of question rows.
     */
    public Set<String> getCascadingSelectIdsForDownload() {
        Set<String> cascadingSelectIds = new HashSet<String>();

        final String[] columns = {"cascadingSelectId"};

        Cursor cursor = mFormsMetadataSQLiteHelper.getReadableDatabase().query("question", columns, null, null, null, null, null);

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int cascadingSelectIdColumnIndex = cursor.getColumnIndex("cascadingSelectId");
                    String cascadingSelectId = cursor.getString(cascadingSelectIdColumnIndex);

                    // The check runs its own query on the same database while this cursor is still
                    // open.
                    if (shouldCascadingSelectBeDownloaded(cascadingSelectId)) {
                        cascadingSelectIds.add(cascadingSelectId);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return cascadingSelectIds;
    }

    /**
     * Matches question rows on form_version_id, the column insertQuestionMetadata fills with the
     * survey version id. An id with no rows still returns a SurveyVersionMetadata, with an empty
     * question list.
     */
    public SurveyVersionMetadata getSurveyVersionMetadata(String surveyVersionId) {
        String where = String.format(FORMAT, "form_version_id");
        String[] whereArgs = {surveyVersionId};

        Cursor cursor = mFormsMetadataSQLiteHelper.getReadableDatabase().query("question", null, where, whereArgs, null, null, null);

        List<QuestionMetadata> questionsMetadata = new ArrayList<QuestionMetadata>();

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int idColumnIndex = cursor.getColumnIndex("question_id");
                    int sectionPositionColumnIndex = cursor.getColumnIndex("section_position");
                    int positionColumnIndex = cursor.getColumnIndex("position");
                    int nameColumnIndex = cursor.getColumnIndex("name");
                    int printColumnIndex = cursor.getColumnIndex("print");
                    int validationColumnIndex = cursor.getColumnIndex("validation");
                    int validationFlagsColumnIndex = cursor.getColumnIndex("validationFlags");
                    int cascadingSelectIdColumnIndex = cursor.getColumnIndex("cascadingSelectId");

                    String id = cursor.getString(idColumnIndex);
                    int sectionPosition = cursor.getInt(sectionPositionColumnIndex);
                    int position = cursor.getInt(positionColumnIndex);
                    String name = cursor.getString(nameColumnIndex);
                    // print stays false when the column is NULL. Any positive stored value, such
                    // as 1, gives true; 0 or a negative value gives false.
                    boolean print = false;
                    String validation = cursor.getString(validationColumnIndex);
                    String validationFlags = cursor.getString(validationFlagsColumnIndex);

                    if (!cursor.isNull(printColumnIndex)) {
                        int printAsInt = cursor.getInt(printColumnIndex);
                        if (printAsInt > 0) {
                            print = true;
                        } else {
                            print = false;
                        }
                    }

                    String cascadingSelectId = cursor.getString(cascadingSelectIdColumnIndex);

                    // Validation and flags may be null here, because insertQuestionMetadata leaves
                    // them unbound when they are absent.
                    QuestionValidation questionValidation = new QuestionValidation(validation, validationFlags);

                    questionsMetadata.add(
                            new QuestionMetadata(
                                    id,
                                    sectionPosition,
                                    position,
                                    name,
                                    print,
                                    questionValidation,
                                    cascadingSelectId
                            )
                    );

                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return new SurveyVersionMetadata(surveyVersionId, questionsMetadata);
    }

    /**
     * Writes one question row per question of each survey version, keyed by the version's id. A
     * null metadata object or a null version list is skipped without error, but a version whose
     * question list is null throws. Each insert commits on its own, so a failure partway through
     * keeps the rows already written.
     */
    public void saveFormsMetadata(FormsMetadata formsMetadata) {
        if (formsMetadata != null && formsMetadata.getSurveyVersions() != null) {
            for (SurveyVersion surveyVersion : formsMetadata.getSurveyVersions()) {

                for (Question question : surveyVersion.getQuestions()) {
                    mFormsMetadataSQLiteHelper.insertQuestionMetadata(surveyVersion.getSurveyVersionID(), question);
                }

            }
        }
    }

    /**
     * Each id becomes one survey_version row committed in its own transaction; a null list throws
     * NullPointerException.
     */
    public void saveSurveyVersionsUsedInRequest(List<String> surveysVersionsIds) {
        for (String surveyVersionId : surveysVersionsIds) {
            mFormsMetadataSQLiteHelper.insertSurveyVersion(surveyVersionId);
        }
    }

    /**
     * Returns the distinct form version ids of questions that reference the given select. Both
     * shouldCascadingSelectBeDownloaded and outside callers use it.
     */
    public Set<String> getFormIdsForCascadingSelectId(String cascadingSelectId) {
        Set<String> formIds = new HashSet<String>();

        final String[] columns = {"form_version_id"};
        String where = String.format(FORMAT, "cascadingSelectId");
        String[] whereArgs = {cascadingSelectId};

        Cursor cursor = mFormsMetadataSQLiteHelper.getReadableDatabase().query("question", columns, where, whereArgs, null, null, null);

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int formIdColumnIndex = cursor.getColumnIndex("form_version_id");
                    formIds.add(cursor.getString(formIdColumnIndex));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return formIds;
    }

    /**
     * Reverse of getFormIdsForCascadingSelectId. For example, a form whose questions hold null,
     * "a" and "a" returns {"a"}.
     */
    public Set<String> getCascadingSelectIdsForFormId(String formId) {
        Set<String> cascadingSelectIds = new HashSet<String>();

        final String[] columns = {"cascadingSelectId"};
        String where = String.format(FORMAT, "form_version_id");
        String[] whereArgs = {formId};

        Cursor cursor = mFormsMetadataSQLiteHelper.getReadableDatabase().query("question", columns, where, whereArgs, null, null, null);

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int cascadingSelectIdColumnIndex = cursor.getColumnIndex("cascadingSelectId");
                    String cascadingSelectId = cursor.getString(cascadingSelectIdColumnIndex);

                    // Questions without a select are stored with NULL, or possibly an empty
                    // string, and neither counts.
                    if (cascadingSelectId != null && !cascadingSelectId.isEmpty()) {
                        cascadingSelectIds.add(cascadingSelectId);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return cascadingSelectIds;
    }

    /**
     * The checks short-circuit from cheapest to most costly: first the null or empty test, then a
     * file lookup, and only when no file exists the queries across questions, tasks and jobs.
     */
    private boolean shouldCascadingSelectBeDownloaded(String cascadingSelectId) {
        return cascadingSelectId != null && !cascadingSelectId.isEmpty()
                && !cascadingSelectFileAlreadyExists(cascadingSelectId)
                && isCascadingSelectRelatedToAtLeastOnePublishedJob(cascadingSelectId);
    }

    /**
     * Looks for "<id>.csv" directly under Collect.CASCADING_SELECTS_PATH, using the id as the file
     * name unchanged.
     */
    private boolean cascadingSelectFileAlreadyExists(String cascadingSelectId) {
        return new File(Collect.CASCADING_SELECTS_PATH
                + "/" + cascadingSelectId + ".csv").exists();
    }

    /**
     * True if any job linked to any form that uses the select has a status exactly equal to
     * "Published", compared case-sensitively; the loop stops at the first match. No forms or no
     * jobs gives false. A new JobsDao and TasksDao are created on every call.
     */
    private boolean isCascadingSelectRelatedToAtLeastOnePublishedJob(String cascadingSelectId) {
        boolean isRelated = false;
        Set<String> formIds = getFormIdsForCascadingSelectId(cascadingSelectId);
        Set<String> jobIds = new HashSet<String>();

        JobsDao jobsDao = new JobsDao();
        TasksDao tasksDao = new TasksDao();

        for (String formId : formIds) {
            jobIds.addAll(tasksDao.getJobIdsForFormId(formId));
        }

        for (String jobId : jobIds) {
            String status = jobsDao.getJobStatus(jobId);
            if ("Published".equals(status)) {
                isRelated = true;
                break;
            }
        }

        return isRelated;
    }

}
