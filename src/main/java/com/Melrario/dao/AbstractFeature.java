/*
 * Base model for a named, dated tree node that holds a list of media resources and is written to
 * and read from a parcel by Java serialization. Generic property access from the Entity base goes
 * through the FieldName enum: a column name string is looked up to a constant, then a switch
 * routes it to the typed getter or setter. The static properties list is built from the same enum
 * once per class load. The String-taking setters parse their input and return false on bad text
 * instead of throwing. requestResources chooses between a local loader task and a remote request
 * on the binder, depending on localResourcesPresent.
 */
package com.Melrario.dao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.Melrario.db.Entity;
import com.Melrario.loaders.ResourceLoaderTask;
import com.Melrario.service.BrowserDataService;
import com.Melrario.service.DataServiceBinder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.raldarix.ticker.annotation.Async;

public abstract class AbstractFeature extends Entity implements Parcelable, Serializable {

    /**
     * Parcel factory for the whole hierarchy. createFromParcel delegates to readFromParcel, which
     * reads the serialized object back, so the concrete subclass is restored rather than a bare
     * AbstractFeature.
     */
    public static final Parcelable.Creator<AbstractFeature> CREATOR = new Parcelable.Creator<AbstractFeature>() {
        @Override
        public AbstractFeature[] newArray(int size) {
            return new AbstractFeature[size];
        }

        @Override
        public AbstractFeature createFromParcel(Parcel source) {
            return readFromParcel(source);
        }
    };

    /**
     * Pattern shared by every date getter and setter in this class; the Z letter writes the zone
     * as a numeric offset such as +0300.
     */
    public static final String BASE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private static final long serialVersionUID = -7390971756134138538L;
    /**
     * Transient, so a feature read back from a parcel has a null parent and must be relinked with
     * setParent; the numeric parentId, by contrast, is serialized.
     */
    private transient AbstractFeature parent;

    // aliases of the @Async accessors
    private static final String setParentId = "_setParentId";
    private static final String getParentId = "_getParentId";
    private static final String setIdInt = "_setIdInt";
    private static final String getId = "_getId";
    private static final String getCreateDateString = "_getCreateDateString";
    private static final String getUpdateDateString = "_getUpdateDateString";
    private static final String getTypeNode = "_getTypeNode";
    private static final String getCategoryId = "_getCategoryId";
    private static final String getName = "_getName";
    private static final String getDescription = "_getDescription";
    private static final String setCategoryIdInt = "_setCategoryIdInt";
    /**
     * The public aliases can be referenced from other classes by name, while the private ones can
     * be used only inside this class.
     */
    public static final String SET_ID = "_setId";
    public static final String SET_CATEGORY_ID = "_setCategoryId";
    public static final String SET_VERSION = "_setVersion";
    public static final String SET_DESCRIPTION = "_setDescription";
    public static final String SET_NAME = "_setName";
    public static final String SET_UPDATED_DATE = "_setUpdatedDate";
    public static final String SET_CREATED_DATE = "_setCreatedDate";
    public static final String SET_TYPE_NODE = "_setTypeNode";
    public static final String SET_PARENT_ID = "_setParentId";
    public static final String SET_IMAGE = "_setImage";
    public static final String SET_PRIORITY = "_setPriority";

    private int id;
    /**
     * Defaults to -1, the same value Category declares as ROOT_CATEGORY_ID.
     */
    private int categoryId = -1;
    private int priority = 0;
    private String name;
    /**
     * Created lazily by getResources or addResource, so it is null until one of them runs; it is
     * serialized with the rest of the feature.
     */
    private List<Resource> resources;
    private String description;
    private int version;
    private Date createDate;
    private Date updateDate;
    /**
     * Transient, so it comes back as false after a parcel or serialization round trip.
     */
    private transient boolean visibility;
    private int parentId = -1;
    private int typeNode = 0;
    private String parentPacketName;
    private boolean localResourcesPresent = true; // whether the resources are downloaded locally;
    // when they are not, the remote service is used instead
    private String iconPath;

    /**
     * Transient, so it resets to 0 after deserialization and has to be set again when the tree is
     * rebuilt.
     */
    private transient int treeLevel = 0;

    public AbstractFeature() {
    }

    /**
     * Goes through the setters rather than assigning fields, so any subclass override of those
     * setters also runs during construction.
     */
    public AbstractFeature(int id, boolean visibility, String name, String description) {
        setId(id);
        setVisibility(visibility);
        setName(name);
        setDescription(description);
    }

