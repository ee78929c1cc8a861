/*
 * Keeps one lazily created handler for the "browser_data.db" SQLite file, while the inherited code
 * creates one table per EntityType and does every insert and query.
 */
package com.Melrario.db;

import android.content.Context;
import android.util.Log;

public class BrowserDatabaseHandler extends AbstractDatabaseHandler {
    private static final String DATABASE_NAME = "browser_data.db";
    private static final int DATABASE_VERSION = 1;
    private static BrowserDatabaseHandler instance;

    /**
     * Synchronized so that simultaneous first calls cannot build two handlers; the context passed
     * in later calls is ignored.
     */
    public static synchronized BrowserDatabaseHandler getInstance(Context context) {
        if (instance == null) {
            instance = new BrowserDatabaseHandler(context);
            Log.i(TAG, "BrowserDatabaseHandler was created");
        }
        return instance;
    }

    private BrowserDatabaseHandler(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }
}
