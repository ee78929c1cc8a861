package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.Melrario.activity.MapMainActivity;
import com.Melrario.host.Host;
import com.Melrario.model.PoiMarker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.MapViewPosition;
import org.mapsforge.android.maps.overlay.ListOverlay;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.model.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The map's "all points" (Route) and "Where am I" buttons. (A class of its own: the app keeps the
 * chosen map's file in static state, which a second test in MapTest's JVM would inherit.)
 */
@RunWith(RobolectricTestRunner.class)
public class MapLocationTest {
    @Test
    public void allPointsFitsThePoisAndWhereAmIFollowsTheFix() throws Exception {
        Host host = new Host(false);
        host.startWithContent();
        MapMainActivity map = MapTest.putAllPoisOnMap(host, LocalitiesTest.chooseSampleton(host));
        MapView mapView = map.getMapView();
        // No fix for a while: no blank one, at (0, 0), is taken for the user's location.
        host.settle(8000);
        assertNull(location(map));
        for (int i = 0; i < 8; i++)
            map.findViewById(R.id.button_plus).performClick();
        assertFalse(allShown(map));
        Screens.click(map, map.getString(R.string.route)); // the map zooms out to show every POI
        host.settle();
        assertTrue(allShown(map));

        // The map no longer follows a fix (away from the POIs): only the location marker moves to it.
        MapViewPosition position = mapView.getMapViewPosition();
        GeoPoint center = position.getCenter(), a = new GeoPoint(52.5195, 13.407), b = new GeoPoint(52.521, 13.403);
        host.app().emulateGpsUpdate(a);
        host.settle();
        assertEquals(center, position.getCenter());
        assertEquals(a, location(map).getGeoPoint());
        Screens.click(map, map.getString(R.string.where_am_i));
        host.app().emulateGpsUpdate(b);
        host.settle();
        assertEquals(b, position.getCenter());
        assertEquals(b, location(map).getGeoPoint());
        host.app().emulateGpsUpdate(new GeoPoint(48.85, 2.35)); // outside the map: a warning
        host.settle();
        assertEquals(b, position.getCenter());
        assertEquals(map.getString(R.string.warning_position_out_of_bounds), ShadowToast.getTextOfLatestToast());
    }

    private static boolean allShown(MapMainActivity map) {
        MapView mapView = map.getMapView();
        for (OverlayItem marker : MapTest.markers(map)) {
            Point at = mapView.getProjection().toPixels(((PoiMarker) marker).getGeoPoint(), null);
            if (at.x < 0 || at.x > mapView.getWidth() || at.y < 0 || at.y > mapView.getHeight())
                return false;
        }
        return true;
    }

    /** The marker of the user's location (the only one without a POI). */
    private static PoiMarker location(MapMainActivity map) {
        for (Overlay overlay : map.getMapView().getOverlays())
            for (OverlayItem item : ((ListOverlay) overlay).getOverlayItems())
                if (((PoiMarker) item).getInternalPoint() == null)
                    return (PoiMarker) item;
        return null;
    }
}
