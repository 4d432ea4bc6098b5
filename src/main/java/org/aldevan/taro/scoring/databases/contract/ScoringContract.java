/*
 * Holds the table and column names used to store scoring data downloaded from the server: survey
 * versions, scoring groups, questions, options and score values. Each nested class exposes only
 * string constants, inherits _ID and _COUNT from BaseColumns, and cannot be instantiated.
 * Reference columns reuse the key names of the tables they point to: score values link to scoring
 * groups through s_group_id and to options through option_id, and options link to questions
 * through question_id.
 */
package org.aldevan.taro.scoring.databases.contract;

import android.provider.BaseColumns;

public final class ScoringContract {
	
	// To prevent someone from instantiating the contract class,
    // I make the constructor private.
    private ScoringContract() {}

    /**
     * Represents survey version item from server.
     */
	public static final class SurveyVersionColumns implements BaseColumns {
		
		/**
		 * Server-side identifier, kept apart from the _ID column inherited from BaseColumns.
		 */
		public static final String ID = "id";
        public static final String PRINTING_ENABLED = "printing_enabled";

        private SurveyVersionColumns() {
        }
	}
	
	/**
     * Represents scoring group item from server.
     */
	public static final class ScoringGroupColumns implements BaseColumns {
		
		public static final String SCORING_GROUP_ID = "s_group_id";
        public static final String SURVEY_VERSION_REF_ID = "survey_version_id";
        public static final String CAPTION_VALUE = "caption";
        public static final String IS_PPI = "is_PPI";
        public static final String CREATED_DATE = "created_date";

        private ScoringGroupColumns() {
        }
	}
	
	/**
     * Represents option item from server.
     */
	public static final class OptionColumns implements BaseColumns {
		
		public static final String OPTION_ID = "option_id";
        /**
         * Same name as QuestionColumns.QUESTION_ID.
         */
        public static final String QUESTION_REF_ID = "question_id";
        public static final String NAME_VALUE = "name";

        private OptionColumns() {
        }
	}
	
	/**
     * Represents question item from server.
     */
	public static final class QuestionColumns implements BaseColumns {
		
		public static final String QUESTION_ID = "question_id";
        public static final String NAME = "name";
        public static final String POSITION_VALUE = "position";
        public static final String SECTION_POSITION = "section_position";

        private QuestionColumns() {
        }
	}
	
	/**
     * Represents score value item from server.
     */
	public static final class ScoreValueColumns implements BaseColumns {
		
		public static final String SCORING_VALUE_ID = "s_value_id";
        /**
         * Same column name as ScoringGroupColumns.SCORING_GROUP_ID, so the two tables can be
         * joined on s_group_id.
         */
        public static final String SCORING_GROUP_REF_ID = "s_group_id";
        public static final String OPTION_REF_ID = "option_id";
        public static final String VALUE = "value";

        private ScoreValueColumns() {
        }
	}
}
