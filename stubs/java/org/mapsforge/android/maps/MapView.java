// Stand-in for mapsforge 0.3's MapView: draws no map tiles, only its overlays over a plain background; dragging pans.
package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.android.maps.overlay.OverlayController;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.GeoPoint;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.reader.MapDatabase;
import org.mapsforge.map.reader.header.FileOpenResult;

public class MapView extends ViewGroup {

    private static final int BACKGROUND_COLOR = Color.rgb(238, 238, 238);

    // Subclasses replace these two by reflection under these exact names.
    private FrameBuffer frameBuffer;
    private OverlayController overlayController;

    private final MapViewPosition mapViewPosition;
    private final MapZoomControls mapZoomControls;
    private final MapDatabase mapDatabase;
    private final Projection projection;
    private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());
    private float lastTouchX;
    private float lastTouchY;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
        mapZoomControls = new MapZoomControls();
        mapViewPosition = new MapViewPosition(this);
        mapDatabase = new MapDatabase();
        projection = new MapViewProjection();
        frameBuffer = new FrameBuffer(this);
        overlayController = new OverlayController(this);
        overlayController.start();
    }

    public FileOpenResult setMapFile(File mapFile) {
        FileOpenResult result = mapDatabase.openFile(mapFile);
        postInvalidate();
        return result;
    }

    public MapDatabase getMapDatabase() {
        return mapDatabase;
    }

    public MapViewPosition getMapViewPosition() {
        return mapViewPosition;
    }

    public Projection getProjection() {
        return projection;
    }

    public MapZoomControls getMapZoomControls() {
        return mapZoomControls;
    }

    public OverlayController getOverlayController() {
        return overlayController;
    }

    /**
     * This stand-in has no built-in zoom controls, so there is nothing to show or hide.
     */
    public void setBuiltInZoomControls(boolean showZoomControls) {
    }

    /**
     * The live overlay list, drawn in list order. It is a synchronized list: iterate it only while
     * holding its lock.
     */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No tiles are drawn, even after setMapFile, and overlays are drawn straight onto the
        // view's canvas on each frame rather than onto a separate overlay bitmap as in mapsforge.
        canvas.drawColor(BACKGROUND_COLOR);
        double[] topLeft = topLeftPixels();
        byte zoomLevel = (byte) topLeft[2];
        BoundingBox boundingBox = new BoundingBox(
                MercatorProjection.pixelYToLatitude(topLeft[1] + getHeight(), zoomLevel),
                MercatorProjection.pixelXToLongitude(topLeft[0], zoomLevel),
                MercatorProjection.pixelYToLatitude(topLeft[1], zoomLevel),
                MercatorProjection.pixelXToLongitude(topLeft[0] + getWidth(), zoomLevel));
        List<Overlay> snapshot;
        synchronized (overlays) {
            snapshot = new ArrayList<Overlay>(overlays);
        }
        for (Overlay overlay : snapshot) {
            overlay.draw(boundingBox, zoomLevel, canvas);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        overlayController.onSizeChanged();
    }

    /**
     * Dragging pans the map through the frame buffer.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only one-finger dragging is handled; there is no gesture zoom as in mapsforge. Every
        // event is consumed because the method always returns true.
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastTouchX = event.getX();
            lastTouchY = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = event.getX() - lastTouchX;
            float dy = event.getY() - lastTouchY;
            lastTouchX = event.getX();
            lastTouchY = event.getY();
            frameBuffer.matrixPostTranslate(dx, dy);
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // no child views
    }

    /**
     * World pixel x and y of the view's top-left corner, and the zoom level, from one reading of
     * the position.
     */
    private double[] topLeftPixels() {
        GeoPoint center;
        byte zoomLevel;
        synchronized (mapViewPosition) {
            center = mapViewPosition.getCenter();
            zoomLevel = mapViewPosition.getZoomLevel();
        }
        return new double[] {
                MercatorProjection.longitudeToPixelX(center.longitude, zoomLevel) - getWidth() / 2.0,
                MercatorProjection.latitudeToPixelY(center.latitude, zoomLevel) - getHeight() / 2.0,
                zoomLevel };
    }

    private class MapViewProjection implements Projection {

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double[] topLeft = topLeftPixels();
            byte zoomLevel = (byte) topLeft[2];
            return new GeoPoint(MercatorProjection.pixelYToLatitude(topLeft[1] + y, zoomLevel),
                    MercatorProjection.pixelXToLongitude(topLeft[0] + x, zoomLevel));
        }

        @Override
        public Point toPixels(GeoPoint in, Point out) {
            Point result = out == null ? new Point() : out;
            double[] topLeft = topLeftPixels();
            byte zoomLevel = (byte) topLeft[2];
            result.x = (int) Math.round(MercatorProjection.longitudeToPixelX(in.longitude, zoomLevel) - topLeft[0]);
            result.y = (int) Math.round(MercatorProjection.latitudeToPixelY(in.latitude, zoomLevel) - topLeft[1]);
            return result;
        }
    }
}
