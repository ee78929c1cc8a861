// Stand-in for mapsforge 0.3's ListOverlay (an overlay drawing a list of items in order), written from the app's callers.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;

public class ListOverlay implements Overlay {

    private final List<OverlayItem> overlayItems = Collections.synchronizedList(new ArrayList<OverlayItem>());

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas) {
        Point canvasPosition = new Point(MercatorProjection.longitudeToPixelX(boundingBox.minLongitude, zoomLevel),
                MercatorProjection.latitudeToPixelY(boundingBox.maxLatitude, zoomLevel));
        List<OverlayItem> snapshot;
        synchronized (overlayItems) {
            snapshot = new ArrayList<OverlayItem>(overlayItems);
        }
        for (OverlayItem item : snapshot) {
            item.draw(boundingBox, zoomLevel, canvas, canvasPosition);
        }
    }

    /**
     * The live item list. It is a synchronized list: iterate it only while holding its lock.
     */
    public List<OverlayItem> getOverlayItems() {
        return overlayItems;
    }
}
