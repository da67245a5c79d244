/*
 * Tests the app's WebView client. Files in the files dir override bundled assets for several URL
 * forms, with MIME types taken from the extension, while paths outside it and the bare root fall
 * through. The splash page reloads once by name when a hot-updated index.html exists.
 * Page-finished hooks inject the updater, TV and content-reset scripts in a fixed order. Requests
 * go straight to shouldInterceptRequest, and page hooks run on a WebView that records scripts
 * instead of running them.
 */
package com.alvofen.daohang;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebContentTest {
    MainActivity activity;
    WebView webView;
    LocalAssetWebViewClient client;
    final List<String> scripts = new ArrayList<>();
    final List<ValueCallback<String>> callbacks = new ArrayList<>();

    void start() {
        activity = StartTest.start().get();
        webView = activity.getBridge().getWebView();
        client = (LocalAssetWebViewClient) shadowOf(webView).getWebViewClient();
    }

    File filesDir() {
        // The application's files dir is the one the activity uses, and it is reachable before
        // start, so markers can be written first.
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    void write(String path, String text) throws Exception {
        Files.write(new File(filesDir(), path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    WebResourceResponse get(String url) {
        // A minimal main-frame GET with no headers; a null result means the client passed the
        // request on.
        return client.shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    static String body(WebResourceResponse response) throws Exception {
        // Reads the whole response stream as UTF-8.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void hotUpdatedFilesAreServedFromTheFilesDirWithTheirMimeType() throws Exception {
        start();
        write("app.js", "hot");
        // Five forms of the same path, over several schemes, the asset URL and a query string,
        // must all map to filesDir/app.js.
        for (String url : new String[] {"https://localhost/app.js", "http://localhost/app.js",
                "capacitor://localhost/app.js", "file:///android_asset/app.js", "https://localhost/app.js?v=2"}) {
            WebResourceResponse response = get(url);
            assertEquals(url, "text/javascript", response.getMimeType());
            assertEquals(url, "hot", body(response));
        }
        // The expected MIME type for each extension.
        String[][] types = {{"html", "text/html"}, {"css", "text/css"}, {"json", "application/json"},
                {"png", "image/png"}, {"jpg", "image/jpeg"}, {"svg", "image/svg+xml"}};
        for (String[] type : types) {
            write("f." + type[0], "x");
            assertEquals(type[1], get("https://localhost/f." + type[0]).getMimeType());
        }
    }

    @Test
    public void outsidePathsMissingFilesAndTheBareRootGoToCapacitor() throws Exception {
        start();
        // A file one level above filesDir; a ../ request must not expose it, either by returning
        // null or by serving something else.
        Files.write(new File(filesDir().getParentFile(), "secret.html").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        WebResourceResponse outside = get("https://localhost/../secret.html");
        assertTrue(outside == null || !body(outside).equals("secret"));
        // With no hot copy, index.html comes from the bundled assets.
        assertTrue(body(get("https://localhost/index.html")).contains("<title>daohang</title>"));
        write("index.html", "hot");
        // Even with a hot index.html present, the bare root is still answered from the bundle.
        assertTrue(body(get("https://localhost/")).contains("<title>daohang</title>"));
    }

    @Test
    public void startPageIsReloadedOnceByNameWhenAHotUpdatedCopyIsThere() throws Exception {
        start();
        // With no hot copy yet, the splash start must not reload anything.
        client.onPageStarted(webView, "https://localhost", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        write("index.html", "hot");
        // With a hot copy, starting the splash reloads /index.html once, and that URL is served
        // from the hot copy.
        client.onPageStarted(webView, "https://localhost/", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("hot", body(get(shadowOf(webView).getLastLoadedUrl())));

        webView.loadUrl("https://localhost/page.html");
        // After the one reload, a further splash start leaves the last loaded page unchanged.
        client.onPageStarted(webView, "https://localhost/index.html", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://localhost/page.html", shadowOf(webView).getLastLoadedUrl());
    }

    /** Runs a page hook on a WebView that records the scripts it is given. */
    void finishPage() {
        // An anonymous subclass records each script and its callback in order instead of
        // evaluating them.
        client.onPageFinished(new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                scripts.add(script);
                callbacks.add(callback);
            }
        }, "https://localhost/");
    }

    @Test
    public void pendingResetClearsLocalStorageAndOkClearsFlagPrefAndMarker() throws Exception {
        // The marker is written before start because onCreate reads it.
        write("__cihang_reset_content_manifest", "");
        start();
        finishPage();
        assertEquals(2, scripts.size());
        assertTrue(scripts.get(0).contains("contentupdaterready"));
        // The updater bootstrap comes first and the reset script second; no TV script runs on a
        // phone configuration.
        assertTrue(scripts.get(1).contains("'content_manifest'") && scripts.get(1).contains("'update_resume_'"));
        ValueCallback<String> callback = callbacks.get(1);
        assertTrue(callback instanceof ResetMarkerCallback);

        // evaluateJavascript hands back JSON, so the string ok arrives quoted; any other value
        // must leave the reset pending.
        callback.onReceiveValue("\"failed\"");
        assertTrue(activity.needClearContentManifest);
        callback.onReceiveValue("\"ok\"");
        assertFalse(activity.needClearContentManifest);
        assertFalse(new File(filesDir(), "__cihang_reset_content_manifest").exists());
        // The pref is read with default true, so false proves it was written as false and not
        // merely absent.
        assertFalse(activity.getSharedPreferences("cihang_app_state", Context.MODE_PRIVATE)
                .getBoolean("need_clear_content_manifest", true));
    }

    @Test
    @Config(qualifiers = "television")
    public void onATvWithTheResetPrefTheTvAndResetScriptsRun() {
        // The pref alone, without a marker file, must make a reset pending.
        RuntimeEnvironment.getApplication().getSharedPreferences("cihang_app_state", Context.MODE_PRIVATE)
                .edit().putBoolean("need_clear_content_manifest", true).commit();
        start();
        finishPage();
        // On a TV, three scripts run: the TV bootstrap first, and the reset script last with its
        // callback.
        assertEquals(3, scripts.size());
        assertTrue(scripts.get(0).contains("isTV"));
        assertTrue(callbacks.get(2) instanceof ResetMarkerCallback);
    }

    @Test
    public void withNoResetPendingOnlyTheUpdaterBootstrapRuns() {
        start();
        finishPage();
        assertEquals(1, scripts.size());
        // The updater bootstrap is evaluated without a callback.
        assertNull(callbacks.get(0));
    }
}
