package com.Melrario;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.Melrario.activity.HelpActivity;
import com.Melrario.activity.AppPreferenceActivity;
import com.Melrario.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings from the main menu: the storage location, asked first; Help under About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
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
}
