package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.Melrario.activity.ExcursionsTabActivity;
import com.Melrario.activity.FeatureInfoActivity;
import com.Melrario.host.Host;
import com.Melrario.view.ExcursionListItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Add-ons: the locality's packets and excursions not yet installed, with their info and store link. */
@RunWith(RobolectricTestRunner.class)
public class AddonsTest {
    /** The list row (an ExcursionListItemView) showing text. */
    static View row(Activity activity, String text) {
        // Screens.find searches the whole window from the decor view, because the text may sit in
        // any child view inside the row.
        View view = Screens.find(activity.getWindow().getDecorView(), text);
        // Climbs the parent chain until it reaches the row. If the text is missing or no ancestor
        // is an ExcursionListItemView, the climb ends in an exception, which fails the test.
        while (!(view instanceof ExcursionListItemView))
            view = (View) view.getParent();
        return view;
    }

    /** The row's picture (an excursion without one of its own falls back to R.drawable.excursion). */
    static Drawable picture(View row) {
        // A null drawable here means the row set no picture, so assertNotNull on this result
        // checks that a picture or its fallback was shown.
        return ((ImageView) row.findViewById(R.id.imageView)).getDrawable();
    }

    /**
     * Takes the FeatureInfoActivity that Screens.until returns and asserts that its window shows
     * the title, so an info screen for the wrong feature fails here.
     */
    private static Activity info(Host host, String title) {
        Activity info = Screens.until(host, FeatureInfoActivity.class);
        assertNotNull(Screens.find(info.getWindow().getDecorView(), title));
        return info;
    }

    @Test
    public void packetAddonOpensItsInfoAndStorePage() throws Exception {
        Host host = new Host(true);
        host.startWithContent();
        LocalitiesTest.chooseSampleton(host);
        // chooseSampleton has ended on the map, so the locality page is opened again from the
        // map's menu to reach its tab activity.
        Screens.click(MenuTest.menu(host), host.app().getString(R.string.locality));
        Activity addons = host.tab((TabActivity) Screens.until(host, ExcursionsTabActivity.class), "addons");
        // Clicking the locality expands its packets; settle lets the list lay out the new rows
        // before row searches for them.
        Screens.click(addons, "Sampleton");
        host.settle();
        // The buy button starts an activity whose data is the packet's store page; shadowOf(app)
        // records that start, and getNextStartedActivity returns it.
        row(addons, "Sampleton Harbour").findViewById(R.id.button_buy).performClick();
        assertEquals("market://details?id=com.Melrario.harbour",
                shadowOf(host.app()).getNextStartedActivity().getDataString());
        assertNotNull(picture(row(addons, "Sampleton Harbour")));
        Screens.click(addons, "Sampleton Harbour");
        info(host, "Sampleton Harbour");
    }

    @Test
    public void excursionAddonOpensItsInfoAndItsPacketsStorePage() throws Exception {
        Host host = new Host(true);
        host.startWithContent();
        LocalitiesTest.chooseSampleton(host);
        // The locality tab that excursions returns has the tab activity as its parent, and the
        // add-ons tab is taken from that parent.
        Activity addons = host.tab((TabActivity) ExcursionsTest.excursions(host).getParent(), "addons");
        // Clicking the packet expands it, which shows its excursions, including Harbour walk,
        // beneath its row.
        Screens.click(addons, "Sampleton Harbour");
        host.settle();
        row(addons, "Sampleton Harbour").findViewById(R.id.button_buy).performClick();
        assertEquals("market://details?id=com.Melrario.harbour",
                shadowOf(host.app()).getNextStartedActivity().getDataString());
        assertNotNull(picture(row(addons, "Sampleton Harbour")));
        // The excursion row has a picture as well, its own or the fallback that picture describes.
        assertNotNull(picture(row(addons, "Harbour walk")));
        // The row's info button, not a tap on the row, opens the excursion's info screen.
        row(addons, "Harbour walk").findViewById(R.id.button_info).performClick();
        info(host, "Harbour walk");
    }
}
