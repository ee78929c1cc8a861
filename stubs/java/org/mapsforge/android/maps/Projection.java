// Stand-in for mapsforge 0.3's Projection (screen pixels to and from coordinates), written from the app's callers.
package org.mapsforge.android.maps;

import android.graphics.Point;

import org.mapsforge.core.model.GeoPoint;

public interface Projection {

    /**
     * x and y are pixels from the view's top-left corner.
     */
    GeoPoint fromPixels(int x, int y);

    /**
     * Fills out (a new Point when out is null) with the pixel position relative to the view's
     * top-left corner and returns it.
     */
    Point toPixels(GeoPoint in, Point out);
}