    // for Parcelable implementation
    public static AbstractFeature readFromParcel(Parcel source) {
        // The cast throws ClassCastException if the parcel holds a serializable object that is not
        // a feature.
        return (AbstractFeature) source.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the whole object graph by Java serialization instead of field by field, so every
        // non-transient field travels, including resources and dates, while parent, visibility and
        // treeLevel do not.
        dest.writeSerializable(this);
    }

    @Override
    public void setDoubleField(String property, double value) {
        // FieldName declares no double columns, so every property name is rejected.
        throw new RuntimeException("Unsupported field name: " + property);
    }

    @Override
    public void setIntegerField(String property, int value) {

        // getFieldByName throws for names outside the enum before the switch runs. The default
        // branch is therefore reached only for known text columns, such as "name" passed to this
        // integer setter.
        FieldName field = FieldName.getFieldByName(property);

        switch (field) {
            case ENTITY_ID:
                this.setId(value);
                break;
            case CATEGORY_ID:
                this.setCategoryId(value);
                break;
            case PARENT_ID:
                this.setParentId(value);
                break;
            case TYPE_NODE:
                this.setTypeNode(value);
                break;
            default:
                throw new RuntimeException("Unsupported field name: " + property);
        }
    }

    @Override
    public void setStringField(String property, String value) {

        // Dates arrive as text in BASE_DATE_FORMAT. The boolean returned by setCreateDate and
        // setUpdateDate is dropped here, so a malformed date silently keeps the previous value.
        FieldName fieldEnum = FieldName.getFieldByName(property);

        switch (fieldEnum) {
            case NAME:
                this.setName(value);
                break;
            case DESCRIPTION:
                this.setDescription(value);
                break;
            case DATE_CREATED:
                this.setCreateDate(value);
                break;
            case DATE_UPDATED:
                this.setUpdateDate(value);
                break;
            default:
                throw new RuntimeException("Unsupported field name: " + property);
        }
    }

    @Override
    public Double getDoubleField(String property) {
        throw new RuntimeException("Unsupported field name: " + property);
    }

    @Override
    public int getIntegerField(String property) {

        int ret;

        // Mirrors setIntegerField over the same four columns, so an integer written under a column
        // name reads back under that same name.
        FieldName field = FieldName.getFieldByName(property);

        switch (field) {
            case ENTITY_ID:
                ret = this.getId();
                break;
            case CATEGORY_ID:
                ret = this.getCategoryId();
                break;
            case PARENT_ID:
                ret = this.getParentId();
                break;
            case TYPE_NODE:
                ret = this.getTypeNode();
                break;
            default:
                throw new RuntimeException("Unsupported field name: " + property);
        }

        return ret;
    }

    @Override
    public String getStringField(String property) {

        String ret;

        // Date columns come back formatted. A null date is first replaced by the epoch, so a date
        // that was never set reads as the epoch string rather than null.
        FieldName fieldEnum = FieldName.getFieldByName(property);

        switch (fieldEnum) {
            case NAME:
                ret = this.getName();
                break;
            case DESCRIPTION:
                ret = this.getDescription();
                break;
            case DATE_CREATED:
                ret = this.getCreateDateString();
                break;
            case DATE_UPDATED:
                ret = this.getUpdateDateString();
                break;
            default:
                throw new RuntimeException("Unsupported field name: " + property);

        }

        return ret;
    }

    /**
     * Maps each storage column name to its property type. getFieldByName compares the lowercase
     * column text, not the constant name: "entity_id" gives ENTITY_ID, while "ENTITY_ID" throws.
     */
    public static enum FieldName {
        PARENT_ID("parent_id", Entity.PropertyType.INTEGER),
        ENTITY_ID("entity_id", Entity.PropertyType.INTEGER),
        CATEGORY_ID("category_id", Entity.PropertyType.INTEGER),
        TYPE_NODE("type_node", Entity.PropertyType.INTEGER),
        NAME("name", Entity.PropertyType.TEXT),
        DESCRIPTION("description", Entity.PropertyType.TEXT),
        DATE_CREATED("date_created", Entity.PropertyType.TEXT),
        DATE_UPDATED("date_updated", Entity.PropertyType.TEXT);

        private String name;
        private Entity.PropertyType type;

        private FieldName(String name, Entity.PropertyType type) {
            this.name = name;
            this.type = type;
        }

