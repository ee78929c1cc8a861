/*
 * Configures an XML handler that creates a Version for each "hash" element and routes its
 * "version" field to Version._setVersion; no root names are given.
 */
package com.Melrario.xml;

import com.Melrario.dao.Version;

import org.raldarix.ticker.util.Util;

public class VersionCodeParserHandler extends AbstractHandler<Version> {

    public VersionCodeParserHandler() {
        super();

        map("version", Util.QCall(Version.class, "_setVersion"));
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
