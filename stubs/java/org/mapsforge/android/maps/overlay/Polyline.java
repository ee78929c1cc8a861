// Stand-in for mapsforge 0.3's Polyline (a PolygonalChain drawn as a line with a Paint), written from the app's callers.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.GeoPoint;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;

/**
 * Strokes the chain as one open path, each point at its world pixel position minus canvasPosition;
 * under two points or no paint draws nothing.
 */
public class Polyline implements OverlayItem {

    private final PolygonalChain polygonalChain;
    private final Paint paintStroke;

    public Polyline(PolygonalChain polygonalChain, Paint paintStroke) {
        this.polygonalChain = polygonalChain;
        this.paintStroke = paintStroke;
    }

    @Override
    public boolean draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point canvasPosition) {
        List<GeoPoint> geoPoints = polygonalChain.getGeoPoints();
        if (geoPoints.size() < 2 || paintStroke == null) {
            return false;
        }
        Path path = new Path();
        for (int i = 0; i < geoPoints.size(); i++) {
            GeoPoint geoPoint = geoPoints.get(i);
            float x = (float) (MercatorProjection.longitudeToPixelX(geoPoint.longitude, zoomLevel) - canvasPosition.x);
            float y = (float) (MercatorProjection.latitudeToPixelY(geoPoint.latitude, zoomLevel) - canvasPosition.y);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, paintStroke);
        return true;
    }
}
