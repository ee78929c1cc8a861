// Stand-in for mapsforge 0.3's PolygonalChain (an ordered list of coordinates), written from the app's callers.
package org.mapsforge.android.maps.overlay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.mapsforge.core.model.GeoPoint;

public class PolygonalChain {

    private final List<GeoPoint> geoPoints;

    public PolygonalChain(Collection<GeoPoint> geoPoints) {
        this.geoPoints = Collections.unmodifiableList(new ArrayList<GeoPoint>(geoPoints));
    }

    public List<GeoPoint> getGeoPoints() {
        return geoPoints;
    }
}
