/*
 * Tests two parts of AndroidVpnBridge. The first is the static extractNodeId, which names the node
 * a vless URL points at. The second is the path by which a state broadcast from XrayVpnService
 * becomes an escaped JavaScript call in MainActivity's page.
 */
package com.obralia.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidVpnBridgeTest {

    @Test
    public void nodeIdComesFromParameterKnownHostFragmentOrHost() {
        // The cases show the precedence. A nodeId parameter wins, trimmed (%20 decodes to a
        // space). Next come fixed names for certain hosts, which beat the fragment. Then comes the
        // fragment, then the host itself.
        assertEquals("oslo-1", AndroidVpnBridge.extractNodeId("vless://u@203.0.113.10:443?nodeId=%20oslo-1%20#home"));
        assertEquals("stockholm", AndroidVpnBridge.extractNodeId("vless://u@203.0.113.10:443#home"));
        assertEquals("germany", AndroidVpnBridge.extractNodeId("vless://u@203.0.113.20:443"));
        assertEquals("netherlands", AndroidVpnBridge.extractNodeId("vless://u@203.0.113.30:443"));
        // A nodeId that is blank after trimming is skipped, so the fragment decides.
        assertEquals("home", AndroidVpnBridge.extractNodeId("vless://u@vpn.example.com:443?nodeId=%20#home"));
        assertEquals("vpn.example.com", AndroidVpnBridge.extractNodeId("vless://u@vpn.example.com:443"));
        // No host, a blank string and null all give unknown rather than throwing.
        assertEquals("unknown", AndroidVpnBridge.extractNodeId("no-host"));
        assertEquals("unknown", AndroidVpnBridge.extractNodeId(" "));
        assertEquals("unknown", AndroidVpnBridge.extractNodeId(null));
    }

    @Test
    public void stateReachesPageCallbackEscaped() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.sendBroadcast(new Intent(XrayVpnService.BROADCAST_STATE_CHANGE)
                .putExtra("state", "it's \\ ok")
                .putExtra("ip", "don't\r\nbreak \\n"));
        // The receiver runs on the main looper, so the looper is idled before anything reaches the
        // page.
        shadowOf(Looper.getMainLooper()).idle();
        // Inside single quotes an apostrophe becomes \' and a backslash becomes \\. The CR LF pair
        // in the ip ends up as one space, so don't CR LF break \n reads don\'t break \\n.
        assertEquals("window.onVpnStateChanged && window.onVpnStateChanged('it\\'s \\\\ ok', 'don\\'t break \\\\n');",
                shadowOf(MainActivityTest.webViewOf(activity)).getLastEvaluatedJavascript());

        // Without extras the state defaults to DISCONNECTED and the ip to an empty string.
        activity.sendBroadcast(new Intent(XrayVpnService.BROADCAST_STATE_CHANGE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onVpnStateChanged && window.onVpnStateChanged('DISCONNECTED', '');",
                shadowOf(MainActivityTest.webViewOf(activity)).getLastEvaluatedJavascript());
    }
}
