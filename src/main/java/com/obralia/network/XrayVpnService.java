/*
 * Runs a device-wide VPN driven by start intents. A connect intent carries a VLESS URL, which is
 * checked for a host and turned into a native JSON config through XrayJniBridge. That config
 * drives a tun interface whose file descriptor is handed to the native core. Each outcome is
 * broadcast as a state change, and every failure path ends in stopVpn, which stops the core,
 * closes the descriptor, clears the host and stops the service. A second connect while a tunnel is
 * up replaces that tunnel.
 */
package com.obralia.network;

import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

public class XrayVpnService extends VpnService {
    private static final String TAG = "AllGoodVpnService";
    
    public static final String ACTION_CONNECT = "com.obralia.network.CONNECT";
    public static final String ACTION_DISCONNECT = "com.obralia.network.DISCONNECT";
    public static final String EXTRA_CONFIG = "vpn_config";

    public static final String BROADCAST_STATE_CHANGE = "com.obralia.network.VPN_STATE_CHANGED";

    /**
     * Owns the tun descriptor. It is non-null only between a successful establish and stopVpn, and
     * startVpn checks it to tear down an existing tunnel first.
     */
    private ParcelFileDescriptor vpnInterface = null;
    /**
     * Host of the current VLESS URL, also sent as the detail of the CONNECTED broadcast.
     */
    private String activeServerHost = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android delivers a null intent when it restarts a sticky service, so such a restart does
        // nothing and is not kept sticky.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();

        if (ACTION_DISCONNECT.equals(action)) {
            stopVpn();
            return START_NOT_STICKY;
        } else if (ACTION_CONNECT.equals(action)) {
            String vlessUrl = intent.getStringExtra(EXTRA_CONFIG);
            startVpn(vlessUrl);
            // Only a connect asks to be restarted after the process is killed; that restart
            // arrives with a null intent and is dropped above.
            return START_STICKY;
        }

