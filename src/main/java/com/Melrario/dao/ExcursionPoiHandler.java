/*
 * Stores a link between a poi id and a tour id, with a sort order, four text passages split into
 * forward and backward foreword and afterword, and audio and video file names. A static FieldName
 * table maps column names to seven of these fields and their storage types. The static block
 * registers each entry in a shared property list, which getProperties appends to the parent's
 * list. The generic get and set field methods look a name up in that table, send known names to
 * the typed accessors and pass unknown names to the parent. Parceling writes the whole object as
 * one serialized value.
 */
package com.Melrario.dao;

import android.os.Parcel;
import android.os.Parcelable;

import com.Melrario.db.Entity;

import java.util.ArrayList;
import java.util.List;

import org.raldarix.ticker.annotation.Async;

public class ExcursionPoiHandler extends AbstractFeature implements Parcelable {
	private static final long serialVersionUID = -8795731010931259086L;

	public static final String SET_TOUR_ID = "_setTourId";
	public static final String SET_POI_ID = "_setPoiId";
	public static final String SET_SORT_ORDER = "set_sort_order";
	public static final String SET_FORWARD_FOREWORD = "_setFwdForeword";
	public static final String SET_FORWARD_AFTERWORD = "_setFwdAfterword";
	public static final String SET_BACKWARD_FOREWORD = "_setBwdForeword";
	public static final String SET_BACKWARD_AFTERWORD = "_setBwdAfterword";
	public static final String SET_AUDIO_FILE_NAME = "_setAudioFileName";
	public static final String SET_VIDEO_FILE_NAME = "_setVideoFileName";
	/**
	 * Ids and sort order start at -1 until assigned.
	 */
	private int poiId = -1;
	private int tourId = -1;
	private int sortOrder = -1;
	private String fwdForeword;
	private String fwdAfterword;
	private String bwdForeword;
	private String bwdAfterword;
	/**
	 * Audio and video file names have no FieldName entry, so they are absent from the registered
	 * properties and cannot be reached through the generic field accessors.
	 */
	private String audioFileName;
	private String videoFileName;

	/**
	 * CREATOR delegates to readFromParcel, which casts the single serialized value that
	 * writeToParcel wrote, so the two must stay paired.
	 */
	public static final Parcelable.Creator<ExcursionPoiHandler> CREATOR = new Parcelable.Creator<ExcursionPoiHandler>() {

		public ExcursionPoiHandler createFromParcel(Parcel source) {
			return readFromParcel(source);
		}

		public ExcursionPoiHandler[] newArray(int size) {
			return new ExcursionPoiHandler[size];
		}
	};

	/**
	 * Shared by every instance and filled once by the static block below; getProperties appends
	 * these entries to whatever list the parent returns.
	 */
	private static List<Entity.PropertyHolder> properties = new ArrayList<Entity.PropertyHolder>();

	public static enum FieldName {
		POI_ID("poi_id", Entity.PropertyType.INTEGER), 
		TOUR_ID("tour_id", Entity.PropertyType.INTEGER),
		ORDER_INDEX("order_index", Entity.PropertyType.INTEGER),
		FWD_FOREWORD("fwd_foreword", Entity.PropertyType.TEXT), 
		FWD_AFTERWORD("fwd_afterword", Entity.PropertyType.TEXT), 
		BWD_FOREWORD("bwd_foreword", Entity.PropertyType.TEXT),
		BWD_AFTERWORD("bwd_afterword", Entity.PropertyType.TEXT);

		private String name;
		private Entity.PropertyType type;

		private FieldName(String name, Entity.PropertyType type) {
			this.name = name;
			this.type = type;
		}

		/**
		 * Linear scan by column name; an unknown or null name returns null, which the field
		 * accessors treat as a field of the parent.
		 */
		public static FieldName getFieldByName(String name) {
			for (FieldName field : FieldName.values()) {
				if (field.name.equals(name)) {
					return field;
				}
			}

			return null;
		}

		public String getName() {
			return name;
		}

		public Entity.PropertyType getType() {
			return type;
		}
	}

