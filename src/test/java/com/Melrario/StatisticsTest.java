package com.Melrario;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.Melrario.activity.LicenseActivity;
import com.Melrario.activity.MapMainActivity;
import com.Melrario.host.Host;
import com.Melrario.log.DumpTask;

import contentserver.ContentServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Statistics: the events the app logs are dumped and, at the exit, sent to the server, which keeps them; kept until it can be reached. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    @Test
    public void loggedEventsReachTheServer() throws Exception {
        ContentServer.start();
        long before = Files.exists(ContentServer.statsFile()) ? Files.size(ContentServer.statsFile()) : 0;
        Host host = new Host(false);
        host.launch();
        ((LicenseActivity) Screens.until(host, LicenseActivity.class)).onAcceptLicenseClicked(null);
        host.settle();

        // A long stroll: the phone reports its battery draining, and the map logs each level.
        for (int level = 100; level > 20; level--) {
            host.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
            host.settle(100);
        }
        // The server can't be reached at this exit: the dumped levels are kept for a later send.
        ContentServer.stop();
        host.back();
        host.back();
        host.pressOk();
        host.settle();
        assertTrue(DumpTask.getLogFile().length() > 0);
        ContentServer.start();
        host.launch();
        Screens.until(host, MapMainActivity.class);

        // The levels dumped before the exit are sent at the next start.
        byte[] kept = Files.readAllBytes(ContentServer.statsFile());
        String sent = new String(kept, (int) before, kept.length - (int) before, StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("battery_level_received;0.5;"));
    }
}
