/*
 * Connects a WebView page to VPN control, state updates and token storage. A JS startTunnel call
 * keeps the config string and asks the OS for VPN permission if needed. It then starts
 * XrayVpnService with a connect action, either at once or from onActivityResult, which the hosting
 * activity must forward. A receiver registered in the constructor passes state broadcasts to
 * window.onVpnStateChanged. Egress IP lookups go through a local SOCKS proxy, and a login code and
 * a session token are kept for the page to read back.
 */
package com.obralia.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class AndroidVpnBridge {
    private static final String TAG = "AllGoodJsBridge";
    private final Activity activity;
    private final WebView webView;
    public static final int VPN_REQUEST_CODE = 3874;
    /**
     * Holds the config across the asynchronous permission dialog so onActivityResult can launch
     * with it; each startTunnel call overwrites it.
     */
    private String pendingVlessKey = null;
    /**
     * Set by the host through setPendingLoginCode and handed to the page once by
     * getPendingLoginCode.
     */
    private String pendingLoginCode = null;

    public AndroidVpnBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        registerStateReceiver();
    }

    public void setPendingLoginCode(String code) {
        this.pendingLoginCode = code;
    }

    private void registerStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(XrayVpnService.BROADCAST_STATE_CHANGE);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || !XrayVpnService.BROADCAST_STATE_CHANGE.equals(intent.getAction())) {
                    return;
                }
                String state = intent.getStringExtra("state");
                String ip = intent.getStringExtra("ip");
                notifyJsState(state, ip);
            }
        };

        try {
            // RECEIVER_NOT_EXPORTED is available from API 33 and keeps other apps from delivering
            // this action; older versions use the two-argument overload.
            if (Build.VERSION.SDK_INT >= 33) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
        } catch (Exception e) {
            // Failure is only logged, and the page then receives no state updates.
            Log.w(TAG, "Error registering receiver: " + e.getMessage());
        }
    }

    private void notifyJsState(String state, String details) {
        // evaluateJavascript has to be called on the UI thread.
        activity.runOnUiThread(() -> {
            if (webView != null) {
                String safeState = state != null ? state : "DISCONNECTED";
                // Backslashes are escaped before quotes so the added escapes are not doubled; it's
                // becomes it\'s inside the single-quoted JS literal.
                safeState = safeState.replace("\\", "\\\\").replace("'", "\\'");
                String safeDetails = details != null ? details : "";
                // Line breaks are flattened because a raw newline would end the single-quoted
                // string in the script.
                safeDetails = safeDetails.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ").replace("\r", "");
                // The window.onVpnStateChanged guard skips the call when the page has not defined
                // the handler.
                String script = String.format("window.onVpnStateChanged && window.onVpnStateChanged('%s', '%s');", safeState, safeDetails);
                webView.evaluateJavascript(script, null);
            }
        });
    }

    @JavascriptInterface
    public void startTunnel(String vlessString) {
        String nodeId = extractNodeId(vlessString);
        Log.i("AllGood", "[AllGood] Bridge selected node: " + nodeId);
        Log.i(TAG, "JS requested startTunnel for node: " + nodeId);
        this.pendingVlessKey = vlessString;

        // JavascriptInterface calls run off the UI thread, so the permission check and activity
        // launch are posted to it.
        activity.runOnUiThread(() -> {
            Intent prepareIntent = VpnService.prepare(activity);
            if (prepareIntent != null) {
                // Request OS permission
                activity.startActivityForResult(prepareIntent, VPN_REQUEST_CODE);
            } else {
                // Permission already granted
                launchVpnService(vlessString);
            }
        });
    }

    public static String extractNodeId(String vlessUrl) {
        if (vlessUrl == null || vlessUrl.trim().isEmpty()) {
            return "unknown";
        }
        try {
            Uri uri = Uri.parse(vlessUrl);
            
            String qNodeId = uri.getQueryParameter("nodeId");
            if (qNodeId != null && !qNodeId.trim().isEmpty()) {
                return qNodeId.trim();
            }
            
            String host = uri.getHost();
            if ("203.0.113.10".equals(host)) return "stockholm";
            if ("203.0.113.20".equals(host)) return "germany";
            if ("203.0.113.30".equals(host)) return "netherlands";
            
            String fragment = uri.getFragment();
            if (fragment != null && !fragment.trim().isEmpty()) {
                return fragment.trim();
            }
            return host != null ? host : "unknown";
        } catch (Exception e) {
            return "unknown";
        }
    }

    @JavascriptInterface
    public String getTunnelEgressIp() {
        // Skips the network request when the core is not running; empty string also covers non-200
        // replies and any error.
        if (!XrayJniBridge.getInstance().isRunning()) {
            return "";
        }
        try {
            // Query the public IP through the local SOCKS proxy
            Proxy socksProxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 10808));
            URL url = new URL("http://api.ipify.org?format=json");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection(socksProxy);
            // Each timeout is 3.5 s, so this blocking JS call can take about 7 s in the worst
            // case.
            conn.setConnectTimeout(3500);
            conn.setReadTimeout(3500);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() == 200) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    // Returns the raw JSON body with lines joined, leaving parsing to the page.
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getTunnelEgressIp check via SOCKS proxy: " + e.getMessage());
        }
        return "";
    }

    /**
     * Requests with other codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VPN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                launchVpnService(pendingVlessKey);
            } else {
                Log.w(TAG, "User rejected VPN permission dialog");
                // A refused dialog is reported to the page as DISCONNECTED with empty details.
                notifyJsState("DISCONNECTED", null);
            }
        }
    }

    private void launchVpnService(String vlessString) {
        Intent vpnServiceIntent = new Intent(activity, XrayVpnService.class);
        vpnServiceIntent.setAction(XrayVpnService.ACTION_CONNECT);
        vpnServiceIntent.putExtra(XrayVpnService.EXTRA_CONFIG, vlessString);
        activity.startService(vpnServiceIntent);
    }

    @JavascriptInterface
    public void stopTunnel() {
        Log.i(TAG, "JS requested stopTunnel");
        activity.runOnUiThread(() -> {
            Intent vpnServiceIntent = new Intent(activity, XrayVpnService.class);
            vpnServiceIntent.setAction(XrayVpnService.ACTION_DISCONNECT);
            activity.startService(vpnServiceIntent);
        });
    }

    @JavascriptInterface
    public boolean isTunnelRunning() {
        // Running state comes from the XrayJniBridge singleton, not from the service.
        return XrayJniBridge.getInstance().isRunning();
    }

    @JavascriptInterface
    public String getPendingLoginCode() {
        // Read-and-clear, so a code is returned at most once; an empty string means none is
        // pending.
        String code = pendingLoginCode;
        pendingLoginCode = null;
        return code != null ? code : "";
    }

    @JavascriptInterface
    public void saveSecureToken(String token) {
        // Null tokens are ignored, and others are trimmed before storing.
        if (token == null) return;
        try {
            android.content.SharedPreferences prefs = activity.getSharedPreferences("soul_goodman_secure_prefs", Context.MODE_PRIVATE);
            prefs.edit().putString("app_token", token.trim()).apply();
            Log.i(TAG, "Secure app session token stored safely in Android private storage");
        } catch (Exception e) {
            Log.e(TAG, "Failed to save secure token: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public String getSavedSecureToken() {
        try {
            android.content.SharedPreferences prefs = activity.getSharedPreferences("soul_goodman_secure_prefs", Context.MODE_PRIVATE);
            // Returns an empty string both when nothing is stored and on error.
            return prefs.getString("app_token", "");
        } catch (Exception e) {
            Log.e(TAG, "Failed to retrieve secure token: " + e.getMessage());
            return "";
        }
    }

    @JavascriptInterface
    public void clearSecureToken() {
        try {
            android.content.SharedPreferences prefs = activity.getSharedPreferences("soul_goodman_secure_prefs", Context.MODE_PRIVATE);
            // apply writes to disk asynchronously, so the removal may not be persisted when this
            // returns.
            prefs.edit().remove("app_token").apply();
            Log.i(TAG, "Secure app session token cleared from Android private storage");
        } catch (Exception e) {
            Log.e(TAG, "Failed to clear secure token: " + e.getMessage());
        }
    }
}