        // Intents with any other action are ignored.
        return START_NOT_STICKY;
    }

    private void broadcastState(String state, String details) {
        Intent broadcastIntent = new Intent(BROADCAST_STATE_CHANGE);
        broadcastIntent.putExtra("state", state);
        // The detail goes under the key "ip" even when it is an error text or null.
        broadcastIntent.putExtra("ip", details);
        sendBroadcast(broadcastIntent);
    }

    private void startVpn(String vlessUrl) {
        // Receivers see ERROR followed by DISCONNECTED, because stopVpn broadcasts again.
        if (vlessUrl == null || vlessUrl.trim().isEmpty()) {
            Log.e(TAG, "VPN start rejected: vlessUrl is empty or null (VPN_CONFIG_MISSING)");
            broadcastState("ERROR", "VPN_CONFIG_MISSING: No VLESS configuration provided");
            stopVpn();
            return;
        }

        try {
            broadcastState("CONNECTING", null);

            // Parse Host and Port
            Uri uri = Uri.parse(vlessUrl);
            activeServerHost = uri.getHost();
            int serverPort = uri.getPort() > 0 ? uri.getPort() : 443;
            String nodeId = uri.getQueryParameter("nodeId");
            if (nodeId == null || nodeId.trim().isEmpty()) {
                // The node id is only logged here; the query parameter wins and extractNodeId is
                // the fallback.
                nodeId = AndroidVpnBridge.extractNodeId(vlessUrl);
            }
            Log.i("AllGood", "[AllGood] VPN selected node: " + nodeId);
            Log.i("AllGood", "[AllGood] Xray endpoint: " + activeServerHost + ":" + serverPort);

            // The endpoint is logged before this check, so a URL without a host logs as
            // "null:443".
            if (activeServerHost == null || activeServerHost.trim().isEmpty()) {
                Log.e(TAG, "VPN start rejected: host is missing in VLESS URL");
                broadcastState("ERROR", "VPN_CONFIG_MISSING: Host missing in profile");
                stopVpn();
                return;
            }

            // 1. Parse VLESS URL to native Xray JSON config using JNI bridge
            String configJson;
            try {
                // Any exception from the conversion ends the attempt before a tunnel is built,
                // with its message in the ERROR detail.
                configJson = XrayJniBridge.parseVlessToConfigJson(vlessUrl, getFilesDir().getAbsolutePath());
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse VLESS config: " + e.getMessage(), e);
                broadcastState("ERROR", "VPN_CONFIG_MISSING: " + e.getMessage());
                stopVpn();
                return;
            }

            // 2. Establish Android VpnService Tunnel (tun0)
            Builder builder = new Builder();
            builder.setSession("All Good: " + activeServerHost);
            builder.setMtu(1500);
            
            // Assign address, DNS and routes for full device proxying
            builder.addAddress("172.19.0.1", 28);
            builder.addDnsServer("1.1.1.1");
            builder.addDnsServer("8.8.8.8");
            // A zero-length prefix routes all IPv4 traffic into the tunnel.
            builder.addRoute("0.0.0.0", 0);

            try {
                // Prevent our app's traffic from looping back into our tun tunnel
                builder.addDisallowedApplication(getPackageName());
            } catch (Exception appExclErr) {
                // Exclusion failure is only logged and the tunnel is still built.
                Log.w(TAG, "addDisallowedApplication warning: " + appExclErr.getMessage());
            }

            // A tunnel that is already up (e.g. when switching servers) is replaced: its core is
            // stopped before the descriptor it reads from is closed.
            if (vpnInterface != null) {
                XrayJniBridge.getInstance().stopCore();
                try {
                    vpnInterface.close();
                } catch (Exception e) {}
            }

            // establish returns null when the app lacks VPN permission or the interface cannot be
            // created.
            vpnInterface = builder.establish();
            if (vpnInterface == null) {
                Log.e(TAG, "Failed to establish VPN interface (tun0)");
                broadcastState("ERROR", "VPN_PERMISSION_OR_TUN_FAILED");
                stopVpn();
                return;
            }

            int tunFd = vpnInterface.getFd();
            Log.i(TAG, "VPN Interface established: tun0, fd=" + tunFd + " for host=" + activeServerHost);

            // 3. Start native Xray core via JNI wrapper
            boolean nativeStarted = XrayJniBridge.getInstance().startCore(this, configJson, tunFd);
            if (nativeStarted) {
                Log.i(TAG, "AllGood Native VLESS Reality tunnel fully ACTIVE on " + activeServerHost);
                broadcastState("CONNECTED", activeServerHost);
            } else {
                // The core's own error text is broadcast when available, else XRAY_START_FAILED.
                String error = XrayJniBridge.getInstance().getLastErrorMessage();
                Log.e(TAG, "[DIAGNOSTIC] Failed to start native Xray core via JNI. Reason: " + error);
                broadcastState("ERROR", error != null ? error : "XRAY_START_FAILED");
                stopVpn();
            }

        } catch (Exception e) {
            Log.e(TAG, "[DIAGNOSTIC] Exception starting VPN Service: " + e.getMessage(), e);
            broadcastState("ERROR", "VPN_CONNECTIVITY_FAILED: " + e.getMessage());
            stopVpn();
        }
    }

    private void stopVpn() {
        // The core is stopped before its descriptor is closed, and this runs even when no core was
        // started.
        XrayJniBridge.getInstance().stopCore();
        XrayCoreManager.getInstance().stopXray(); // Keep core manager synced

        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (Exception e) {}
            vpnInterface = null;
        }
        activeServerHost = null;
        broadcastState("DISCONNECTED", null);
        stopSelf();
        Log.i(TAG, "AllGood VPN Service stopped");
    }

    @Override
    public void onDestroy() {
        // Teardown runs on destroy so the core and descriptor are released however the service
        // ends.
        stopVpn();
        super.onDestroy();
    }
}
