/*
 * Immutable triple linking a hierarchy level, one field of its records and a form question. It is
 * Serializable so it can be serialized along with the objects that hold it.
 */
package org.aldevan.taro.dtos;

import java.io.Serializable;

/**
 * A stored mapping of a task: the form question prefilled with the given field of the record
 * chosen on hierarchy level objectId.
 */
public class MappingDto implements Serializable {
    /**
     * The same kind of id as Record.getHierarchyId; mField is a field name of the kind
     * Record.getValue looks up.
     */
    private final String mObjectId;
    private final String mField;
    private final String mQuestion;

    public MappingDto(String objectId, String field, String question) {
        mObjectId = objectId;
        mField = field;
        mQuestion = question;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public String getField() {
        return mField;
    }

    public String getQuestion() {
        return mQuestion;
    }
}