        /**
         * Linear scan over the constants. A null name matches nothing, because equals(null) is
         * false, and so it also ends in the exception.
         */
        public static FieldName getFieldByName(String name) {
            for (FieldName field : FieldName.values()) {
                if (field.name.equals(name)) {
                    return field;
                }
            }

            throw new RuntimeException("No such field with name " + name);
        }

        public String getName() {
            return name;
        }

        public Entity.PropertyType getType() {
            return type;
        }
    }

    /**
     * Built once in the static block and shared by all instances. getProperties hands out a new
     * list, so adding to or removing from the returned list leaves this one unchanged.
     */
    private static List<PropertyHolder> properties = new ArrayList<>();

    private static PropertyHolder addProperty(String name, PropertyType type) {
        Entity.PropertyHolder holder = Entity.PropertyHolder.create(name, type);
        properties.add(holder);
        return holder;
    }

    static {
        // Adds one holder per FieldName constant, in declaration order, using the enum's column
        // name and type.
        for (FieldName field : FieldName.values()) {
            addProperty(field.getName(), field.getType());
        }
    }

    @Override
    public List<Entity.PropertyHolder> getProperties() {
        return new ArrayList<>(AbstractFeature.properties);
    }

    /**
     * complete tells the listener whether more callbacks may follow. The local path always passes
     * true; the remote path forwards the service's completeOperation flag.
     */
    public interface OnResourcesLoadedListener {
        void onResourcesLoaded(Resource.ResourceType type, List<Resource> resources, boolean complete);
    }

    /**
     * When the service is unavailable this only logs and returns, so the listener is not called at
     * all.
     */
    public void requestResources(DataServiceBinder binder, final Resource.ResourceType type, final OnResourcesLoadedListener listener) {
        if (!binder.isServiceAvailable()) {
            Log.e(BrowserDataService.TAG, "Resource load failed: service unavailable");
            return;
        }

        if (isLocalResourcesPresent()) {
            // The task's own result list is ignored. On completion the listener receives this
            // feature's stored resources of the requested type, filtered again by
            // getResources(type).
            ResourceLoaderTask task = new ResourceLoaderTask() {
                @Override
                protected void onPostExecute(List<Resource> result) {
                    listener.onResourcesLoaded(type, AbstractFeature.this.getResources(type), true);
                }
            };

            // Passes an array built from a filtered copy, so later changes to the resources list
            // do not alter what the task receives.
            task.execute(getResources(type).toArray(new Resource[0]));
        } else {
            // Remote results arrive as path strings. Each one is wrapped in a new Resource of the
            // requested type, and these are not added to this feature's own resources list.
            BrowserDataService.RequestCallback callback = new BrowserDataService.RequestCallback() {

                @Override
                public void onResourcesLoaded(List<String> res, boolean completeOperation) {

                    List<Resource> resources = new ArrayList<>();
                    for (String path : res) {
                        resources.add(new Resource(path, type));
                    }

                    listener.onResourcesLoaded(type, resources, completeOperation);
                }

            };

            // The requested type is not sent to the service; it is only stamped onto each returned
            // Resource and passed back to the listener.
            binder.requestRemoteFeatureImages(this, callback);
        }

    }

    @Async(alias = getId)
    public int getId() {
        return id;
    }

