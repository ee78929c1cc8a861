// Stand-in for mapsforge 0.3's Marker (a drawable pinned to a coordinate), written from the app's callers.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.GeoPoint;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;

public class Marker implements OverlayItem {

    private GeoPoint geoPoint;
    private Drawable drawable;

    /**
     * Both may be null; such a marker draws nothing. The drawable's bounds are relative to the
     * projected point.
     */
    public Marker(GeoPoint geoPoint, Drawable drawable) {
        this.geoPoint = geoPoint;
        this.drawable = drawable;
    }

    public static Drawable boundCenter(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setBounds(-width / 2, -height / 2, width / 2, height / 2);
        return drawable;
    }

    public static Drawable boundCenterBottom(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setBounds(-width / 2, -height, width / 2, 0);
        return drawable;
    }

    /**
     * Draws even when the marker lies wholly outside the canvas, and returns true. Mapsforge's
     * Marker checks the drawable's bounds against the canvas and returns false without drawing in
     * that case.
     */
    @Override
    public synchronized boolean draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point canvasPosition) {
        if (geoPoint == null || drawable == null) {
            return false;
        }
        long x = Math.round(MercatorProjection.longitudeToPixelX(geoPoint.longitude, zoomLevel) - canvasPosition.x);
        long y = Math.round(MercatorProjection.latitudeToPixelY(geoPoint.latitude, zoomLevel) - canvasPosition.y);
        canvas.save();
        canvas.translate(x, y);
        drawable.draw(canvas);
        canvas.restore();
        return true;
    }

    public synchronized GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public synchronized void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public synchronized Drawable getDrawable() {
        return drawable;
    }

    public synchronized void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
