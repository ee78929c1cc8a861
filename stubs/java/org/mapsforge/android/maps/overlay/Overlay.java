// Stand-in for mapsforge 0.3's Overlay (a layer a MapView draws over the map), written from the app's callers.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;

import org.mapsforge.core.model.BoundingBox;

public interface Overlay {

    /**
     * boundingBox is the area the canvas shows at zoomLevel; the canvas's top-left is the box's
     * north-west corner.
     */
    void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas);
}
