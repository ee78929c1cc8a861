/*
 * Reads an ArrayOfResource document into Resource objects, one per resource element, with seven
 * capitalised child tags mapped to Resource setters.
 */
package com.Melrario.xml;

import com.Melrario.dao.Resource;

import org.raldarix.ticker.util.Util;

/*
 * xml handler for Resource entities
 */
public class ResourceParserHandler extends AbstractHandler<Resource> {

	/* xml root element name */
	private static final String rootElement = "ArrayOfResource";
	/* xml element name for Resource instances */
	private static final String categoryElement = "resource";
	
	/* define xml tags for parsed entities */
	private final static String id = "Id";
	private final static String featureId = "FeatureId";
	private final static String path = "Path";
	private final static String type = "Type";
	private final static String resId = "ResourceId"; 
	private final static String iconTypeId = "IconTypeId";
	private final static String isMain = "IsMain";
	
	/* map xml tags to resource setters */
	{
		// Tag names are matched exactly, so Id reaches _setId but id does not. If setTicker was
		// called, getSetter attaches that ticker to each setter as its context before targeting it
		// at the current Resource.
		map(id, 			Util.QCall(Resource.class, "_setId"));
		map(featureId, 		Util.QCall(Resource.class, "_setFeatureId"));
		map(path, 			Util.QCall(Resource.class, "_setPath"));
		map(type,			Util.QCall(Resource.class, "_setType"));
		map(resId, 			Util.QCall(Resource.class, "_setResourceId"));
		map(iconTypeId, 	Util.QCall(Resource.class, "_setIconTypeId"));
		map(isMain,			Util.QCall(Resource.class, "_setMain"));
	}
	
	@Override
	protected String[] getRoots() {
		return new String[] {rootElement};
	}
	
	@Override
	protected String getElementName() {
		// Matched ignoring case, so Resource would also open a new entity, and each opening first
		// adds the previous one to the list.
		return categoryElement;
	}
	
	@Override
	protected Resource createNewElement() {
		return new Resource();
	}

}
