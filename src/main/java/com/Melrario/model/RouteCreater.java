/*
 * Turns a list of geo points into a single-line overlay drawn as a dashed, half-transparent
 * magenta route at z-order 0, below the POI marker layer.
 */
package com.Melrario.model;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.Log;

import java.util.List;

import org.mapsforge.android.maps.overlay.ListOverlay;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.android.maps.overlay.PolygonalChain;
import org.mapsforge.android.maps.overlay.Polyline;
import org.mapsforge.core.model.GeoPoint;

public class RouteCreater    {
    private static Polyline createPolyline(List<GeoPoint> geoPoints) {
         PolygonalChain polygonalChain = new PolygonalChain(geoPoints);

        Paint paintStroke =  new Paint(Paint.ANTI_ALIAS_FLAG);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(0xFFFF00FF);
        // Overrides the opaque alpha in the color above, leaving the stroke about half
        // transparent.
        paintStroke.setAlpha(128);
        paintStroke.setStrokeWidth(7);
        // Dashes of 25 pixels on and 15 off, starting with no phase offset.
        paintStroke.setPathEffect(new DashPathEffect(new float[]{25, 15},
                0));

        return new Polyline(polygonalChain, paintStroke);

    }

    public static ListOverlay createListOverlay(List<GeoPoint> geoPoints) {


        Polyline polyline = createPolyline(geoPoints);

        if (polyline == null)
        {
            Log.d("routeOverlay", "polyline == null");
        }

        // Uses the z-ordered subclass so the route reports its layer order.
        ListOverlay routelist = new ZOrderedListOverlay();
        List<OverlayItem> overlayItems = routelist.getOverlayItems();
        if( overlayItems != null && polyline!= null)
        {
            overlayItems.add(polyline);
        }

        if (overlayItems == null) {
            Log.d("routeOverlay", "overlayItems == null");
        }

        return routelist;
    }

    /**
     * Overlay list that reports z-order 0.
     */
    static class ZOrderedListOverlay extends ListOverlay implements OverlayInterface{

        @Override
        public int getZOrder() {
            return 0;
        }
    }
}
