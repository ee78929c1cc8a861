/*
 * Keeps one lazily created handler for the "package_data.db" SQLite file, while the inherited code
 * creates one table per EntityType and does every insert and query.
 */
package com.Melrario.db;

import android.content.Context;
import android.util.Log;

public class PackageDatabaseHandler extends AbstractDatabaseHandler {
    /**
     * Hides the inherited TAG, so the creation message below is logged under this class's name.
     */
    public static final String TAG = PackageDatabaseHandler.class.getSimpleName();
    private static final String DATABASE_NAME = "package_data.db";
    private static final int DATABASE_VERSION = 1;
    private static PackageDatabaseHandler instance;

    /**
     * Synchronized so that only one instance is built; the context passed in later calls is
     * ignored.
     */
    public static synchronized PackageDatabaseHandler getInstance(Context context) {
        if (instance == null) {
            instance = new PackageDatabaseHandler(context);
            Log.i(TAG, "PackageDatabaseHandler was created");
        }
        return instance;
    }

    private PackageDatabaseHandler(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }
}
