/*
 * Creates a Packet for each currencies element under DocumentElement. No tags are mapped, so child
 * values are not stored.
 */
package com.Melrario.xml;

import com.Melrario.dao.Packet;

public class CurrencyParserHandler extends AbstractHandler<Packet> {

	private static final String root = "DocumentElement";
	private static final String element = "currencies";
	
	@Override
	protected String[] getRoots() {
		return new String[] {root};
	}

	@Override
	protected String getElementName() {
		return element;
	}

	@Override
	protected Packet createNewElement() {
		return new Packet();
	}

}
