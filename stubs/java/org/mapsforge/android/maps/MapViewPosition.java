// Stand-in for mapsforge 0.3's MapViewPosition (the map's centre and zoom level), written from the app's callers.
package org.mapsforge.android.maps;

import org.mapsforge.core.model.GeoPoint;
import org.mapsforge.core.util.MercatorProjection;

/**
 * Thread-safe. Changes take effect at once (no animation) and ask the view to redraw.
 */
public class MapViewPosition {

    static final byte ZOOM_LEVEL_MAX = 20;
    private static final byte ZOOM_LEVEL_DEFAULT = 12;

    private final MapView mapView;
    private GeoPoint center = new GeoPoint(0, 0);
    private byte zoomLevel = ZOOM_LEVEL_DEFAULT;

    MapViewPosition(MapView mapView) {
        this.mapView = mapView;
    }

    public synchronized GeoPoint getCenter() {
        return center;
    }

    public void setCenter(GeoPoint center) {
        synchronized (this) {
            this.center = center;
        }
        mapView.postInvalidate();
    }

    public synchronized byte getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Clamped between the zoom controls' minimum and ZOOM_LEVEL_MAX.
     */
    public void setZoomLevel(byte zoomLevel) {
        byte min = mapView.getMapZoomControls().getZoomLevelMin();
        synchronized (this) {
            this.zoomLevel = (byte) Math.max(min, Math.min(ZOOM_LEVEL_MAX, zoomLevel));
        }
        mapView.postInvalidate();
    }

    public synchronized void zoomIn() {
        setZoomLevel((byte) (zoomLevel + 1));
    }

    public synchronized void zoomOut() {
        setZoomLevel((byte) (zoomLevel - 1));
    }

    /**
     * Moves the map by dx, dy pixels, so the centre moves the opposite way.
     */
    void moveCenter(float dx, float dy) {
        synchronized (this) {
            double x = MercatorProjection.longitudeToPixelX(center.longitude, zoomLevel) - dx;
            double y = MercatorProjection.latitudeToPixelY(center.latitude, zoomLevel) - dy;
            center = new GeoPoint(MercatorProjection.pixelYToLatitude(y, zoomLevel),
                    MercatorProjection.pixelXToLongitude(x, zoomLevel));
        }
        mapView.postInvalidate();
    }
}
