/*
 * Parses points of interest: every poi element below a DocumentElement root opens a new
 * PointInterest, and the mapped child tags set its fields one at a time as each closes. The
 * previous point is added to the list when the next poi starts. The last one is added at
 * endDocument, which also queues the end-of-document listener if one is set.
 */
package com.Melrario.xml;

import com.Melrario.dao.PointInterest;

import org.raldarix.ticker.util.Util;

public class PoiParserHandler extends AbstractHandler<PointInterest> {

	private static final String rootElement = "DocumentElement";
	private static final String categoryElement = "poi";
	
	/* define xml tags for parsed entities */
	private final static String poiId = "id"; 
	private final static String multiId = "MultiId";
	private final static String parentId = "ParentId";
	private final static String clusterId = "ClusterId"; 
	private final static String isMain = "IsMain"; 
	private final static String name = "Name"; 
	private final static String description = "Description";
	private final static String createdDate = "created_at";
	private final static String updatedDate = "updated_at";
	private final static String iconTypeId = "IconTypeId";
	private final static String latitude = "Latitude"; 
	private final static String longitude = "Longitude";
	private final static String radius = "Radius";
	private final static String city = "City";
	private final static String categoryId = "Category_CategoryID";
	private final static String tourId = "TourId";
	
	/* map xml tags to poi setters */
	{
		// Sixteen tags are each bound to one setter, and the text is passed as a string. For
		// example, <Latitude>48.85</Latitude> calls _setLatitude with "48.85", and converting it
		// is up to that setter.
		map(poiId, 			Util.QCall(PointInterest.class, "_setId"));
		map(categoryId, 	Util.QCall(PointInterest.class, "_setCategoryId"));
		map(clusterId, 		Util.QCall(PointInterest.class, "_setClusterId"));
		map(parentId,		Util.QCall(PointInterest.class, "_setParentId"));
		map(multiId,		Util.QCall(PointInterest.class, "set_multipoint_object_id"));
		// IsMain feeds set_primary and MultiId feeds set_multipoint_object_id, so these two tags
		// do not follow the _set naming of the others.
		map(isMain,			Util.QCall(PointInterest.class, "set_primary"));
		map(name, 			Util.QCall(PointInterest.class, "_setName"));
		map(description, 	Util.QCall(PointInterest.class, "_setDescription"));
		map(iconTypeId,		Util.QCall(PointInterest.class, "_setIconTypeId"));
		map(latitude, 		Util.QCall(PointInterest.class, "_setLatitude"));
		map(longitude, 		Util.QCall(PointInterest.class, "_setLongitude"));
		map(createdDate, 	Util.QCall(PointInterest.class, "_setCreatedDate"));
		map(updatedDate, 	Util.QCall(PointInterest.class, "_setUpdatedDate"));
		map(radius, 		Util.QCall(PointInterest.class, "_setRadius"));
		map(city, 			Util.QCall(PointInterest.class, "_setCity"));
		map(tourId, 		Util.QCall(PointInterest.class, "_setTourId"));
	}
	
	@Override
	protected String[] getRoots() {
		return new String[] {rootElement};
	}

	@Override
	protected String getElementName() {
		return categoryElement;
	}

	@Override
	protected PointInterest createNewElement() {
		return new PointInterest();
	}

}
