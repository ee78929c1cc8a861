/*
 * Tests the Places of interest list for Sampleton, which pois opens from the main menu. PoiCache
 * is reset before each test because the chosen POIs live in static state. rows reads the adapter's
 * items as AbstractFeature names, so categories and POIs both appear. checkBox asks the adapter to
 * build a row, so a row can be reached whether or not it is on screen. A POI counts as chosen when
 * its name is in PoiCache, and as tracked when StrollTest.poi finds it in the stroll controller;
 * ticking or unticking a box must change both.
 */
package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.Melrario.activity.MapMainActivity;
import com.Melrario.activity.PoiListActivity;
import com.Melrario.dao.AbstractFeature;
import com.Melrario.dao.PointInterest;
import com.Melrario.service.PoiCache;
import com.Melrario.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.mapsforge.core.model.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/** Places of interest: the category tree; a tap on a POI shows it on the map; check, search, the flat list and its sort. */
@RunWith(RobolectricTestRunner.class)
public class PoisTest {
    /** The chosen POIs are kept in a static field: each test begins, as a new process would, without them. */
    @Before
    public void forgetTheChosenPois() {
        PoiCache.resetCache();
    }

    static Activity pois(Host host) throws Exception {
        host.startWithContent();
        LocalitiesTest.chooseSampleton(host);
        Screens.click(MenuTest.menu(host), "Places of interest");
        return Screens.until(host, PoiListActivity.class);
    }

    @Test
    public void tapOnAPoiShowsItOnTheMap() throws Exception {
        Host host = new Host(true);
        Activity list = pois(host);
        Screens.click(list, "Sights");
        host.settle();
        Screens.click(list, "Town hall");
        // A POI row inside an expanded category leads to the map when tapped.
        Activity map = Screens.until(host, MapMainActivity.class);
        assertEquals(MapMainActivity.class, map.getClass());
    }

    /** The names of the list's rows, in order. */
    private static List<String> rows(Activity list) {
        ListView view = list.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            names.add(((AbstractFeature) view.getAdapter().getItem(i)).getName());
        return names;
    }

    /** The check box of a POI's row (the row as the list's adapter makes it). */
    static View checkBox(Activity list, String name) {
        ListView view = list.findViewById(android.R.id.list);
        // getView with a null convertView builds a new row, so the box returned belongs to that
        // row, not necessarily to the one on screen.
        return view.getAdapter().getView(rows(list).indexOf(name), null, view).findViewById(R.id.checkBoxSelected);
    }

    static boolean tracked(Host host, String name) {
        // A non-null result from StrollTest.poi counts as tracked.
        return StrollTest.poi(host.app().getStrollController(), name) != null;
    }

    static boolean chosen(Host host, String name) {
        // Exact, case-sensitive name match against every POI in the cache.
        for (PointInterest poi : PoiCache.getInstance(host.app()))
            if (poi.getName().equals(name))
                return true;
        return false;
    }

    /** Expands Sights and ticks Town hall's box, which chooses and tracks it; returns the box. */
    private static View checkTownHall(Host host, Activity list) {
        Screens.click(list, "Sights");
        host.settle();
        View box = checkBox(list, "Town hall");
        box.performClick();
        host.settle();
        // A single tick must make the POI both chosen and tracked.
        assertTrue(chosen(host, "Town hall") && tracked(host, "Town hall"));
        return box;
    }

    @Test
    public void checkingAPoiChoosesAndTracksItUncheckingDropsIt() throws Exception {
        Host host = new Host(true);
        Activity list = pois(host);
        View box = checkTownHall(host, list);
        box.performClick();
        host.settle();
        // Unticking must drop it from both the cache and the stroll.
        assertFalse(chosen(host, "Town hall") || tracked(host, "Town hall"));
    }

    @Test
    public void searchListsTheMatchesFlatAndClearBringsBackTheCategories() throws Exception {
        Host host = new Host(true);
        Activity list = pois(host);
        ((EditText) list.findViewById(R.id.fieldSearch)).setText("HARB");
        host.settle();
        // "HARB" finds "Old harbour" despite the different case, and the result is a flat list of
        // POIs with no category rows.
        assertEquals(List.of("Old harbour"), rows(list));
        Screens.click(list, host.app().getString(R.string.clear));
        host.settle();
        // After Clear the two top-level categories return, in this order.
        assertEquals(List.of("Museums", "Sights"), rows(list));
    }

    @Test
    public void aSearchWithNoMatchLeavesCheckAllUnticked() throws Exception {
        Host host = new Host(true);
        Activity list = pois(host);
        ((EditText) list.findViewById(R.id.fieldSearch)).setText("qqq");
        host.settle();
        Screens.click(list, host.app().getString(R.string.clear));
        host.settle();
        // After a search with no match is cleared, check-all stays unticked, and a single POI can
        // still be checked.
        assertFalse(((CheckBox) list.findViewById(R.id.checkBox)).isChecked());
        checkTownHall(host, list);
    }

    @Test
    public void allPoisAreListedFlatByDistanceThenByName() throws Exception {
        Host host = new Host(true);
        host.startWithContent();
        LocalitiesTest.chooseSampleton(host);
        host.app().emulateGpsUpdate(new GeoPoint(52.5225, 13.403)); // at the market square
        host.settle();
        Screens.click(MenuTest.menu(host), "Places of interest");
        Activity list = Screens.until(host, PoiListActivity.class);
        list.findViewById(R.id.allPois).performClick();
        host.settle();
        // Ordered nearest first from the market-square fix, so Market square itself comes first.
        assertEquals(List.of("Market square", "Town hall", "Old harbour", "Clock museum"), rows(list));
        Screens.click(list, host.app().getString(R.string.sort));
        host.settle();
        // Sort switches the same four POIs to alphabetical order by name.
        assertEquals(List.of("Clock museum", "Market square", "Old harbour", "Town hall"), rows(list));
    }
}
