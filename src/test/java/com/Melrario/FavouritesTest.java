package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.ListView;

import com.Melrario.activity.ExcursionsTabActivity;
import com.Melrario.activity.MapMainActivity;
import com.Melrario.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Favourites: the chosen POIs, cleared all after a confirmation. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    @Test
    public void clearAllAsksThenEmptiesTheFavourites() throws Exception {
        Host host = new Host(true);
        Activity pois = PoisTest.pois(host);
        Screens.click(pois, "Sights");
        host.settle();
        Screens.click(pois, "Town hall");
        Screens.click(Screens.until(host, MapMainActivity.class), "List");
        Activity favourites = host.tab((TabActivity) Screens.until(host, ExcursionsTabActivity.class), "locality");
        assertNotNull(Screens.find(favourites.getWindow().getDecorView(), "Town hall"));

        Screens.click(favourites, host.app().getString(R.string.clear_all));
        host.settle();
        host.pressOk();
        host.settle(4000);
        assertEquals(0, ((ListView) favourites.findViewById(android.R.id.list)).getCount());
        assertNull(Screens.find(favourites.getWindow().getDecorView(), "Town hall"));
    }
}
