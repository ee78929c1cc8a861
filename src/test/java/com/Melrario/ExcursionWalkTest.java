package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.Melrario.activity.MapMainActivity;
import com.Melrario.activity.PickExcursionModeActivity;
import com.Melrario.dao.Resource;
import com.Melrario.host.Host;
import com.Melrario.model.PoiMarker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.overlay.ListOverlay;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A chosen excursion begun from its menu: its target POI moves on, a reached one is told; it resumes after a restart. */
@RunWith(RobolectricTestRunner.class)
public class ExcursionWalkTest {
    @Test
    public void beganExcursionTargetsItsPoisInTurnTellsEachReachedAndResumesAfterARestart() throws Exception {
        Host host = new Host(false);
        host.startWithContent();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        MapMainActivity map = ExcursionTest.chooseExcursion(host, LocalitiesTest.chooseSampleton(host));
        begin(host, map, "Begin from the first point: Town hall");
        TextView indicator = map.findViewById(R.id.excursion_indicator);
        assertEquals("Old town walk", indicator.getText().toString());
        assertEquals("Town hall", target(map));
        excursionMenu(host, map, R.string.excursion_move_forward);
        assertEquals("Old harbour", target(map));
        excursionMenu(host, map, R.string.excursion_move_backward);
        assertEquals("Town hall", target(map));
        excursionMenu(host, map, R.string.pause_excursion);
        assertEquals(View.GONE, indicator.getVisibility());
        excursionMenu(host, map, R.string.resume_excursion);
        assertEquals(View.VISIBLE, indicator.getVisibility());

        // Reached, the target's foreword and audio are played, then the excursion moves on.
        assertEquals("[tour_start.wav, town_hall.wav]", reach(host, map, "Town hall"));
        host.settle(6000);
        assertEquals("Old harbour", target(map));

        map = restart(host, map);
        AlertDialog resume = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Continue the excursion \"Old town walk\"?", shadowOf(resume).getTitle().toString());
        // An ordered excursion resumes only from the last point reached.
        assertEquals(1, resume.getListView().getCount());
        resume.getListView().performItemClick(null, 0, 0);
        host.settle(3000);
        assertEquals("Old harbour", target(map));
        excursionMenu(host, map, R.string.excursion_move_forward);
        assertEquals("[clocks.wav, tour_end.wav]", reach(host, map, "Clock museum"));
        excursionMenu(host, map, R.string.stop_excursion);
        assertEquals(null, target(map));
        assertEquals(View.GONE, map.findViewById(R.id.excursion_indicator).getVisibility());
    }

    /** Exits the app from the map with its POI widget open (Back, Back, OK), starts it again. */
    private static MapMainActivity restart(Host host, MapMainActivity map) {
        map.onBackPressed(); // closes the widget
        map.onBackPressed();
        host.pressOk();
        assertTrue(map.isFinishing());
        host.launch();
        return (MapMainActivity) Screens.until(host, MapMainActivity.class);
    }

    /** Taps the map's Excursion button, then this item of the excursion menu that pops up. */
    static void excursionMenu(Host host, MapMainActivity map, int item) {
        Screens.click(map, map.getString(R.string.excursion));
        Screens.click(shadowOf(host.app()).getLatestPopupWindow().getContentView(), map.getString(item));
        host.settle();
    }

    /** Begins the chosen excursion in this mode; Android hands the mode's result to the map. */
    static void begin(Host host, MapMainActivity map, String mode) {
        excursionMenu(host, map, R.string.start_excursion);
        Activity pick = Screens.until(host, PickExcursionModeActivity.class);
        Screens.click(pick, mode);
        host.settle();
        assertTrue(pick.isFinishing());
        shadowOf(map).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), null);
        host.settle(3000);
    }

    /** The name of the POI whose marker shows it as the excursion's next target. */
    static String target(MapMainActivity map) {
        for (Overlay overlay : map.getMapView().getOverlays())
            for (OverlayItem item : ((ListOverlay) overlay).getOverlayItems())
                if (item instanceof PoiMarker && ((PoiMarker) item).getAppearance() == PoiMarker.Appearance.NEXT)
                    return ((PoiMarker) item).getInternalPoint().getName();
        return null;
    }

    /** A fix at the POI: its widget opens; returns the files the player then plays. */
    private static String reach(Host host, MapMainActivity map, String name) {
        host.app().emulateGpsUpdate(StrollTest.poi(host.app().getStrollController(), name).getGeoPoint());
        host.settle(1000);
        for (int i = 0; i < 10 && !host.app().getPlayer().isPlaying(); i++)
            host.settle(500);
        assertEquals(name, ((TextView) map.findViewById(R.id.titleName)).getText().toString());
        assertTrue(host.app().getPlayer().isPlaying());
        List<String> files = new ArrayList<>();
        for (Resource resource : host.app().getPlayer().getCurrentPlaybackItem().getResources())
            files.add(resource.getPlainPath());
        return files.toString();
    }
}
