/*
 * Maps each tours element under a DocumentElement root to an Excursion, setting its fields from
 * child tags as they close. It registers the same ten tags as AllToursParserHandler plus
 * UseOrderPOIs and IsReverse. Both handlers fill Excursion objects but start entities on different
 * element names.
 */
package com.Melrario.xml;

import com.Melrario.dao.Excursion;

import org.raldarix.ticker.util.Util;

/*
 * Handler for parsing Excursion entities
 */
public class ExcursionParserHandler extends AbstractHandler<Excursion> {

	private static final String rootElement = "DocumentElement";
	/**
	 * startElement matches this name ignoring case, so <Tours> also opens a new Excursion, while
	 * the root name must match exactly.
	 */
	private static final String categoryElement = "tours";

	/* define xml tags for parsed entities */
	private final static String excursionId = "id"; 
	private final static String parentId = "ParentId";
	private final static String name = "Name"; 
	private final static String description = "Description";
	private final static String createdDate = "created_at"; 
	private final static String updatedDate = "updated_at"; 
	private final static String routeLength = "RouteLength"; 
	private final static String packagesId = "PackagesId";
	private final static String image = "Image";
	private final static String categoryId = "Category_CategoryID";
	private final static String useOrder = "UseOrderPOIs";
	private final static String hasReverse = "IsReverse";
	
	/* map xml tags to excursion setters */
	{
		map(excursionId, 	Util.QCall(Excursion.class, "_setId"));
		map(parentId, 		Util.QCall(Excursion.class, "_setParentId"));
		map(categoryId, 	Util.QCall(Excursion.class, "_setCategoryId"));
		map(name,			Util.QCall(Excursion.class, "_setName"));
		map(description,	Util.QCall(Excursion.class, "_setDescription"));
		map(createdDate,	Util.QCall(Excursion.class, "_setCreatedDate"));
		map(updatedDate,	Util.QCall(Excursion.class, "_setUpdatedDate"));
		map(routeLength,	Util.QCall(Excursion.class, "_setRouteLength"));
		map(packagesId,		Util.QCall(Excursion.class, "_setPackagesId"));
		map(image,			Util.QCall(Excursion.class, "_setImage"));
		// Each setter must return a Boolean: a null result aborts parsing with a RuntimeException.
		// If _setReverse returns false for the text of <IsReverse>, the value is only logged and
		// parsing continues.
		map(useOrder,		Util.QCall(Excursion.class, "_setUseOrder"));
		map(hasReverse,		Util.QCall(Excursion.class, "_setReverse"));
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
	protected Excursion createNewElement() {
		return new Excursion();
	}

}
