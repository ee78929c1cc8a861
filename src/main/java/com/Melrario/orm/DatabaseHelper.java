/*
 * Opens the app's SQLite database through ORMLite, creates the point and resource tables, and
 * rebuilds them when the schema version rises. The constructor builds one DAO per entity class up
 * front, each with its own LRU object cache, and stores them in a map keyed by entity class.
 * getDao and getDaoImpl only read that map and never create DAOs on demand. A static helper copies
 * the database file byte for byte to another path.
 */
package com.Melrario.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.Melrario.orm.dao.PoiDao;
import com.Melrario.orm.dao.ResourceDao;
import com.Melrario.orm.tables.PoiEntity;
import com.Melrario.orm.tables.ResourceEntity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.LruObjectCache;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Database helper class used to manage the creation and upgrading of your
 * database. This class also usually provides the DAOs used by the other
 * classes.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * The file name is passed to the open helper, and createDump also builds the on-disk path from
     * it, so both uses must stay in step.
     */
    public static final String DATABASE_NAME = "1000guides.sqlite";

    /**
     * Database version.This should be incremented for every db change
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Capacity of each DAO's LruObjectCache; the two DAOs each get their own cache of this size.
     */
    private static final int LRU_CACHE_SIZE_DEFAULT = 1000;

    /**
     * Maps an entity class to its prebuilt DAO. It is filled only in the constructor and read by
     * getDao and getDaoImpl, so a class missing here makes both lookups fail.
     */
    private final Map<Class<?>, BaseDaoImpl<?, ?>> daoCache;

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * The DAOs are built after super() so they can use the helper's connection source. If a DAO
     * constructor throws, the exception is printed and the map keeps only the DAOs built before
     * it, so later lookups for the missing class throw.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        daoCache = new HashMap<Class<?>, BaseDaoImpl<?, ?>>();

        ConnectionSource connectionSource = getConnectionSource();

        try {
            BaseDaoImpl<?, ?> dao = new PoiDao(connectionSource);
            // The cache is attached before the DAO is put in the map, so every caller of getDao
            // sees a cached DAO.
            dao.setObjectCache(new LruObjectCache(LRU_CACHE_SIZE_DEFAULT));

            daoCache.put(PoiEntity.class, dao);

            dao = new ResourceDao(connectionSource);

            dao.setObjectCache(new LruObjectCache(LRU_CACHE_SIZE_DEFAULT));
            daoCache.put(ResourceEntity.class, dao);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the prebuilt DAO instead of letting ORMLite build one. An unknown class yields a
     * bare SQLException. The cast is unchecked, so asking for the wrong DAO type fails only where
     * the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        D result = (D) daoCache.get(clazz);
        if (result == null) {
            throw new SQLException();
        }
        return result;
    }

    /**
     * Same lookup as getDao, but typed as BaseDaoImpl and failing with an unchecked
     * IllegalArgumentException that names the class.
     */
    @SuppressWarnings("unchecked")
    public <T> BaseDaoImpl<T, ?> getDaoImpl(Class<T> clazz) {
        BaseDaoImpl<T, ?> result = (BaseDaoImpl<T, ?>) daoCache.get(clazz);
        if (result == null) {
            throw new IllegalArgumentException(String.format(
                    "could not find dao for class: %s", clazz.getSimpleName()));
        }
        return result;
    }

    /**
     * This is called when the database is first created. Usually you should
     * call createTable statements here to create the tables that will store
     * your data.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // The SQLException is rethrown unchecked because this override cannot declare it, so
        // creation fails loudly instead of continuing without tables.
        try {
            TableUtils.createTable(connectionSource, PoiEntity.class);
            TableUtils.createTable(connectionSource, ResourceEntity.class);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException("Error creating database " + DATABASE_NAME);
        }
    }

    /**
     * Builds the source path as data dir + /data/<package>/databases/<name> and copies the whole
     * file with one channel transfer from position 0 for its full size. Returns true after the
     * copy, and false on any IOException, including a missing source file. The output stream is
     * closed before the input stream, each in its own finally block.
     */
    public static boolean createDump(Context context, String path) {
        try {
            String c = context.getPackageName();
            File currentDB = new File(Environment.getDataDirectory().getAbsolutePath() + "/data/"
                    + c + "/databases/" + DATABASE_NAME);
            FileInputStream i = new FileInputStream(currentDB);
            try {
                File backupDB = new File(path);
                FileOutputStream o = new FileOutputStream(backupDB);
                try {
                    i.getChannel().transferTo(0L, i.getChannel().size(), o.getChannel());
                } finally {
                    o.close();
                }
                Log.i(TAG, "Database dump created at: " + backupDB.getAbsolutePath());
                return true;
            } finally {
                i.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.e(TAG, "There is an error creating database dump");
        return false;
    }

    /**
     * This is called when your application is upgraded and it has a higher
     * version number. This allows you to adjust the various data to match the
     * new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVer,
            int newVer) {
        // Any version change discards all stored data: both tables are dropped, with errors for
        // absent tables ignored through the true flag, then recreated by onCreate. oldVer and
        // newVer are not consulted.
        try {
            TableUtils.dropTable(connectionSource, PoiEntity.class, true);
            TableUtils.dropTable(connectionSource, ResourceEntity.class, true);
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException("Error upgrading database " + DATABASE_NAME);
        }
    }
}
