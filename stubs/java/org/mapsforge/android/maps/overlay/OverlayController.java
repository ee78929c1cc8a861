// Stand-in for mapsforge 0.3's OverlayController (a thread that turns redraw requests into view redraws), written from the app's callers.
package org.mapsforge.android.maps.overlay;

import org.mapsforge.android.maps.MapView;

public class OverlayController extends Thread {

    private final MapView mapView;
    private final Object lock = new Object();
    private boolean redrawRequested;

    public OverlayController(MapView mapView) {
        super("OverlayController");
        this.mapView = mapView;
        setDaemon(true);
    }

    /**
     * Callable from any thread; the view redraws on the UI thread once this thread runs.
     */
    public void redrawOverlays() {
        synchronized (lock) {
            redrawRequested = true;
            lock.notifyAll();
        }
    }

    public void onSizeChanged() {
        redrawOverlays();
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            synchronized (lock) {
                try {
                    while (!redrawRequested) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                redrawRequested = false;
            }
            mapView.postInvalidate();
        }
    }
}
