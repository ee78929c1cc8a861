/*
 * Builds one Category per categories element inside a DocumentElement root, filling fields from
 * child tags whose text goes to the mapped setter when each tag closes. The list is complete only
 * after endDocument, because each entity is added when the next one begins.
 */
package com.Melrario.xml;

import com.Melrario.dao.Category;

import org.raldarix.ticker.util.Util;

/*
 * Handler for parsing entity categories
 */
public class CategoriesParserHandler extends AbstractHandler<Category> {

	private static final String rootElement = "DocumentElement";
	private static final String categoryElement = "categories";
	
	/* define xml tags for parsed entities */
	private final static String id = "id"; 
	private final static String parentCatId = "ParentCategory_CategoryID";
	private final static String createdAt = "created_at"; 
	private final static String updatedAt = "updated_at"; 
	private final static String typeNode = "TypeNode"; 
	private final static String sortOrder = "SortOrder"; 
	private final static String name = "Name";
	private final static String packagesId = "PackagesId";
	private final static String description = "Description";
	
	/* map xml tags to category setters */
	{
		map(id, 			Util.QCall(Category.class, "_setId"));
		// The tag ParentCategory_CategoryID feeds _setParentId. An empty tag such as <Name/>
		// produces no text, so no setter runs and the field keeps whatever new Category() gave it.
		map(parentCatId, 	Util.QCall(Category.class, "_setParentId"));
		map(createdAt,		Util.QCall(Category.class, "_setCreatedDate"));
		map(updatedAt,		Util.QCall(Category.class, "_setUpdatedDate"));
		map(typeNode,		Util.QCall(Category.class, "_setTypeNode"));
		map(sortOrder,		Util.QCall(Category.class, "_setSortOrder"));
		map(name,			Util.QCall(Category.class, "_setName"));
		map(packagesId,		Util.QCall(Category.class, "_setPackagesId"));
		map(description,	Util.QCall(Category.class, "_setDescription"));
		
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
	protected Category createNewElement() {
		return new Category();
	}

}
