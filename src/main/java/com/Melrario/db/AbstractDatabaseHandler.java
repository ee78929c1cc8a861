package com.Melrario.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.Melrario.dao.Excursion;
import com.Melrario.dao.ExcursionPoiHandler;
import com.Melrario.dao.PhraseItem;
import com.Melrario.dao.PointInterest;
import com.Melrario.dao.Resource;
import com.Melrario.util.StringEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>Stores {@link Entity} objects in an SQLite database. Every entity class extends {@link Entity},
 * which describes its columns and gets/sets their values by name.</p>
 *
 * <p>Each {@link EntityType} maps an entity class to its table alias; a table is created for each
 * of them. Tables in the database that aren't listed there are ignored.</p>
 *
 * <p>There are several public methods to manage the database:
 * <ol>
 *  <li>{@link AbstractDatabaseHandler#addEntity} and {@link AbstractDatabaseHandler#addEntities}
 *  to add one/several rows to the database</li>
 *  <li>{@link AbstractDatabaseHandler#getEntities(EntityType)} and others to get entities back as {@link List}</li>
 *  <li>{@link AbstractDatabaseHandler#dropData}</li>
 * </ol></p>
 */
public abstract class AbstractDatabaseHandler extends SQLiteOpenHelper {
    public static final String TAG = AbstractDatabaseHandler.class.getSimpleName();
    /**
     * Static, so one lock is shared by every handler instance, including the separate browser and
     * package databases. All reads and writes across them run one at a time.
     */
    private static final Object mutex = new Object();

    /**
     * Builds the CREATE TABLE query for the given entity, used by {@link #onCreate(SQLiteDatabase)}.
     */
    private String getCreateQuery(Entity e, String table) {
        // Every table gets "id INTEGER PRIMARY KEY" first, then one column per property, using the
        // PropertyType name as the SQLite type. For properties name TEXT and lat REAL in table
        // "phrase" this gives: CREATE TABLE phrase (id INTEGER PRIMARY KEY, name TEXT, lat REAL).
        StringBuilder sb = new StringBuilder(String.format("CREATE TABLE %s (id INTEGER PRIMARY KEY", table));
        for (Entity.PropertyHolder ph : e.getProperties()) {
            sb.append(String.format(", %s %s", ph.name, ph.type.name()));
        }
        sb.append(")");
        String result = sb.toString();
        return result;
    }

    protected AbstractDatabaseHandler(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /**
     * Added all the elements of these collection as entities to the database according its {@code EntityType}.
     *
     * @param type
     *          {@code EntityType}, to which these <b>entities</b> should belong
     * @param list
     *          {@link Collection} of concrete {code Entity} implementations
     */
    public void addEntities(EntityType type, Collection<? extends Entity> list) {
        // Each element is inserted in its own transaction, and the database is closed after each
        // one, so a failed row doesn't stop the rest. An empty collection writes nothing.
        for (Entity e : list) {
            addEntity(type, e);
        }
    }

    /**
     * Removes <b>whole</b> data from the database. Tables aren't already empty but they are dropped
     * from the database.
     */
    @SuppressWarnings("unused")
	public void dropData() {
        synchronized (mutex) {
            SQLiteDatabase db = this.getWritableDatabase();
            // onUpgrade ignores the version numbers, so 0, 0 just drops every listed table and
            // recreates it empty.
            onUpgrade(db, 0, 0);
        }
    }

    /**
     * {@link Entity} to be added/inserted to the table of its <code>EntityType</code>. Missing
     * values are stored as 0 or an empty string.
     *
     * <p>Typically this method is called by {@code addEntities} for each element of the collection.
     *
     * @param type
     *          {@code EntityType}, to which this <b>entity</b> belong
     * @param entity
     *          concrete {@code Entity} implementation
     */
    @SuppressWarnings("unused")
    public synchronized void addEntity(EntityType type, Entity entity) {
        // The instance lock covers only this handler; the static mutex also serializes against the
        // other handler.
        synchronized (mutex) {
            SQLiteDatabase db = this.getWritableDatabase();
            String table = type.getEntityAlias();
            ContentValues values = new ContentValues();
            Entity.PropertyType schemaType;
            for (Entity.PropertyHolder ph : entity.getProperties()) {
                switch (schemaType = ph.type) {
                    case TEXT: {
                        String value = entity.getStringField(ph.name);
                        if (value == null) {
                            value = "";
                        }
                        values.put(ph.name, value);
                        break;
                    }
                    case INTEGER:
                        Integer integerValue = entity.getIntegerField(ph.name);
                        if (integerValue == null) {
                            integerValue = 0;
                        }
                        values.put(ph.name, integerValue);
                        break;
                    case REAL: {
                        Number realValue = entity.getDoubleField(ph.name);
                        if (realValue == null) {
                            realValue = 0d;
                        }
                        values.put(ph.name, (Double) realValue);
                        break;
                    }
                    // Reached only if PropertyType gains a constant this switch doesn't handle.
                    default:
                        throw new RuntimeException("Unknown PropertyType: " + schemaType);
                }
            }
            // SQLiteDatabase.insert returns -1 on failure instead of throwing. The transaction is
            // then ended unmarked and rolled back, and the entity is dropped with no error to the
            // caller.
            db.beginTransaction();
            long id = db.insert(table, null, values);
            if (id != -1) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
            // Closed after every insert; the next call reopens it through getWritableDatabase.
            db.close();
        }
    }

    /**
     * Finds the property of an <code>entity</code> matching the cursor column; null for the id column
     */
    private Entity.PropertyHolder getProperty(Cursor cursor, int index,
                                              List<Entity.PropertyHolder> properties) {
        String name = cursor.getColumnName(index);
        // The id column has no PropertyHolder, so it is never copied into an entity. Columns with
        // no matching property are skipped the same way.
        if (name.equals("id")) {
            return null;
        }
        for (Entity.PropertyHolder ph : properties) {
            if (ph.name.equals(name)) {
                return ph;
            }
        }
        return null;
    }

    /**
     * Gets all {code Entity} of specific <code>EntityType</code>
     *
     * @return list of entities, that currently are in the database
     */
    public <T extends Entity> ArrayList<T> getEntities(EntityType type) {
        return getEntities(type, (String[]) null, (String[]) null, null);
    }

    /**
     * Gets all {code Entity} of specific <code>EntityType</code> and particular
     * <code>custom selection</code>
     *
     * @param type
     *          {@code EntityType} of returning values
     *
     * @param customSelection
     *           columns to select instead of all of them
     *
     * @return list of entities, that currently are in the database
     */
    public <T extends Entity> ArrayList<T> getEntities(EntityType type, String customSelection) {
        return getEntities(type, (String[]) null, (String[]) null, customSelection);
    }

    /**
     * Gets all {code Entity} of specific <code>EntityType</code> grabbed by particular values of
     * specific name.
     *
     * @param type
     *          {@code EntityType} of returning values
     *
     * @param key
     *          name whose <code>arg</code> should be used to query
     *
     * @param value
     *          key value
     *
     * @return list of entities, that currently are in the database
     */
    public <T extends Entity> ArrayList<T> getEntities(EntityType type, String key, String value) {
        return getEntities(type, new String[]{key}, new String[]{value}, null);
    }

    /**
     * Gets all {code Entity} of particular type
     *
     * @param type      entity type
     * @param key       entity name to retrieve data through
     * @param value     value of <code>Entity</code> name
     * @param customSelection  selects particular <i>many</i> columns
     * @return values of corresponding type matching by key and criteria value
     * @see Entity
     */
    public <T extends Entity> ArrayList<T> getEntities(EntityType type, String key, String value,
                                                       String customSelection) {
        return getEntities(type, new String[]{key}, new String[]{value}, customSelection);
    }

    /**
     * Gets all {code Entity} of particular type
     *
     * @param type      entity type
     * @param keys      entity name to retrieve data through
     * @param args      value of <code>Entity</code> name
     * @param customSelection  selects particular <i>many</i> columns
     * @return values of corresponding type matching by key and criteria value
     * @see Entity
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Entity> ArrayList<T> getEntities(
            EntityType type, String[] keys, String[] args, String customSelection) {
        // If either keys or args is null there is no WHERE clause at all, even when the other is
        // set.
        if (keys != null && args != null && keys.length != args.length) {
            throw new RuntimeException("Selection and the args are incompatible");
        }
        ArrayList<T> list = new ArrayList<T>();
        Class<T> clazz = (Class<T>) type.getEntityClass();
        String alias = type.getEntityAlias();
        // Without keys, customSelection goes verbatim into the column list. Columns left out keep
        // the entity's defaults.
        String query = "SELECT " + (customSelection == null ? '*' : customSelection) +
                " FROM " + alias;
        String[] selectionArgs = null;

        if (keys != null && args != null) {
            // With keys, every column is selected and customSelection is not used. keys must be
            // non-empty: with none there is no " AND", so substring(0, -1) throws. Example: keys
            // {"a","b"} build "SELECT * FROM %s WHERE a=? AND b=? AND". This is trimmed to end at
            // "b=?", then the alias replaces %s. Values are bound as ? arguments; key names go
            // into the SQL as written.
            StringBuilder qb = new StringBuilder("SELECT * FROM %s WHERE");
            for (int i = 0; i < keys.length; i++) {
                qb.append(String.format(" %s=? AND", keys[i]));
            }
            query = qb.substring(0, qb.lastIndexOf(" AND"));
            query = String.format(query, type.getEntityAlias());
            selectionArgs = args;
        }
        synchronized (mutex) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(query, selectionArgs);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        // Entity classes need an accessible no-arg constructor. A row whose
                        // instance can't be made is skipped with a stack trace, and the rest still
                        // load.
                        T t = clazz.newInstance();
                        Entity.PropertyType schemaType;
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            Entity.PropertyHolder ph = getProperty(cursor, i, t.getProperties());
                            if (ph == null) {
                                continue;
                            }
                            switch (schemaType = ph.type) {
                                case INTEGER:
                                    t.setIntegerField(ph.name, cursor.getInt(i));
                                    break;
                                case TEXT:
                                    t.setStringField(ph.name, cursor.getString(i));
                                    break;
                                case REAL:
                                    t.setDoubleField(ph.name, cursor.getDouble(i));
                                    break;
                                default:
                                    throw new RuntimeException("Unknown PropertyType: " + schemaType);
                            }
                        }
                        list.add(t);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
                // Closed after each query, like addEntity. An empty table yields an empty list.
                db.close();
            }
            return list;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. A new EntityType therefore reaches an
        // existing database only after a version bump triggers onUpgrade. A class that can't be
        // instantiated gets no table; the failure is only printed.
        for (EntityType type : EntityType.values()) {
            try {
                Entity entity = type.getEntityClass().newInstance();
                String query = getCreateQuery(entity, type.getEntityAlias());
                Log.i(TAG, "Create Query: " + query);
                db.execSQL(query);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade drops all listed tables, losing their data, and recreates them from the
        // current properties. Tables not listed in EntityType are left as they are.
        for (EntityType entityType : EntityType.values()) {
            Log.i(TAG, "DROP TABLE (alias): " + entityType.getEntityAlias());
            db.execSQL("DROP TABLE IF EXISTS " + entityType.getEntityAlias());
        }
        onCreate(db);
    }

    /**
     * Maps each entity class to the alias of its table.
     */
    @SuppressWarnings("unused")
	public static enum EntityType {
        /**
         * The alias is used unquoted as the table name in every query, so it must be a valid SQL
         * identifier and unique among the constants.
         */
        EXCURSION(Excursion.class, "excursion"),
        RESOURCE(Resource.class, "resource"),
        TOUR_POI_HANDLER(ExcursionPoiHandler.class, "tour_poi_handler"),
        PHRASE(PhraseItem.class, "phrase"),
        PACK_POI(PointInterest.class, "pack_poi"),
        STRNIG_ENTITY(StringEntity.class, "files");

        private Class<? extends Entity> entityClass;
        private String entityAlias;

        EntityType(Class<? extends com.Melrario.db.Entity> entityClass, String entityAlias) {
            this.entityClass = entityClass;
            this.entityAlias = entityAlias;
        }

        public Class<? extends com.Melrario.db.Entity> getEntityClass() {
            return entityClass;
        }

        public String getEntityAlias() {
            return entityAlias;
        }
    }
}
