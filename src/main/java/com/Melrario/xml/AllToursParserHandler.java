/*
 * Turns each all_tours element under a DocumentElement root into a new Excursion. The Excursion is
 * added to the handler's list when the next all_tours element starts or the document ends. Child
 * tags found in the mapping table are bound to Excursion setters, and each tag's text is passed as
 * the single argument when the tag closes. Unmapped child tags are skipped and their text is not
 * buffered.
 */
package com.Melrario.xml;

import com.Melrario.dao.Excursion;

import org.raldarix.ticker.util.Util;

public class AllToursParserHandler extends AbstractHandler<Excursion>{

	private static final String rootElement = "DocumentElement";
	private static final String categoryElement = "all_tours";
	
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
	
	/* map xml tags to excursion setters */
	{
		// Instance initializer: it runs after the superclass has created its mappings map, so each
		// handler instance gets its own ten entries. Keys must match tag names exactly; for
		// example, "name" would not reach _setName.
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
