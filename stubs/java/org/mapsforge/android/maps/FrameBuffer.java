// Stand-in for mapsforge 0.3's FrameBuffer (no tile bitmap here: a drag translation moves the map centre), written from the app's callers.
package org.mapsforge.android.maps;

public class FrameBuffer {

    private final MapView mapView;

    protected FrameBuffer(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Called from MapView's drag handling with the finger's movement in pixels.
     */
    public void matrixPostTranslate(float dx, float dy) {
        mapView.getMapViewPosition().moveCenter(dx, dy);
    }
}
