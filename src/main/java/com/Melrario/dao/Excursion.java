/*
 * Excursion is a feature that adds a route length, an ordered flag, a reversed flag and a set of
 * package ids to AbstractFeature. A static block registers the three scalar fields from the
 * FieldName enum once, in a shared property list. Generic code reads and writes them by name as
 * integers, with the booleans mapped to 0 or 1. Setters taking a String carry @Async aliases,
 * parse their text and report success as a boolean. getTrack parses the first Gpx resource into
 * geo points, and parcelling serializes the whole object.
 */
package com.Melrario.dao;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import com.Melrario.db.Entity;
import com.Melrario.service.BrowserDataService;
import com.Melrario.xml.GpxParserHandler;
import com.Melrario.xml.XmlPacketsParser;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.raldarix.ticker.annotation.Async;
import org.mapsforge.core.model.GeoPoint;

public class Excursion extends AbstractFeature implements Parcelable{
	
	/**
	 * Key of the name/value pair the image request helper sends; the category id is the value.
	 */
	public static final String TOUR_REQUEST_NAME = "tour";
	public static final String SET_ROUTE_LENGTH = "_setRouteLength";
	public static final String SET_USE_ORDER = "_setUseOrder";
	public static final String SET_PACKAGES_ID = "_setPackagesId";
	public static final String SET_REVERSE = "_setReverse";
	
	public enum FieldName{
		ROUTE_LENGTH("route_length", Entity.PropertyType.INTEGER),
		ORDERED("ordered", Entity.PropertyType.INTEGER),
		REVERSED("reversed", Entity.PropertyType.INTEGER);
		
		private String name;
		private Entity.PropertyType type;
		
		FieldName(String n, Entity.PropertyType t) {
			this.name = n;
			this.type = t;
		}
		
		/**
		 * Linear scan over the enum's stored names; a null result tells getIntegerField and
		 * setIntegerField to fall back to the superclass.
		 */
		public static FieldName getFieldByName(String name){
			for(FieldName field: FieldName.values()){
				if(field.name.equals(name))
					return field;
			}
			return null;
		}
		
		public String getName() { return name; }
		public Entity.PropertyType getType() { return type; }
	}
	
	private static final long serialVersionUID = 5050749690131108265L;
	private int routeLength;
	private Set<Integer> packagesId = new HashSet<Integer>();
	private boolean useOrder;
	private transient String iconPath;
	private boolean hasReverse;
	
	/**
	 * Shared by all instances and filled only by the static block; getProperties appends it to
	 * whatever list the superclass returns.
	 */
	private static List<Entity.PropertyHolder> properties = new ArrayList<Entity.PropertyHolder>();
	
	static{
		//register every excursion field as a property of excursion instances
		for(FieldName f: FieldName.values())
			addProperty(f.getName(), f.getType());
	}
	
	private static Entity.PropertyHolder addProperty(String name, Entity.PropertyType type){
		Entity.PropertyHolder ph = Entity.PropertyHolder.create(name, type);
		properties.add(ph);
		return ph;
	}
	
	@Override
	public List<Entity.PropertyHolder> getProperties() {
		// Parent properties come first, followed by the three excursion fields in enum order.
		List<Entity.PropertyHolder> list = super.getProperties();
		list.addAll(properties);
		return list;
	}
	
	@Override
	public int hashCode() {
		// Depends only on the id, which keeps it consistent with equals for two excursions with
		// the same id.
		return getId();
	}
	
	@Override
	public ImageRequestHelper getImageRequestHelper() {
		return new ImageRequestHelper() {
			@Override
			public Pair<String, String> getImageRequestNameValuePair() {
				return Pair.create(TOUR_REQUEST_NAME, String.valueOf(getCategoryId()));
			}
			
			@Override
			public String getImageRequestPageName() {
				return "/tour_resources";
			}
		};
	}
	
	@Override
	public int getIntegerField(String name) {
		FieldName field = FieldName.getFieldByName(name);
		if(field == null)
			return super.getIntegerField(name);
		switch (field) {
			// A boolean flag is reported as 1 when set and 0 otherwise.
			case ORDERED:return Integer.valueOf(isUseOrder() ? 1 : 0);
			case REVERSED: return Integer.valueOf(isReversed() ? 1 : 0);
			case ROUTE_LENGTH: return getRouteLength();
			// Every enum constant has a case above, so this branch is reached only if a constant
			// is added without one.
			default: throw new RuntimeException("field " +name + " not found");
		}
	}

