package com.Melrario.db;

import java.util.List;

/**
 * <p>Database Entity model an interface that data classes must implement according to the SQL normal data
 * modeling. Many types of client data can be represented by tables. A table can be thought of as a
 * collection of rows, which represent the Entities. Similarly, each column represents an attribute
 * of those entities.</p>
 */
public abstract class Entity {

    /**
     * A definition of a column type for a model's schema.
     * Only for internal use in DatabaseHandler to write data (pieces from user's model) properly.
     */
    public static enum PropertyType {
        /**
         * These names are written as-is as SQLite column types in CREATE TABLE, and the handler's
         * switches cover exactly these three.
         */
        INTEGER, TEXT, REAL
    }

    /**
     * Contains simple information on a potentially persistent column
     * Only for internal use in DatabaseHandler to write data (pieces from user's model) properly. 
     */
    public static class PropertyHolder {
        /**
         * Used directly as the column name in SQL and as the key passed to the get/set field
         * methods.
         */
        String name;
        PropertyType type;

        public PropertyHolder() {
        }
        
        public PropertyHolder(String name, PropertyType type) {
            this.name = name;
            this.type = type;
        }

        public static final PropertyHolder create(String name, PropertyType type) {
            return new PropertyHolder(name, type);
        }
    }

    public abstract int getIntegerField(String key);

    public abstract String getStringField(String key);

    public abstract Double getDoubleField(String key);

    public abstract void setIntegerField(String key, int value);

    public abstract void setStringField(String key, String value);

    public abstract void setDoubleField(String key, double value);

    /**
     * Drives both the table schema and which columns are read and written. It must not include
     * "id", which the handler adds itself.
     */
    public abstract List<PropertyHolder> getProperties();
}
