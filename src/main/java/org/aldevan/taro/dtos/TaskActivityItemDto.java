/*
 * Immutable pair of an activity id and its boxed form instance id, which may be null. Only the
 * form instance id has a getter.
 */
package org.aldevan.taro.dtos;

import java.io.Serializable;

/**
 * A task done within a job activity. For a collect data task, formInstanceId is the id of its
 * saved form instance, or null while none is saved.
 */
public class TaskActivityItemDto implements Serializable {
    private final String mId;
    private final Long mFormInstanceId;

    public TaskActivityItemDto(String id, Long formInstanceId) {
        mId = id;
        mFormInstanceId = formInstanceId;
    }

    public Long getFormInstanceId() {
        return mFormInstanceId;
    }
}
