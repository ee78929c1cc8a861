/*
 * Answers queries from other apps over the points and resources tables, using URI patterns
 * registered under an authority built from the package name and this class's simple name. onCreate
 * builds the matcher and gets the shared database helper by registering the provider as a client
 * of a helper factory. query dispatches on the matched code to one of four private methods, each
 * returning a SQLite cursor. insert, update, delete and getType return null or zero.
 */
package com.Melrario.orm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Exposes database functionality to external applications.
 */
public class PackageContentProvider extends ContentProvider {

    /**
     * Path segment matched by the dump code.
     */
    public static final String QUERY_DATABASE_DUMP = "dump";

    public static final String TAG = PackageContentProvider.class.getSimpleName();

    /**
     * Each match code is one more than the previous, so the five codes are the distinct values 1
     * to 5.
     */
    private static final int URI_CODE_SELECT_POIS = 1;
    private static final int URI_CODE_SELECT_CLUSTER_POIS = URI_CODE_SELECT_POIS + 1;
    private static final int URI_CODE_SELECT_RESOURCES = URI_CODE_SELECT_CLUSTER_POIS + 1;
    private static final int URI_CODE_SELECT_POI_RESOURCES = URI_CODE_SELECT_RESOURCES + 1;
    private static final int URI_CREATE_DUMP = URI_CODE_SELECT_POI_RESOURCES + 1;

    private UriMatcher uriMatcher;
    private DatabaseHelperFactory dbFactory;

    private DatabaseHelper db;

    @Override
    public boolean onCreate() {

        // The authority is, for example, "<package>.PackageContentProvider". Incoming URIs must
        // use exactly this authority or nothing matches.
        String packageName = getContext().getPackageName();
        String providerName = PackageContentProvider.class.getSimpleName();
        String authority = String.format("%s.%s", packageName, providerName);

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "pois", URI_CODE_SELECT_POIS);

        // * matches exactly one segment of any text, so pois/[1, 2] lands here, while
        // pois/x/resources goes to the three-segment pattern below.
        uriMatcher.addURI(authority, "pois/*", URI_CODE_SELECT_CLUSTER_POIS);

        uriMatcher.addURI(authority, "resources", URI_CODE_SELECT_RESOURCES);

        String path = String.format("%s/*/%s", "pois", "resources");

        uriMatcher.addURI(authority, path, URI_CODE_SELECT_POI_RESOURCES);

        uriMatcher.addURI(authority, QUERY_DATABASE_DUMP, URI_CREATE_DUMP);

        dbFactory = new DatabaseHelperFactory();
        // Registration must come before getHelper, which throws for unregistered clients. The
        // helper is kept in a field for all later queries.
        dbFactory.registerClient(this);
        db = dbFactory.getHelper(getContext(), this);

        return true;
    }

    /**
     * Returns len question marks joined by commas; for example, 3 gives "?,?,?", whose length is
     * 3*2-1 = 5, the exact builder capacity. A len below 1 is rejected because IN () is not valid
     * SQL.
     */
    private String makePlaceholders(int len) {
        if (len < 1) {
            throw new IllegalArgumentException("No placeholders");
        }

        StringBuilder sb = new StringBuilder(len * 2 - 1);
        sb.append("?");
        for (int i = 1; i < len; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * Passes the caller's selection, arguments and sort order straight to the resources table.
     */
    private Cursor queryForResources(DatabaseHelper db, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteDatabase sqldb = db.getReadableDatabase();

        return sqldb.query("resources", projection, selection, selectionArgs, null,
                null, sortOrder);
    }

    /**
     * Expects pois/<id>/resources, so segment index 1 is the point id; any other segment count
     * logs and returns null. The caller's selection and sort are not used: rows are filtered only
     * by feature_id, with the id bound as an argument.
     */
    private Cursor queryForPoiResources(Uri uri, DatabaseHelper db, String[] projection) {

        List<String> segments = uri.getPathSegments();
        if (segments.size() != 3) {
            Log.e(TAG, String.format("Unexpected query for poi resources; \"%s\"", uri));
            return null;
        }

        String poiId = segments.get(1);

        String selection = String.format("%s=?", "feature_id");

        SQLiteDatabase sqldb = db.getReadableDatabase();

        return sqldb.query("resources", projection, selection,
                new String[] {
                    poiId
                }, null, null, null);
    }

    /**
     * Shared by the plain pois path and the cluster path, which passes its own IN selection and no
     * sort order.
     */
    private Cursor queryForPois(DatabaseHelper db, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        SQLiteDatabase sqldb = db.getReadableDatabase();

        Cursor c = sqldb.query("pois", projection, selection, selectionArgs, null,
                null, sortOrder);

        return c;

    }

    /**
     * Parses the last segment as a list in Arrays.toString form, e.g. "[3, 7]": stripping the
     * brackets and splitting on ", " gives "3" and "7". An empty list or any non-integer entry
     * yields an empty cursor with the requested columns instead of null. The ids are matched
     * against the category_id column.
     */
    private Cursor queryForClusterPois(DatabaseHelper db, Uri uri, String[] projection) {

        String lastPath = uri.getLastPathSegment();

        // get int[] of cluster ids
        String clusterIdList = lastPath
                .replace("[", "")
                .replace("]", "")
                .trim();
        // Splitting an empty string gives one empty element, so the empty case is checked first to
        // get a zero-length array.
        String[] dbClusterIdsArray = clusterIdList.isEmpty()
                ? new String[0] : clusterIdList.split(", ");

        int[] clusterIds = new int[dbClusterIdsArray.length];

        Cursor c;

        if (clusterIds.length < 1) {

            // An empty MatrixCursor keeps the requested column names, so callers can read it like
            // a normal empty result.
            c = new MatrixCursor(projection);

        } else {

            int count = 0;
            try {
                for (String clusterId : dbClusterIdsArray) {
                    // The separator must be exactly comma-space; for example, "3,7" stays one
                    // element and fails parsing here, which returns an empty cursor.
                    clusterIds[count++] = Integer.valueOf(clusterId);
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, String.format("Invalid cluster ids in uri \"%s\"", uri));
                return new MatrixCursor(projection);
            }

            String selection = String.format("%s IN (%s)",
                    "category_id", makePlaceholders(clusterIds.length));

            // Ids go back through Arrays.toString, so the bound arguments are normalized integers
            // ("007" becomes "7"), one per placeholder.
            String stringClusters = Arrays.toString(clusterIds)
                    .replace("[", "")
                    .replace("]", "");

            String[] selectionArgs = stringClusters.split(", ");

            c = queryForPois(db, projection, selection, selectionArgs, null);
        }

        return c;
    }

    private void createDatabaseDump(Uri uri) {
        Log.e(TAG, "dump not allowed in release");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        Cursor c = null;

        // For unmatched URIs and for the dump code, c stays null, and that null is returned to the
        // caller.
        switch (uriMatcher.match(uri)) {
            case URI_CODE_SELECT_POIS:
                c = queryForPois(db, projection, selection, selectionArgs, sortOrder);
                break;

            case URI_CODE_SELECT_CLUSTER_POIS:
                c = queryForClusterPois(db, uri, projection);
                break;

            case URI_CODE_SELECT_RESOURCES:
                c = queryForResources(db, projection, selection, selectionArgs, sortOrder);
                break;

            case URI_CODE_SELECT_POI_RESOURCES:
                c = queryForPoiResources(uri, db, projection);
                break;

            case URI_CREATE_DUMP:
                createDatabaseDump(uri);
                break;

            default:
                Log.e(TAG, String.format("Can't resolve query uri \"%s\"", uri));
        }

        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
