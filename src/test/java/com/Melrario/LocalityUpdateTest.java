package com.Melrario;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;

import com.Melrario.activity.ExcursionsTabActivity;
import com.Melrario.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The locality page's update button. A class of its own: the update check it starts may leave a
 * question open in the app's static state, which another test in the same JVM would inherit.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalityUpdateTest {
    @Test
    public void updateButtonRunsTheUpdateCheckWithItsSpinner() throws Exception {
        Host host = new Host(true);
        host.startWithContent();
        if (!(host.top() instanceof ExcursionsTabActivity))
            Screens.click(MenuTest.menu(host), host.app().getString(R.string.locality));
        Activity localities = host.tab((TabActivity) Screens.until(host, ExcursionsTabActivity.class), "locality");
        View spinner = localities.findViewById(android.R.id.progress);
        localities.findViewById(android.R.id.button1).performClick();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // The check asks the server for the packet's version; its end hides the spinner.
        for (long end = System.currentTimeMillis() + 30000; spinner.getVisibility() == View.VISIBLE
                && System.currentTimeMillis() < end; )
            host.settle(500);
        assertEquals(View.GONE, spinner.getVisibility());
    }
}
