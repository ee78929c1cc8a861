package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.Melrario.activity.ExcursionListActivity;
import com.Melrario.activity.ExcursionsTabActivity;
import com.Melrario.activity.MapMainActivity;
import com.Melrario.host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.mapsforge.android.maps.overlay.ListOverlay;
import org.mapsforge.android.maps.overlay.Polyline;
import org.mapsforge.core.model.GeoPoint;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Choosing an excursion: the map shows its route and its POIs; the list of its POIs. */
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
        Host host = new Host(false);
        host.startWithContent();
        MapMainActivity map = LocalitiesTest.chooseSampleton(host);
        int overlays = map.getMapView().getOverlays().size();
        chooseExcursion(host, map);
        assertEquals(200, host.app().getChosenExcursion().getCategoryId());
        // The route is drawn beneath the markers; the excursion's three POIs are on the map.
        assertEquals(overlays + 1, map.getMapView().getOverlays().size());
        assertTrue(((ListOverlay) map.getMapView().getOverlays().get(0)).getOverlayItems().get(0) instanceof Polyline);
        assertEquals(3, host.app().getStrollController().getTrackingPois().size());
    }

    @Test
    public void theExcursionsPoiListShowsTheirDistances() throws Exception {
        Host host = new Host(false);
        host.startWithContent();
        MapMainActivity map = chooseExcursion(host, LocalitiesTest.chooseSampleton(host));
        host.app().emulateGpsUpdate(StrollTest.poi(host.app().getStrollController(), "Town hall").getGeoPoint());
        host.settle();
        Screens.click(map, map.getString(R.string.list_poi));
        Activity list = host.tab((TabActivity) Screens.until(host, ExcursionsTabActivity.class), "addons");
        // Sorted by name, each with its distance from the fix at the town hall.
        ListView rows = list.findViewById(android.R.id.list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.excursion_list_element_title)).getText() + " "
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.excursion_poi_list_item_distance)).getText());
        assertEquals("[Clock museum 428m, Old harbour 318m, Town hall 0m]", shown.toString());
        Screens.click(list, "Old harbour");
        assertEquals(map, Screens.until(host, MapMainActivity.class));
        GeoPoint harbour = StrollTest.poi(host.app().getStrollController(), "Old harbour").getGeoPoint();
        assertEquals(harbour, map.getMapView().getMapViewPosition().getCenter());
    }
}
