/*
 * Resolves an intent to the activity class that handles it, then builds and sets up that activity
 * through Robolectric. It reads the activity's web view shadow and bridge through helpers on
 * MainActivityTest, and the casts fail unless the handler is a MainActivity.
 */
package com.obralia.network;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Starts the app under Robolectric, as the README says: from its launcher intent, or from the link
 * given as -Dlink=..., and prints what the screen shows. Surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        // An unset property gives an empty string, which selects the launcher intent; any other
        // value is parsed as a URI.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? packageManager.getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // If no activity matches the intent, resolveActivity returns null and this line throws.
        String handler = packageManager.resolveActivity(intent, 0).activityInfo.name;
        // setup() runs create, start and resume, so the page load has been issued before the
        // shadow is read.
        Activity activity = Robolectric.buildActivity(Class.forName(handler).asSubclass(Activity.class), intent)
                .setup().get();

        ShadowWebView page = shadowOf(MainActivityTest.webViewOf((MainActivity) activity));
        // The shadow keeps added interfaces in a private map keyed by name, reachable only by
        // reflection.
        Map<String, Object> interfaces = ReflectionHelpers.getField(page, "javascriptInterfaces");
        System.out.println("Started: " + handler);
        System.out.println("Page loaded: " + page.getLastLoadedUrl());
        System.out.println("JavaScript interface: " + String.join(", ", interfaces.keySet()));
        System.out.println("Pending login code: " + MainActivityTest.bridgeOf((MainActivity) activity).getPendingLoginCode());
    }
}
