package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.content.Context;
import android.os.Vibrator;
import android.widget.TextView;

import com.Melrario.activity.HelpActivity;
import com.Melrario.activity.AppPreferenceActivity;
import com.Melrario.activity.MapMainActivity;
import com.Melrario.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVibrator;

/** Settings from the main menu: the storage location, asked first; the background notifications switch; Help under About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** The settings are read through a static field: each test begins, as a new process would, without it. */
    @Before
    public void forgetTheLoadedSettings() throws Exception {
        java.lang.reflect.Field preferences = AppPreferenceActivity.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
    }

    @Test
    public void storageChangeAsksThenSwitchesTheStorage() throws Exception {
        Host host = new Host(true);
        host.startWithContent();
        LocalitiesTest.chooseSampleton(host);
        Screens.click(MenuTest.menu(host), "Settings");
        Activity settings = Screens.until(host, AppPreferenceActivity.class);
        Screens.click(settings, "Storage for guide data");
        host.settle();
        Dialog choice = ShadowDialog.getLatestDialog();
        Screens.click(choice.getWindow().getDecorView(), "Internal memory");
        host.settle();
        host.pressOk();
        assertEquals("inner", AppPreferenceActivity.getStorageLocation(settings));
    }

    @Test
    public void aboutGroupOpensHelp() throws Exception {
        Host host = new Host(true);
        host.startWithContent();
        LocalitiesTest.chooseSampleton(host);
        Activity menu = MenuTest.menu(host);
        Screens.click(menu, "About");
        host.settle();
        Screens.click(menu, "Help");
        assertEquals(HelpActivity.class, Screens.until(host, HelpActivity.class).getClass());
    }

    /** "Report a problem" writes report.txt and hands it to the mail chooser. */
    @Test
    public void reportMailsTheLogFile() throws Exception {
        Host host = new Host(false);
        host.startWithContent();
        LocalitiesTest.chooseSampleton(host);
        Screens.click(MenuTest.menu(host), "Settings");
        Screens.click(Screens.until(host, AppPreferenceActivity.class), "Report a problem");
        host.settle();
        Intent mail = host.elsewhere.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("report.txt", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    /** A fix at the POI: the app reaches it (its widget shows it); returns whether the phone vibrated. */
    private static boolean reach(Host host, Activity map, String poi) {
        ShadowVibrator.reset();
        host.app().emulateGpsUpdate(StrollTest.poi(host.app().getStrollController(), poi).getGeoPoint());
        host.settle(500);
        assertEquals(poi, ((TextView) map.findViewById(R.id.titleName)).getText().toString());
        return org.robolectric.Shadows.shadowOf((Vibrator) host.app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern() != null;
    }

    @Test
    public void backgroundNotificationsSwitchedOffReachAPoiWithoutVibrating() throws Exception {
        Host host = new Host(true);
        Activity pois = PoisTest.pois(host);
        Screens.click(pois, "Sights");
        host.settle();
        PoisTest.checkBox(pois, "Town hall").performClick();
        PoisTest.checkBox(pois, "Old harbour").performClick();
        Screens.click(pois, host.app().getString(R.string.map));
        Activity map = Screens.until(host, MapMainActivity.class);
        assertTrue(reach(host, map, "Old harbour"));

        Screens.click(MenuTest.menu(host), "Settings");
        Screens.click(Screens.until(host, AppPreferenceActivity.class), "Background notifications");
        assertFalse(AppPreferenceActivity.isBackgroundNotificationEnabled(map));
        for (int i = 0; i < 3 && host.top() != map; i++)
            host.back();
        assertFalse(reach(host, map, "Town hall"));
    }
}
