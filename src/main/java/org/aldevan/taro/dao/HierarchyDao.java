/*
 * Persists job drill-down hierarchies into the hierarchy info and level tables and rebuilds them
 * as ordered chains of DTOs. On save, each inner list becomes one info row, built from its first
 * level's job id, position and name, plus a bulk insert of all its levels tagged with that row's
 * id. On read, rows from the hierarchy view for one job are split into root levels (no parent) and
 * a map keyed by parent object id; the roots are sorted, and each root's chain is followed through
 * the map. HierarchyLevel keeps field lists as comma-joined text and record filters as JSON text,
 * and turns them back into arrays and lists in toDto; HierarchyInfo carries the drill-down name
 * and position.
 */
package org.aldevan.taro.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.HierarchyInfoContract;
import org.aldevan.taro.databases.contracts.HierarchyLevelContract;
import org.aldevan.taro.databases.contracts.HierarchyViewContract;
import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.model.Hierarchy;
import org.aldevan.taro.model.RecordFilter;
import org.aldevan.taro.utilities.CollectionUtils;
import org.aldevan.taro.utilities.JSONBuilder;
import org.aldevan.taro.utilities.JsonUtils;
import org.json.JSONException;

/**
 * This class contains methods to save on and read data from the hierarchy_info and
 * hierarchy_level table
 */
public class HierarchyDao {
    /**
     * Log tag used when record filters fail to convert to or from JSON.
     */
    private static final String TAG = HierarchyDao.class.getSimpleName();

    /**
     * Every insert and query in this class goes through this one helper, taken from the
     * TaroDBOpenHelper singleton when the dao is constructed rather than on each call.
     */
    private final JobTemplatesSQLiteHelper mJobTemplatesSQLiteHelper;

    public HierarchyDao() {
        this.mJobTemplatesSQLiteHelper = TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper();
    }

