// Stand-in for mapsforge 0.3's GeoPoint (a latitude/longitude pair in degrees), written from the app's callers.
package org.mapsforge.core.model;

import java.io.Serializable;

public class GeoPoint implements Serializable {

    private static final long serialVersionUID = 1L;

    // Not final: the GPX parser sets them by reflection after construction.
    public double latitude;
    public double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GeoPoint)) {
            return false;
        }
        GeoPoint other = (GeoPoint) obj;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString() {
        return "GeoPoint [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}
