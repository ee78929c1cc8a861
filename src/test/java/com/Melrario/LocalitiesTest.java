/*
 * Robolectric test of the locality page, the "locality" tab of the excursions tab activity.
 * chooseSampleton, reused by other test classes, reaches that page from whichever screen is on
 * top, taps Sampleton and returns the map that opens. The test then checks the saved current
 * locality and that the map shows its name. It also checks that no listener left on
 * dataSetChangedChannel belongs to the locality list activity.
 */
package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.app.TabActivity;

import com.Melrario.activity.AppPreferenceActivity;
import com.Melrario.activity.ExcursionsTabActivity;
import com.Melrario.activity.LocalityListActivity;
import com.Melrario.activity.MapMainActivity;
import com.Melrario.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.util.Channel;
import org.raldarix.ticker.util.WeakListener;
import org.robolectric.RobolectricTestRunner;

/** The locality chooser: the installed localities with their packets; choosing one opens the map on it. */
@RunWith(RobolectricTestRunner.class)
public class LocalitiesTest {
    /** Opens the locality page from the map's menu and chooses Sampleton; returns the map. */
    static MapMainActivity chooseSampleton(Host host) throws Exception {
        // When the tab activity is already on top, the menu step is skipped; otherwise the top
        // screen's menu button leads to the locality entry.
        if (!(host.top() instanceof ExcursionsTabActivity)) {
            host.top().findViewById(R.id.buttonMenu).performClick();
            Screens.click(host.settle(), host.app().getString(R.string.locality));
        }
        Activity localities = host.tab((TabActivity) Screens.until(host, ExcursionsTabActivity.class), "locality");
        host.print(localities);
        Screens.click(localities, "Sampleton");
        return (MapMainActivity) Screens.until(host, MapMainActivity.class);
    }

    @Test
    public void choosingSampletonSavesItAndOpensTheMap() throws Exception {
        Host host = new Host(true);
        host.startWithContent();
        Activity map = chooseSampleton(host);
        assertEquals(MapMainActivity.class, map.getClass());
        assertEquals("Sampleton", AppPreferenceActivity.getCurrentLocality(map));
        assertNotNull(Screens.find(map.getWindow().getDecorView(), "Sampleton"));
        // The closed locality page no longer listens to the catalogue's changes.
        for (WeakListener listener : Channel.channel("dataSetChangedChannel")) {
            // Each WeakListener yields its QCall, or null once that call is collected. A call
            // declared inside LocalityListActivity has it as its enclosing class, so only a null
            // call or one from another class passes.
            QCall call = listener.get();
            assertNotSame(LocalityListActivity.class, call == null ? null : call.getClass().getEnclosingClass());
        }
    }
}
