/*
 * Stores a uid and a path with a temporary flag as a database row, read and written through
 * Entity's name-based field accessors. The private FieldName entries fill the shared properties
 * list and fix the column kinds: uid and path are text, while is_temporary is an integer holding 0
 * or 1. A name outside the enum, or one used with the wrong kind of accessor, throws
 * RuntimeException, and both double accessors throw for every name.
 */
package com.Melrario.dao;

import com.Melrario.db.Entity;

import java.util.ArrayList;
import java.util.List;

public class ResourceHandler extends Entity {

	private enum FieldName {
		UID("uid", PropertyType.TEXT),
		PATH("path", PropertyType.TEXT),
		TEMP("is_temporary", PropertyType.INTEGER);

		private String name;
		private PropertyType type;

		private FieldName(String name, PropertyType type) {
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public PropertyType getType() {
			return type;
		}

		/**
		 * Returns null for an unknown name, so each accessor checks for null before its switch;
		 * switching on a null enum would throw NullPointerException instead.
		 */
		public static FieldName getFieldByName(String name) {
			for (FieldName field : values()) {
				if (field.name.equals(name)) {
					return field;
				}
			}
			return null;
		}
	}

	private String uid;

	private String path;

	private boolean temporary;

	/**
	 * Built once, one holder per column, and shared by all instances.
	 */
	private static List<PropertyHolder> properties;

	static {
		properties = new ArrayList<Entity.PropertyHolder>();

		for (FieldName field : FieldName.values()) {
			properties.add(PropertyHolder.create(field.getName(), field.getType()));
		}
	}

	public ResourceHandler() {

	}

	public ResourceHandler(String uid, String path) {
		setUid(uid);
		setPath(path);
	}

	@Override
	public List<PropertyHolder> getProperties() {
		return properties;
	}

	@Override
	public int getIntegerField(String fieldName) {
		FieldName field = FieldName.getFieldByName(fieldName);

		if (field == null) {
			throw new RuntimeException("unexpected field " + fieldName);
		}

		// TEMP is the only integer column; UID and PATH fall through to the throw below.
		switch (field) {
			case TEMP:
				return isTemporary() ? 1 : 0;
		}
		throw new RuntimeException("unexpected field " + fieldName);
	}

	@Override
	public String getStringField(String fieldName) {
		FieldName field = FieldName.getFieldByName(fieldName);

		if (field == null) {
			throw new RuntimeException("unexpected field " + fieldName);
		}

		switch (field) {
			case UID: return getUid();
			case PATH: return getPath();
			default:
				throw new RuntimeException("unexpected field " + fieldName);
		}
	}

	@Override
	public Double getDoubleField(String fieldName) {
		throw new RuntimeException("unexpected field " + fieldName);
	}

	@Override
	public void setIntegerField(String fieldName, int value) {
		FieldName field = FieldName.getFieldByName(fieldName);

		if (field == null) {
			throw new RuntimeException("unexpected field " + fieldName);
		}

		switch (field) {
			// Any nonzero value marks the handler as temporary.
			case TEMP: setTemporary(value != 0);
				return;
		}
		throw new RuntimeException("unexpected field " + fieldName);
	}

	@Override
	public void setStringField(String fieldName, String value) {
		FieldName field = FieldName.getFieldByName(fieldName);

		if (field == null) {
			throw new RuntimeException("unexpected field " + fieldName);
		}

		// Only UID and PATH are text; TEMP falls through to the throw.
		switch (field) {
			case UID: setUid(value);
				return;
			case PATH: setPath(value);
				return;
		}
		throw new RuntimeException("unexpected field " + fieldName);
	}

	@Override
	public void setDoubleField(String fieldName, double value) {
		throw new RuntimeException("unexpected field " + fieldName);
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}

	public boolean isTemporary() {
		return temporary;
	}

	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}
}
