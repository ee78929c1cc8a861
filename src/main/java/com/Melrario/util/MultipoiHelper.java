package com.Melrario.util;

import android.location.Location;

import com.Melrario.controller.StrollController;
import com.Melrario.dao.PointInterest;
import com.Melrario.model.PoiMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.mapsforge.core.model.GeoPoint;

/**
 * utility class for setting operations on collections of multipois
 */
public class MultipoiHelper {

    private List<PointInterest> multipois;

    private MultipoiHelper(List<PointInterest> multipois) {
        this.multipois = multipois;
    }

    /**
     * helper method for creating list of multipois
     *
     * @param primaryPoi primary poi
     * @param children   all non primary pois
     * @return newly created multipois
     * @throws IllegalArgumentException in singlepoi passed as primary
     */
    public static MultipoiHelper createInstance(PointInterest primaryPoi, Collection<PointInterest> children) {

        if (!Util.checkPoisPrimary(primaryPoi)) {
            throw new IllegalArgumentException(String.format("%s is not primary poi", primaryPoi));
        }

        // Children come first and the primary goes last. Children are not checked for being
        // primary.
        List<PointInterest> allPois = new ArrayList<>(children.size() + 1);

        allPois.addAll(children);
        allPois.add(primaryPoi);

        MultipoiHelper result = new MultipoiHelper(allPois);

        return result;

    }

    /**
     * extracts non primary pois from list of poi
     *
     * @param multipointObjectId multipois id
     * @param pois               all poi available
     * @return all non primary pois from pois
     */
    public static List<PointInterest> getNonPrimaryPois(int multipointObjectId, Collection<PointInterest> pois) {
        // Both conditions apply: the id must match and the poi must not be primary.
        List<PointInterest> result = new ArrayList<>();

        for (PointInterest poi : pois) {
            if (!poi.isPrimary() && poi.getMultipointObjectId() == multipointObjectId) {
                result.add(poi);
            }
        }

        return result;
    }

//  *****************************************Utility methods********************************************************

    /**
     * @return all poi
     */
    public List<PointInterest> getMultipois() {
        return Collections.unmodifiableList(multipois);
    }

    /**
     * @return primary poi
     */
    public PointInterest getPrimaryPoi() {
        // Returns the first poi that passes the primary check, so a primary poi among the children
        // would be returned before the one passed as primaryPoi. Returns null if none pass.
        for (PointInterest poi : multipois) {
            if (Util.checkPoisPrimary(poi)) {
                return poi;
            }
        }
        return null;
    }


    /**
     * @param location location
     * @return distance from location to nearest dot in this multipoi
     */
    public int calculateDistance(GeoPoint location) {
        // distanceBetween writes the distance in metres to results[0]. It may also write bearings
        // to the other slots, so the array needs three.
        float[] results = {0, 0, 0};

        PointInterest nearestPoi = PoiMarker.findNearestPoi(multipois, location);
        Location.distanceBetween(nearestPoi.getLatitude(), nearestPoi.getLongitude(),
                location.latitude, location.longitude, results);

        // The value is truncated, not rounded: 12.9 m gives 12.
        return (int) results[0];
    }


    /**
     * @return true if user leaving this multypoi, false otherwise
     */
    public boolean isLeavingRange(StrollController strollController) {
        // False as soon as the user is inside any poi's reach radius. Otherwise true only if at
        // least one poi is not yet past its leave threshold. An empty list gives false.
        boolean allLeftPoi = true;
        for (PointInterest poi : multipois) {
            int poiDistance = strollController.getDistanceToPoi(poi);

            // The reach check must come first so a reached poi wins over the leave test.
            if (StrollController.isReachedRange(poiDistance, poi.getRadius())) {
                return false;
            }

            if (allLeftPoi && !StrollController.isLeavedRange(poiDistance, poi.getRadius())) {
                allLeftPoi = false;
            }
        }

        if (!allLeftPoi) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return true if user leaved this multypoi, false otherwise
     */
    public boolean isLeavedRange(StrollController strollController) {
        // True only when every poi is past its leave threshold, and true for an empty list.
        for (PointInterest poi : multipois) {
            int poiDistance = strollController.getDistanceToPoi(poi);
            if (!StrollController.isLeavedRange(poiDistance, poi.getRadius())) {
                return false;
            }
        }
        return true;
    }

    /**
     * helper method for getting all reached pois
     *
     * @return list of reached pois
     */
    public List<PointInterest> getReachedPois(StrollController strollController) {
        List<PointInterest> reachedPois = new ArrayList<>();

        for (PointInterest poi : multipois) {
            // Queries the controller's distance once per poi on every call.
            int poiDistance = strollController.getDistanceToPoi(poi);

            if (StrollController.isReachedRange(poiDistance, poi.getRadius())) {
                reachedPois.add(poi);
            }
        }

        return reachedPois;
    }

    /**
     * @return true if user entered in multipoi range
     * NOTE: its enough entering in only one poi
     */
    public boolean isReachedRange(StrollController strollController) {
        // One reached poi is enough. An empty list gives false.
        for (PointInterest poi : multipois) {
            int poiDistance = strollController.getDistanceToPoi(poi);
            if (StrollController.isReachedRange(poiDistance, poi.getRadius())) {
                return true;
            }
        }

        return false;
    }


}
