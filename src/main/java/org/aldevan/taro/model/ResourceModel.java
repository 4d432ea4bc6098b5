/*
 * Builds a resource's download path once, in the constructor, from the media resources folder, the
 * resource id and the version, and keeps it with the resource's id, title, version and task
 * template id. The second constructor takes all four values from a ResourceTaskItemDto.
 */
package org.aldevan.taro.model;

import java.io.File;

import org.aldevan.taro.application.Directory;
import org.aldevan.taro.dtos.ResourceTaskItemDto;

/**
 * A media resource of a resource task and the file it is downloaded to: the media resources
 * folder, named after the resource id and version, so a new version is downloaded again.
 */
public class ResourceModel {
    private final String mResourceId;
    private final String mResourceTitle;
    private final String mResourceVersion;
    private final String mTaskTemplateId;
    private final String mResourcePath;

    public ResourceModel(String resourceId, String resourceTitle, String resourceVersion,
                         String taskTemplateId) {
        mResourceId = resourceId;
        mResourceTitle = resourceTitle;
        mResourceVersion = resourceVersion;
        mTaskTemplateId = taskTemplateId;
        // Example: id "a1" with version "3" gives <media folder>/a1_3, and a null version gives
        // <media folder>/a1. The folder is read from Directory at construction, and the path is
        // stored as a String, so it does not follow later changes to the folder.
        mResourcePath = Directory.getInstance().getMediaResourcesPath() + File.separator + resourceId
                + (resourceVersion != null ? "_" + resourceVersion : "");
    }

    public ResourceModel(ResourceTaskItemDto resourceTask) {
        this(resourceTask.getResourceId(), resourceTask.getResourceTitle(),
                resourceTask.getResourceVersion(), resourceTask.getTaskTemplateId());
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

    public String getResourcePath() {
        return mResourcePath;
    }

    @Override
    public String toString() {
        // For logs; the path is left out.
        return "ResourceModel{id=" + mResourceId + ", title=" + mResourceTitle
                + ", version=" + mResourceVersion + ", taskTemplateId=" + mTaskTemplateId + "}";
    }
}
