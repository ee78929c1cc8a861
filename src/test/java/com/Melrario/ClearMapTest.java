/*
 * Robolectric test that puts all four POIs of Sampleton on the map and picks the first entry of
 * the main menu's expandable list. It confirms the entry's dialog with pressOk, then checks that
 * the map is back on top with no markers and no tracked POIs.
 */
package com.Melrario;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListView;

import com.Melrario.activity.MainMenuActivity;
import com.Melrario.activity.MapMainActivity;
import com.Melrario.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "Clear map" from the main menu reaches the map as its CLEAR_MAP action and takes the POIs off it. */
@RunWith(RobolectricTestRunner.class)
public class ClearMapTest {
    @Test
    public void clearMapFromTheMenuTakesThePoisOffTheMap() throws Exception {
        Host host = new Host(false);
        host.startWithContent();
        MapMainActivity map = MapTest.putAllPoisOnMap(host, LocalitiesTest.chooseSampleton(host));
        assertEquals(4, MapTest.markers(map).size());

        map.findViewById(R.id.buttonMenu).performClick();
        ExpandableListView menu = ((MainMenuActivity) host.settle()).getExpandableListView();
        // Position 0 is the first menu entry; the test relies on that entry being Clear map.
        menu.performItemClick(menu.getChildAt(0), 0, menu.getItemIdAtPosition(0));
        host.settle();
        host.pressOk();
        assertEquals(map, host.settle(3000));
        assertEquals(0, MapTest.markers(map).size());
        assertEquals(0, host.app().getStrollController().getTrackingPois().size());
    }
}
