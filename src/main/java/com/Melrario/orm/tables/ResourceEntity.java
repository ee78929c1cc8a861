/*
 * Maps one row of the "resources" table and supplies the column names for the per-POI resource
 * query, which PoiContentProviderClient issues against a pois/<categoryId>/resources URI. The key
 * is generated by the database. The icon type, resource, feature and type ids default to
 * UNSPECIFIED_VALUE (-1), while tourId starts at 0.
 */
package com.Melrario.orm.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ResourceEntity.TABLE_NAME)
public class ResourceEntity extends BaseDaoEnabled<ResourceEntity, Integer> {
    public static final String TAG = ResourceEntity.class.getSimpleName();
    
    public static final String TABLE_NAME = "resources";
    /**
     * Marker for "no value" in the integer columns initialised with it below.
     */
    public static final int UNSPECIFIED_VALUE = -1;
    
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_ICON_TYPE_ID = "icon_type_id";
    public static final String COLUMN_RESOURCE_ID = "resource_id";
    public static final String COLUMN_FEATURE_ID = "feature_id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_TOUR_ID = "tour_id";
    public static final String COLUMN_PLAIN_PATH = "plain_path";
    public static final String COLUMN_IS_MAIN = "is_main";
    
    /**
     * generatedId makes the database assign this key on create. The column is not in the POI
     * client's resource projection, so Resource objects built from the provider never see it.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private int id;

    @DatabaseField(columnName = COLUMN_ICON_TYPE_ID)
    private int iconTypeId = UNSPECIFIED_VALUE;

    @DatabaseField(columnName = COLUMN_RESOURCE_ID)
    private int resourceId = UNSPECIFIED_VALUE;

    @DatabaseField(columnName = COLUMN_FEATURE_ID)
    private int featureId = UNSPECIFIED_VALUE;

    @DatabaseField(columnName = COLUMN_TYPE)
    private int type = UNSPECIFIED_VALUE;

    /**
     * Unlike the other integer ids this one has no -1 default, so an unset tour is stored as 0.
     */
    @DatabaseField(columnName = COLUMN_TOUR_ID)
    private int tourId;

    /**
     * Read as a string at cursor index 3 of the resource projection.
     */
    @DatabaseField(columnName = COLUMN_PLAIN_PATH)
    private String plainPath;
    
    /**
     * Stored as a boolean column; the provider client maps any non-zero integer read from it to
     * true.
     */
    @DatabaseField(columnName = COLUMN_IS_MAIN)
    private boolean isMain;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIconTypeId() {
        return iconTypeId;
    }

    public void setIconTypeId(int iconTypeId) {
        this.iconTypeId = iconTypeId;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getFeatureId() {
        return featureId;
    }

    public void setFeatureId(int featureId) {
        this.featureId = featureId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTourId() {
        return tourId;
    }

    public void setTourId(int tourId) {
        this.tourId = tourId;
    }

    public String getPlainPath() {
        return plainPath;
    }

    public void setPlainPath(String plainPath) {
        this.plainPath = plainPath;
    }

    public boolean isMain() {
        return isMain;
    }

    public void setMain(boolean isMain) {
        this.isMain = isMain;
    }
}
