/*
 * Robolectric tests of the favourites list, the tab tagged "locality" that the POI list's List
 * button opens. The favourites helper emulates a GPS fix, opens the Sights group and checks the
 * named POIs, so every test but the first starts with the same two favourites. rows reads the
 * names from the list's adapter, and row climbs from a name to its PoiListItemView. The tests
 * remove favourites by button or by swipe, filter with the search field, toggle the sort and tap a
 * row to centre the map.
 */
package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.Melrario.activity.ExcursionsTabActivity;
import com.Melrario.activity.MapMainActivity;
import com.Melrario.dao.PointInterest;
import com.Melrario.host.Host;
import com.Melrario.service.PoiCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.mapsforge.core.model.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/** Favourites: the chosen POIs, removed by button or fling, searched, sorted, shown on the map, cleared all after a confirmation. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    /** The chosen POIs are kept in a static field: each test begins, as a new process would, without them. */
    @Before
    public void forgetTheChosenPois() {
        PoiCache.resetCache();
    }

    @Test
    public void clearAllAsksThenEmptiesTheFavourites() throws Exception {
        Host host = new Host(true);
        // Here a favourite is made by tapping the POI in the list, which opens the map, and the
        // map's List button then leads to the favourites.
        Activity pois = PoisTest.pois(host);
        Screens.click(pois, "Sights");
        host.settle();
        Screens.click(pois, "Town hall");
        Screens.click(Screens.until(host, MapMainActivity.class), "List");
        Activity favourites = host.tab((TabActivity) Screens.until(host, ExcursionsTabActivity.class), "locality");
        assertNotNull(Screens.find(favourites.getWindow().getDecorView(), "Town hall"));

        Screens.click(favourites, host.app().getString(R.string.clear_all));
        host.settle();
        // Clear all asks first; after pressOk the long wait lets the list empty before it is
        // counted.
        host.pressOk();
        host.settle(4000);
        assertEquals(0, ((ListView) favourites.findViewById(android.R.id.list)).getCount());
        assertNull(Screens.find(favourites.getWindow().getDecorView(), "Town hall"));
    }

    /** With a fix at the market square, checks these POIs of Sights in the POI list and opens the favourites from its List button. */
    private static Activity favourites(Host host, String... names) throws Exception {
        Activity pois = PoisTest.pois(host);
        // Town hall lies nearer this fix than Old harbour, which is the order that
        // sortTogglesFromNameToDistance expects after toggling.
        host.app().emulateGpsUpdate(new GeoPoint(52.5225, 13.403));
        Screens.click(pois, "Sights");
        host.settle();
        for (String name : names)
            PoisTest.checkBox(pois, name).performClick();
        Screens.click(pois, host.app().getString(R.string.list_poi));
        return host.tab((TabActivity) Screens.until(host, ExcursionsTabActivity.class), "locality");
    }

    private static List<String> rows(Activity favourites) {
        ListView list = favourites.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((PointInterest) list.getItemAtPosition(i)).getName());
        return names;
    }

    private static View row(Activity favourites, String name) {
        View view = Screens.find(favourites.getWindow().getDecorView(), name);
        // Climbs from the text view to its row; a missing name or a row of another type ends in an
        // exception, which fails the test.
        while (!(view instanceof com.Melrario.view.PoiListItemView))
            view = (View) view.getParent();
        return view;
    }

    @Test
    public void removeByButtonOrByFlingDropsTheFavourite() throws Exception {
        Host host = new Host(true);
        Activity favourites = favourites(host, "Town hall", "Old harbour");
        // The remove button takes the POI out of the list and out of both the chosen and the
        // tracked POIs, as the next assertions check.
        row(favourites, "Town hall").findViewById(R.id.button_remove_decorator).performClick();
        host.settle();
        assertEquals(List.of("Old harbour"), rows(favourites));
        assertFalse(PoisTest.chosen(host, "Town hall") || PoisTest.tracked(host, "Town hall"));

        View row = row(favourites, "Old harbour");
        long t = SystemClock.uptimeMillis();
        // The x position falls from 300 to 200 to 100 at a y of 20, a leftward swipe of 200
        // pixels, and each event comes 20 ms after the one before.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 100}})
            row.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, e[0], e[1], 20, 0));
        // The row slides away as the list is drawn, then it is removed.
        View decor = favourites.getWindow().getDecorView();
        // Ten rounds each settle for 100 ms and draw the window into a throwaway ARGB bitmap the
        // size of the decor view, so the slide advances frame by frame.
        for (int i = 0; i < 10; i++) {
            host.settle(100);
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        host.settle();
        assertEquals(List.of(), rows(favourites));
        assertFalse(PoisTest.chosen(host, "Old harbour") || PoisTest.tracked(host, "Old harbour"));
    }

    @Test
    public void searchFiltersTheFavouritesAndClearShowsThemAll() throws Exception {
        Host host = new Host(true);
        Activity favourites = favourites(host, "Town hall", "Old harbour");
        ((EditText) favourites.findViewById(R.id.fieldSearch)).setText("HALL");
        host.settle();
        assertEquals(List.of("Town hall"), rows(favourites));
        favourites.findViewById(R.id.buttonClearSearch).performClick();
        host.settle();
        // Once the filter is cleared, both favourites return in name order.
        assertEquals(List.of("Old harbour", "Town hall"), rows(favourites));
    }

    @Test
    public void sortTogglesFromNameToDistance() throws Exception {
        Host host = new Host(true);
        Activity favourites = favourites(host, "Town hall", "Old harbour");
        // The list starts in name order; the sort toggle then orders it by distance from the fix
        // set in favourites.
        assertEquals(List.of("Old harbour", "Town hall"), rows(favourites));
        Screens.click(favourites, host.app().getString(R.string.sort));
        host.settle();
        assertEquals(List.of("Town hall", "Old harbour"), rows(favourites));
    }

    @Test
    public void tapOnAFavouriteShowsItOnTheMap() throws Exception {
        Host host = new Host(true);
        Activity favourites = favourites(host, "Town hall", "Old harbour");
        Screens.click(favourites, "Old harbour");
        MapMainActivity map = (MapMainActivity) Screens.until(host, MapMainActivity.class);
        GeoPoint center = map.getMapView().getMapViewPosition().getCenter();
        // The map centres on Old harbour's position, compared within a tolerance of 1e-6 degrees.
        assertEquals(52.5215, center.latitude, 1e-6);
        assertEquals(13.409, center.longitude, 1e-6);
    }
}
