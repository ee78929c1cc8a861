/*
 * Parses a DocumentElement list of packages elements into Packet objects. For each recognised
 * child tag, the base class's startElement retargets the stored setter at the current Packet. Its
 * endElement then clones that setter with the collected tag text and runs it, so each tag fills
 * one field. Tags not in the table below are skipped, and their text is never buffered.
 */
package com.Melrario.xml;

import com.Melrario.dao.Packet;

import org.raldarix.ticker.util.Util;

/*
 * Handler for parsing entity packages
 */
public class PackagesParserHandler extends AbstractHandler<Packet> {

	private static final String rootElement = "DocumentElement";
	private static final String packetElement = "packages";
	
	/* define xml tags for parsed entities */
	private final static String packetId = "id"; 
	private final static String price = "Price"; 
	private final static String createdDate = "created_at";
	private final static String description = "Description"; 
	private final static String currencyId = "CurrencyID"; 
	private final static String categoryId = "Category_CategoryID";
	private final static String priority = "Priority";
	private final static String parentId = "ParentId";
	private final static String updatedDate = "updated_at";
	private final static String version = "Version";
	private final static String pairPkgId = "Pair_PackageID";
	private final static String author = "Author";
	/**
	 * The XML tag Name fills the title and UniqueName fills the packet package, so changing a
	 * constant's string changes which tag is read, not which field is set.
	 */
	private final static String title = "Name";
	private final static String city = "City";
	private final static String packageName = "UniqueName";
	private final static String rating = "Rating";
	private final static String image = "Image";
	private final static String url = "Url";
	
	/* map xml tags to packet setters */
	{
		// Lookups are case-sensitive, so <price> would not reach _setPrice. Text split across
		// several characters callbacks is joined before the call, so a price like 4.99 arrives as
		// one string.
		map(packetId,		Util.QCall(Packet.class, "_setId"));
		map(price, 			Util.QCall(Packet.class, "_setPrice"));
		map(createdDate, 	Util.QCall(Packet.class, "_setCreatedDate"));
		map(description,	Util.QCall(Packet.class, "_setDescription"));
		map(currencyId,		Util.QCall(Packet.class, "_setCurrencyID"));
		map(categoryId,		Util.QCall(Packet.class, "_setCategoryId"));
		map(priority,		Util.QCall(Packet.class, "_setPriority"));
		map(parentId,		Util.QCall(Packet.class, "_setParentId"));
		map(updatedDate,	Util.QCall(Packet.class, "_setUpdatedDate"));
		map(version,		Util.QCall(Packet.class, "_setVersion"));
		map(pairPkgId,		Util.QCall(Packet.class, "_setPairPackageId"));
		map(author,			Util.QCall(Packet.class, "_setAuthor"));
		map(title,			Util.QCall(Packet.class, "_setTitle"));
		map(city,			Util.QCall(Packet.class, "_setCity"));
		map(packageName,	Util.QCall(Packet.class, "_setPacketPackage"));
		map(rating,			Util.QCall(Packet.class, "_setRating"));
		map(image,			Util.QCall(Packet.class, "_setImage"));
		map(url,			Util.QCall(Packet.class, "_setUrl"));
	}
	
	@Override
	protected String[] getRoots() {
		return new String[] {rootElement};
	}

	@Override
	protected String getElementName() {
		return packetElement;
	}

	@Override
	protected Packet createNewElement() {
		return new Packet();
	}

}
