/*
 * Robolectric tests of the main menu, reached from the top screen's menu button; each test starts
 * a new Host with content, and all but the disabled-entries test first choose Sampleton. The menu
 * helper clicks buttonMenu and waits for MainMenuActivity, and other test classes reuse it to
 * reach menu entries.
 */
package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.Melrario.activity.MainMenuActivity;
import com.Melrario.activity.PoiListActivity;
import com.Melrario.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main menu from the map's menu button: its entries open their screens; exit asks first. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The top activity must have a buttonMenu view, or findViewById returns null and the click
     * throws.
     */
    static Activity menu(Host host) {
        host.top().findViewById(R.id.buttonMenu).performClick();
        return Screens.until(host, MainMenuActivity.class);
    }

    @Test
    public void placesOfInterestEntryOpensTheirList() throws Exception {
        Host host = new Host(true);
        host.startWithContent();
        LocalitiesTest.chooseSampleton(host);
        Screens.click(menu(host), "Places of interest");
        assertEquals(PoiListActivity.class, Screens.until(host, PoiListActivity.class).getClass());
    }

    @Test
    public void entriesNeedingALocalityAreDisabledWithoutOne() throws Exception {
        Host host = new Host(true);
        host.startWithContent();
        // When the start lands on the locality tabs, back leaves them, so the menu opens with no
        // locality chosen.
        if (host.top() instanceof com.Melrario.activity.ExcursionsTabActivity)
            host.back();
        Screens.click(menu(host), "Places of interest");
        // The disabled entry opens nothing, so the menu is still the screen on top.
        assertEquals(MainMenuActivity.class, host.settle().getClass());
    }

    @Test
    public void exitAsksThenClosesTheApp() throws Exception {
        Host host = new Host(true);
        host.startWithContent();
        LocalitiesTest.chooseSampleton(host);
        Activity menu = menu(host);
        Screens.click(menu, "Exit");
        host.settle();
        // The exit question is answered with OK.
        host.pressOk();
        assertTrue(host.app().isApplicationExitRequested());
        // Both the app-wide exit request and the menu's own finish must have happened.
        assertTrue(menu.isFinishing());
    }
}