	static {
		// Runs once at class load in declaration order, so the list holds POI_ID first and
		// BWD_AFTERWORD last.
		for (FieldName field : FieldName.values()) {
			addProperty(field.getName(), field.getType());
		}
	}

	public ExcursionPoiHandler() {

	}

	@Override
	public String toString() {
		return String
				.format("[ExcursionPoiHandler id:%d tourId:%d fwdPref:%s fwdAfter:%s bwdPref:%s bwdAfter:%s]",
						poiId, tourId, fwdForeword, fwdAfterword, bwdForeword,
						bwdAfterword);
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;

		if (o != null && o.getClass().equals(getClass())) {
			ExcursionPoiHandler rhs = (ExcursionPoiHandler) o;

			// Equality uses the parent id plus the poi and tour ids only; text fields and sort
			// order are ignored, and an instance of a subclass never equals this one.
			if (rhs.getId() == getId() && rhs.poiId == poiId
					&& rhs.tourId == tourId) {
				result = true;
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		// Sums the same three values that equals compares, so equal objects hash alike; id 3, poi
		// 5 and tour 2 give 10, and int overflow simply wraps.
		return poiId + tourId + getId();
	}

	public static ExcursionPoiHandler readFromParcel(Parcel source) {
		// Expects the parcel's next value to be one written by writeToParcel; any other
		// Serializable makes the cast throw ClassCastException.
		return (ExcursionPoiHandler) source.readSerializable();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this);
	}

	private static Entity.PropertyHolder addProperty(String name,
			Entity.PropertyType type) {
		Entity.PropertyHolder ph = Entity.PropertyHolder.create(name, type);

		properties.add(ph);

		return ph;
	}

	@Override
	public List<Entity.PropertyHolder> getProperties() {
		List<Entity.PropertyHolder> props = super.getProperties();

		props.addAll(properties);

		return props;
	}

	public int getTourId() {
		return tourId;
	}

	@Override
	@Async(alias = "_getCategoryId")
	public int getCategoryId() {
		// Derived rather than stored: the negated sum of id, poi id, tour id and sort order, so id
		// 1, poi 4, tour 2 and order 0 give -7.
		return -(getId() + getPoiId() + getTourId() + getSortOrder());
	}

	/**
	 * Parses decimal text and stores it through the int overload; text that is not a number, null
	 * included, returns false and leaves the tour id as it was.
	 */
	@Async(alias = SET_TOUR_ID)
	public boolean setTourId(String id) {
		boolean result = false;

		try {
			setTourId(Integer.valueOf(id));
			result = true;
		} catch (NumberFormatException ex) {
		}

		return result;
	}

	public void setTourId(int tourId) {
		this.tourId = tourId;
	}

	public int getPoiId() {
		return poiId;
	}

	public void setPoiId(int poiId) {
		this.poiId = poiId;
	}

	/**
	 * Same parsing rule as setTourId(String), applied to the poi id.
	 */
	@Async(alias = SET_POI_ID)
	public boolean setPoiId(String poiId) {
		boolean result = false;

		try {
			setPoiId(Integer.valueOf(poiId));
			result = true;
		} catch (NumberFormatException ex) {
		}

		return result;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * Same parsing rule as setTourId(String), applied to the sort order.
	 */
	@Async(alias = SET_SORT_ORDER)
	public boolean setSortOrder(String sortOrder) {
		boolean result = false;

		try {
			setSortOrder(Integer.valueOf(sortOrder));
			result = true;
		} catch (NumberFormatException ex) {
		}

		return result;
	}

	@Override
	public void setStringField(String fieldName, String value) {
		// Only the four text fields are set here; a table name that belongs to an integer field
		// falls to default and throws, while a name outside the table goes to the parent.
		ExcursionPoiHandler.FieldName field = ExcursionPoiHandler.FieldName.getFieldByName(fieldName);

		if (field == null) {
			super.setStringField(fieldName, value);
			return;
		}

		switch (field) {
		case FWD_FOREWORD:
			setFwdForeword(value);
			break;

		case FWD_AFTERWORD:
			setFwdAfterword(value);
			break;

		case BWD_FOREWORD:
			setBwdForeword(value);
			break;

		case BWD_AFTERWORD:
			setBwdAfterword(value);
			break;

		default:
			throw new RuntimeException("unexpected field " + fieldName);
		}
	}

	@Override
	public String getStringField(String fieldName) {
		// Mirrors setStringField: text fields are read here, integer field names throw, and
		// unknown names are read from the parent.
		ExcursionPoiHandler.FieldName field = ExcursionPoiHandler.FieldName.getFieldByName(fieldName);
		String result = null;

		if (field == null) {
			result = super.getStringField(fieldName);
		} else {
			switch (field) {
			case FWD_FOREWORD:
				result = getFwdForeword();
				break;

			case FWD_AFTERWORD:
				result = getFwdAfterword();
				break;

			case BWD_FOREWORD:
				result = getBwdForeword();
				break;

			case BWD_AFTERWORD:
				result = getBwdAfterword();
				break;

			default:
				throw new RuntimeException("unexpected field " + fieldName);
			}
		}

		return result;
	}

	@Override
	public void setIntegerField(String fieldName, int value) {
		// Integer counterpart of setStringField: ORDER_INDEX maps to the sort order, and text
		// field names throw.
		ExcursionPoiHandler.FieldName field = ExcursionPoiHandler.FieldName.getFieldByName(fieldName);

		if (field == null) {
			super.setIntegerField(fieldName, value);
			return;
		}

		switch (field) {
		case POI_ID:
			setPoiId(value);
			break;

		case TOUR_ID:
			setTourId(value);
			break;

		case ORDER_INDEX:
			setSortOrder(value);
			break;

		default:
			throw new RuntimeException("unexpected field " + fieldName);
		}
	}

	@Override
	public int getIntegerField(String fieldName) {
		ExcursionPoiHandler.FieldName field = ExcursionPoiHandler.FieldName.getFieldByName(fieldName);
		// Zero is only a placeholder, because every branch below either assigns a value or throws.
		int result = 0;

		if (field == null) {
			result = super.getIntegerField(fieldName);
		} else {
			switch (field) {
			case POI_ID:
				result = getPoiId();
				break;

			case TOUR_ID:
				result = getTourId();
				break;

			case ORDER_INDEX:
				result = getSortOrder();
				break;

			default:
				throw new RuntimeException("unexpected field " + fieldName);
			}
		}

		return result;
	}
	
	@Override
	public String generateIconPath() {
		// No icon path is produced for this type.
		return null;
	}

	public String getFwdForeword() {
		return fwdForeword;
	}

	/**
	 * Text setters always return true, unlike the parsing setters, whose result reports whether
	 * the text was a number.
	 */
	@Async(alias = SET_FORWARD_FOREWORD)
	public boolean setFwdForeword(String fwdForeword) {
		this.fwdForeword = fwdForeword;
		return true;
	}

	public String getFwdAfterword() {
		return fwdAfterword;
	}

	@Async(alias = SET_FORWARD_AFTERWORD)
	public boolean setFwdAfterword(String fwdAfterword) {
		this.fwdAfterword = fwdAfterword;
		return true;
	}

	public String getBwdForeword() {
		return bwdForeword;
	}

	@Async(alias = SET_BACKWARD_FOREWORD)
	public boolean setBwdForeword(String bwdForeword) {
		this.bwdForeword = bwdForeword;
		return true;
	}

	public String getBwdAfterword() {
		return bwdAfterword;
	}

	@Async(alias = SET_BACKWARD_AFTERWORD)
	public boolean setBwdAfterword(String bwdAfterword) {
		this.bwdAfterword = bwdAfterword;
		return true;
	}

	public String getAudioFileName() {
		return audioFileName;
	}

	@Async(alias = SET_AUDIO_FILE_NAME)
	public boolean setAudioFileName(String audioFileName) {
		this.audioFileName = audioFileName;
		return true;
	}

	public String getVideoFileName() {
		return videoFileName;
	}

	@Async(alias = SET_VIDEO_FILE_NAME)
	public boolean setVideoFileName(String videoFileName) {
		this.videoFileName = videoFileName;
		return true;
	}
}
