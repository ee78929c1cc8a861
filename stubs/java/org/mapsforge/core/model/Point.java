// Stand-in for mapsforge 0.3's Point (a pixel position in the map's world pixel space), written from the app's callers.
package org.mapsforge.core.model;

public class Point {

    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
