/*
 * Stores a single string as a database entity whose one text property is named data. Only that
 * field name is read or written through the generic string accessors. Integer and double fields
 * are ignored on write and read back as 0 and null.
 */
package com.Melrario.util;

import com.Melrario.db.Entity;

import java.util.Arrays;
import java.util.List;

public class StringEntity extends Entity {
	private static final String FIELD_DATA = "data";

	private String data;

	public StringEntity() {
	}

	public StringEntity(String string) {
		data = string;
	}

	@Override
	public List<PropertyHolder> getProperties() {
		return Arrays.asList(PropertyHolder.create(FIELD_DATA,
				PropertyType.TEXT));
	}

	@Override
	public int getIntegerField(String fieldName) {
		return 0;
	}

	@Override
	public String getStringField(String fieldName) {
		return FIELD_DATA.equals(fieldName) ? data : null;
	}

	@Override
	public Double getDoubleField(String fieldName) {
		return null;
	}

	@Override
	public void setIntegerField(String fieldName, int value) {
	}

	@Override
	public void setStringField(String fieldName, String value) {
		if (FIELD_DATA.equals(fieldName)) {
			data = value;
		}
	}

	@Override
	public void setDoubleField(String fieldName, double value) {
	}

	public String getString() {
		return data;
	}

	public void setString(String string) {
		data = string;
	}

	@Override
	public int hashCode() {
		return data == null ? 0 : data.hashCode();
	}

	/**
	 * Equal only when this data is non-null, the other object's class is exactly StringEntity and
	 * the strings match, so two entities with null data are unequal though both hash to 0.
	 */
	@Override
	public boolean equals(Object o) {
		return data == null || o == null
				|| !o.getClass().equals(StringEntity.class) ? false
				: data.equals(((StringEntity) o).getString());
	}

}
