/*
 * Groups a primary point of interest with the points that share its multipoint object id, and lets
 * the group stand in wherever a PointInterest is expected. newInstance gathers the children from a
 * full collection, and build or buildPlain run it over every point to turn a flat collection into
 * groups. Nearly every inherited method is forwarded to the primary, so the group reports and
 * changes the primary's data. The children are reached only through getContextPoi, findPoi and
 * getAllPois. A context category id is set from the primary at creation, can be changed later, and
 * picks which member getContextPoi returns.
 */
package com.Melrario.util;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.Melrario.dao.AbstractFeature;
import com.Melrario.dao.PointInterest;
import com.Melrario.dao.Resource;
import com.Melrario.db.Entity;
import com.Melrario.service.DataServiceBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.mapsforge.core.model.GeoPoint;

/**
 * Every override in the class reads or writes through the primary, so those overrides never use
 * the fields this object inherits from PointInterest.
 */
public class PoiSet extends PointInterest {
	private static final long serialVersionUID = 1L;
	
	    /**
	     * Set once in newInstance, which reads the primary's ids at once, so a null primary throws
	     * a NullPointerException there; every forwarded method depends on this reference.
	     */
	    private PointInterest primary;
	    /**
	     * Members that share the primary's multipoint object id and report isPrimary false; empty
	     * when the primary fails the primary filter or no collection was given.
	     */
	    private List<PointInterest> children;
	    /**
	     * Category id that selects the context member; zero means there is no context member, and
	     * getContextPoi then returns null.
	     */
	    private int contextPoiId;
	    /**
	     * Instances come only from newInstance, which fills the fields the forwarding methods
	     * need.
	     */
	    private PoiSet(){}
	    /**
	     * Builds a group for primary, taking children from all in its iteration order. With
	     * primary A of multipoint id 7 and all holding B and C of id 7 and D of id 3, where B and
	     * C report isPrimary false, the children are B and C. A itself is left out only if its own
	     * isPrimary returns true, not because it is the same object.
	     */
	    public static PoiSet newInstance(PointInterest primary, Collection<PointInterest> all){
		PoiSet newSet = new PoiSet();
		
		int id = primary.getMultipointObjectId();
		newSet.primary = primary;
		newSet.children = new ArrayList<PointInterest>();
		// The context defaults to the primary's own category, so getContextPoi returns the primary
		// until setContextPoiId changes it, or null when that category is 0.
		newSet.contextPoiId = primary.getCategoryId();
		// A point that fails the primary filter, or a call with no collection, yields a group with
		// no children; build passes a null collection for standalone points.
		if(!Util.PRIMARY_POIS_FILTER.apply(primary) || all == null){
			return newSet;
		}
		for (PointInterest poi : all) {
			// Matching is plain id equality, so every non-primary point whose id equals the
			// primary's is gathered, zero included.
			if(poi.getMultipointObjectId() == id && !poi.isPrimary()){
				newSet.children.add(poi);
			}
		}
		return newSet;
	}
	    
	    /**
	     * Tests the primary first and then the children in list order, taking the first whose
	     * category equals the context id. It returns null when that id is zero or no member
	     * matches. With context 5, a primary of category 2 and two children of category 5, the
	     * first of those children is returned.
	     */
	    public PointInterest getContextPoi()
		{
			if(contextPoiId == 0)
			{
				return null;
			}
				
			PointInterest ci=null;
			if(primary.getCategoryId()==contextPoiId)
				ci=primary;
			else
			for (PointInterest poi : children){
				if(poi.getCategoryId() == contextPoiId){
					ci=poi;
					break;
				}
			}
			return ci;
		}
		    
