/*
 * Immutable value linking one media resource, by its id, title and version, to the task template
 * that shows it. Every field is set once in the constructor and read through getters.
 */
package org.aldevan.taro.dtos;

/**
 * The media resource of a published resource task: its id, title and version and the task
 * template it belongs to.
 */
public class ResourceTaskItemDto {
    private final String mResourceId;
    private final String mResourceTitle;
    private final String mResourceVersion;
    /**
     * Ties the resource back to the task template it belongs to.
     */
    private final String mTaskTemplateId;

    public ResourceTaskItemDto(String resourceId, String resourceTitle, String resourceVersion,
                               String taskTemplateId) {
        mResourceId = resourceId;
        mResourceTitle = resourceTitle;
        mResourceVersion = resourceVersion;
        mTaskTemplateId = taskTemplateId;
    }

    public String getResourceId() {
        return mResourceId;
    }

    public String getResourceTitle() {
        return mResourceTitle;
    }

    public String getResourceVersion() {
        return mResourceVersion;
    }

    public String getTaskTemplateId() {
        return mTaskTemplateId;
    }
}
