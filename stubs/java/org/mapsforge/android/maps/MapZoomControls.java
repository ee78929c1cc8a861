// Stand-in for mapsforge 0.3's MapZoomControls (only the zoom limit; no controls are drawn), written from the app's callers.
package org.mapsforge.android.maps;

public class MapZoomControls {

    private volatile byte zoomLevelMin;

    public byte getZoomLevelMin() {
        return zoomLevelMin;
    }

    public void setZoomLevelMin(byte zoomLevelMin) {
        this.zoomLevelMin = zoomLevelMin;
    }
}
