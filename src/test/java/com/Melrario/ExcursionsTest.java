/*
 * Robolectric test of choosing an excursion and then clearing it through the Excursions menu
 * entry. excursions opens the tab activity from the map's menu and returns its tab tagged
 * "locality". The test calls it twice, because choosing an excursion leaves the list for the map.
 * The chosen excursion is read back through host.app().getChosenExcursion().
 */
package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.TabActivity;

import com.Melrario.activity.ExcursionsTabActivity;
import com.Melrario.activity.MapMainActivity;
import com.Melrario.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The excursion list: choose the locality's excursion, then clear it after a confirmation. */
@RunWith(RobolectricTestRunner.class)
public class ExcursionsTest {
    static Activity excursions(Host host) throws Exception {
        Screens.click(MenuTest.menu(host), "Excursions");
        return host.tab((TabActivity) Screens.until(host, ExcursionsTabActivity.class), "locality");
    }

    @Test
    public void chooseAnExcursionThenClearIt() throws Exception {
        Host host = new Host(true);
        host.startWithContent();
        LocalitiesTest.chooseSampleton(host);
        Activity list = excursions(host);
        // The excursion's row shows a picture, found with the row helpers of AddonsTest.
        assertNotNull(AddonsTest.picture(AddonsTest.row(list, "Old town walk")));
        Screens.click(list, "Old town walk");
        assertEquals(MapMainActivity.class, Screens.until(host, MapMainActivity.class).getClass());
        assertNotNull(host.app().getChosenExcursion());

        list = excursions(host);
        Screens.click(list, host.app().getString(R.string.clear_chosen_excursion));
        host.settle();
        // Clearing asks for confirmation first; only after pressOk confirms it does the map return
        // with the excursion cleared to null.
        host.pressOk();
        assertEquals(MapMainActivity.class, Screens.until(host, MapMainActivity.class).getClass());
        assertNull(host.app().getChosenExcursion());
    }
}
