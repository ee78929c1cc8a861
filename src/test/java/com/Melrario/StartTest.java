package com.Melrario;

import static org.junit.Assert.assertTrue;

import com.Melrario.activity.ExcursionsTabActivity;
import com.Melrario.activity.LicenseActivity;
import com.Melrario.activity.MapMainActivity;
import com.Melrario.host.Host;

import contentserver.ContentServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as a phone would on its first run: splash, licence screen, map, localities. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void firstRunShowsTheLicenceThenTheMap() throws Exception {
        ContentServer.start();
        Host host = new Host(true);
        host.installPacket("sample", "Sample guide");

        host.launch();
        Screens.until(host, LicenseActivity.class);
        assertTrue(host.shown(LicenseActivity.class));

        host.screen(LicenseActivity.class).onAcceptLicenseClicked(null);
        host.picture(host.settle(), new File("target/start.png"));
        assertTrue(host.shown(MapMainActivity.class));
        // With no locality chosen yet, the map asks for one.
        assertTrue(host.shown(ExcursionsTabActivity.class));
    }
}
