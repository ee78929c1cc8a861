// Stand-in for mapsforge 0.3's BoundingBox (a latitude/longitude rectangle in degrees), written from the app's callers.
package org.mapsforge.core.model;

/**
 * This stub has no equals or hashCode, so two boxes with the same edges are unequal here.
 * Mapsforge's BoundingBox compares the edges.
 */
public class BoundingBox {

    public final double minLatitude;
    public final double minLongitude;
    public final double maxLatitude;
    public final double maxLongitude;

    public BoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        this.minLatitude = minLatitude;
        this.minLongitude = minLongitude;
        this.maxLatitude = maxLatitude;
        this.maxLongitude = maxLongitude;
    }

    /**
     * Edges count as inside.
     */
    public boolean contains(GeoPoint geoPoint) {
        return geoPoint.latitude >= minLatitude && geoPoint.latitude <= maxLatitude
                && geoPoint.longitude >= minLongitude && geoPoint.longitude <= maxLongitude;
    }

    public GeoPoint getCenterPoint() {
        return new GeoPoint((minLatitude + maxLatitude) / 2, (minLongitude + maxLongitude) / 2);
    }

    @Override
    public String toString() {
        return "BoundingBox [" + minLatitude + ", " + minLongitude + ", " + maxLatitude + ", " + maxLongitude + "]";
    }
}
