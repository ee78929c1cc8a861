/*
 * Converts each phrases element under DocumentElement into a PhraseItem, passing the text of each
 * mapped child tag to its setter when the tag closes.
 */
package com.Melrario.xml;

import com.Melrario.dao.PhraseItem;
import com.Melrario.dao.PointInterest;

import org.raldarix.ticker.util.Util;

public class PhraseParserHandler extends AbstractHandler<PhraseItem> {

	{
		/* map xml tags to phrase setters */
		map("created_at", 	Util.QCall(PointInterest.class, "_setCreatedDate"));
		map("updated_at", 	Util.QCall(PointInterest.class, "_setUpdatedDate"));
		map("id",			Util.QCall(PointInterest.class, "_setId"));
		map("Category_CategoryID",	Util.QCall(PointInterest.class, "_setCategoryId"));
				
		map("FileName", 		Util.QCall(PhraseItem.class, "set_translate_file_name"));
		map("OriginalLang", 	Util.QCall(PhraseItem.class, "set_original_lang"));
		map("TranslateLang",	Util.QCall(PhraseItem.class, "set_translate_lang"));
		map("Original",			Util.QCall(PhraseItem.class, "set_original_phrase"));
		map("Translate",		Util.QCall(PhraseItem.class, "set_translate_phrase"));
		// Keys are whole tag names, so OriginalLang and OriginalLang_LangID reach different
		// setters. A setter returning null stops the parse with a RuntimeException, while false
		// only logs a warning.
		map("OriginalLang_LangID",	Util.QCall(PhraseItem.class, "set_original_lang_id"));
		map("TranslateLang_LangID",	Util.QCall(PhraseItem.class, "set_translate_lang_id"));
		map("ParentId",	Util.QCall(PhraseItem.class, "_setParentId"));
		
	}

	@Override
	protected String[] getRoots() {
		return new String[] {"DocumentElement"};
	}

	@Override
	protected String getElementName() {
		// Compared ignoring case against each start tag; on a match, the previous PhraseItem is
		// first stored in the result list.
		return "phrases";
	}

	@Override
	protected PhraseItem createNewElement() {
		return new PhraseItem();
	}

}
