/*
 * Starts the content server before the host launches, accepts the license through
 * LicenseActivity's click handler, and checks that the app lands on the locality tabs. The current
 * tab must be the packet list, and "Sampleton" from the catalogue must be among the texts that
 * texts gathers by walking the window's view tree depth first.
 */
package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Melrario.activity.ExcursionsTabActivity;
import com.Melrario.activity.LicenseActivity;
import com.Melrario.activity.PacketAddonsActivity;
import com.Melrario.host.Host;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Catalogue sync: the first start fetches the catalogue, and the locality chooser offers it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    @Test
    public void firstStartSyncsTheCatalogue() throws Exception {
        // The server runs before launch because the first start fetches the catalogue from it.
        ContentServer.start();
        Host host = new Host(false);
        host.launch();
        ((LicenseActivity) Screens.until(host, LicenseActivity.class)).onAcceptLicenseClicked(null);
        // The screen that follows accepting the license.
        Activity localities = host.settle();
        assertEquals(ExcursionsTabActivity.class, localities.getClass());

        // With no packet installed, the chooser opens on the packets the catalogue offers.
        Activity addons = host.tab((TabActivity) localities, ((TabActivity) localities).getTabHost().getCurrentTabTag());
        assertEquals(PacketAddonsActivity.class, addons.getClass());
        // All of the window's text, one TextView per line, serves as the failure message when
        // Sampleton is missing.
        String shown = texts(addons.getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(shown, shown.contains("Sampleton"));
    }

    /**
     * Preorder walk: a view's own text comes before its children's. It returns the same builder it
     * was given, so calls can be chained.
     */
    private static StringBuilder texts(View view, StringBuilder texts) {
        if (view instanceof TextView)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }
}
