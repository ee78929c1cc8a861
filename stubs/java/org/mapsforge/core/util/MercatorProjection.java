// Stand-in helper of the mapsforge 0.3 stand-in: Web-Mercator maths for 256-pixel tiles (world pixels at a zoom level).
package org.mapsforge.core.util;

public final class MercatorProjection {

    public static final int TILE_SIZE = 256;
    private static final double LATITUDE_MAX = 85.05112877980659;

    private MercatorProjection() {
    }

    /**
     * A negative zoom level passes unchecked here and shifts by a wrapped amount. Mapsforge's
     * MercatorProjection throws IllegalArgumentException for a negative zoom level.
     */
    private static double mapSize(byte zoomLevel) {
        return (double) ((long) TILE_SIZE << zoomLevel);
    }

    public static double longitudeToPixelX(double longitude, byte zoomLevel) {
        return (longitude + 180) / 360 * mapSize(zoomLevel);
    }

    public static double latitudeToPixelY(double latitude, byte zoomLevel) {
        double sinLatitude = Math.sin(Math.toRadians(Math.max(-LATITUDE_MAX, Math.min(LATITUDE_MAX, latitude))));
        return (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * mapSize(zoomLevel);
    }

    public static double pixelXToLongitude(double pixelX, byte zoomLevel) {
        return 360 * (pixelX / mapSize(zoomLevel)) - 180;
    }

    public static double pixelYToLatitude(double pixelY, byte zoomLevel) {
        double y = 0.5 - pixelY / mapSize(zoomLevel);
        return 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
    }
}
