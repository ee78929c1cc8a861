/*
 * Relies on startWithContent, which returns the packet's DataService, to have run the update
 * check. Then it checks that the update question was shown, that the bound service reports its
 * data loaded, and that exactly one packet, "sample", is registered with the browser's data
 * binder.
 */
package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.Melrario.activity.UpdatesAvailableActivity;
import com.Melrario.dao.Packet;
import com.Melrario.guidespackage.DataService;
import com.Melrario.host.Host;
import com.Melrario.service.IPackageDataService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update check finds the packet's content on the server, asks, downloads and registers it. */
@RunWith(RobolectricTestRunner.class)
public class PacketUpdateTest {
    @Test
    public void approvedUpdateDownloadsAndRegistersThePacket() throws Exception {
        Host host = new Host(false);
        DataService packet = host.startWithContent();

        assertTrue(host.shown(UpdatesAvailableActivity.class));
        // The binder from onBind is wrapped by the AIDL stub, so the call is made as a client of
        // the service would make it.
        assertTrue(IPackageDataService.Stub.asInterface(packet.onBind(new Intent())).isDataLoaded());
        List<Packet> registered = host.app().getBrowserServiceConnector().getDataBinder().getRegisteredPackets();
        assertEquals(1, registered.size());
        assertEquals("sample", registered.get(0).getPacketPackage());
    }
}
