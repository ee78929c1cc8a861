/*
 * Describes one media resource as a database row, maps its columns through Entity's name-based
 * accessors, and finds its content as a local file or a service-supplied descriptor. The FieldName
 * entries fill the shared properties list and decide which names the switch-based field getters
 * and setters accept. The local file location is destPath, which getDestPath builds from the ids
 * and type when nothing set it. When that file is missing or empty, getResourceFile asks
 * BrowserDataService to load it. The text setters marked @Async parse their input and return
 * whether it was accepted; the Parcel form carries the whole object serialized.
 */
package com.Melrario.dao;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import com.Melrario.db.Entity;
import com.Melrario.service.BrowserDataService;
import com.Melrario.util.Operation;
import com.Melrario.util.Util;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.raldarix.ticker.annotation.Async;

public class Resource extends Entity implements Serializable, Parcelable {
	
	/**
	 * Links each column name to its storage type; the order of the entries fixes the order of the
	 * static properties list.
	 */
	public enum FieldName {
		FEATURE_ID("feature_id", PropertyType.INTEGER),
		ENTITY_ID("entity_id", PropertyType.INTEGER),
		TOUR_ID("tour_id", PropertyType.INTEGER),
		RESOURCE_ID("resource_id", PropertyType.INTEGER),
		ICON_TYPE_ID("icon_type_id", PropertyType.INTEGER),
		TYPE("type", PropertyType.INTEGER),
		IS_MAIN("is_main", PropertyType.INTEGER),
		PATH("path", PropertyType.TEXT);
		
		private String name;
		private PropertyType type;
		
		private FieldName(String name, PropertyType type) {
			this.name = name;
			this.type = type;
		};
		
		/**
		 * Linear search on the column name; a name no entry has throws, so every name-based
		 * accessor below rejects unknown columns before its switch.
		 */
		public static FieldName getFieldByName(String name) {
			for (FieldName field : values()) {
				if (field.name.equals(name)) {
					return field;
				}
			}
			throw new RuntimeException("No such field with name " + name);
		}
		
		public String getName() {
			return name;
		}
		
		public PropertyType getType() {
			return type;
		}
	}

    /**
     * -1 marks a value not yet assigned; the other int ids and type below start the same way.
     */
    private int id = -1;

    private int resourceId = -1;

    private int featureId = -1;

    private int iconTypeId = -1;

    private int type = -1;

    private int tourId = -1;

    private boolean isMain;

    /**
     * Not compared by equals; it only feeds hashCode.
     */
    private String parentPacketName;

    /**
     * Value of the "path" column, read and written through the string field accessors.
     */
    private String plainPath;

    /**
     * Local file location; getDestPath fills it in when it is null.
     */
    private String destPath;

    /**
     * What the last getFileDescriptor result came from, kept open until the next call.
     */
    private transient Closeable descriptorSource;

	/**
	 * Built once in the static block with one holder per FieldName entry and handed to every
	 * instance by getProperties.
	 */
	private static transient List<PropertyHolder> properties;

    private static final long serialVersionUID = 7580183256037262686L;

	static {
		properties = new ArrayList<PropertyHolder>();
		
		for (FieldName field : FieldName.values()) {			
			properties.add(new PropertyHolder(field.getName(), field.getType()));
		}
		
	}

	/**
	 * The Parcel holds the object in serialized form, so the transient descriptorSource arrives
	 * null on the reading side.
	 */
	public static Resource readFromParcel(Parcel source) {
		return (Resource) source.readSerializable();
	}

    public static final Parcelable.Creator<Resource> CREATOR = new Creator<Resource>() {

        @Override
        public Resource[] newArray(int size) {
            return new Resource[size];
        }

        @Override
        public Resource createFromParcel(Parcel source) {
            return Resource.readFromParcel(source);
        }
    };

