/*
 * Describes a point of interest on a map: coordinates, radius, icon type, tour, cluster, city, a
 * display index and a primary flag, all stored by column name as in its parent. Its FieldName
 * lookup returns null for names it does not define, and each name-keyed accessor then passes the
 * call to the parent class, so the two classes share one namespace of column names. The String
 * setters parse their input and report success as a boolean. Parceling serializes the whole
 * object, and ordering follows the display index.
 */
package com.Melrario.dao;

import android.os.Parcel;
import android.os.Parcelable;

import com.Melrario.db.Entity;
import com.Melrario.service.BrowserDataService;

import java.util.ArrayList;
import java.util.List;

import org.raldarix.ticker.annotation.Async;
import org.mapsforge.core.model.GeoPoint;

public class PointInterest extends AbstractFeature implements Parcelable, Comparable<PointInterest> {

    /**
     * Marks an unset id; icon type, tour and cluster all start at this value.
     */
    public static final int UNSPECIFIED = -1;
    public static final Creator<PointInterest> CREATOR = new Creator<PointInterest>() {
        @Override
        public PointInterest[] newArray(int size) {
            return new PointInterest[size];
        }

        @Override
        public PointInterest createFromParcel(Parcel source) {
            return PointInterest.readFromParcel(source);
        }
    };
    public static final String SET_LATITUDE = "_setLatitude";
    public static final String SET_LONGITUDE = "_setLongitude";
    public static final String SET_RADIUS = "_setRadius";
    public static final String SET_ICON_TYPE_ID = "_setIconTypeId";
    public static final String SET_TOUR_ID = "_setTourId";
    public static final String SET_CITY = "_setCity";
    public static final String SET_CLUSTER_ID = "_setClusterId";
    public static final String SET_PRIMARY = "set_primary";
    public static final String SET_MULTIPOINT_OBJECT_ID = "set_multipoint_object_id";
    private static final long serialVersionUID = -8795731010931259086L;
    /**
     * Holds this class's eight columns, built once by the static block; getProperties appends them
     * after the parent's columns.
     */
    private static List<Entity.PropertyHolder> properties = new ArrayList<>();

    static {
        for (FieldName field : FieldName.values())
            addProperty(field.getName(), field.getType());
    }

    private int iconTypeId = UNSPECIFIED;
    private int tourId = UNSPECIFIED;
    private int clusterId = UNSPECIFIED;
    private int distance;
    private int radius;
    private double latitude;
    private double longitude;
    private String city = "";
    /**
     * Display index used by compareTo; it stays -1 until setIndex is called.
     */
    private int nIndex = -1;
    private boolean primary;
    private int multipointObjectId = -1;
    /**
     * Marked transient, so writeToParcel does not store it and it reads back as 0 after a parcel
     * round trip.
     */
    private transient int proirity;

    public PointInterest() {
    }

    public PointInterest(int id, boolean visibility, String name, String description) {
        super(id, visibility, name, description);
    }

    /**
     * Hash and equality rest only on the parent's category id, so two points in the same category
     * are equal even at different coordinates.
     */
    @Override
    public int hashCode() {
        return getCategoryId();
    }

    /**
     * Uses instanceof, so an instance of a subclass can equal a PointInterest with the same
     * category id.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof PointInterest && o.hashCode() == hashCode();
    }

    /**
     * Orders by ascending index. A point with index 3 compared with one at index 5 gives -2 and
     * sorts first, and unindexed points at -1 sort before index 0.
     */
    @Override
    public int compareTo(PointInterest another) {
        return nIndex - another.nIndex;
    }

