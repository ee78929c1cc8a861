/*
 * Map overlay layer for POI markers, drawn at z-order 1 and able to report which marker a screen
 * tap lands on.
 */
package com.Melrario.model;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.ListOverlay;
import org.mapsforge.core.model.BoundingBox;

public class PointOverlayList extends ListOverlay implements OverlayInterface {

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel,	Canvas canvas) {
        super.draw(boundingBox, zoomLevel, canvas);
    }

    /**
     * Returns the first item in list order whose drawable contains the tap, or null. The two ints
     * go to checkItemHit as pixel x and y.
     */
    public PoiMarker dispatchTouch(Projection mapViewProjection,
                                 int tapLongitude, int tapLatitude) {

        // Iterates a snapshot so concurrent changes to the list don't disturb the scan. Every item
        // must be a PoiMarker, or the loop throws ClassCastException.
        List<PoiMarker> copy = new ArrayList(getOverlayItems());

        for (Iterator<PoiMarker> iterator = copy.iterator(); iterator.hasNext(); ) {
            PoiMarker overlayItem = iterator.next();
            if (overlayItem.checkItemHit(mapViewProjection, tapLongitude, tapLatitude)) return overlayItem;
        }
        return null;
    }

    /**
     * Sits above the route overlay, which reports 0.
     */
    @Override
    public int getZOrder() {
        return 1;
    }
}
