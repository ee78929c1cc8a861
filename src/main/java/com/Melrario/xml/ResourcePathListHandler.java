package com.Melrario.xml;

import com.Melrario.dao.ResourcePath;

import org.raldarix.ticker.util.Util;

/*
 * Handler to get media resource file names (names of avi files, mp3 etc)
 */
public class ResourcePathListHandler extends AbstractHandler<ResourcePath> {
	
	{
		// Only the lowercase "path" child is read. Every other child of a "resource" element is
		// ignored.
		map("path", Util.QCall(ResourcePath.class, "_setPath"));
	}

	@Override
	protected String[] getRoots() {
		return new String[] {"resources"};
	}

	@Override
	protected String getElementName() {
		return "resource";
	}

	@Override
	protected ResourcePath createNewElement() {
		return new ResourcePath();
	}

}
