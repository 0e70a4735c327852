/*
 * Checks under Robolectric that AllGoodVpnService builds a tun descriptor on a worker thread once
 * it is started. It also checks that a second start command with ACTION_DISCONNECT ends that
 * thread and closes the descriptor.
 */
package com.obralia.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AllGoodVpnServiceTest {

    @Test
    public void startEstablishesTunAndDisconnectClosesIt() throws Exception {
        ServiceController<AllGoodVpnService> service =
                Robolectric.buildService(AllGoodVpnService.class).create().startCommand(0, 1);
        // The test keeps the Thread object itself, so it can join that thread after disconnect
        // whatever the field holds by then.
        Thread worker = ReflectionHelpers.getField(service.get(), "mThread");
        ParcelFileDescriptor tun = null;
        // The tun is set up on the worker thread, so the field is polled every 50 ms, 100 times,
        // about 5 seconds at most.
        for (int i = 0; i < 100 && tun == null; i++) {
            Thread.sleep(50);
            tun = ReflectionHelpers.getField(service.get(), "mInterface");
        }
        assertNotNull(tun);
        assertTrue(worker.isAlive());

        // Disconnect arrives as another start command, with start id 2, on the same service
        // instance.
        service.withIntent(new Intent("ACTION_DISCONNECT")).startCommand(0, 2);
        worker.join(5000);
        assertFalse(worker.isAlive());
        // The test checks the descriptor it already holds, so it proves that the very one handed
        // out was closed.
        assertFalse(tun.getFileDescriptor().valid());
    }
}
