/*
 * Shows the app's bundled page in a WebView with JavaScript on, and registers an AndroidVpnBridge
 * that page scripts reach under the name AndroidVpnBridge. A login code from a link in the app's
 * own scheme goes to the bridge, and every activity result is passed on to that same bridge.
 */
package com.obralia.network;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

public class MainActivity extends Activity {
    private AndroidVpnBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The layout's only view is the WebView.
        WebView webView = (WebView) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new AndroidVpnBridge(this, webView);
        // The tests look the bridge up under this exact name, so renaming it here breaks them.
        webView.addJavascriptInterface(bridge, "AndroidVpnBridge");

        Uri link = getIntent().getData();
        // A launcher start carries no data, and a link in another scheme is ignored. The code
        // reaches the bridge before the page loads; the bridge hands it out once, then gives
        // empty.
        if (link != null && getString(R.string.custom_url_scheme).equals(link.getScheme())) {
            bridge.setPendingLoginCode(link.getQueryParameter("code"));
        }
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This is how the answer to the VPN consent activity reaches the bridge. It relies on
        // onCreate having set the bridge.
        bridge.onActivityResult(requestCode, resultCode, data);
    }
}
