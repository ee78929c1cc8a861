/*
 * Robolectric tests of the feature info screen of a POI, run in a tall h1600dp configuration.
 * poiInfo goes from the map's menu through the Places of interest list and its Sights group to the
 * named POI's info button, and other test classes reuse it. The tests check the title, the single
 * gallery resource and the Audio button. They also check that a tap on the description opens a
 * screen whose WebView was loaded with the whole text.
 */
package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.Melrario.activity.DescriptionPackageActivity;
import com.Melrario.activity.FeatureInfoActivity;
import com.Melrario.activity.PoiListActivity;
import com.Melrario.host.Host;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Feature info from a POI in the POI list: title, gallery, front-menu buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FeatureInfoTest {
    /** The row the list's adapter makes for the item showing text (the list may not lay it out). */
    static View row(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row for each item, so items the
            // list never laid out can still be searched.
            View row = list.getAdapter().getView(i, null, (ViewGroup) list);
            if (Screens.find(row, text) != null)
                return row;
        }
        // When no item shows the text, the test fails with that text in the message.
        throw new AssertionError("no row \"" + text + "\"");
    }

    @Test
    public void poiInfoShowsTitleGalleryAndAudioButton() throws Exception {
        Host host = new Host(false);
        host.startWithContent();
        LocalitiesTest.chooseSampleton(host);
        Activity info = poiInfo(host, "Town hall");
        assertEquals(FeatureInfoActivity.class, info.getClass());
        assertEquals("Town hall", ((TextView) info.findViewById(R.id.contentTitle)).getText().toString());
        assertEquals(1, ((FeatureInfoActivity) info).retrieveFeatureInfo().getGalleryResources().size());
        assertTrue(Screens.find(info.getWindow().getDecorView(), info.getString(R.string.audio)) != null);
    }

    /** From the map: menu, "Places of interest", "Sights", the info button of the POI. */
    static Activity poiInfo(Host host, String name) {
        Screens.click(MenuTest.menu(host), "Places of interest");
        Screens.click(Screens.until(host, PoiListActivity.class), "Sights");
        // The activity that host.settle returns is the Sights list opened by the click before it.
        android.widget.ListView lv = (android.widget.ListView) host.settle().findViewById(android.R.id.list);
        // The row's info button, not a tap on the row itself, opens the info screen.
        row(lv, name).findViewById(R.id.button_info).performClick();
        return Screens.until(host, FeatureInfoActivity.class);
    }

    @Test
    public void descriptionTapShowsTheWholeText() throws Exception {
        Host host = new Host(false);
        host.startWithContent();
        LocalitiesTest.chooseSampleton(host);
        View description = poiInfo(host, "Town hall").findViewById(R.id.descriptionTextView);
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart form a tap, well under the long-press
        // timeout.
        description.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        description.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Activity whole = Screens.until(host, DescriptionPackageActivity.class);
        // The WebView is the first child of the content frame, and the shadow's last loaded data
        // holds the text it was given.
        WebView text = (WebView) ((ViewGroup) whole.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("The town hall of 1612 with its painted clock tower.",
                shadowOf(text).getLastLoadDataWithBaseURL().data);
    }
}