	    /**
	     * Takes effect on the next getContextPoi call; passing zero makes that call return null.
	     */
	    public void setContextPoiId(int contextPoiId) 
		{
			this.contextPoiId = contextPoiId;
		}
	    public int getContextPoiId() 
		{
			return contextPoiId;
		}
	    /**
	     * Turns a flat collection into groups in its iteration order. A point passing the primary
	     * filter becomes a group whose children are gathered from all. Each such point scans all
	     * again, so the cost grows with the number of primary points times the collection size.
	     */
	    public static List<PoiSet> build(Collection<PointInterest> all){
		List<PoiSet> result = new ArrayList<PoiSet>();
		for (PointInterest poi : all) {
			if(Util.PRIMARY_POIS_FILTER.apply(poi)){
				PoiSet set = newInstance(poi, all);
				result.add(set);
			}else if(!Util.MULTIPOIS_FILTER.apply(poi)){
				PoiSet set = newInstance(poi, null);
				result.add(set);
			}
		}
		return result;
	}
	    
	    /**
	     * Same grouping as build, returned typed as a list of PointInterest, so the result fits
	     * where such a list is expected without casts.
	     */
	    public static List<PointInterest> buildPlain(Collection<PointInterest> all){
		List<PointInterest> result = new ArrayList<PointInterest>();
		for (PointInterest poi : all) {
			if(Util.PRIMARY_POIS_FILTER.apply(poi)){
				PoiSet set = newInstance(poi, all);
				result.add(set);
			}else if(!Util.MULTIPOIS_FILTER.apply(poi)){
				PoiSet set = newInstance(poi, null);
				result.add(set);
			}
		}
		return result;
	}
	    /**
	     * Looks up a member by category, primary first, then the children in order, returning the
	     * first match or null. Unlike getContextPoi it has no zero check, so a category of 0
	     * matches any member whose category is 0.
	     */
	    public PointInterest findPoi(int categoryId){
	    	if (categoryId == primary.getCategoryId()) {
				return primary;
			}
			for (PointInterest poi : children) {
				if(poi.getCategoryId() == categoryId){
					return poi;
				}
			}
			return null;
	    }
	    /**
	     * Returns a new list on each call with the children first and the primary last; adding to
	     * or removing from it does not change the group.
	     */
	    public List<PointInterest> getAllPois(){
	    	List<PointInterest> allPois = new ArrayList<PointInterest>(children);
	    	allPois.add(primary);
	    	return allPois; 
	    }
		/**
		 * Hashing, equality and ordering are the primary's, so a group hashes and sorts as its
		 * primary does; equals passes the argument unchanged to the primary's equals.
		 */
		@Override
		public int hashCode() {
			return primary.hashCode();
		}
		@Override
		public boolean equals(Object o) {
			return primary.equals(o);
		}
		@Override
		public int compareTo(PointInterest another) {
			return primary.compareTo(another);
		}
		@Override
		public int describeContents() {
			return primary.describeContents();
		}
		/**
		 * Only the primary is written, so the children and the context id are not carried in the
		 * parcel.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			primary.writeToParcel(dest, flags);
		}
		@Override
		public List<Entity.PropertyHolder> getProperties() {
			return primary.getProperties();
		}
		/**
		 * Setters like this change the object passed to newInstance as primary, so the change is
		 * visible wherever that object is held.
		 */
		@Override
		public void setCoordinates(double latitude, double longitude) {
			primary.setCoordinates(latitude, longitude);
		}
		@Override
		public boolean equalsByCoordinates(GeoPoint geopoint) {
			return primary.equalsByCoordinates(geopoint);
		}
		@Override
		public int getRadius() {
			return primary.getRadius();
		}
		@Override
		public void setRadius(int radius) {
			primary.setRadius(radius);
		}
		@Override
		public boolean setRedius(String radius) {
			return primary.setRedius(radius);
		}
		@Override
		public AbstractFeature.ImageRequestHelper getImageRequestHelper() {
			return primary.getImageRequestHelper();
		}
		@Override
		public GeoPoint getGeoPoint() {
			return primary.getGeoPoint();
		}
		@Override
		public double getLatitude() {
			return primary.getLatitude();
		}
		@Override
		public double getLongitude() {
			return primary.getLongitude();
		}
		@Override
		public void setLatitude(double latitude) {
			primary.setLatitude(latitude);
		}
		@Override
		public void setLongitude(double longitude) {
			primary.setLongitude(longitude);
		}
		@Override
		public boolean setLatitude(String latitude) {
			return primary.setLatitude(latitude);
		}
		@Override
		public void setStringField(String fieldName, String value) {
			primary.setStringField(fieldName, value);
		}
		@Override
		public boolean setLongitude(String longitude) {
			return primary.setLongitude(longitude);
		}
		@Override
		public int getIconTypeId() {
			return primary.getIconTypeId();
		}
		@Override
		public void setIconTypeId(int iconTypeId) {
			primary.setIconTypeId(iconTypeId);
		}
		@Override
		public boolean setPoiType(String iconTypeId) {
			return primary.setPoiType(iconTypeId);
		}
		@Override
		public int getTourId() {
			return primary.getTourId();
		}
		@Override
		public boolean setTourId(String tour_id) {
			return primary.setTourId(tour_id);
		}
		@Override
		public String getStringField(String fieldName) {
			return primary.getStringField(fieldName);
		}
		@Override
		public void setTourId(int tour_id) {
			primary.setTourId(tour_id);
		}
		@Override
		public void setIntegerField(String fieldName, int value) {
			primary.setIntegerField(fieldName, value);
		}
		@Override
		public int getIntegerField(String fieldName) {
			return primary.getIntegerField(fieldName);
		}
		@Override
		public void requestResources(DataServiceBinder serviceBinder,
				Resource.ResourceType resourceType,
				AbstractFeature.OnResourcesLoadedListener listener) {
			primary.requestResources(serviceBinder, resourceType, listener);
		}
		@Override
		public void setDoubleField(String fieldName, double value) {
			primary.setDoubleField(fieldName, value);
		}
		@Override
		public Double getDoubleField(String fieldName) {
			return primary.getDoubleField(fieldName);
		}
		@Override
		public String getCity() {
			return primary.getCity();
		}
		@Override
		public boolean setCity(String city) {
			return primary.setCity(city);
		}
		@Override
		public void setDistance(int distance) {
			primary.setDistance(distance);
		}
		@Override
		public int getDistance() {
			return primary.getDistance();
		}
		@Override
		public int getId() {
			return primary.getId();
		}
		@Override
		public void setId(int id) {
			primary.setId(id);
		}
		@Override
		public boolean setId(String id) {
			return primary.setId(id);
		}
		@Override
		public int getCategoryId() {
			return primary.getCategoryId();
		}
		@Override
		public boolean setCategoryId(String category_id) {
			return primary.setCategoryId(category_id);
		}
		@Override
		public void setCategoryId(int category_id) {
			primary.setCategoryId(category_id);
		}
		@Override
		public List<Resource> getResources() {
			return primary.getResources();
		}
		@Override
		public String generateIconPath() {
			return primary.generateIconPath();
		}
		@Override
		public boolean isMissed() {
			return primary.isMissed();
		}
		@Override
		public List<Resource> getResources(Resource.ResourceType resourceType) {
			return primary.getResources(resourceType);
		}
		@Override
		public boolean setClusterId(String clusterId) {
			return primary.setClusterId(clusterId);
		}
		@Override
		public void addResource(Resource resource) {
			primary.addResource(resource);
		}
		@Override
		public void setClusterId(int clusterId) {
			primary.setClusterId(clusterId);
		}
		@Override
		public int getClusterId() {
			return primary.getClusterId();
		}
		@Override
		public void addResources(Collection<Resource> resources) {
			primary.addResources(resources);
		}
		@Override
		public boolean checkHasAudio(boolean forward) {
			return primary.checkHasAudio(forward);
		}
		@Override
		public int getParentId() {
			return primary.getParentId();
		}
		@Override
		public void setParentId(int parent_id) {
			primary.setParentId(parent_id);
		}
		@Override
		public boolean setParentId(String parent_id) {
			return primary.setParentId(parent_id);
		}
		@Override
		public void setProirity(int proirity) {
			primary.setProirity(proirity);
		}
		@Override
		public int getProirity() {
			return primary.getProirity();
		}
		@Override
		public int getIndex() {
			return primary.getIndex();
		}
		@Override
		public int getVersion() {
			return primary.getVersion();
		}
		@Override
		public void setIndex(int nIndex) {
			primary.setIndex(nIndex);
		}
		@Override
		public void setVersion(int version) {
			primary.setVersion(version);
		}
		@Override
		public boolean isPrimary() {
			return primary.isPrimary();
		}
		@Override
		public boolean setVersion(String version) {
			return primary.setVersion(version);
		}
		@Override
		public void setPrimary(boolean isPrimary) {
			primary.setPrimary(isPrimary);
		}
		@Override
		public boolean setPrimary(String isPrimary) {
			return primary.setPrimary(isPrimary);
		}
		@Override
		public int getMultipointObjectId() {
			return primary.getMultipointObjectId();
		}
		@Override
		public void setMultipointObjectId(int multipointObjectId) {
			primary.setMultipointObjectId(multipointObjectId);
		}
		@Override
		public boolean isVisibility() {
			return primary.isVisibility();
		}
		@Override
		public boolean setMultipointObjectId(String multipointObjectId) {
			return primary.setMultipointObjectId(multipointObjectId);
		}
		@Override
		public void setVisibility(boolean visibility) {
			primary.setVisibility(visibility);
		}
		@Override
		public String getDescription() {
			return primary.getDescription();
		}
		@Override
		public boolean setDescription(String description) {
			return primary.setDescription(description);
		}
		@Override
		public String getName() {
			return primary.getName();
		}
		@Override
		public boolean setName(String name) {
			return primary.setName(name);
		}
		@Override
		public String toString() {
			return primary.toString();
		}
		@Override
		public AbstractFeature getParent() {
			return primary.getParent();
		}
		@Override
		public void setParent(AbstractFeature parent) {
			primary.setParent(parent);
		}
		@Override
		public int getTreeLevel() {
			return primary.getTreeLevel();
		}
		@Override
		public void setTreeLevel(int level) {
			primary.setTreeLevel(level);
		}
		@Override
		public int getTypeNode() {
			return primary.getTypeNode();
		}
		@Override
		public void setTypeNode(int typeNode) {
			primary.setTypeNode(typeNode);
		}
		@Override
		public boolean setTypeNode(String typeNode) {
			return primary.setTypeNode(typeNode);
		}
		@Override
		public Date getCreateDate() {
			return primary.getCreateDate();
		}
		@Override
		public String getCreateDateString() {
			return primary.getCreateDateString();
		}
		@Override
		public String getUpdateDateString() {
			return primary.getUpdateDateString();
		}
		@Override
		public boolean setCreateDate(String createDate) {
			return primary.setCreateDate(createDate);
		}
		@Override
		public Date getUpdateDate() {
			return primary.getUpdateDate();
		}
		@Override
		public boolean setUpdateDate(String updateDate) {
			return primary.setUpdateDate(updateDate);
		}
		@Override
		public void setParentPacketName(String parentPacketName) {
			primary.setParentPacketName(parentPacketName);
		}
		@Override
		public String getParentPacketName() {
			return primary.getParentPacketName();
		}
		@Override
		public void setLocalResourcesPresent(boolean localResourcesPresent) {
			primary.setLocalResourcesPresent(localResourcesPresent);
		}
		@Override
		public boolean isLocalResourcesPresent() {
			return primary.isLocalResourcesPresent();
		}
		@Override
		public Resource getAudioResource() {
			return primary.getAudioResource();
		}
		@Override
		public Resource getVideoResource() {
			return primary.getVideoResource();
		}
		@Override
		public void setIconPath(String iconPath) {
			primary.setIconPath(iconPath);
		}
		@Override
		public String getIconPath() {
			return primary.getIconPath();
		}
		@Override
		public boolean parseImage(String base64Image) {
			return primary.parseImage(base64Image);
		}
		@Override
		public Resource getIconResource() {
			return primary.getIconResource();
		}
		@Override
		public Resource getImageResource() {
			return primary.getImageResource();
		}
		/**
		 * Not an override: it forwards to the primary's getIconImageUri with the given context.
		 */
		public Uri getIconImage(Context context) {
			return primary.getIconImageUri(context);
		}
		@Override
		public boolean setPriority(String priority) {
			return primary.setPriority(priority);
		}
		@Override
		public void setPriority(int priority) {
			primary.setPriority(priority);
		}
		@Override
		public int getPriority() {
			return primary.getPriority();
		}
    
}
