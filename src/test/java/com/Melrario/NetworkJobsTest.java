package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import static org.robolectric.Shadows.shadowOf;

/** The app's jobs that talk to the content server, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    @Test
    public void firstStartSyncsTheCatalogue() throws Exception {
        ContentServer.start();
        Host host = new Host(false);
        ((LicenseActivity) host.launch()).onAcceptLicenseClicked(null);
        Activity localities = host.settle();
        assertEquals(ExcursionsTabActivity.class, localities.getClass());

        // With no packet installed, the chooser opens on the packets the catalogue offers.
        Activity addons = currentTab(host, (TabActivity) localities);
        assertEquals(PacketAddonsActivity.class, addons.getClass());
        String shown = texts(addons.getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(shown, shown.contains("Sampleton"));
    }

    /** Builds the current tab's activity as the tab activity's child (Robolectric's TabHost starts none). */
    private static Activity currentTab(Host host, TabActivity tabs) {
        ShadowTabHost tabHost = Shadow.extract(tabs.getTabHost());
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(tabHost.getCurrentTabSpec());
        Intent content = spec.getContentAsIntent();
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> child = Robolectric.buildActivity(
                (Class<? extends Activity>) classOf(content), content).create();
        shadowOf(child.get()).setParent(tabs);
        child.start().postCreate(null).resume().visible();
        host.settle();
        return child.get();
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static StringBuilder texts(View view, StringBuilder texts) {
        if (view instanceof TextView)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }
}
