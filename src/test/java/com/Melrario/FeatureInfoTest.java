package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.Melrario.activity.DescriptionPackageActivity;
import com.Melrario.activity.FeatureInfoActivity;
import com.Melrario.activity.LicenseActivity;
import com.Melrario.activity.LocalityListActivity;
import com.Melrario.activity.PoiListActivity;
import com.Melrario.activity.UpdatesAvailableActivity;
import com.Melrario.host.Host;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Feature info from a POI in the POI list: title, gallery, front-menu buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FeatureInfoTest {
    /**
     * Host.startWithContent, where the update question may come before the licence is answered;
     * then the locality Sampleton is chosen in the locality list, as the map's locality tab offers it.
     */
    static Activity startInSampleton(Host host) throws Exception {
        ContentServer.start();
        host.installPacket("sample", "Sample guide", true);
        host.launch();
        for (int i = 0; i < 8; i++) {
            if (host.top() instanceof UpdatesAvailableActivity)
                host.pressOk();
            else if (host.top() instanceof LicenseActivity)
                ((LicenseActivity) host.top()).onAcceptLicenseClicked(null);
            else if (!host.app().getBrowserServiceConnector().getDataBinder().getRegisteredLocalities().isEmpty())
                break;
            host.settle(4000);
        }
        Activity top = host.top();
        top.startActivity(new Intent(top, LocalityListActivity.class));
        return click(host, host.settle(), "Sampleton");
    }

    /** Clicks the view showing text, or the list row holding it. */
    static Activity click(Host host, Activity activity, String text) {
        View view = Screens.find(activity.getWindow().getDecorView(), text);
        if (view == null)
            throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName());
        while (!(view.getParent() instanceof AdapterView) && !view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else
            view.performClick();
        return host.settle();
    }

    /** The row the list's adapter makes for the item showing text (the list may not lay it out). */
    static View row(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, (ViewGroup) list);
            if (Screens.find(row, text) != null)
                return row;
        }
        throw new AssertionError("no row \"" + text + "\"");
    }

    @Test
    public void poiInfoShowsTitleGalleryAndAudioButton() throws Exception {
        Host host = new Host(false);
        Activity map = startInSampleton(host);
        map.findViewById(R.id.buttonMenu).performClick();
        Activity menu = host.settle();
        Activity list = click(host, menu, menu.getString(R.string.menu_places_of_interest));
        android.widget.ListView lv = (android.widget.ListView) list.findViewById(android.R.id.list);
        lv.performItemClick(row(lv, "Sights"), 1, lv.getItemIdAtPosition(1));
        host.settle();
        row(lv, "Town hall").findViewById(R.id.button_info).performClick();
        Activity info = host.settle();
        assertEquals(FeatureInfoActivity.class, info.getClass());
        assertEquals("Town hall", ((TextView) info.findViewById(R.id.contentTitle)).getText().toString());
        assertEquals(1, ((FeatureInfoActivity) info).retrieveFeatureInfo().getGalleryResources().size());
        assertTrue(Screens.find(info.getWindow().getDecorView(), info.getString(R.string.audio)) != null);
    }

    /** From the map: menu, "Places of interest", "Sights", the info button of the POI. */
    static Activity poiInfo(Host host, String name) {
        Screens.click(MenuTest.menu(host), "Places of interest");
        Screens.click(Screens.until(host, PoiListActivity.class), "Sights");
        android.widget.ListView lv = (android.widget.ListView) host.settle().findViewById(android.R.id.list);
        row(lv, name).findViewById(R.id.button_info).performClick();
        return Screens.until(host, FeatureInfoActivity.class);
    }

    @Test
    public void descriptionTapShowsTheWholeText() throws Exception {
        Host host = new Host(false);
        Screens.start(host);
        LocalitiesTest.chooseSampleton(host);
        View description = poiInfo(host, "Town hall").findViewById(R.id.descriptionTextView);
        long now = SystemClock.uptimeMillis();
        description.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        description.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Activity whole = Screens.until(host, DescriptionPackageActivity.class);
        WebView text = (WebView) ((ViewGroup) whole.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("The town hall of 1612 with its painted clock tower.",
                shadowOf(text).getLastLoadDataWithBaseURL().data);
    }
}
