/*
 * Checks which assets each screen's web view may load by calling its
 * `WebViewClient.shouldInterceptRequest` directly with hand-built GET requests. The entry screen
 * and the game screen each serve their own page and scripts and answer 403 for the other's page.
 * The shared archive-record module is served as JavaScript to both. `launch` is reused by the
 * other test classes to open the entry screen the way the launcher does.
 */
package com.syleren.a2.watersort.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.syleren.a2.stubs.Page;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntryScreenTest {
    static WebResourceRequest get(String url) {
        // A main-frame GET with no redirect, no gesture and no headers; only the URL changes
        // between requests.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static SiyiEntryActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the package's launcher intent, so the activity receives the same intent a
        // home-screen tap would send.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(SiyiEntryActivity.class, launcher).setup().get();
    }

    @Test public void launcherServesItsEntryPageOnly() throws Exception {
        Page page = new Page(launch());
        // The entry screen must have loaded its own index page during setup.
        assertEquals("https://appassets.androidplatform.net/entry/index.html", shadowOf(page.web).getLastLoadedUrl());
        var client = shadowOf(page.web).getWebViewClient();
        WebResourceResponse entry = client.shouldInterceptRequest(page.web, get("https://appassets.androidplatform.net/entry/index.html"));
        assertEquals(200, entry.getStatusCode());
        assertEquals("text/html", entry.getMimeType());
        // The page is served with a Content-Security-Policy header, and its body starts with a
        // markup character.
        assertNotNull(entry.getResponseHeaders().get("Content-Security-Policy"));
        assertEquals('<', entry.getData().read());
        // The game's page is refused from the entry screen with 403, not just left unserved.
        assertEquals(403, client.shouldInterceptRequest(page.web, get("https://appassets.androidplatform.net/game/water-sort/device.html")).getStatusCode());
        assertEquals("text/javascript", client.shouldInterceptRequest(page.web, get("https://appassets.androidplatform.net/entry/entry.js")).getMimeType());
        assertEquals("text/javascript", client.shouldInterceptRequest(page.web, get("https://appassets.androidplatform.net/game/water-sort/archive-record.mjs")).getMimeType());
    }

    @Test public void gameScreenServesItsPageAndScript() {
        Page game = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        String url = shadowOf(game.web).getLastLoadedUrl();
        // The game page URL must carry a query string, so the same URL is requested back below
        // instead of a bare path.
        assertTrue(url.startsWith("https://appassets.androidplatform.net/game/water-sort/device.html?"));
        var client = shadowOf(game.web).getWebViewClient();
        assertEquals("text/html", client.shouldInterceptRequest(game.web, get(url)).getMimeType());
        assertEquals("text/javascript", client.shouldInterceptRequest(game.web, get("https://appassets.androidplatform.net/game/water-sort/device.js")).getMimeType());
        assertEquals("text/javascript", client.shouldInterceptRequest(game.web, get("https://appassets.androidplatform.net/game/water-sort/archive-record.mjs")).getMimeType());
        // The reverse of the entry test: the entry page is forbidden from the game screen.
        assertEquals(403, client.shouldInterceptRequest(game.web, get("https://appassets.androidplatform.net/entry/index.html")).getStatusCode());
    }
}
