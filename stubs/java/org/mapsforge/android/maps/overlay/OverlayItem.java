// Stand-in for mapsforge 0.3's OverlayItem (one drawable thing of a ListOverlay), written from the app's callers.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;

public interface OverlayItem {

    /**
     * canvasPosition is the world pixel position (at zoomLevel) of the canvas's top-left corner.
     * Returns whether anything was drawn.
     */
    boolean draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point canvasPosition);
}
