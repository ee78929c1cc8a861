/*
 * Robolectric test that starts a local ContentServer, accepts the license on first launch and
 * opens the add-ons list shown as the current tab. From the list's first group it opens the info
 * screen of "Sampleton Old Town" and checks that both its gallery and the full gallery screen list
 * two images. The public test wraps this check so that an extra empty PNG sits in the server's
 * image folder during the run. The file is deleted afterwards, even when the check fails.
 */
package com.Melrario;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.app.TabActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Gallery;

import com.Melrario.activity.FeatureInfoActivity;
import com.Melrario.activity.GalleryActivity;
import com.Melrario.activity.LicenseActivity;
import com.Melrario.host.Host;

import contentserver.ContentServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Feature images: a packet's info screen and its gallery show the images the server lists. */
@RunWith(RobolectricTestRunner.class)
public class FeatureImagesTest {
    /** Also listed, an empty image: its download fails and the others still load. */
    @Test
    public void packetInfoShowsTheRemoteImages() throws Exception {
        Path empty = Paths.get("stubs/server/data/images/images.example/packets/sample/zz_empty.png");
        // createFile throws if the file already exists, so a file left behind stops the test
        // before the server starts.
        Files.createFile(empty);
        try {
            infoAndGalleryShowTheTwoImages();
        } finally {
            Files.delete(empty);
        }
    }

    private static void infoAndGalleryShowTheTwoImages() throws Exception {
        ContentServer.start();
        Host host = new Host(false);
        host.launch();
        ((LicenseActivity) Screens.until(host, LicenseActivity.class)).onAcceptLicenseClicked(null);
        TabActivity tabs = (TabActivity) host.settle();
        // The tab shown after the license is accepted is taken by its current tag and cast to an
        // expandable list.
        ExpandableListActivity addons = (ExpandableListActivity) host.tab(tabs, tabs.getTabHost().getCurrentTabTag());

        ExpandableListView list = addons.getExpandableListView();
        // Expanding the first group shows its packets, so the click can find the Sampleton Old
        // Town row.
        list.expandGroup(0);
        host.settle(200);
        Screens.click(addons, "Sampleton Old Town");
        Activity info = host.settle(4000);
        assertEquals(FeatureInfoActivity.class, info.getClass());
        Gallery gallery = find(info.getWindow().getDecorView(), Gallery.class);
        assertEquals(2, gallery.getAdapter().getCount());

        gallery.performItemClick(gallery.getChildAt(0), 0, 0);
        Activity images = host.settle(4000);
        assertEquals(GalleryActivity.class, images.getClass());
        assertEquals(2, find(images.getWindow().getDecorView(), AdapterView.class).getAdapter().getCount());
    }

    /**
     * Depth-first search of the view tree, the view itself included, for the first view of the
     * given type; it returns null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