    /**
     * Save the given list of {@link HierarchyLevel} list into the {@link HierarchyInfoContract}
     * and {@link HierarchyLevelContract}.
     *
     * @param hierarchiesItems the list of list of {@link HierarchyLevel} to be saved
     */
    public void saveHierarchiesForJob(List<List<HierarchyLevel>> hierarchiesItems) {
        // Each inner list is one hierarchy and is saved on its own: one info row, then one bulk
        // insert of its levels.
        for (List<HierarchyLevel> hierarchyLevels : hierarchiesItems) {

            // Stays 0 when the inner list is empty, so no info row is written and its levels, if
            // any, would carry no hierarchy_info_id.
            long hierarchyInfoId = 0;
            if (!hierarchyLevels.isEmpty()) {
                // Only the first level supplies the job id, position and name for the info row;
                // the HierarchyInfo of the other levels in the same list is never read here.
                HierarchyLevel hierarchyLevel = hierarchyLevels.get(0);

                ContentValues hierarchyInfoValues = new ContentValues();
                hierarchyInfoValues.put("job_id", hierarchyLevel.getJobId());
                hierarchyInfoValues.put("position", hierarchyLevel.getHierarchyInfo().getPosition());
                hierarchyInfoValues.put("name", hierarchyLevel.getHierarchyInfo().getName());

                Uri hierarchyInfoUri =
                        mJobTemplatesSQLiteHelper.insert(
                                HierarchyInfoContract.ContentMetaData.CONTENT_URI,
                                hierarchyInfoValues);
                // The insert returns the new row's content URI, whose last segment is the row id;
                // for a URI ending in "/7", this gives 7.
                hierarchyInfoId = Long.parseLong(hierarchyInfoUri.getLastPathSegment());
            }

            // One ContentValues entry per level, kept in list order.
            ContentValues[] contentValuesArray = new ContentValues[hierarchyLevels.size()];
            int i = 0;
            for (HierarchyLevel hierarchyLevel : hierarchyLevels) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("object_id", hierarchyLevel.getObjectId());
                contentValues.put("label", hierarchyLevel.getLabel());
                contentValues.put("object_name", hierarchyLevel.getObjectName());
                contentValues.put("parent", hierarchyLevel.getParentId());
                contentValues.put("field", hierarchyLevel.getParentField());
                contentValues.put("list_fields", hierarchyLevel.getListFields());
                contentValues.put("detail_fields", hierarchyLevel.getDetailFields());
                contentValues.put("job_id", hierarchyLevel.getJobId());
                // Links a level to its info row only when a positive row id came back from the
                // insert above.
                if (hierarchyInfoId > 0)
                    contentValues.put("hierarchy_info_id", hierarchyInfoId);
                // Already JSON text (forSave makes it), just as list_fields and detail_fields are
                // already comma-joined strings.
                contentValues.put("record_filters", hierarchyLevel.getRecordFilters());
                // Written as a boolean; the read side treats any stored integer greater than 0 as
                // true.
                contentValues.put("allow_multiple_records", hierarchyLevel.isAllowMultipleRecords());

                contentValuesArray[i] = contentValues;
                i++;
            }

            mJobTemplatesSQLiteHelper.bulkInsert(
                    HierarchyLevelContract.ContentMetaData.CONTENT_URI,
                    contentValuesArray);
        }
    }

    /**
     * Read and construct the hierarchy matrix, ordered by their {@link HierarchyInfo#getPosition()}.
     *
     * @param job from which it retrieves the hierarchyItems
     * @return the matrix of hierarchy items
     */
    public List<List<HierarchyItemDto>> getHierarchiesAsOrderedList(JobItemDto job) {
        // A single query on the view returns both the level columns and the info name and
        // position, so each row carries everything needed for one HierarchyLevel and its
        // HierarchyInfo.
        String[] projection = new String[]{
                "label",
                "object_name",
                "field",
                "list_fields",
                "object_id",
                "parent",
                "detail_fields",
                "name",
                "position",
                "record_filters",
                "allow_multiple_records"
        };
        // Only the levels of the given job are read; the job id is bound as an argument rather
        // than concatenated into the SQL.
        final String where = "job_id= ?";
        String[] whereArgs = new String[]{job.getId()};

        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                HierarchyViewContract.ContentMetaData.HIERARCHY_VIEW_CONTENT_URI,
                projection,
                where,
                whereArgs,
                null);

        // Roots start chains; every other level is stored under its parent's object id. A second
        // level with the same parent replaces the first in the map, so each parent keeps at most
        // one child.
        List<HierarchyLevel> rootHierarchyLevels = new ArrayList<>();
        Map<String, HierarchyLevel> childrenMap = new HashMap<>();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Indexes are looked up on every row; getColumnIndex returns -1 for a column
                    // the cursor lacks.
                    int labelColumnIndex =
                            cursor.getColumnIndex("label");
                    int objectNameColumnIndex =
                            cursor.getColumnIndex("object_name");
                    int fieldColumnIndex =
                            cursor.getColumnIndex("field");
                    int listFieldsColumnIndex =
                            cursor.getColumnIndex("list_fields");
                    int detailFieldsColumnIndex =
                            cursor.getColumnIndex("detail_fields");
                    int objectIdColumnIndex =
                            cursor.getColumnIndex("object_id");
                    int parentColumnIndex =
                            cursor.getColumnIndex("parent");
                    int drillDownNameColumnIndex =
                            cursor.getColumnIndex("name");
                    int drillDownPositionColumnIndex =
                            cursor.getColumnIndex("position");
                    int recordFiltersColumnIndex =
                            cursor.getColumnIndex("record_filters");
                    int allowMultipleRecordsColumnIndex =
                            cursor.getColumnIndex("allow_multiple_records");

                    String objectId = cursor.getString(objectIdColumnIndex);
                    String parent = cursor.getString(parentColumnIndex);
                    String label = cursor.getString(labelColumnIndex);
                    String objectName = cursor.getString(objectNameColumnIndex);
                    String field = cursor.getString(fieldColumnIndex);
                    String listFields = cursor.getString(listFieldsColumnIndex);
                    String detailFields = cursor.getString(detailFieldsColumnIndex);
                    String drillDownName = cursor.getString(drillDownNameColumnIndex);
                    int drillDownPosition = cursor.getInt(drillDownPositionColumnIndex);
                    String recordFilters = cursor.getString(recordFiltersColumnIndex);
                    // The flag is stored as an integer; 1 or any positive value gives true, and 0
                    // or a negative value gives false.
                    boolean allowMultipleRecords = cursor.getInt(allowMultipleRecordsColumnIndex) > 0;

                    HierarchyInfo hierarchyInfo = new HierarchyInfo(drillDownName, drillDownPosition);
                    // forRead leaves the parent id and job id null; the parent value is used only
                    // to decide below where the level goes.
                    HierarchyLevel hierarchyItem = HierarchyLevel.forRead(objectId,
                            objectName,
                            label,
                            field,
                            listFields,
                            detailFields,
                            hierarchyInfo,
                            recordFilters,
                            allowMultipleRecords);

                    // A null or empty parent marks the top of a chain.
                    if (parent == null || parent.isEmpty()) {
                        rootHierarchyLevels.add(hierarchyItem);
                    } else {
                        childrenMap.put(parent, hierarchyItem);
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even if building a level throws.
                cursor.close();
            }
        }

        // Chains are built in root order, so the order this sort leaves is the order of the
        // returned outer list.
        CollectionUtils.sortHierarchyItemsByDrillDownPosition(rootHierarchyLevels);

        // The map is consumed by the call: matched children are removed while chains are built.
        return assignHierarchyItems(rootHierarchyLevels, childrenMap);
    }

    /**
     * Converts the given list of list of {@link Hierarchy} to a list of list of {@link org.aldevan.taro.dao.HierarchyDao.HierarchyLevel}
     *
     * @param jobId           the job id related to the hierarchy (matrix)
     * @param drillDowns the origin matrix of hierarchies to be converted to a matrix of {@link org.aldevan.taro.dao.HierarchyDao.HierarchyLevel}
     * @return the converted {@link org.aldevan.taro.dao.HierarchyDao.HierarchyLevel} matrix
     */
    public static List<List<HierarchyLevel>> convertIntoHierarchyLevelMatrix(String jobId, List<List<Hierarchy>> drillDowns) {
        // Every Hierarchy in the n-th inner list is converted with n as the second argument; for
        // example, all items of the second list get 1.
        List<List<HierarchyLevel>> hierarchyLevelsMatrix = new ArrayList<>();
        int i = 0;
        for (List<Hierarchy> drillDown : drillDowns) {
            List<HierarchyLevel> hierarchyLevels = new ArrayList<>();
            for (Hierarchy hierarchy : drillDown) {
                hierarchyLevels.add(hierarchy.toHierarchyLevel(jobId, i));
            }
            hierarchyLevelsMatrix.add(hierarchyLevels);
            // The counter advances even for an empty inner list, so it always equals the inner
            // list's place in the outer list.
            i++;
        }
        return hierarchyLevelsMatrix;
    }

    /**
     * Builds each chain by repeated lookup. A child's map key is its parent's object id, so after
     * a level is added, the walk looks up that level's own object id. For example, root A with
     * object id "a" and map {"a"→B (object id "b"), "b"→C} gives [A, B, C]. Map entries that no
     * chain reaches are dropped, and the chains are then converted to DTOs in the same order.
     */
    private List<List<HierarchyItemDto>> assignHierarchyItems(List<HierarchyLevel> rootHierarchyLevelsOrderedByHierarchyPosition,
                                                                 Map<String, HierarchyLevel> childrenMap) {
        List<List<HierarchyLevel>> hierarchies = new ArrayList<>();

        for (HierarchyLevel root : rootHierarchyLevelsOrderedByHierarchyPosition) {
            List<HierarchyLevel> hierarchy = new ArrayList<>();
            hierarchy.add(root);

            String parentId = root.getObjectId();
            // The walk stops when no child is registered under the current id, or when a level's
            // object id is null.
            while (parentId != null) {
                if (childrenMap.containsKey(parentId)) {
                    HierarchyLevel hierarchyItem = childrenMap.get(parentId);
                    hierarchy.add(hierarchyItem);
                    // Removing the matched entry shrinks the map on every step, so the loop ends
                    // even if object ids repeat or form a cycle, and no child is placed in two
                    // chains.
                    childrenMap.remove(parentId);
                    parentId = hierarchyItem.getObjectId();
                } else {
                    parentId = null;
                }
            }

            hierarchies.add(hierarchy);
        }

        List<List<HierarchyItemDto>> hierarchyItemDtoTwoDimList = new ArrayList<>();

        // A second pass turns each chain into a DTO list without changing level order.
        for (List<HierarchyLevel> hierarchyLevelList : hierarchies) {
            List<HierarchyItemDto> hierarchyItemDtoList = new ArrayList<>();
            for (HierarchyLevel hierarchyItem : hierarchyLevelList) {
                hierarchyItemDtoList.add(hierarchyItem.toDto());
            }
            hierarchyItemDtoTwoDimList.add(hierarchyItemDtoList);
        }

        return hierarchyItemDtoTwoDimList;
    }

    /**
     * Wrapper class for representing DTO {@link HierarchyItemDto} content, while saving on
     * the DB.
     */
    public static final class HierarchyLevel {
        /**
         * All fields are final. List and detail fields are comma-joined strings, and record
         * filters are JSON text. Levels built by forRead hold null for the parent id and job id.
         */
        private final String mObjectId;
        private final String mObjectName;
        private final String mLabel;
        private final String mParentId;
        private final String mParentField;
        private final String mListFields;
        private final String mDetailFields;
        private final String mJobId;
        private final HierarchyInfo mHierarchyInfo;
        private final String mRecordFilters;
        private final boolean mAllowMultipleRecords;

        /**
         * factory method for reading {@link HierarchyLevel} from DB
         */
        public static HierarchyLevel forRead(String objectId,
                                             String objectName,
                                             String label,
                                             String field,
                                             String listFields,
                                             String detailFields,
                                             HierarchyInfo hierarchyInfo,
                                             String recordFilters,
                                             boolean allowMultipleRecords) {
            // Nulls go into the parent id and job id slots, because the reader files the level by
            // its parent itself and does not need the job id afterwards.
            return new HierarchyLevel(objectId, objectName, label, null, field, listFields,
                    detailFields, null, hierarchyInfo, recordFilters, allowMultipleRecords);
        }

        /**
         * factory method for saving {@link HierarchyLevel} into DB
         */
        public static HierarchyLevel forSave(String objectId,
                                             String objectName,
                                             String label,
                                             String parentId,
                                             String parentField,
                                             Collection<String> listFields,
                                             Collection<String> detailFields,
                                             String jobId,
                                             HierarchyInfo hierarchyInfo,
                                             List<RecordFilter> recordFilters,
                                             boolean allowMultipleRecords) {
            // Each entry gets a trailing comma, so ["Name", "Phone"] becomes "Name,Phone," and an
            // empty collection becomes "". Both collections must be non-null, because the loops
            // iterate them directly.
            StringBuilder listFieldsAsString = new StringBuilder("");
            StringBuilder detailFieldsAsString = new StringBuilder("");

            for (String listField : listFields) {
                listFieldsAsString.append(listField).append(",");
            }

            for (String detailField : detailFields) {
                detailFieldsAsString.append(detailField).append(",");
            }

            // Stays "[]" when no filters are given, or when the conversion below throws
            // JSONException, which is logged and not rethrown.
            String recordFiltersJson = "[]";

            if (recordFilters != null) {
                try {
                    recordFiltersJson = String.valueOf(JSONBuilder.convertToJsonArray(recordFilters));
                } catch (JSONException e) {
                    Taro.getInstance().getTaroLogger().logAction(TAG, e.getMessage());
                }
            }

            return new HierarchyLevel(objectId,
                    objectName,
                    label,
                    parentId,
                    parentField,
                    listFieldsAsString.toString(),
                    detailFieldsAsString.toString(),
                    jobId,
                    hierarchyInfo,
                    recordFiltersJson,
                    allowMultipleRecords);
        }

        private HierarchyLevel(String objectId,
                               String objectName,
                               String label,
                               String parentId,
                               String parentField,
                               String listFields,
                               String detailFields,
                               String jobId,
                               HierarchyInfo hierarchyInfo,
                               String recordFilters,
                               boolean allowMultipleRecords) {
            this.mObjectId = objectId;
            this.mObjectName = objectName;
            this.mLabel = label;
            this.mParentId = parentId;
            this.mParentField = parentField;
            this.mListFields = listFields;
            this.mDetailFields = detailFields;
            this.mJobId = jobId;
            this.mHierarchyInfo = hierarchyInfo;
            this.mRecordFilters = recordFilters;
            this.mAllowMultipleRecords = allowMultipleRecords;
        }

        public String getObjectId() {
            return mObjectId;
        }

        public String getObjectName() {
            return mObjectName;
        }

        public String getLabel() {
            return mLabel;
        }

        public String getParentId() {
            return mParentId;
        }

        public String getParentField() {
            return mParentField;
        }

        public String getListFields() {
            return mListFields;
        }

        public String getDetailFields() {
            return mDetailFields;
        }

        public String getJobId() {
            return mJobId;
        }

        public String getRecordFilters() {
            return mRecordFilters;
        }

        public boolean isAllowMultipleRecords() {
            return mAllowMultipleRecords;
        }

        public HierarchyInfo getHierarchyInfo() {
            return mHierarchyInfo;
        }

        public HierarchyItemDto toDto() {
            // String.split drops trailing empty strings, so "Name,Phone," gives ["Name", "Phone"],
            // while "" gives a one-element array holding "". Both strings must be non-null here.
            String[] listFieldsArray = mListFields.split(",");
            String[] detailFieldsArray = mDetailFields.split(",");
            // Stays null if the JSON cannot be parsed; the JsonSyntaxException is logged and the
            // DTO is still built.
            List<RecordFilter> recordFilters = null;
            try {
                // The anonymous TypeToken subclass captures the generic ArrayList<RecordFilter>
                // type, which Gson needs to build typed elements.
                recordFilters = JsonUtils.getObj(mRecordFilters, new TypeToken<ArrayList<RecordFilter>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                Taro.getInstance().getTaroLogger().logAction(TAG, e.getMessage());
            }

            // The parent field goes into the DTO, but the parent id does not.
            return new HierarchyItemDto(mLabel,
                    mObjectName,
                    mParentField,
                    listFieldsArray,
                    detailFieldsArray,
                    mObjectId,
                    mHierarchyInfo,
                    recordFilters,
                    mAllowMultipleRecords);
        }
    }

    /**
     * Wrapper class for representing the drill down name and position, while saving on
     * the DB.
     */
    public static final class HierarchyInfo implements Serializable {
        /**
         * Serializable, so instances can travel wherever the hosting DTO is serialized; name and
         * position never change after construction.
         */
        private final String mName;
        private final int mPosition;

        /**
         * A hierarchy with a single drill-down always takes position 0.
         */
        public static HierarchyInfo singleDrillDown(String name) {
            return new HierarchyInfo(name, 0);
        }

        public HierarchyInfo(String name, int position) {
            this.mName = name;
            this.mPosition = position;
        }

        public String getName() {
            // A null name reads as "", so the info row written in saveHierarchiesForJob gets ""
            // rather than null.
            return mName == null ? "" : mName;
        }

        public int getPosition() {
            return mPosition;
        }
    }
}
