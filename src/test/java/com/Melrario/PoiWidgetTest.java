/*
 * One long test on Sampleton's map with every POI placed through MapTest.putAllPoisOnMap, zoomed
 * in five steps so that the markers can be hit apart. A tap on Town hall opens poiWidget, and its
 * Tell button starts the app's GuidePlayer, whose playerView is driven through mute, seek, pause
 * and stop. Then Info and Close act on the widget, and back during the widget's delay keeps it
 * closed. Last, a long press on Old harbour opens an actions dialog whose third entry marks the
 * POI visited in the stroll controller.
 */
package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Melrario.activity.FeatureInfoActivity;
import com.Melrario.activity.MapMainActivity;
import com.Melrario.host.Host;
import com.Melrario.model.PoiMarker;
import com.Melrario.player.GuidePlayer;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A tapped marker's widget: Tell plays through the player widget (mute, seek), Info, Close; a long press's actions. */
@RunWith(RobolectricTestRunner.class)
public class PoiWidgetTest {
    @Test
    public void tappingAMarkerOpensItsWidgetAndLongPressOffersActions() throws Exception {
        Host host = new Host(false);
        host.startWithContent();
        MapMainActivity map = MapTest.putAllPoisOnMap(host, LocalitiesTest.chooseSampleton(host));
        for (int i = 0; i < 5; i++) // the markers stand apart only when zoomed in
            map.findViewById(R.id.button_plus).performClick();
        PoiMarker marker = MapTest.tap(host, map, "Town hall");
        View widget = map.findViewById(R.id.poiWidget);
        assertEquals(View.VISIBLE, widget.getVisibility());
        assertEquals("Town hall", ((TextView) map.findViewById(R.id.titleName)).getText().toString());

        map.findViewById(R.id.tellButton).performClick();
        // Half a second of settling lets the player start before isPlaying is read.
        host.settle(500);
        GuidePlayer player = host.app().getPlayer();
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, map.findViewById(R.id.playerView).getVisibility());
        // The Mute box is off: the POI is heard until it is ticked. The seek bar moves the playback.
        CheckBox mute = map.findViewById(R.id.mute);
        assertFalse(player.isMuted());
        mute.performClick();
        assertTrue(player.isMuted());
        mute.performClick();
        assertFalse(player.isMuted());
        SeekBar seek = map.findViewById(R.id.playerSeekBar);
        // The listener is called directly with fromUser true, as a user's drag would report it.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
        host.settle(1500);
        // After 1.5 s the bar is at or past 500, so playback went on from the sought point.
        assertTrue(seek.getProgress() >= 500);
        map.findViewById(R.id.button_play).performClick(); // pause
        host.settle(500);
        assertFalse(player.isPlaying());
        map.findViewById(R.id.button_stop).performClick();
        host.settle(500);
        // Stop hides the player view entirely, where pause only stops the sound.
        assertEquals(View.GONE, map.findViewById(R.id.playerView).getVisibility());

        // clickText clicks the first view inside the widget whose text matches.
        MapTest.clickText(widget, map.getString(R.string.info));
        assertTrue(host.settle() instanceof FeatureInfoActivity);
        // Back from the info screen returns to the map, where the widget is still open for Close.
        host.back();
        MapTest.clickText(widget, map.getString(R.string.close));
        host.settle();
        assertEquals(View.GONE, widget.getVisibility());
        // Back within the 300 ms before a tapped marker's widget shows keeps the widget closed.
        MapTest.tap(host, map, "Town hall");
        // touch settles nothing, so the press's posted work is still pending when back is pressed
        // below.
        MapTest.touch(host, map, "Old harbour", 50);
        map.onBackPressed();
        host.settle();
        assertEquals(View.GONE, widget.getVisibility());

        // At 1500 ms, over touch's 500 ms threshold, the host settles while the finger is down, so
        // the long press fires before the release.
        marker = MapTest.press(host, map, "Old harbour", 1500);
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(actions.isShowing());
        actions.getListView().performItemClick(actions.getListView().getChildAt(2), 2, 2); // mark visited
        host.settle();
        // The visited state is looked up by the marker's point's category id.
        assertTrue(host.app().getStrollController().isPoiVisited(marker.getInternalPoint().getCategoryId()));
    }

}
