package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.Melrario.activity.ExcursionListActivity;
import com.Melrario.activity.MapMainActivity;
import com.Melrario.host.Host;

import org.junit.Test;
import org.mapsforge.android.maps.overlay.ListOverlay;
import org.mapsforge.android.maps.overlay.Polyline;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Choosing an excursion: the map shows its route and its POIs. */
@RunWith(RobolectricTestRunner.class)
public class ExcursionTest {
    /** Chooses the sample's excursion "Old town walk" in the excursion list; ends on the map. */
    static MapMainActivity chooseExcursion(Host host, MapMainActivity map) {
        // The excursion list is a tab of ExcursionsTabActivity, which Robolectric does not start:
        // the host builds it, and pauses it as Android does before the map gets the intent.
        ActivityController<ExcursionListActivity> controller = Robolectric.buildActivity(ExcursionListActivity.class).setup();
        host.settle();
        ListView list = controller.get().getListView();
        list.getChildAt(list.getCount() - 1).performClick();
        controller.pause().stop().destroy();
        assertEquals(map, host.settle(4000));
        return map;
    }

    @Test
    public void choosingAnExcursionDrawsItsRoute() throws Exception {
        Host host = MapTest.start();
        MapMainActivity map = MapTest.chooseLocality(host);
        int overlays = map.getMapView().getOverlays().size();
        chooseExcursion(host, map);
        assertEquals(200, host.app().getChosenExcursion().getCategoryId());
        // The route is drawn beneath the markers; the excursion's three POIs are on the map.
        assertEquals(overlays + 1, map.getMapView().getOverlays().size());
        assertTrue(((ListOverlay) map.getMapView().getOverlays().get(0)).getOverlayItems().get(0) instanceof Polyline);
        assertEquals(3, host.app().getStrollController().getTrackingPois().size());
    }
}
