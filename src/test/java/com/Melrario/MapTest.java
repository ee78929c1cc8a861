package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.Melrario.dialogs.EmptyActivity;
import com.Melrario.activity.MainMenuActivity;
import com.Melrario.activity.MapMainActivity;
import com.Melrario.activity.PoiListActivity;
import com.Melrario.host.Host;
import com.Melrario.model.PoiMarker;
import com.Melrario.view.CustomizedMapView;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.overlay.ListOverlay;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The map screen: a chosen locality's map, the POIs the user puts on it, zoom and raster zoom. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /** Menu, "Places of interest", check all, back twice: every POI of the locality goes on the map. */
    static MapMainActivity putAllPoisOnMap(Host host, MapMainActivity map) {
        map.findViewById(R.id.buttonMenu).performClick();
        ExpandableListView menu = ((MainMenuActivity) host.settle()).getExpandableListView();
        menu.performItemClick(menu.getChildAt(2), 2, menu.getItemIdAtPosition(2));
        PoiListActivity list = (PoiListActivity) host.settle(3000);
        list.findViewById(R.id.checkBox).performClick();
        host.back();
        host.back();
        return (MapMainActivity) host.settle(3000);
    }

    static List<OverlayItem> markers(MapMainActivity map) {
        return ((ListOverlay) map.getMapView().getOverlays().get(0)).getOverlayItems();
    }

    @Test
    public void choosingALocalityShowsItsMapWithPoiMarkers() throws Exception {
        Host host = new Host(false);
        host.startWithContent();
        MapMainActivity map = LocalitiesTest.chooseSampleton(host);
        CustomizedMapView mapView = (CustomizedMapView) map.getMapView();
        assertEquals(View.VISIBLE, mapView.getVisibility());
        assertTrue(mapView.getMapBounds() != null);
        map = putAllPoisOnMap(host, map);
        assertEquals(4, markers(map).size());

        byte zoom = mapView.getMapViewPosition().getZoomLevel();
        map.findViewById(R.id.button_plus).performClick();
        host.settle();
        assertEquals(zoom + 1, mapView.getMapViewPosition().getZoomLevel());
        map.findViewById(R.id.button_minus).performClick();
        host.settle();
        assertEquals(zoom, mapView.getMapViewPosition().getZoomLevel());

        // Raster zoom: a picture of the map stands in for it, and the buttons scale the picture.
        View raster = map.findViewById(R.id.button_toggle_raster), picture = map.findViewById(R.id.scalingImageView);
        raster.performClick();
        host.settle();
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertEquals(View.INVISIBLE, mapView.getVisibility());
        map.findViewById(R.id.button_plus).performClick();
        host.settle();
        assertEquals(zoom, mapView.getMapViewPosition().getZoomLevel());
        raster.performClick();
        host.settle();
        assertEquals(View.GONE, picture.getVisibility());
        assertEquals(View.VISIBLE, mapView.getVisibility());
    }

    /** With the GPS switched off, the map asks to open the location settings; OK opens them. */
    @Test
    public void gpsSwitchedOffAsksToOpenTheLocationSettings() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Host host = new Host(false);
        host.startWithContent();
        Screens.until(host, EmptyActivity.class);
        host.pressOk();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.elsewhere.get(0).getAction());
    }

    /** Taps a marker on the map, as a finger goes down and up on its point. */
    static PoiMarker tap(Host host, MapMainActivity map, String name) {
        return press(host, map, name, 50);
    }

    /** Presses a marker on the map for so long. */
    static PoiMarker press(Host host, MapMainActivity map, String name, long millis) {
        PoiMarker marker = touch(host, map, name, millis);
        host.settle();
        return marker;
    }

    /** Presses a marker on the map for so long, leaving what the press posts to run later. */
    static PoiMarker touch(Host host, MapMainActivity map, String name, long millis) {
        PoiMarker marker = null;
        for (OverlayItem item : markers(map))
            if (((PoiMarker) item).getInternalPoint().getName().equals(name))
                marker = (PoiMarker) item;
        Point at = map.getMapView().getProjection().toPixels(marker.getInternalPoint().getGeoPoint(), null);
        long now = SystemClock.uptimeMillis();
        map.getMapView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        if (millis > 500) // the long press fires while the finger stays down
            host.settle(millis);
        map.getMapView().dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, at.x, at.y, 0));
        return marker;
    }

    static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
