package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ExpandableListView;

import com.Melrario.activity.FeatureInfoActivity;
import com.Melrario.activity.LicenseActivity;
import com.Melrario.activity.LocalityListActivity;
import com.Melrario.activity.MainMenuActivity;
import com.Melrario.activity.MapMainActivity;
import com.Melrario.activity.PoiListActivity;
import com.Melrario.activity.UpdatesAvailableActivity;
import com.Melrario.host.Host;
import com.Melrario.model.PoiMarker;
import com.Melrario.player.GuidePlayer;
import com.Melrario.view.CustomizedMapView;

import contentserver.ContentServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.overlay.ListOverlay;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The map screen: a chosen locality's map, the POIs the user puts on it, zoom and raster zoom. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /** Host.startWithContent, safe when the update question comes before the licence is accepted. */
    static Host start() throws Exception {
        Host host = new Host(false);
        ContentServer.start();
        host.installPacket("sample", "Sample guide", true);
        // Robolectric's media player plays what it is told of: every source lasts 60 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host.launch();
        // Host.settle may end right after the splash's delayed start, before delivering it.
        for (int i = 0; i < 5 && host.screen(LicenseActivity.class) == null; i++)
            host.settle();
        host.screen(LicenseActivity.class).onAcceptLicenseClicked(null);
        host.settle(4000);
        if (host.shown(UpdatesAvailableActivity.class) && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing())
            host.pressOk();
        host.settle(15000);
        return host;
    }

    /**
     * Taps the first locality in the chooser the map opens. The chooser is a tab (an embedded
     * activity) of ExcursionsTabActivity, which Robolectric does not start: the host builds it.
     */
    static MapMainActivity chooseLocality(Host host) {
        LocalityListActivity chooser = Robolectric.buildActivity(LocalityListActivity.class).setup().get();
        host.settle();
        ExpandableListView list = chooser.getExpandableListView();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        host.settle(4000);
        return (MapMainActivity) host.top();
    }

    /** Menu, "Places of interest", check all, back twice: every POI of the locality goes on the map. */
    static MapMainActivity putAllPoisOnMap(Host host, MapMainActivity map) {
        map.findViewById(R.id.buttonMenu).performClick();
        ExpandableListView menu = ((MainMenuActivity) host.settle()).getExpandableListView();
        menu.performItemClick(menu.getChildAt(2), 2, menu.getItemIdAtPosition(2));
        PoiListActivity list = (PoiListActivity) host.settle(3000);
        list.findViewById(R.id.checkBox).performClick();
        host.backToPrevious();
        host.backToPrevious();
        return (MapMainActivity) host.settle(3000);
    }

    static List<OverlayItem> markers(MapMainActivity map) {
        return ((ListOverlay) map.getMapView().getOverlays().get(0)).getOverlayItems();
    }

    @Test
    public void choosingALocalityShowsItsMapWithPoiMarkers() throws Exception {
        Host host = start();
        MapMainActivity map = chooseLocality(host);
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

    /** Taps a marker on the map, as a finger goes down and up on its point. */
    static PoiMarker tap(Host host, MapMainActivity map, String name) {
        return press(host, map, name, 50);
    }

    /** Presses a marker on the map for so long. */
    static PoiMarker press(Host host, MapMainActivity map, String name, long millis) {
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
        host.settle();
        return marker;
    }

    static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
