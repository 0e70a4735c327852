/*
 * Tests what MainActivity sets up under Robolectric: the bundled page with JavaScript on, the
 * registered bridge, the hand-over of a login link's code, and the bridge's token store. Its two
 * static helpers are used by the other tests in the package to reach the activity's WebView and
 * bridge.
 */
package com.obralia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This finds the WebView the way MainActivity does, as the first child of the content frame.
     * If a view is added ahead of it, both places break together.
     */
    static WebView webViewOf(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static AndroidVpnBridge bridgeOf(MainActivity activity) {
        // The bridge is taken from the shadow's registry under the page's name, so it is the very
        // object that scripts would call.
        return (AndroidVpnBridge) shadowOf(webViewOf(activity)).getJavascriptInterface("AndroidVpnBridge");
    }

    @Test
    public void startLoadsBundledPageAndRegistersBridge() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = webViewOf(activity);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(true, webView.getSettings().getJavaScriptEnabled());
        assertSame(AndroidVpnBridge.class, bridgeOf(activity).getClass());
    }

    @Test
    public void loginLinkHandsOverCodeOnce() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.obralia.network://login?code=abc123"));
        // Resolving through the package manager checks that the manifest routes the custom-scheme
        // link to MainActivity. Starting MainActivity directly would not show that.
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        AndroidVpnBridge bridge = bridgeOf(activity);
        assertEquals("abc123", bridge.getPendingLoginCode());
        // The first read uses up the code, so a second read gives an empty string.
        assertEquals("", bridge.getPendingLoginCode());
    }

    @Test
    public void secureTokenIsStoredTrimmedAndCleared() {
        AndroidVpnBridge bridge = bridgeOf(Robolectric.setupActivity(MainActivity.class));
        // Surrounding spaces are trimmed on save. After clearing, the token reads as an empty
        // string, not null.
        bridge.saveSecureToken("  t1 ");
        assertEquals("t1", bridge.getSavedSecureToken());
        bridge.clearSecureToken();
        assertEquals("", bridge.getSavedSecureToken());
    }
}
