/*
 * Drives connect and disconnect as the page would. The bridge asks for VPN consent, the test
 * answers the consent activity, and the start-service intent that follows is delivered to a
 * Robolectric-built XrayVpnService. State changes come back as evaluateJavascript calls.
 * RecordingWebView collects those calls in a static list that pageCallbacks reads and empties. The
 * service controller is built on the first delivery and reused after that, so every later intent
 * reaches the same service instance.
 */
package com.obralia.network;

import static com.obralia.network.MainActivityTest.bridgeOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ipify.IpEchoServer;

/** Connecting and disconnecting as the page does it, through the bridge that MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunnelTest.RecordingWebView.class)
public class TunnelTest {
    /**
     * The host, vpn.example.com, is what the CONNECTED callback reports.
     * connectingAgainClosesTheOldTunnel changes only this host.
     */
    private static final String KEY = "vless://0b4a5e2c-1111-4222-8333-944455556666@vpn.example.com:8443?pbk=key&sid=ab#home";

    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    private final AndroidVpnBridge bridge = bridgeOf(activity);
    private ServiceController<XrayVpnService> service;

    /** The page calls startTunnel; the user grants the VPN permission; the system starts the service. */
    private void startTunnel(String key) {
        bridge.startTunnel(key);
        // Without held consent the bridge starts the system consent activity for a result. The
        // test takes that intent and answers it as the user would.
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        // receiveResult runs the activity's onActivityResult, which MainActivity passes on to the
        // bridge.
        shadowOf(activity).receiveResult(permission, Activity.RESULT_OK, null);
        // Robolectric only records startService calls, so the recorded intent has to be delivered
        // by hand before any service code runs.
        deliverStartedService();
    }

    private void deliverStartedService() {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        // Building a new service on each delivery would give a second instance with its own state.
        // Reusing the controller sends stop and reconnect intents to the one that holds the
        // tunnel.
        service = service == null ? Robolectric.buildService(XrayVpnService.class, intent).create() : service.withIntent(intent);
        service.startCommand(0, 1);
    }

    /** The calls the page's callback got since the last look, in order. */
    private static List<String> pageCallbacks() {
        // Broadcasts and posted work run on the main looper, so it is idled first to let pending
        // state changes reach the page.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            // This strips the fixed guard-and-call prefix and keeps the argument list, for example
            // ('CONNECTED', 'vpn.example.com');.
            calls.add(script.replace("window.onVpnStateChanged && window.onVpnStateChanged", ""));
        }
        // Clearing the list means each call returns only what happened since the previous call.
        RecordingWebView.scripts.clear();
        return calls;
    }

    /** Keeps every script that the page is given, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The list is static because Robolectric creates the shadow instances. It gathers scripts
         * from every WebView.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // The call still goes to ShadowWebView, so getLastEvaluatedJavascript keeps working
            // for the other tests.
            super.evaluateJavascript(script, callback);
        }
    }

    @Test
    public void connectThenDisconnect() throws Exception {
        startTunnel(KEY);
        // CONNECTING is reported first, with an empty second argument, then CONNECTED with the
        // key's host.
        assertEquals(List.of("('CONNECTING', '');", "('CONNECTED', 'vpn.example.com');"), pageCallbacks());
        assertTrue(bridge.isTunnelRunning());

        HttpServer ipService = IpEchoServer.start();
        try {
            assertEquals("{\"ip\":\"127.0.0.1\"}", bridge.getTunnelEgressIp());
        } finally {
            // Stopping in finally frees port 80 even when the assertion fails.
            ipService.stop(0);
        }

        bridge.stopTunnel();
        // stopTunnel also goes out as a start-service intent, so it too has to be delivered to the
        // same service.
        deliverStartedService();
        assertEquals(List.of("('DISCONNECTED', '');"), pageCallbacks());
        assertFalse(bridge.isTunnelRunning());
        // With the tunnel down, the egress lookup gives an empty string.
        assertEquals("", bridge.getTunnelEgressIp());
    }

    @Test
    public void connectingAgainClosesTheOldTunnel() {
        startTunnel(KEY);
        // The private vpnInterface field is read before reconnecting, so the test keeps the first
        // descriptor after the field changes.
        ParcelFileDescriptor oldTunnel = ReflectionHelpers.getField(service.get(), "vpnInterface");
        startTunnel(KEY.replace("vpn.example.com", "vpn2.example.com"));
        assertEquals(List.of("('CONNECTING', '');", "('CONNECTED', 'vpn.example.com');", "('CONNECTING', '');",
                "('CONNECTED', 'vpn2.example.com');"), pageCallbacks());
        // Reconnecting to another host closed the first tun descriptor; the new one stays in use.
        assertFalse(oldTunnel.getFileDescriptor().valid());
        assertTrue(bridge.isTunnelRunning());
    }

    @Test
    public void refusedPermissionStartsNoService() {
        bridge.startTunnel(KEY);
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(permission, Activity.RESULT_CANCELED, null);
        // A refused consent starts no service. The page gets only DISCONNECTED, with no CONNECTING
        // first.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertEquals(List.of("('DISCONNECTED', '');"), pageCallbacks());
    }

    @Test
    public void heldPermissionStartsServiceAtOnce() {
        // A null prepare result means consent is already held. The bridge then skips the consent
        // activity and sends ACTION_CONNECT at once, with the unchanged key as EXTRA_CONFIG.
        ShadowVpnService.setPrepareResult(null);
        bridge.startTunnel(KEY);
        Intent connect = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(XrayVpnService.ACTION_CONNECT, connect.getAction());
        assertEquals(KEY, connect.getStringExtra(XrayVpnService.EXTRA_CONFIG));
    }

    @Test
    public void missingConfigOrHostEndsInError() {
        // An empty key never gets to CONNECTING. The page sees ERROR with VPN_CONFIG_MISSING, then
        // DISCONNECTED.
        startTunnel("");
        assertEquals(List.of("('ERROR', 'VPN_CONFIG_MISSING: No VLESS configuration provided');", "('DISCONNECTED', '');"),
                pageCallbacks());

        // A key with a user but an empty host does send CONNECTING. It then fails with a host
        // error and ends in DISCONNECTED.
        startTunnel("vless://0b4a5e2c@:443?pbk=key");
        assertEquals(List.of("('CONNECTING', '');", "('ERROR', 'VPN_CONFIG_MISSING: Host missing in profile');",
                "('DISCONNECTED', '');"), pageCallbacks());
        assertFalse(bridge.isTunnelRunning());
    }
}
