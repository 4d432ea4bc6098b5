package org.aldevan.taro.model;

/**
 * Immutable survey details. It can only be built through Builder, because the constructor is
 * private.
 */
public final class SurveyInfo {

    private final int mSurveyVersion;

    private final String mSurveyTitle;

    private final String mJobName;

    /**
     * Get the version of a survey that corresponds to a specific Hierarchy record.
     *
     * @return survey version
     */
    public int getSurveyVersion() {
        return mSurveyVersion;
    }

    /**
     * Get a display title for a survey that corresponds to a specific Hierarchy record.
     *
     * @return display title
     */
    public String getSurveyTitle() {
        return mSurveyTitle;
    }

    /**
     * Get a human-readable Job name for a survey that corresponds to a specific Hierarchy record.
     *
     * @return job name
     */
    public String getJobName() {
        return mJobName;
    }

    /**
     * Creates a {@link SurveyInfo} properties based on a {@link Builder} object.
     *
     * @param builder SurveyInfo's builder
     */
    private SurveyInfo(Builder builder) {
        mSurveyVersion = builder.mSurveyVersion;
        mSurveyTitle = builder.mSurveyTitle;
        mJobName = builder.mJobName;
    }

    /**
     * Builder for immutable SurveyInfo. Once Build, the {@link SurveyInfo} properties
     * cannot be changed.
     */
    public static class Builder {

        private final int mSurveyVersion;

        private final String mSurveyTitle;

        /**
         * This is the only non-final field, since the job name is optional. It stays null unless
         * jobName is called.
         */
        private String mJobName;

        /**
         * Instantiates an {@link org.aldevan.taro.model.SurveyInfo.Builder} object which
         * can create a SurveyInfo object and set all required members.
         *
         * @param formVersion version of an XForm on a device
         * @param formTitle   title of an XForm on a device
         */
        public Builder(int formVersion, String formTitle) {
            // Version and title are fixed here and cannot be changed later on this builder.
            this.mSurveyVersion = formVersion;
            this.mSurveyTitle = formTitle;
        }

        /**
         * Sets non-required Job name property.
         *
         * @param jobName human-readable name for the job
         * @return SurveyInfo builder
         */
        public Builder jobName(String jobName) {
            this.mJobName = jobName;
            return this;
        }

        /**
         * Builds an immutable {@link SurveyInfo} object.
         *
         * @return immutable SurveyInfo object
         */
        public SurveyInfo build() {
            // Each call copies the current values. Calling jobName between builds gives SurveyInfo
            // objects that differ only in job name.
            return new SurveyInfo(this);
        }

    }
}