	@Override
	public void setIntegerField(String name, int value) {
		FieldName field = FieldName.getFieldByName(name);
		if(field == null) {
			super.setIntegerField(name, value);
			return;
		}
		switch (field) {
			// Any non-zero value, for example 2 or -1, sets the flag to true.
			case ORDERED:setUseOrder(value == 0 ? false : true); break; 
			case REVERSED: setReversed(value == 0 ? false : true); break; 
			case ROUTE_LENGTH: setRouteLength(value);; break; 
			default: throw new RuntimeException("field " +name + " not found");
		}
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean equals(Object object) {
		// Two excursions are equal when their ids match, whatever their other fields; other object
		// types are left to the superclass.
		if (object instanceof Excursion)
			return ((Excursion) object).getId() == this.getId();
		else
			return super.equals(object);
	}

	/**
	 * @return list of points, filled in with gpx-file, or an empty list
	 * if no track is found or it can't be parsed.
	 */
	public List<GeoPoint> getTrack() {
		Log.i(BrowserDataService.TAG, String.format("Excursion \"%s\" is searching for track...", getName()));
		// Only the first Gpx resource is tried. A null descriptor or a successful parse returns
		// immediately, while a parse failure breaks out to the not-found path and yields an empty
		// list.
		for (Resource resource : getResources()) {
			if (resource.getResourceType() == Resource.ResourceType.Gpx) {
				Log.i(BrowserDataService.TAG, String.format("Excursion \"%s\" track found in resource %s", getName(), resource));
				ParcelFileDescriptor parcelDescriptor = resource.getParcelFileDescriptor();
				if (parcelDescriptor == null) {
					Log.e(BrowserDataService.TAG, String.format("Got null instead of parcel FD for excursion \"%s\" track", getName()));
					return Collections.emptyList();
				}
				InputStream in = new BufferedInputStream(new FileInputStream(parcelDescriptor.getFileDescriptor()));
				try {
					List<GeoPoint> track = XmlPacketsParser.parsePacket(in, new GpxParserHandler(), true).getElements();
					Log.i(BrowserDataService.TAG, String.format("Excursion \"%s\" track parsed successfully; got %d points", getName(), track.size()));
					return track;
				} catch (XmlPacketsParser.ParseException e) {
					Log.e(BrowserDataService.TAG, String.format("Excursion \"%s\" track can't be parsed properly", getName()));
					e.printStackTrace();
					break;
				}
			}
		}
		Log.w(BrowserDataService.TAG, String.format("Excursion \"%s\" track was not found", getName()));
		return Collections.emptyList();
	}
	
	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) { 
		// The whole object goes through Java serialization, so the transient iconPath is not
		// carried and generateIconPath rebuilds it on demand.
		dest.writeSerializable(this);
	}
	
	/**
	 * Reads back the single serializable written by writeToParcel and casts it.
	 */
	public static Excursion readFromParcel(Parcel in) { return (Excursion) in.readSerializable(); }
	
	public static final Parcelable.Creator<Excursion> CREATOR = new Parcelable.Creator<Excursion>() {
		
		@Override
		public Excursion[] newArray(int size) { return new Excursion[size]; }
		
		@Override
		public Excursion createFromParcel(Parcel in) { return Excursion.readFromParcel(in); }
	};
	
	public void setRouteLength(int routeLength) {
		this.routeLength = routeLength;
	}
	
	@Async(alias = SET_ROUTE_LENGTH)
	public boolean setRouteLength(String routeLength) {
		try {
			// "1200" stores 1200, while "12km" returns false and leaves the stored length
			// unchanged.
			setRouteLength(Integer.valueOf(routeLength));
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	public int getRouteLength() {
		return routeLength;
	}
	
	@Async(alias = SET_PACKAGES_ID)
	public boolean setPackagesId(String packagesId) {
		// Splits on single spaces and adds to the existing set instead of replacing it. "3 5 x"
		// adds 3 and 5, then returns false. A double space yields an empty token, which also
		// returns false.
		String[] split = packagesId.split(" ");
		for(String id: split){
			try{
				this.packagesId.add(Integer.valueOf(id));
			}catch(NumberFormatException e){
				return false;
			}
		}
		return true;
	}
	
	public void setPackagesId(Set<Integer> packagesId) {
		// Replaces the set reference itself, so later String-based calls add into the caller's
		// set.
		this.packagesId = packagesId;
	}
	
	public Set<Integer> getPackagesId() {
		return packagesId;
	}
	
	@Async(alias = SET_USE_ORDER)
	public boolean setUseOrder(String useOrder) {
		// Boolean.valueOf yields true only for "true" in any letter case, so "1" clears the flag;
		// the method reports true whatever the input.
		setUseOrder(Boolean.valueOf(useOrder).booleanValue());
		return true;
	}
	
	public void setUseOrder(boolean useOrder) {
		this.useOrder = useOrder;
	}
	
	public boolean isUseOrder() {
		return useOrder;
	}
	
	@Override
	public String generateIconPath() {
		// The name is computed once and then cached. For example, category 4 and id 17 give
		// "excursion4_17_icon.dat".
		if (iconPath != null)
			return iconPath;
		iconPath = String.format("excursion%d_%d_icon.dat", getCategoryId(), getId());
		return iconPath;
	}
	
	public boolean isReversed(){
		return hasReverse;
	}
	
	@Async(alias = SET_REVERSE)
	public boolean setHasReverse(String hasReverse){
		// Parses the text the same way as setUseOrder, and likewise always reports success.
		setReversed(Boolean.valueOf(hasReverse));
		return true;
	}
	
	public void setReversed(boolean hasReverse){
		this.hasReverse = hasReverse;
	}
}
