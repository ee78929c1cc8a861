/*
 * Reads POIs and their resources from one packet's content provider into PointInterest and
 * Resource objects, and offers a static filter that collapses clustered POIs. queryForPacketPois
 * queries the pois table, then issues a second query on pois/<categoryId>/resources for each row,
 * both through the lazily acquired client of the base class. Columns are read by position, so each
 * projection array must stay in step with its create method. filterClusteredPois keeps one POI per
 * category id and, for each cluster, only the member with the highest priority.
 */
package com.Melrario.packagebindings;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.Melrario.dao.ListMappings;
import com.Melrario.dao.PointInterest;
import com.Melrario.dao.Resource;
import com.Melrario.orm.tables.PoiEntity;
import com.Melrario.orm.tables.ResourceEntity;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PoiContentProviderClient extends PacketContentProviderClient {
    public static final String TAG = PoiContentProviderClient.class.getSimpleName();
    
    /**
     * The order sets the cursor indices 0 to 12 that createPoiFromCursor reads. The description
     * column is not requested.
     */
    private static final String[] queryForPoisProjection = {
        PoiEntity.COLUMN_CATEGORY_ID,
        PoiEntity.COLUMN_CITY_NAME,
        PoiEntity.COLUMN_CLUSTER_ID,
        PoiEntity.COLUMN_CLUSTER_PRIORITY,
        PoiEntity.COLUMN_ICON_TYPE_ID,
        PoiEntity.COLUMN_IS_PRIMARY,
        PoiEntity.COLUMN_LATITUDE,
        PoiEntity.COLUMN_LONGITUDE,
        PoiEntity.COLUMN_MULTIPOINT_ID,
        PoiEntity.COLUMN_PARENT_ID,
        PoiEntity.COLUMN_RADIUS,
        PoiEntity.COLUMN_TITLE,
        PoiEntity.COLUMN_TOUR_ID,
        };
    
    /**
     * The order sets the cursor indices 0 to 6 that createResourceFromCursor reads.
     */
    private static final String[] queryForPoiResourcesProjection = {
        ResourceEntity.COLUMN_FEATURE_ID,
        ResourceEntity.COLUMN_ICON_TYPE_ID,
        ResourceEntity.COLUMN_IS_MAIN,
        ResourceEntity.COLUMN_PLAIN_PATH,
        ResourceEntity.COLUMN_RESOURCE_ID,
        ResourceEntity.COLUMN_TOUR_ID,
        ResourceEntity.COLUMN_TYPE,
    };
    
    public PoiContentProviderClient(String packetName) {
        super(packetName);
    }

    public List<PointInterest> queryForExcursionPois(int excursionId) {
        throw new UnsupportedOperationException("not implemented");
    }
    
    /**
     * Returns an empty list when no provider client can be acquired. After a RemoteException it
     * returns the POIs read before the failure, and the cursor is closed in every case.
     */
    public List<PointInterest> queryForPacketPois() {
    	List<PointInterest> result = new ArrayList<PointInterest>();
        String packetName = getPacketName();
        ContentProviderClient client = getContentProviderClient();
        String providerAuthority = getContentProviderAuthority();
        Uri uri = Uri.parse(String.format("content://%s/%s", providerAuthority, PoiEntity.TABLE_NAME));
        if (client != null) {
            Cursor cursor = null;
            try {
                cursor = client.query(uri, queryForPoisProjection, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        PointInterest poi = createPoiFromCursor(cursor, packetName);
                        // Issues one extra provider query per POI row, on the same shared client.
                        List<Resource> resources = loadPoiResources(poi);
                        poi.addResources(resources);
                        result.add(poi);
                    }
                }
            }
            catch (RemoteException e) {
                Log.e(TAG, String.format("Remote exception caught while interacting with provider \"%s\"", uri));
                e.printStackTrace();
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    	return result;
    }

    private List<Resource> loadPoiResources(PointInterest poi) {
        String packetName = getPacketName();
        String providerAuthority = getContentProviderAuthority();
        ContentProviderClient client = getContentProviderClient();
        List<Resource> result = new ArrayList<Resource>();
        Uri uri = Uri.parse(String.format("content://%s/%s/%d/%s", providerAuthority, PoiEntity.TABLE_NAME, poi.getCategoryId(), ResourceEntity.TABLE_NAME));
        Cursor cursor = null;
        try {
            cursor = client.query(uri, queryForPoiResourcesProjection, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    result.add(createResourceFromCursor(cursor, packetName));
                }
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
    
    private Resource createResourceFromCursor(Cursor cursor, String parentPacketName) {
    	Resource res = new Resource();
        res.setParentPacketName(parentPacketName);
        res.setFeatureId(cursor.getInt(0));
        res.setIconTypeId(cursor.getInt(1));
        // The boolean column arrives as an integer; any non-zero value means true.
        res.setMain(cursor.getInt(2) == 0 ? false : true);
        res.setPlainPath(cursor.getString(3));
        res.setResourceId(cursor.getInt(4));
        res.setTourId(cursor.getInt(5));
        res.setType(cursor.getInt(6));
        return res;
    }
    
    private PointInterest createPoiFromCursor(Cursor cursor, String parentPacketName) {
        PointInterest poi = new PointInterest();
        poi.setParentPacketName(parentPacketName);
        // Index 0 holds category_id, the key used later for deduplication.
        poi.setCategoryId(cursor.getInt(0));
        poi.setCity(cursor.getString(1));
        poi.setClusterId(cursor.getInt(2));
        poi.setPriority(cursor.getInt(3));
        poi.setIconTypeId(cursor.getInt(4));
        poi.setPrimary(cursor.getInt(5) == 0 ? false : true);
        poi.setLatitude(cursor.getDouble(6));
        poi.setLongitude(cursor.getDouble(7));
        poi.setMultipointObjectId(cursor.getInt(8));
        poi.setParentId(cursor.getInt(9));
        poi.setRadius(cursor.getInt(10));
        // The title column becomes the POI's name.
        poi.setName(cursor.getString(11));
        poi.setTourId(cursor.getInt(12));
        return poi;
    }
    
    /**
     * The output holds first the unclustered POIs in input order, then one POI per cluster in the
     * iteration order of the mappings. Input order therefore decides which duplicate survives.
     */
    public static List<PointInterest> filterClusteredPois(Collection<PointInterest> in) {
        Set<Integer> addedPois = new HashSet<Integer>(in.size());
        List<PointInterest> result = new ArrayList<PointInterest>(in.size());
        ListMappings<Integer, PointInterest> clusterMappings = new ListMappings<Integer, PointInterest>();
        
        for (PointInterest poi : in) {
            int clusterId = poi.getClusterId();
            if (clusterId == PoiEntity.UNSPECIFIED_VALUE) {
                // The first POI with a given id wins; later copies are logged and dropped.
                if (addedPois.contains(poi.getCategoryId())) {
                    Log.w(TAG, String.format("poi \"%s\" (unspecified cluster) has been duplicated in package \"%s\". Check source data!", poi.getName(), poi.getParentPacketName()));
                }
                else {
                    result.add(poi);
                    addedPois.add(poi.getCategoryId());
                }
            }
            else {
                clusterMappings.addValue(clusterId, poi);
            }
        }
        
        if (clusterMappings.size() > 0) {
            Comparator<PointInterest> priorityComparator = new Comparator<PointInterest>() {
                @Override
                public int compare(PointInterest lhs, PointInterest rhs) {
                    // Orders by ascending priority, so Collections.max picks the member with the
                    // highest priority.
                    return lhs.getPriority() - rhs.getPriority();
                }
            };
            
            for (Map.Entry<Integer, List<PointInterest>> entry : clusterMappings.entrySet()) { 
                List<PointInterest> pois = entry.getValue();
                int clusterId = entry.getKey();
                // Only POIs with a cluster id other than -1 are put into the mappings above;
                // anything else throws InvalidParameterException.
                if (clusterId == PoiEntity.UNSPECIFIED_VALUE) {
                    throw new InvalidParameterException("entry should not contain unspecified clusters");
                }
                // For example, cluster 7 with members of priority 2 and 5 yields the priority-5
                // POI, and the other member is dropped.
                PointInterest primary = Collections.max(pois, priorityComparator);
                // If the chosen member's id was already added, the whole cluster contributes
                // nothing; the other members are not tried.
                if (addedPois.contains(primary.getCategoryId())) {
                    Log.w(TAG, String.format("poi \"%s\" (cluster \"%s\") has been duplicated in package \"%s\". Check source data!", primary.getName(), primary.getClusterId(), primary.getParentPacketName()));
                }
                else {
                    result.add(primary);
                    addedPois.add(primary.getCategoryId());
                }
            }
        }
        return result;
    }
    
}