    @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this);		
	}

    public Resource() {

    }
	
	/**
	 * Both paths start as the given path, so getDestPath returns it instead of generating a file
	 * name.
	 */
	public Resource(String resourcePath, ResourceType resourceType) {
		this.plainPath = resourcePath;
		this.destPath = resourcePath;
		this.type = resourceType.getInt();
	}
	
	public Resource(int featureKey, int tourId, String resourcePath,
			ResourceType resourceType) {
		this(resourcePath, resourceType);
		setFeatureId(featureKey);
		setTourId(tourId);
	}

	/**
	 * Compares only id, featureId, resourceId and type; the paths, tourId, iconTypeId and isMain
	 * play no part.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;

        if (o != null && o.getClass().equals(getClass())) {
            Resource rhs = (Resource) o;
            result = (getId() == rhs.getId())
                    && (getFeatureId() == rhs.getFeatureId())
                    && (getResoruceId() == rhs.getResoruceId())
                    && (getType() == rhs.getType());
        }
		return result;
	}

    /**
     * Goes through getDestPath, which generates a path when none is set; the result is
     * File.delete's, false when the file is absent or can't be removed.
     */
    public boolean deleteDest() {
        boolean result;

        if (getDestPath() == null) {
            result = false;
        } else {
            File file = new File(getDestPath());
            result = file.delete();
        }

        return result;
    }

	@Override
	public int hashCode() {
		// The path keeps apart resources that equals counts as one (remote images share the ids).
		int pathHash = plainPath == null ? 0 : plainPath.hashCode();
		int parentHash = parentPacketName == null ? 0 : parentPacketName.hashCode();

        // Example: a path hashing to 100, id 5 and no parent name give 105.
        return pathHash + id + parentHash;
	}
	
	@Override
	public String toString() {		
		return String.format("[Resoruce id:\"%d\" src:\"%s\" dest: \"%s\"]",
                id, plainPath, destPath);
	}

	/**
	 * True only for the Image type with a positive icon type id.
	 */
	public boolean isIcon() {
		boolean result = getResourceType().equals(ResourceType.Image)
				&& iconTypeId > 0;
		return result;
	}

    /**
     * Reads the destPath field directly rather than getDestPath, so it never generates a path;
     * null when the path is unset, the file doesn't exist, or it has zero length.
     */
    public File getLoadedFile() {
        File result = null;

        if (destPath != null) {
            result = new File(destPath);

            if (!result.exists() || result.length() <= 0) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Synchronized on the instance, so two threads asking for the same resource don't start
     * overlapping loads.
     */
    public synchronized File getResourceFile() {
        return getResourceFile(null);
    }

	/**
	 * Checks for a non-empty local file first; otherwise asks the service to load it, passing
	 * parentOperation along (null from the no-argument form), then checks again and returns null
	 * if the load left no usable file.
	 */
	public synchronized File getResourceFile(Operation parentOperation) {
        File result = getLoadedFile();

		if (result == null) {
			BrowserDataService.getInstance().loadResourceData(this, parentOperation);

            result = getLoadedFile();
            result = getLoadedFile() == null ? null : result;
		}

		return result;
	}

	/**
	 * Asks the service directly without looking for a local file, and logs a warning when it gets
	 * nothing.
	 */
	public ParcelFileDescriptor getParcelFileDescriptor() {
		ParcelFileDescriptor result = BrowserDataService.getInstance().getRemoteResource(this);

        if (result == null) {
            Log.w(BrowserDataService.TAG, String.format("Got NULL parcel file descriptor for resource %s", this));
        }

		return result;
	}
	
	/**
	 * Prefers the local file and falls back to the service's remote descriptor. Null if neither is
	 * available. The descriptor stays open until the next call closes it.
	 */
	public FileDescriptor getFileDescriptor() {
		FileDescriptor result = null;
        // Closes the previous source first, so each instance keeps at most one open descriptor; a
        // caller still holding the earlier descriptor loses it here.
        Util.closeQuietly(descriptorSource);
        descriptorSource = null;

        // The local file is tried only when it exists and is non-empty.
        if (getLoadedFile() != null) {
            try {
                FileInputStream fileStream = new FileInputStream(destPath);
                descriptorSource = fileStream;
                result = fileStream.getFD();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both when there is no local file and when opening it failed.
        if (result == null) {
            ParcelFileDescriptor pfd = BrowserDataService.getInstance().getRemoteResource(this);
            // When the service returns null, descriptorSource becomes null and the method returns
            // null.
            descriptorSource = pfd;
            result = pfd != null ? pfd.getFileDescriptor() : null;
        }
		
		return result;
	}

	/**
	 * Unknown names already throw in getFieldByName; the default case catches PATH, which is a
	 * text column. Any nonzero IS_MAIN value counts as true.
	 */
	@Override
	public void setIntegerField(String fieldName, int value) {
		FieldName field = FieldName.getFieldByName(fieldName);
		
		switch (field) {
			case ENTITY_ID: setId(value);
				break;
			case FEATURE_ID: setFeatureId(value);
				break;
			case TOUR_ID: setTourId(value);
				break;
			case RESOURCE_ID: setResourceId(value);
				break;
			case ICON_TYPE_ID: setIconTypeId(value);
				break;
			case TYPE: setType(value);
				break;
			case IS_MAIN: setMain(value != 0);
				break;
			default:
				throw new RuntimeException("Unexpected field name " + fieldName);
		}		
	}

	/**
	 * No column is a double, so calls are ignored.
	 */
	@Override
	public void setDoubleField(String fieldName, double value) {
		
	}

	@Override
	public void setStringField(String fieldName, String value) {
		// PATH is the only text column; any other known name throws.
		FieldName field = FieldName.getFieldByName(fieldName);
				
		switch (field) {
			case PATH: 
			{
				setPlainPath(value);
				return;
			}
			default:
				throw new RuntimeException("Unexpected field name " + fieldName);
		}		
	}

	/**
	 * Mirrors setIntegerField; isMain is reported as 1 or 0.
	 */
	@Override
	public int getIntegerField(String fieldName) {
		FieldName field = FieldName.getFieldByName(fieldName);
		int ret;
		
		switch (field) {
			case ENTITY_ID: ret = getId();
				break;
			case FEATURE_ID: ret = getFeatureId();
				break;
			case TOUR_ID: ret = getTourId();
				break;
			case RESOURCE_ID: ret = getResoruceId();
				break;
			case ICON_TYPE_ID: ret = getIconTypeId();
				break;
			case TYPE: ret = getType();
				break;
			case IS_MAIN: ret = isMain() ? 1 : 0;
				break;
			default:
				throw new RuntimeException("Unexpected field name " + fieldName);
		}	
		
		return ret;
	}

	/**
	 * No column is a double, so the result is null for every name.
	 */
	@Override
	public Double getDoubleField(String fieldName) {
		return null;
	}

	@Override
	public String getStringField(String fieldName) {
		FieldName field = FieldName.getFieldByName(fieldName);

		switch (field) {
			case PATH: 
				return getPlainPath();
			default:
				throw new RuntimeException("Unexpected field name " + fieldName);
		}
	}

	@Override
	public List<PropertyHolder> getProperties() {
		return properties;
	}

	/**
	 * @return the resourceType
	 */
	public ResourceType getResourceType() {
        // Null for type ints no ResourceType has, such as the -1 of a freshly built instance; such
        // cases are logged as errors.
        ResourceType result = ResourceType.getTypeFromInt(getType());

        if (result == null) {
            Log.e(BrowserDataService.TAG, String.format("ERROR! getResourceType() returns null for resource %s", this));
        }

		return result;
	}


	/**
	 * @return the resourcePath
	 */
	public String getPlainPath() {
		return plainPath;
	}

    public int getId() {
        return id;
    }
	
	/**
	 * @return the featureId
	 */
	public int getFeatureId() {
		return featureId;
	}

	/**
	 * @param id the featureId to set
	 */
	public void setFeatureId(int id) {
		this.featureId = id;
	}

	public void setResourceId(int id) {
		this.resourceId = id;
	}

    /**
     * The text setters keep the old value and return false when the text isn't an integer, for
     * example "12a"; this one and the others log the stack trace.
     */
    @Async(alias = SET_FEATURE_ID)
    public boolean setFeatureId(String featureId) {
        boolean result = false;

        try {
            this.featureId = Integer.valueOf(featureId);
            result = true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return result;
    }

	public void setId(int id) {
		this.id = id;
	}

    @Async(alias = SET_ID)
    public boolean setId(String id) {
        boolean result = false;

        try {
            this.id = Integer.valueOf(id);
            result = true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Async(alias = SET_PATH)
    public boolean setPlainPath(String path) {
        this.plainPath = path;
        return true;
    }

    @Async(alias = SET_TYPE)
    public boolean setType(String type) {
        boolean result = false;

        try {
            this.type = Integer.valueOf(type);
            result = true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Async(alias = SET_RESOURCE_ID)
    public boolean setResourceId(String id) {
        boolean result = false;

        try {
            this.resourceId = Integer.valueOf(id);
            result = true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return result;
    }

	/**
	 * @return the resoruceId
	 */
	public int getResoruceId() {
		return resourceId;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @return the iconId
     */
    public int getIconTypeId() {
        return iconTypeId;
    }

    /**
     * @param iconId the iconId to set
     */
    public void setIconTypeId(int iconId) {
        this.iconTypeId = iconId;
    }

    /**
     * Unlike the other text setters, a parse failure here returns false without logging anything.
     */
    @Async(alias = SET_ICON_TYPE_ID)
    public boolean setIconTypeId(String iconId) {
        boolean result = false;

        try {
            setIconTypeId(Integer.valueOf(iconId));
            result = true;
        } catch (NumberFormatException e) {

        }

        return result;
    }

    public void setParentPacketName(String parentPacketName) {
        this.parentPacketName = parentPacketName;
    }

    public String getParentPacketName() {
        return parentPacketName;
    }

    public void setDestPath(String path) {
        this.destPath = path;
    }

    /**
     * Returns the set path; otherwise builds one under internal storage for encrypted types or the
     * app cache dir for the others, and stores it. The ids are joined without separators:
     * featureId 3, id 7, iconTypeId -1, resourceId -1 and type 0 give "resource37-1-10.dat".
     */
    public String getDestPath() {
        String result;

        if (this.destPath != null) {
            result = this.destPath;
        } else {
            String path;

            ResourceType resType = getResourceType();

            if (resType.isEncrypted()) {
                path = BrowserDataService.getInternalStoragePath();
            } else {
                path = BrowserDataService.getAppCacheDir();
            }

            this.destPath = String.format("%s/resource%d%d%d%d%d.dat",
                    path,
                    getFeatureId(),
                    getId(),
                    getIconTypeId(),
                    getResoruceId(),
                    getType());
            result = this.destPath;
        }

        return result;
    }

    /**
	 * @return the tourId
	 */
	public int getTourId() {
		return tourId;
	}

	/**
	 * @param tourId the tourId to set
	 */
	public void setTourId(int tourId) {
		this.tourId = tourId;
	}
	
	/**
	 * @return the isMain
	 */
	public boolean isMain() {
		return isMain;
	}

	/**
	 * @param isMain the isMain to set
	 */
	public void setMain(boolean isMain) {
		this.isMain = isMain;
	}

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case; "1", other text and null
     * all give false, and the method returns true either way.
     */
    @Async(alias = SET_MAIN)
    public boolean setMain(String isMainStr) {
        isMain = Boolean.parseBoolean(isMainStr);

        return true;
    }

    /**
     * Each type has an int code stored in the type column, an encrypted flag that picks the
     * storage directory in getDestPath, and an audio flag.
     */
    public enum ResourceType {
		Image(0, false, false),
		Video(1, true, false),
		Audio(2, true, true),
		Gpx(3, false, false),
        FwdForeword(10004, true, true),
        FwdAfterword(10005, true, true),
        BwdForeword(10006, true, true),
        BwdAfterword(10007, true, true);



        private int type;
        private boolean encrypted;
        private boolean isAudio;

		ResourceType(int type, boolean encrypted, boolean isAudio) {
			this.type = type;
            this.encrypted = encrypted;
            this.isAudio = isAudio;
		}
		
		public final int getInt() {
			return type;
		}

        public boolean isEncrypted() {
            return encrypted;
        }

        public boolean isAudio() {
            return isAudio;
        }

		/**
		 * Linear search over the codes; returns null for a code no entry has.
		 */
		public static ResourceType getTypeFromInt(int id) {
            for (ResourceType type : ResourceType.values()) {
				if (type.getInt() == id) {
					return type;
				}
			}
			
			return null;
		}
	}

    public static final String SET_RESOURCE_ID = "_setResourceId";
    public static final String SET_FEATURE_ID = "_setFeatureId";
    public static final String SET_TYPE = "_setType";
    public static final String SET_PATH = "_setPath";
    public static final String SET_MAIN = "_setMain";
    public static final String SET_ID = "_setId";
    public static final String SET_ICON_TYPE_ID = "_setIconTypeId";

}