    public static PointInterest readFromParcel(Parcel source) {
        return (PointInterest) source.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    private static Entity.PropertyHolder addProperty(String name, Entity.PropertyType type) {
        Entity.PropertyHolder holder = Entity.PropertyHolder.create(name, type);
        properties.add(holder);
        return holder;
    }

    /**
     * Takes the parent's list and appends this class's holders to that same list in place, so
     * parent columns come first.
     */
    @Override
    public List<Entity.PropertyHolder> getProperties() {
        List<Entity.PropertyHolder> props = super.getProperties();
        props.addAll(properties);

        return props;
    }

    public void setCoordinates(double latitude, double longitude) {
        setLatitude(latitude);
        setLongitude(longitude);
    }

    /**
     * Compares with exact double equality, so both coordinates must match exactly; point must not
     * be null.
     */
    @SuppressWarnings("unused")
    public boolean equalsByCoordinates(GeoPoint point) {
        return point.latitude == latitude && point.longitude == longitude;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Parses an int radius; bad text leaves the radius unchanged and returns false.
     */
    @Async(alias = SET_RADIUS)
    public boolean setRedius(String radius) {
        boolean success = false;
        try {
            setRadius(Integer.valueOf(radius));
            success = true;
        } catch (NumberFormatException e) {
        }

        return success;
    }

    /**
     * Builds a new GeoPoint from the current coordinates on each call.
     */
    public GeoPoint getGeoPoint() {
        return new GeoPoint(latitude, longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Unlike the int parsers, this one also prints the stack trace when parsing fails; latitude
     * then stays unchanged and false is returned, while "45.5" stores 45.5.
     */
    @Async(alias = SET_LATITUDE)
    public boolean setLatitude(String value) {
        boolean success = false;
        try {
            latitude = Double.valueOf(value);
            success = true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return success;
    }

    @Async(alias = SET_LONGITUDE)
    public boolean setLongitude(String value) {
        boolean success = false;
        try {
            longitude = Double.valueOf(value);
            success = true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return success;
    }

    public int getIconTypeId() {
        return iconTypeId;
    }

    @SuppressWarnings("unused")
    public void setIconTypeId(int id) {
        iconTypeId = id;
    }

    /**
     * Stores the parsed value as the icon type: "7" stores 7 and returns true, while "x" keeps the
     * old value and returns false.
     */
    @Async(alias = SET_ICON_TYPE_ID)
    public boolean setPoiType(String typeId) {
        boolean success = false;
        try {
            setIconTypeId(Integer.valueOf(typeId));
            success = true;
        } catch (NumberFormatException e) {
        }
        return success;
    }

    public int getTourId() {
        return tourId;
    }

    @SuppressWarnings("unused")
    @Async(alias = SET_TOUR_ID)
    public boolean setTourId(String id) {
        boolean success = false;
        try {
            setTourId(Integer.valueOf(id));
            success = true;
        } catch (NumberFormatException e) {
        }
        return success;
    }

    public void setTourId(int tourId) {
        this.tourId = tourId;
    }

    @Override
    public void setIntegerField(String fieldName, int value) {

        FieldName field = FieldName.getFieldByName(fieldName);

        // The null check has to come before the switch, because switching on a null enum throws a
        // NullPointerException; names this enum does not define go to the parent.
        if (field == null)
            super.setIntegerField(fieldName, value);
        else
            switch (field) {
                // Writes the parent's id, so "poi_id" is a second name for that id.
                case POI_ID:
                    setId(value);
                    break;
                case ICON_TYPE_ID:
                    setIconTypeId(value);
                    break;
                case RADIUS:
                    setRadius(value);
                    break;
                case CLUSTER_ID:
                    setClusterId(value);
                    break;
                case MULTIPOINT_OBJECT_ID:
                    setMultipointObjectId(value);
                    break;
                // Any nonzero value stores true, so 5 is stored as true and getIntegerField reads
                // it back as 1.
                case IS_PRIMARY:
                    setPrimary(value != 0);
                    break;
                // Reached for the REAL columns latitude and longitude, which have no integer value
                // here.
                default:
                    throw new RuntimeException("unexpected field " + fieldName);
            }
    }

    @Override
    public int getIntegerField(String fieldName) {
        FieldName field = FieldName.getFieldByName(fieldName);

        // Same fallback as setIntegerField: "radius" returns the radius, while a column name
        // defined only by the parent goes to super.
        if (field == null)
            return super.getIntegerField(fieldName);
        else
            switch (field) {
                case POI_ID:
                    return getId();

                case ICON_TYPE_ID:
                    return getIconTypeId();

                case RADIUS:
                    return getRadius();

                case CLUSTER_ID:
                    return getClusterId();

                case MULTIPOINT_OBJECT_ID:
                    return getMultipointObjectId();

                case IS_PRIMARY:
                    return isPrimary() ? 1 : 0;

                default:
                    throw new RuntimeException("unexpected field " + fieldName);
            }
    }

    @Override
    public void setDoubleField(String fieldName, double value) {

        FieldName field = FieldName.getFieldByName(fieldName);

        // Only latitude and longitude are handled here. Other names in this enum throw, and names
        // it does not define go to the parent.
        if (field == null)
            super.setDoubleField(fieldName, value);
        else
            switch (field) {
                case LATITUDE:
                    setLatitude(value);
                    break;
                case LONGITUDE:
                    setLongitude(value);
                    break;
                default:
                    throw new RuntimeException("unexpected field " + fieldName);
            }
    }

    /**
     * Returns a boxed Double, autoboxed from the primitive coordinate fields.
     */
    @Override
    public Double getDoubleField(String fieldName) {
        FieldName field = FieldName.getFieldByName(fieldName);

        if (field == null)
            return super.getDoubleField(fieldName);
        else
            switch (field) {
                case LATITUDE:
                    return getLatitude();
                case LONGITUDE:
                    return getLongitude();
                default:
                    throw new RuntimeException("unexpected field " + fieldName);
            }
    }

    public String getCity() {
        return city;
    }

    @SuppressWarnings("unused")
    @Async(alias = SET_CITY)
    public boolean setCity(String city) {
        this.city = city;

        return true;
    }

    @SuppressWarnings("unused")
    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getDistance() {
        return distance;
    }

    /**
     * Joins category id and point id with no separator, so category 12 and id 3 give
     * "poi_icon_123".
     */
    @Override
    public String generateIconPath() {
        return String.format("poi_icon_%d%d", getCategoryId(), getId());
    }

    /**
     * Returns false when no BrowserDataService instance exists; otherwise it asks that service
     * whether this point is missed.
     */
    @SuppressWarnings("unused")
    public boolean isMissed() {

        BrowserDataService dataService = BrowserDataService.getInstance();

        if (dataService == null)
            return false;

        return dataService.checkPoiMissed(this);
    }

    @SuppressWarnings("unused")
    @Async(alias = SET_CLUSTER_ID)
    public boolean setClusterId(String clusterId) {
        boolean success = false;

        try {
            setClusterId(Integer.valueOf(clusterId));
            success = true;
        } catch (NumberFormatException e) {
        }

        return success;
    }

    public void setClusterId(int clusterId) {
        this.clusterId = clusterId;
    }

    public int getClusterId() {
        return clusterId;
    }

    /**
     * Scans the parent's resources and stops at the first match. Audio always counts, FwdForeword
     * and FwdAfterword count only when forward is true, and BwdForeword and BwdAfterword only when
     * it is false. With no matching resource the result is false.
     */
    public boolean checkHasAudio(boolean forward) {

        for (Resource resource : getResources()) {
            Resource.ResourceType type = resource.getResourceType();
            if (type.equals(Resource.ResourceType.Audio))
                return true;

            if (forward) {
                if (type.equals(Resource.ResourceType.FwdForeword) || type.equals(Resource.ResourceType.FwdAfterword))
                    return true;

            } else {
                if (type.equals(Resource.ResourceType.BwdForeword) || type.equals(Resource.ResourceType.BwdAfterword))
                    return true;
            }
        }

        return false;
    }

    public void setProirity(int proirity) {
        this.proirity = proirity;
    }

    public int getProirity() {
        return proirity;
    }

    public int getIndex() {
        return nIndex;
    }

    public void setIndex(int indx) {
        this.nIndex = indx;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    /**
     * Boolean.valueOf yields true only for "true" in any letter case; anything else, null
     * included, stores false, and the method reports success in every case.
     */
    @Async(alias = SET_PRIMARY)
    public boolean setPrimary(String primary) {
        setPrimary(Boolean.valueOf(primary));

        return true;
    }

    public int getMultipointObjectId() {
        return multipointObjectId;
    }

    public void setMultipointObjectId(int multipointObjectId) {
        this.multipointObjectId = multipointObjectId;
    }

    /**
     * Parses the id like the other int setters: "4" stores 4, while bad text keeps the old value
     * (-1 by default) and returns false.
     */
    @Async(alias = SET_MULTIPOINT_OBJECT_ID)
    public boolean setMultipointObjectId(String multipointObjectId) {
        boolean success = false;

        try {
            setMultipointObjectId(Integer.valueOf(multipointObjectId));
            success = true;
        } catch (NumberFormatException e) {
        }

        return success;
    }

    /**
     * Each constant pairs a column name with its storage type; IS_PRIMARY is stored as an INTEGER,
     * and the name-keyed accessors convert it to and from a boolean.
     */
    public enum FieldName {
        POI_ID("poi_id", Entity.PropertyType.INTEGER),
        LATITUDE("latitude", Entity.PropertyType.REAL),
        LONGITUDE("longitude", Entity.PropertyType.REAL),
        RADIUS("radius", Entity.PropertyType.INTEGER),
        ICON_TYPE_ID("icon_type_id", Entity.PropertyType.INTEGER),
        IS_PRIMARY("is_primary", Entity.PropertyType.INTEGER),
        MULTIPOINT_OBJECT_ID("multipoint_object_id", Entity.PropertyType.INTEGER),
        CLUSTER_ID("cluster_id", Entity.PropertyType.INTEGER);

        private String name;
        private Entity.PropertyType type;

        FieldName(String name, Entity.PropertyType type) {
            this.name = name;
            this.type = type;
        }

        // Returns null for names not defined here, so callers fall back to the parent's fields
        public static FieldName getFieldByName(String name) {

            for (FieldName field : values())
                if (field.name.equals(name))
                    return field;

            return null;
        }

        public String getName() {
            return name;
        }

        public Entity.PropertyType getType() {
            return type;
        }

    }
}
