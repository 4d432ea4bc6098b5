/*
 * Parses job-template JSON into models, flattens it into one list per table, and saves the lists
 * in this order: jobs, tasks, resource metadata, hierarchies, mappings. Each save runs once, after
 * every template has been walked. saveRecords parses object metadata and record batches, then
 * updates the record tables and the field info from them.
 */
package org.aldevan.taro.dao;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.MetadataDao;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.dtos.TaskItemDto;
import org.aldevan.taro.model.JobTemplate;
import org.aldevan.taro.model.Mapping;
import org.aldevan.taro.model.Metadata;
import org.aldevan.taro.model.ResourceModel;
import org.aldevan.taro.model.TaskTemplate;
import org.aldevan.taro.model.responses.ResponseInstance;
import org.aldevan.taro.utilities.JsonUtils;

/**
 * Test support: stores server JSON the way AbstractSyncThread's getDataFromResponse and
 * saveJobsData do.
 */
public final class SyncedData {

    private SyncedData() {
    }

    public static void saveJobs(String jobTemplatesJson) {
        List<JobTemplate> jobTemplates = JsonUtils.getObj(jobTemplatesJson,
                new TypeToken<List<JobTemplate>>() { }.getType());
        List<JobItemDto> jobs = new ArrayList<JobItemDto>();
        List<TaskItemDto> tasks = new ArrayList<TaskItemDto>();
        List<ResourceModel> resources = new ArrayList<ResourceModel>();
        List<Mapping> mappings = new ArrayList<Mapping>();
        List<List<HierarchyDao.HierarchyLevel>> hierarchies = new ArrayList<List<HierarchyDao.HierarchyLevel>>();
        for (JobTemplate jobTemplate : jobTemplates) {
            jobs.add(jobTemplate.toDto());
            for (TaskTemplate taskTemplate : jobTemplate.getTaskTemplates()) {
                // The task DTO carries its job template id, which is what getTasksList filters on.
                TaskItemDto task = taskTemplate.toDto(jobTemplate.getJobTemplateId());
                tasks.add(task);
                // Only resource tasks produce a ResourceModel, so only they reach the media
                // resources table.
                if (task.isResourceTask()) {
                    resources.add(new ResourceModel(taskTemplate.getResourceId(), taskTemplate.getResourceTitle(),
                            taskTemplate.getResourceVersion(), taskTemplate.getTaskTemplateId()));
                }
                for (Mapping mapping : taskTemplate.getMappings()) {
                    // Mappings arrive without a task id and take it from the enclosing task
                    // template, so getMappingForTask("T1") can find them.
                    mapping.setTaskId(taskTemplate.getTaskTemplateId());
                    mappings.add(mapping);
                }
            }
            // Adds one list of levels per drill down, tagged with the job template id. Drill downs
            // from every template are collected for a single save.
            hierarchies.addAll(HierarchyDao.convertIntoHierarchyLevelMatrix(jobTemplate.getJobTemplateId(),
                    jobTemplate.getHierarchy()));
        }
        new JobsDao().saveJobTemplatesList(jobs);
        new TasksDao().saveTaskTemplatesList(tasks);
        new MediaResourcesDao().saveResourcesMetadata(resources);
        new HierarchyDao().saveHierarchiesForJob(hierarchies);
        new TasksDao().saveMappings(mappings);
    }

    public static void saveRecords(String metadataJson, String instancesJson) {
        List<Metadata> metadata = JsonUtils.getObj(metadataJson, new TypeToken<List<Metadata>>() { }.getType());
        List<ResponseInstance> instances = JsonUtils.getObj(instancesJson,
                new TypeToken<List<ResponseInstance>>() { }.getType());
        // The records, including any delete lists, are applied together with the metadata that
        // defines their fields.
        new MetadataDao(Taro.getInstance(), metadata).updateDatabaseDefinition(instances);
        // Field names, labels and types are stored separately, which is where a Record's field
        // types come from.
        new FieldInfoDao().bulkSaveFieldsInfo(metadata);
    }
}
