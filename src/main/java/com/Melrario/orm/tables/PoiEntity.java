/*
 * Maps one row of the "pois" table to an ORMLite object and defines the column names that both the
 * field annotations and the POI content provider projection use. Each persisted field has a plain
 * getter and setter. The icon type, tour, cluster and multipoint ids start at UNSPECIFIED_VALUE,
 * so a row that never sets them stores -1 rather than 0. Extending BaseDaoEnabled lets an instance
 * save or refresh itself through the DAO attached to it.
 */
package com.Melrario.orm.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = PoiEntity.TABLE_NAME)
public class PoiEntity extends BaseDaoEnabled<PoiEntity, Integer> {
    public static final String TAG = PoiEntity.class.getSimpleName();
    
    public static final String TABLE_NAME = "pois";
    /**
     * Marker for "no value" in integer id columns; filterClusteredPois treats a cluster id equal
     * to it as not belonging to any cluster.
     */
    public static final int UNSPECIFIED_VALUE = -1;
    
    public static final String COLUMN_CLUSTER_ID = "cluster_id";
    public static final String COLUMN_MULTIPOINT_ID = "multipoint_id";
    public static final String COLUMN_IS_PRIMARY = "is_primary";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_PARENT_ID = "parent_id";
    public static final String COLUMN_CLUSTER_PRIORITY = "cluster_priority";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    
    public static final String COLUMN_CATEGORY_ID = "category_id";
    public static final String COLUMN_CITY_NAME = "city_name";
    public static final String COLUMN_TOUR_ID = "tour_id";
    public static final String COLUMN_ICON_TYPE_ID = "icon_type_id";
    public static final String COLUMN_RADIUS = "radius";
   

    /**
     * The primary key is category_id, and it is not generated, so every row must be given its own
     * value before it is created. filterClusteredPois also deduplicates POIs by this id.
     */
    @DatabaseField(columnName = COLUMN_CATEGORY_ID, id = true)
    private long categoryId;
    
    /**
     * Defaults to -1 so a POI without an icon type can be told apart from one whose type id is 0.
     */
    @DatabaseField(columnName = COLUMN_ICON_TYPE_ID)
    private int iconTypeId = UNSPECIFIED_VALUE;
    
    @DatabaseField(columnName = COLUMN_TOUR_ID)
    private int tourId = UNSPECIFIED_VALUE;
    
    /**
     * No marker default, so an unset radius is stored as 0.
     */
    @DatabaseField(columnName = COLUMN_RADIUS)
    private int radius;
    
    @DatabaseField(columnName = COLUMN_CITY_NAME)
    private String cityName;
    
    /**
     * POIs left at -1 are kept individually by filterClusteredPois. POIs sharing any other value
     * are grouped, and only the one with the highest clusterPriority survives.
     */
    @DatabaseField(columnName = COLUMN_CLUSTER_ID)
    private int clusterId = UNSPECIFIED_VALUE;
    
    /**
     * Defaults to -1, the same as the other optional ids.
     */
    @DatabaseField(columnName = COLUMN_MULTIPOINT_ID)
    private int multipointObjectId = UNSPECIFIED_VALUE;
    
    /**
     * Stored as a boolean column; PoiContentProviderClient reads it back as an integer and treats
     * any non-zero value as true.
     */
    @DatabaseField(columnName = COLUMN_IS_PRIMARY)
    private boolean primary;
    
    @DatabaseField(columnName = COLUMN_TITLE)
    private String title;
    
    /**
     * Not part of the POI client's projection, so POIs read through the packet content provider
     * never carry this text.
     */
    @DatabaseField(columnName = COLUMN_DESCRIPTION)
    private String description;
    
    @DatabaseField(columnName = COLUMN_PARENT_ID)
    private int parentId;
    
    /**
     * Within one cluster the POI with the largest value is kept. For example, priorities 2 and 5
     * keep the POI with 5.
     */
    @DatabaseField(columnName = COLUMN_CLUSTER_PRIORITY)
    private int clusterPriority;

    @DatabaseField(columnName = COLUMN_LATITUDE)
    private double latitide;

    @DatabaseField(columnName = COLUMN_LONGITUDE)
    private double longitude;

    
    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public int getIconTypeId() {
        return iconTypeId;
    }

    public void setIconTypeId(int iconTypeId) {
        this.iconTypeId = iconTypeId;
    }

    public int getTourId() {
        return tourId;
    }

    public void setTourId(int tourId) {
        this.tourId = tourId;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public int getClusterId() {
        return clusterId;
    }

    public void setClusterId(int clusterId) {
        this.clusterId = clusterId;
    }

    public int getMultipointObjectId() {
        return multipointObjectId;
    }

    public void setMultipointObjectId(int multipointObjectId) {
        this.multipointObjectId = multipointObjectId;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getClusterPriority() {
        return clusterPriority;
    }

    public void setClusterPriority(int clusterPriority) {
        this.clusterPriority = clusterPriority;
    }

    public double getLatitide() {
        return latitide;
    }

    public void setLatitide(double latitide) {
        this.latitide = latitide;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
