package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.CheckBox;

import com.Melrario.activity.MapMainActivity;
import com.Melrario.activity.PoiMissedListActivity;
import com.Melrario.controller.StrollController;
import com.Melrario.host.Host;
import com.Melrario.service.BrowserDataService;

import org.junit.Test;
import org.mapsforge.core.model.GeoPoint;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * POIs left before their turn raise the missed POIs' notification, which opens their list; a row shows its POI on the map. (A class of its
 * own: the app keeps the stroll's state in static fields, which StrollTest's test would inherit.)
 */
@RunWith(RobolectricTestRunner.class)
public class PoiMissedTest {
    @Test
    public void theMissedPoisNotificationOpensTheirList() throws Exception {
        Host host = new Host(false);
        host.startWithContent();
        MapMainActivity map = MapTest.putAllPoisOnMap(host, LocalitiesTest.chooseSampleton(host));
        StrollController stroll = host.app().getStrollController();
        // Town hall pops its widget; auto play ticked, Old harbour's audio keeps the user busy.
        host.app().emulateGpsUpdate(StrollTest.poi(stroll, "Town hall").getGeoPoint());
        host.settle(500);
        ((CheckBox) map.findViewById(R.id.autoPlayCheckBox)).performClick();
        // Reached while the user is busy, each waits its turn; left before it, each is missed.
        for (String name : new String[] { "Old harbour", "Town hall", "Clock museum" }) {
            host.app().emulateGpsUpdate(StrollTest.poi(stroll, name).getGeoPoint());
            host.settle(500);
        }
        host.app().emulateGpsUpdate(new GeoPoint(52.525, 13.400));
        host.settle(500);
        Notification missed = shadowOf((NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(BrowserDataService.POI_MISSED_NOTIFICATION_ID);
        assertEquals("Missed place: Clock museum (2)", shadowOf(missed).getContentTitle().toString());

        missed.contentIntent.send();
        Activity list = Screens.until(host, PoiMissedListActivity.class);
        assertNotNull(Screens.find(list.getWindow().getDecorView(), "Clock museum"));
        // The rows' distances follow the fixes: at the clock museum it is 0 m away.
        for (int i = 0; i < 10 && Screens.find(list.getWindow().getDecorView(), "0m") == null; i++) {
            host.app().emulateGpsUpdate(StrollTest.poi(stroll, "Clock museum").getGeoPoint());
            host.settle(1000);
        }
        assertNotNull(Screens.find(list.getWindow().getDecorView(), "0m"));
        Screens.click(list, "Town hall");
        assertEquals(map, Screens.until(host, MapMainActivity.class));
        assertEquals(StrollTest.poi(stroll, "Town hall").getGeoPoint(), map.getMapView().getMapViewPosition().getCenter());
    }
}
