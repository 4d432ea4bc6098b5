package org.aldevan.taro.forms.model.domain;

/**
 * This class contains the metadata of questions.
 *
 */
public class QuestionMetadata {

    /**
     * Question id
     */
    private final String mId;

    /**
     * Position of the section this question is a part of
     */
    private final int mSectionPosition;

    /**
     * Position of the question
     */
    private final int mPosition;

    /**
     * Name of the question
     */
    private final String mName;

    /**
     * Whether the question should be printed
     */
    private final boolean mPrint;

    private final QuestionValidation mValidation;

    private final String mCascadingSelectId;

    /**
     * Values are stored as given with no checks, so a null id, name, validation or cascading
     * select id passes straight through.
     */
    public QuestionMetadata(String id, int sectionPosition,
                            int position, String name, boolean print,
                            QuestionValidation validation, String cascadingSelectId) {
        mId = id;
        mSectionPosition = sectionPosition;
        mPosition = position;
        mName = name;
        mPrint = print;
        mValidation = validation;
        mCascadingSelectId = cascadingSelectId;
    }

    public String getId() {
        return mId;
    }

    public int getSectionPosition() {
        return mSectionPosition;
    }

    public int getPosition() {
        return mPosition;
    }

    public String getName() {
        return mName;
    }

    public boolean isPrint() {
        return mPrint;
    }

    public QuestionValidation getValidation() {
        return mValidation;
    }

    /**
     * True only when a validation is attached and it reports notEmpty(); a non-null but empty
     * validation counts as none.
     */
    public boolean hasValidation() {
        return mValidation != null && mValidation.notEmpty();
    }

    public String getCascadingSelectId() {
        return mCascadingSelectId;
    }
}
