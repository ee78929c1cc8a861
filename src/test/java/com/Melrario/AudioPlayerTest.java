/*
 * Robolectric test of the audio player screen, opened from the info screen of the POI "Town hall"
 * and run in a tall h1600dp configuration. After each press of the play toggle or the stop button,
 * the test lets 500 ms pass and compares the app's GuidePlayer state with the toggle's checked
 * state. At the end, openDescriptors counts the process's open descriptors on the loaded audio
 * file through the Linux /proc/self/fd links, so the test needs a Linux file system.
 */
package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ToggleButton;

import com.Melrario.activity.AudioPlayerActivity;
import com.Melrario.host.Host;
import com.Melrario.player.GuidePlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The audio player a feature's info screen opens: it plays the feature's audio, pauses, stops and plays again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class AudioPlayerTest {
    @Test
    public void audioButtonPlaysTheFeaturesAudio() throws Exception {
        Host host = new Host(false);
        host.startWithContent();
        LocalitiesTest.chooseSampleton(host);
        Screens.click(FeatureInfoTest.poiInfo(host, "Town hall"), "Audio");
        Activity audio = Screens.until(host, AudioPlayerActivity.class);
        GuidePlayer player = host.app().getPlayer();
        ToggleButton play = (ToggleButton) audio.findViewById(R.id.button_play);
        // Playback starts without a press when the screen opens; the wait lets the player reach
        // PLAYING before the check.
        host.settle(500);
        assertEquals(GuidePlayer.State.PLAYING, player.getState());
        assertTrue(play.isChecked());
        // The same toggle pauses playback and unchecks itself, so the play button's checked state
        // mirrors PLAYING.
        play.performClick();
        host.settle(500);
        assertEquals(GuidePlayer.State.PAUSED, player.getState());
        assertFalse(play.isChecked());
        audio.findViewById(R.id.button_stop).performClick();
        host.settle(500);
        assertEquals(GuidePlayer.State.STOPPED, player.getState());

        // Played again: the file is open once, the earlier play's descriptor closed.
        play.performClick();
        host.settle(500);
        assertEquals(GuidePlayer.State.PLAYING, player.getState());
        File file = ((AudioPlayerActivity) audio).retrieveFeatureInfo().getFeature().getAudioResource().getLoadedFile();
        assertEquals(1, openDescriptors(file));
    }

    /** The descriptors this process holds open on the file. */
    private static int openDescriptors(File file) throws IOException {
        // toRealPath resolves links so that the result compares equal to the resolved targets that
        // readSymbolicLink gives for each descriptor.
        Path target = file.toPath().toRealPath();
        int count = 0;
        // Each entry of /proc/self/fd is a symbolic link to what that descriptor is open on, so
        // counting the links equal to the file gives the number of descriptors open on it.
        for (File fd : new File("/proc/self/fd").listFiles())
            try {
                // A descriptor closed between the listing and this read throws an IOException and
                // is simply not counted.
                if (Files.readSymbolicLink(fd.toPath()).equals(target))
                    count++;
            } catch (IOException closedMeanwhile) {
            }
        return count;
    }
}
