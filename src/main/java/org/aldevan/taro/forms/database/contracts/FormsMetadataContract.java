/*
 * Holds the table and column names for two SQLite tables, survey versions and questions, as
 * constants in a class that cannot be instantiated, with one nested column class per table.
 */
package org.aldevan.taro.forms.database.contracts;

import android.provider.BaseColumns;

public final class FormsMetadataContract {

    private FormsMetadataContract() {
    }

    public static final String SURVEY_VERSION_TABLE_NAME = "survey_version";

    public static final String QUESTION_TABLE_NAME = "question";

    /**
     * Adds the survey_version_id column to the _ID and _COUNT names inherited from BaseColumns.
     */
    public static final class SurveyVersionColumns implements BaseColumns {

        public static final String ID = "survey_version_id";

        private SurveyVersionColumns() {
        }
    }

    /**
     * Besides the inherited _ID, each question row has its own question_id, a section position and
     * a position within that section, a form version link, and validation data, where the last
     * three names use camelCase column names.
     */
    public static final class QuestionColumns implements BaseColumns {
        public static final String QUESTION_ID = "question_id";
        public static final String NAME = "name";
        public static final String SECTION_POSITION = "section_position";
        public static final String POSITION_WITHIN_SECTION = "position";
        public static final String FORM_VERSION_ID = "form_version_id";
        public static final String VALIDATION = "validation";
        public static final String VALIDATION_FLAGS = "validationFlags";
        public static final String CASCADING_SELECT_ID = "cascadingSelectId";
        public static final String PRINT = "print";

        private QuestionColumns() {
        }
    }
}
