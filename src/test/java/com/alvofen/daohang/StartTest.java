/*
 * Starts MainActivity under Robolectric and checks what the start wires into the WebView. That
 * covers the loaded local URL and the mixed-content setting, plus the app's client wrapping
 * Capacitor's, both JavaScript interfaces and the APKInstaller plugin. The other test classes
 * share the start helper, so every test begins from the same activity setup.
 */
package com.alvofen.daohang;

import android.content.pm.PackageInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity under Robolectric, the app's host here, and prints what started: mvn -B test -Dtest=StartTest */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Starts the app as the host does. Capacitor's Bridge checks the host's WebView package; each test has
     * a new files dir, which FileProvider's per-process cache of roots would not see.
     */
    static ActivityController<MainActivity> start() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // A WebView package for the bridge's check to read, set before the activity is built.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void startsTheBridgeWithTheAppsClientInterfacesAndPlugin() {
        MainActivity activity = start().get();
        WebView webView = activity.getBridge().getWebView();
        Object client = shadowOf(webView).getWebViewClient();
        Object installer = shadowOf(webView).getJavascriptInterface("APKInstallerNative");
        Object toolbar = shadowOf(webView).getJavascriptInterface("SelectionToolbarNative");
        Object plugin = activity.getBridge().getPlugin("APKInstaller").getInstance();
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl() + "\nclient: " + client
                + "\nAPKInstallerNative: " + installer + "\nSelectionToolbarNative: " + toolbar + "\nplugin: " + plugin);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertTrue(client instanceof LocalAssetWebViewClient);
        // An identity check: the wrapper must hold the bridge's own client instance.
        assertTrue(((LocalAssetWebViewClient) client).delegate == activity.getBridge().getWebViewClient());
        assertTrue(installer instanceof MainActivity.APKInstallerInterface);
        assertTrue(toolbar instanceof SelectionToolbarBridge);
        assertTrue(plugin instanceof APKInstallerPlugin);
    }
}
