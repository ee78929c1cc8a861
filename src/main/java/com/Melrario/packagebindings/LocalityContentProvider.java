/*
 * Collects the points of interest for one locality from two sources: the browser data service for
 * a given excursion, and the content providers of the packets installed for the locality. Both
 * paths get the DataServiceBinder through the application's service connector. When the binder is
 * unavailable they log the problem and return an empty list. Locality POIs are gathered newest
 * packet first and then passed through filterClusteredPois, so each POI id appears once and each
 * cluster contributes at most one POI.
 */
package com.Melrario.packagebindings;

import android.util.Log;

import com.Melrario.activity.App;
import com.Melrario.controller.BrowserServiceConnector;
import com.Melrario.dao.Excursion;
import com.Melrario.dao.ExcursionHandler;
import com.Melrario.dao.Packet;
import com.Melrario.dao.PointInterest;
import com.Melrario.service.BrowserDataService;
import com.Melrario.service.DataServiceBinder;
import com.Melrario.util.PoiSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LocalityContentProvider {
    public static final String TAG = LocalityContentProvider.class.getSimpleName();
    
    /**
     * Fixed for the life of the provider and passed to both the service request and the
     * installed-packet lookup.
     */
    private final int localityId;
    
    public LocalityContentProvider(int localityId) {
        this.localityId = localityId;
    }
    
    /**
     * Returns an empty list for a null handler. The list is read right after requestExcursionPois
     * returns, so it holds only the POIs the callback delivered before that point.
     */
    public List<PointInterest> queryForExcursionPois(ExcursionHandler handler) {
        List<PointInterest> result = new ArrayList<PointInterest>();
        if (handler != null) {
            // The anonymous callback can capture only a final local, and result is reassigned
            // below, so the callback appends through this alias instead.
            final List<PointInterest> list = result;
            BrowserDataService.RequestCallback callback = new BrowserDataService.RequestCallback() {
                @Override
                public void onExcursionPoisLoaded(List<PointInterest> pois) {
                    list.addAll(pois);
                }
            };
            DataServiceBinder binder = getDataBinder();
            if (binder == null) {
                Log.e(TAG, "Can't query for excursion pois: data binder is not avaliable");
                return result;
            }
            Excursion excursion = binder.getExcursionData(handler);
            binder.requestExcursionPois(localityId, excursion, callback, true);
            
            // The collected list is replaced by whatever PoiSet.buildPlain builds from it.
            result = PoiSet.buildPlain(result);
        }
        return result;
    }
    
    public List<PointInterest> queryForExcursionPois(int excursionId) {
        throw new UnsupportedOperationException("not implemented");
    }
    
    /**
     * Queries every installed packet of the locality in turn and concatenates their POIs before
     * filtering. It returns an empty list if the binder is missing.
     */
    public List<PointInterest> queryForLocalityPois() {
        List<PointInterest> result = new ArrayList<PointInterest>();
        DataServiceBinder binder = getDataBinder();
        if (binder == null) {
            Log.e(TAG, "Can't query for locality pois: data binder is not avaliable");
        }
        else {
            List<Packet> localityPackages = binder.getInstalledPackages(localityId);
            //sort packets by creation date, newest first, so that a POI duplicated
            //in several packets is taken from the most recently created one
            Collections.sort(localityPackages, new Comparator<Packet>() {
                @Override
                public int compare(Packet lhs, Packet rhs) {
                    // Packets with a null create date sort after dated ones, and two undated
                    // packets compare equal. For example, if rhs is undated and lhs is dated, the
                    // result is -1, so lhs comes first.
                    int result = 0;
                    Date rhsCreateDate = rhs.getCreateDate();
                    Date lhsCreateDate = lhs.getCreateDate();
                    if (rhsCreateDate == null) {
                        result = lhsCreateDate == null ? 0 : -1;
                    }
                    else {
                        // Comparing rhs to lhs reverses the natural Date order, which yields the
                        // newest-first ordering.
                        result = lhsCreateDate == null ? 1 : rhs.getCreateDate().compareTo(lhs.getCreateDate());
                    }
                    return result;
                }
            });
            for (Packet packet : localityPackages) {
                // A new client is made for each packet. The finally block releases its provider
                // client even when the query throws, so no packet provider stays acquired.
                PoiContentProviderClient client = new PoiContentProviderClient(packet.getPacketPackage());
                try {
                    result.addAll(client.queryForPacketPois());
                }
                finally {
                    client.relase();
                }
            }
            // Unclustered duplicates keep their first occurrence, so because of the sort above the
            // copy from the newest packet is the one kept.
            result = PoiContentProviderClient.filterClusteredPois(result);
        }
        return result;
    }

    /**
     * Returns null when either the service connector or its binder is missing, and logs which one
     * it was. Callers must check for null.
     */
    public DataServiceBinder getDataBinder() {
        DataServiceBinder binder = null;
        BrowserServiceConnector serviceConnector = App.getInstance().getBrowserServiceConnector();
        if (serviceConnector == null) {
            Log.e(TAG, "Can't resolve data service binder: service connector is not available");
        }
        else {
            binder = serviceConnector.getDataBinder();
            if (binder == null) {
                Log.e(TAG, "Can't resolve data service binder: binder is not available");
            }
        }
        return binder;
    }
}
