/*
 * Like the version-code handler, but the "list" field, not "version", goes to Version._setVersion
 * for each "hash" element, with an empty root list.
 */
package com.Melrario.xml;

import com.Melrario.dao.Version;

import org.raldarix.ticker.util.Util;

public class XmlVersionParserHandler extends AbstractHandler<Version> {

    public XmlVersionParserHandler() {
        super();

        map("list", Util.QCall(Version.class, "_setVersion"));
    }

    @Override
    protected String[] getRoots() {
        return new String[] {  };
    }

    @Override
    protected String getElementName() {
        return "hash";
    }

    @Override
    protected Version createNewElement() {
        return new Version();
    }

}
