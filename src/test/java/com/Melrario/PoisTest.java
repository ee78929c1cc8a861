package com.Melrario;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.Melrario.activity.MapMainActivity;
import com.Melrario.activity.PoiListActivity;
import com.Melrario.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Places of interest: the category tree; a tap on a POI shows it on the map. */
@RunWith(RobolectricTestRunner.class)
public class PoisTest {
    static Activity pois(Host host) throws Exception {
        host.startWithContent();
        LocalitiesTest.chooseSampleton(host);
        Screens.click(MenuTest.menu(host), "Places of interest");
        return Screens.until(host, PoiListActivity.class);
    }

    @Test
    public void tapOnAPoiShowsItOnTheMap() throws Exception {
        Host host = new Host(true);
        Activity list = pois(host);
        Screens.click(list, "Sights");
        host.settle();
        Screens.click(list, "Town hall");
        Activity map = Screens.until(host, MapMainActivity.class);
        assertEquals(MapMainActivity.class, map.getClass());
    }
}
