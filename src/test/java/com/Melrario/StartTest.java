package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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

        Activity licence = host.launch();
        assertEquals(LicenseActivity.class, licence.getClass());

        ((LicenseActivity) licence).onAcceptLicenseClicked(null);
        Activity localities = host.settle();
        host.picture(localities, new File("target/start.png"));
        assertTrue(host.shown(MapMainActivity.class));
        // With no locality chosen yet, the map asks for one.
        assertEquals(ExcursionsTabActivity.class, localities.getClass());
    }
}