    @Async(alias = setIdInt)
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Integer.valueOf accepts decimal text such as "42" or "-3". Non-numeric text, or null (which
     * valueOf reports as NumberFormatException), leaves id unchanged and returns false.
     */
    @Async(alias = SET_ID)
    public boolean setId(String id) {
        try {
            this.setId(Integer.valueOf(id));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Async(alias = getCategoryId)
    public int getCategoryId() {
        return categoryId;
    }

    /**
     * Uses the same parse rule as setId(String), but assigns the field directly and drops the
     * exception without printing it.
     */
    @Async(alias = SET_CATEGORY_ID)
    public boolean setCategoryId(String categoryId) {
        try {
            this.categoryId = Integer.valueOf(categoryId);
        } catch (NumberFormatException ignore) {
            return false;
        }
        return true;
    }

    @Async(alias = setCategoryIdInt)
    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Returns the live list, so a caller that adds to it changes this feature's resources.
     */
    public List<Resource> getResources() {
        if (resources == null) {
            resources = new ArrayList<>();
        }
        return resources;
    }

    /**
     * Builds a new list in stored order; changing the result does not touch the stored resources.
     */
    public List<Resource> getResources(Resource.ResourceType type) {
        List<Resource> ret = new ArrayList<>();

        for (Resource res : getResources()) {
            if (res.getResourceType().equals(type)) {
                ret.add(res);
            }
        }

        return ret;
    }

    /**
     * Does no duplicate check, so adding the same resource twice stores it twice.
     */
    public void addResource(Resource resource) {
        if (resources == null) {
            resources = new ArrayList<>();
        }

        resources.add(resource);
    }

    /**
     * Category.requestResources uses this to append the resources delivered by the service.
     */
    public void addResources(Collection<Resource> resources) {
        for (Resource res : resources) {
            addResource(res);
        }
    }

    @Async(alias = getParentId)
    public int getParentId() {
        return parentId;
    }

    @Async(alias = SET_PARENT_ID)
    public void setParentId(int parent_id) {
        this.parentId = parent_id;
    }

    /**
     * Parses like setId(String); on bad text parentId keeps its old value and the method returns
     * false.
     */
    @Async(alias = setParentId)
    public boolean setParentId(String id) {
        try {
            this.setParentId(Integer.valueOf(id));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Async(alias = SET_VERSION)
    public boolean setVersion(String version) {
        try {
            this.version = Integer.valueOf(version);
        } catch (NumberFormatException ignore) {
            return false;
        }
        return true;
    }

    public boolean isVisibility() {
        return visibility;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    @Async(alias = getDescription)
    public String getDescription() {
        return description;
    }

    /**
     * Returns true for any value, null included, unlike the parsing setters, which can return
     * false.
     */
    @Async(alias = SET_DESCRIPTION)
    public boolean setDescription(String description) {
        this.description = description;
        return true;
    }

    @Async(alias = getName)
    public String getName() {
        return name;
    }

    @Async(alias = SET_NAME)
    public boolean setName(String name) {
        this.name = name;
        return true;
    }

    /**
     * Returns the name as it is, so a feature with no name yields null.
     */
    @Override
    public String toString() {
        return getName();
    }

    public AbstractFeature getParent() {
        return parent;
    }

    public void setParent(AbstractFeature parent) {
        this.parent = parent;
    }

    public int getTreeLevel() {
        return treeLevel;
    }

    public void setTreeLevel(int treeLevel) {
        this.treeLevel = treeLevel;
    }

    @Async(alias = getTypeNode)
    public int getTypeNode() {
        return typeNode;
    }

    public void setTypeNode(int typeNode) {
        this.typeNode = typeNode;
    }

    @Async(alias = SET_TYPE_NODE)
    public boolean setTypeNode(String typeNode) {
        try {
            this.setTypeNode(Integer.valueOf(typeNode));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public Date getCreateDate() {
        return createDate;
    }

    /**
     * Has a side effect: a null createDate is replaced by the epoch and kept. A new
     * SimpleDateFormat is made on each call because that class is not thread-safe. The output uses
     * the device's default time zone, so the same instant prints with different offsets in
     * different zones.
     */
    @Async(alias = getCreateDateString)
    public String getCreateDateString() {
        if (createDate == null) {
            createDate = new Date(0);
        }
        SimpleDateFormat format = new SimpleDateFormat(AbstractFeature.BASE_DATE_FORMAT);
        return format.format(createDate);
    }

    @Async(alias = getUpdateDateString)
    public String getUpdateDateString() {
        if (updateDate == null) {
            updateDate = new Date(0);
        }
        SimpleDateFormat format = new SimpleDateFormat(AbstractFeature.BASE_DATE_FORMAT);
        return format.format(updateDate);
    }

    /**
     * On a ParseException the previous date is kept and false is returned.
     */
    @Async(alias = SET_CREATED_DATE)
    public boolean setCreateDate(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(AbstractFeature.BASE_DATE_FORMAT);
            this.createDate = format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Unlike getCreateDate, this getter also replaces a null date with the epoch and stores it.
     */
    public Date getUpdateDate() {
        if (updateDate == null) {
            updateDate = new Date(0);
        }
        return updateDate;
    }

    /**
     * Either caught exception leaves updateDate at its previous value and returns false.
     */
    @Async(alias = SET_UPDATED_DATE)
    public boolean setUpdateDate(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(AbstractFeature.BASE_DATE_FORMAT);
            this.updateDate = format.parse(date);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Subclasses supply the file name that parseImage appends to the app cache directory.
     */
    public abstract String generateIconPath();

    /**
     * Features are compared by id alone, whatever their concrete class, so two different
     * subclasses with the same id are equal. Arguments that are not features are passed to
     * Entity.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AbstractFeature) {
            return ((AbstractFeature) o).id == this.id;
        } else {
            return super.equals(o);
        }
    }

    public void setParentPacketName(String parentPacketName) {
        this.parentPacketName = parentPacketName;
    }

    public String getParentPacketName() {
        return parentPacketName;
    }

    public void setLocalResourcesPresent(boolean localResourcesPresent) {
        this.localResourcesPresent = localResourcesPresent;
    }

    public boolean isLocalResourcesPresent() {
        return localResourcesPresent;
    }

    /**
     * Returns the first audio resource in stored order, or null if there is none.
     */
    public Resource getAudioResource() {
        for(Resource resource : getResources()) {
            if(resource.getResourceType().equals(Resource.ResourceType.Audio)) {
                return resource;
            }
        }
        return null;
    }

    /**
     * Returns the first video resource in stored order, or null if there is none.
     */
    public Resource getVideoResource() {
        for(Resource resource : getResources()) {
            if(resource.getResourceType().equals(Resource.ResourceType.Video)) {
                return resource;
            }
        }
        return null;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getIconPath() {
        return iconPath;
    }

    /**
     * Turns base64 text into bytes, then into a Bitmap, and writes it as a PNG into the cache
     * directory. The method returns false only when the text is not valid base64 or the bytes
     * cannot be decoded as an image. A missing service or a file error is logged, and the method
     * still returns true.
     */
    @Async(alias = SET_IMAGE)
    public boolean parseImage(String base64Image) {

        boolean success = true;
        byte[] decodedImage;
        try {
            decodedImage = Base64.decode(base64Image, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }

        // the decoded icon is saved to a file in the cache dir
        Bitmap bmp = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);

        if (bmp != null) {
            BrowserDataService service = BrowserDataService.getInstance();
            if(service == null) {
                Log.e(BrowserDataService.TAG, String.format("Service unavailable to use it's context to save feature %d icon image", getCategoryId()));
            } else {
                String iconPath = String.format("%s/%s", BrowserDataService.getAppCacheDir(), generateIconPath());

                try {
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(iconPath));
                    try {
                        // PNG is lossless, so the encoder ignores the quality value of 90.
                        bmp.compress(Bitmap.CompressFormat.PNG, 90, os);
                        os.flush();
                    } finally {
                        // close runs even when compress or flush throws, so the file handle is
                        // released before the exception reaches the catch blocks below.
                        os.close();
                    }
                    // Reached only when writing and closing both succeed, so a failed write leaves
                    // any earlier iconPath unchanged.
                    setIconPath(iconPath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Scans only image resources and returns the first one marked as an icon.
     */
    public Resource getIconResource() {
        for(Resource res : getResources(Resource.ResourceType.Image)) {
            if (res.isIcon()) {
                return res;
            }
        }
        return null;
    }

    /**
     * Returns the first image resource that is not an icon; getIconImageUri uses it as the
     * fallback.
     */
    public Resource getImageResource() {
        for(Resource res : getResources(Resource.ResourceType.Image)) {
            if (!res.isIcon()) {
                return res;
            }
        }
        return null;
    }

    /**
     * Preference order is the icon image resource, then any other image resource, then the file at
     * iconPath written by parseImage. If none exists, it logs and returns null.
     */
    public Uri getIconImageUri(Context context) {
        Uri uri = null;
        Resource res = getIconResource();
        if(res == null) {
            res = getImageResource();
        }

        File resFile = null;

        // When a resource was found but its getResourceFile gives null, the result is null and
        // iconPath is not tried.
        if(res != null) {
            resFile = res.getResourceFile();
        } else if(getIconPath() != null) {
            resFile = new File(getIconPath());
        } else {
            Log.w(BrowserDataService.TAG, String.format("icon file not found for feature %d", getCategoryId()));
            return uri;
        }

        if(resFile != null) {
            uri = Uri.fromFile(resFile);
        }

        return uri;

    }

    /**
     * Parses like the other String setters; on bad text the priority keeps its old value and the
     * method returns false.
     */
    @Async(alias = SET_PRIORITY)
    public boolean setPriority(String priority) {
        try {
            setPriority(Integer.valueOf(priority));
        } catch (NumberFormatException ignore) {
            return false;
        }
        return true;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * The base implementation returns null, so callers must handle a feature that has no helper.
     */
    public ImageRequestHelper getImageRequestHelper() { return null; }

    /**
     * Supplies a page name and a single name/value parameter for an image request.
     */
    public abstract static class ImageRequestHelper {
        public abstract String getImageRequestPageName();

        public abstract Pair<String, String> getImageRequestNameValuePair();
    }
}
