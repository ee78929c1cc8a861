package com.Melrario;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.Melrario.activity.VideoPlayerActivity;
import com.Melrario.host.Host;
import com.Melrario.player.GuidePlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The video player a feature's info screen opens: it plays the feature's video, stops and plays again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class VideoPlayerTest {
    @Test
    public void videoButtonPlaysTheFeaturesVideoAgainAfterStop() throws Exception {
        Host host = new Host(false);
        host.startWithContent();
        LocalitiesTest.chooseSampleton(host);
        Screens.click(FeatureInfoTest.poiInfo(host, "Old harbour"), "Video");
        Activity video = Screens.until(host, VideoPlayerActivity.class);
        GuidePlayer player = host.app().getPlayer();
        host.settle(500);
        assertEquals(GuidePlayer.State.PLAYING, player.getState());
        video.findViewById(R.id.button_stop).performClick();
        host.settle(500);
        assertEquals(GuidePlayer.State.STOPPED, player.getState());
        video.findViewById(R.id.button_play).performClick();
        host.settle(500);
        assertEquals(GuidePlayer.State.PLAYING, player.getState());
    }
}
