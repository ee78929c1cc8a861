package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.Melrario.activity.AppPreferenceActivity;
import com.Melrario.host.Host;
import com.Melrario.service.DataServiceBinder;
import com.Melrario.service.PackageDataService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The storage setting: the packet's data leaves the old place and loads again into the new one.
 * A class of its own, so that its JVM starts without the settings another test left in static fields.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageSettingsTest {
    /** Opens the storage choice from the settings and taps one of its places. */
    private static void chooseStorage(Activity settings, String place) {
        // Only the main looper runs: the choice comes while a download that has begun goes on.
        Screens.click(settings, "Storage for guide data");
        ShadowLooper.idleMainLooper();
        Screens.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), place);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void storageChangeLoadsThePacketAgainInTheNewPlaceRefusingChangesMeanwhile() throws Exception {
        Host host = new Host(true);
        host.startWithContent();
        LocalitiesTest.chooseSampleton(host);
        Screens.click(MenuTest.menu(host), "Settings");
        Activity settings = Screens.until(host, AppPreferenceActivity.class);
        Context packet = host.app().createPackageContext("com.Melrario.sample", 0);
        File sdcard = new File(packet.getExternalFilesDir(null), PackageDataService.MAP_FILE_NAME);
        File inner = new File(packet.getFilesDir(), PackageDataService.MAP_FILE_NAME);
        assertTrue(sdcard.exists());

        chooseStorage(settings, "Internal memory");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DataServiceBinder binder = host.app().getBrowserServiceConnector().getDataBinder();
        for (long end = System.currentTimeMillis() + 30000; !binder.isDataLoadingInProgress()
                && System.currentTimeMillis() < end; )
            host.settle(50);
        assertFalse(sdcard.exists());
        chooseStorage(settings, "SD card");
        assertTrue(ShadowToast.showedToast(host.app().getString(R.string.warning_cant_change_storage_while_load)));
        assertEquals("inner", AppPreferenceActivity.getStorageLocation(settings));

        for (long end = System.currentTimeMillis() + 60000; binder.isDataLoadingInProgress()
                && System.currentTimeMillis() < end; )
            host.settle(500);
        assertTrue(inner.exists());
    }
}
