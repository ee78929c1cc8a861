package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.Melrario.activity.MapMainActivity;
import com.Melrario.controller.StrollController;
import com.Melrario.dao.PointInterest;
import com.Melrario.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A stroll: a fix inside a POI's radius pops its widget, plays its audio and marks it visited. */
@RunWith(RobolectricTestRunner.class)
public class StrollTest {
    @Test
    public void fixInsideAPoiRadiusTellsItAndMarksItVisited() throws Exception {
        Host host = new Host(false);
        host.startWithContent();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        MapMainActivity map = MapTest.putAllPoisOnMap(host, LocalitiesTest.chooseSampleton(host));
        StrollController stroll = host.app().getStrollController();
        for (PointInterest poi : stroll.getTrackingPois()) // no fix yet: nothing is reached
            assertFalse(stroll.isPoiVisited(poi.getCategoryId()) || stroll.isPoiReached(poi.getCategoryId()));
        View widget = map.findViewById(R.id.poiWidget);
        assertEquals(View.GONE, widget.getVisibility());

        host.app().emulateGpsUpdate(poi(stroll, "Town hall").getGeoPoint());
        host.settle(500);
        assertEquals(View.VISIBLE, widget.getVisibility());
        assertEquals("Town hall", ((TextView) map.findViewById(R.id.titleName)).getText().toString());
        // Auto play is off until the user ticks it in the widget.
        CheckBox autoPlay = map.findViewById(R.id.autoPlayCheckBox);
        assertFalse(autoPlay.isChecked());
        autoPlay.performClick();

        PointInterest harbour = poi(stroll, "Old harbour");
        host.app().emulateGpsUpdate(harbour.getGeoPoint());
        host.settle(500);
        assertEquals("Old harbour", ((TextView) map.findViewById(R.id.titleName)).getText().toString());
        assertTrue(host.app().getPlayer().isPlaying());
        assertFalse(stroll.isPoiVisited(harbour.getCategoryId()));
        host.settle(4000);
        assertTrue(stroll.isPoiVisited(harbour.getCategoryId()));
    }

    static PointInterest poi(StrollController stroll, String name) {
        for (PointInterest poi : stroll.getTrackingPois())
            if (poi.getName().equals(name))
                return poi;
        return null;
    }
}
