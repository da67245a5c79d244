/*
 * Robolectric tests for the APK jobs. Installs run through the Capacitor plugin and through the
 * page's APKInstallerNative interface, and a missing unknown-sources permission opens settings and
 * is resumed on return. Sharing goes through a chooser, and resumable downloads run against a
 * local HTTP server. Each test starts the activity with StartTest.start and writes a 3-byte
 * app.apk into its files dir, which the download tests replace before downloading.
 */
package com.alvofen.daohang;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApkJobsTest {
    /**
     * The MIME type the install intent must carry and the fake installer app accepts.
     */
    static final String APK_TYPE = "application/vnd.android.package-archive";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    MainActivity.APKInstallerInterface page;
    File apk;

    @Before
    public void start() throws Exception {
        controller = StartTest.start();
        activity = controller.get();
        // The same interface object the page calls, taken from the WebView's registered
        // interfaces.
        page = (MainActivity.APKInstallerInterface) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("APKInstallerNative");
        apk = new File(activity.getFilesDir(), "app.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // pendingApkPath is static and survives between tests, so it is reset here.
        MainActivity.pendingApkPath = null;
    }

    void grantInstalls(boolean granted) {
        // Sets what canRequestPackageInstalls answers, which onResume consults and the install
        // paths are expected to honour.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(granted);
    }

    void addInstallerApp() throws Exception {
        // Registers an activity answering ACTION_VIEW for the APK type, so an installer can be
        // resolved; without it the no-installer path is taken.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "Installer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(APK_TYPE);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(installer, filter);
    }

    /** Calls APKInstaller.install({uri}) as the page does, through Capacitor's bridge, and returns its answer. */
    String callPlugin(String uri) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        // Remembered so the loop below can tell when the bridge has evaluated a new script, which
        // carries the answer.
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                new JSONObject().put("type", "message").put("callbackId", uri).put("pluginId", "APKInstaller")
                        .put("methodName", "install").put("options", new JSONObject().put("uri", uri)).toString());
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper each time so posted
        // work runs; it stops once the last evaluated script is a different object. The uri
        // doubles as callbackId, tying each answer to its call.
        for (int i = 0; i < 500 && shadowOf(webView).getLastEvaluatedJavascript() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    void assertSettingsPageOpened() {
        // The next started activity must be the unknown-sources settings page for this package.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.alvofen.daohang"), settings.getData());
    }

    @Test
    public void pluginInstallOpensTheInstallerAndResolves() throws Exception {
        grantInstalls(true);
        addInstallerApp();
        // With permission and an installer present, a content URI must resolve with success and
        // start an ACTION_VIEW of the APK type.
        String answer = callPlugin("content://com.alvofen.daohang.fileprovider/files/app.apk");
        assertTrue(answer, answer.contains("\"success\":true") && answer.contains("已打开安装器"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_TYPE, install.getType());
    }

    @Test
    public void pluginInstallRejectsEmptyUriMissingPermissionAndNoInstaller() throws Exception {
        // Three rejections in order: an empty uri, then a missing permission, which also opens
        // settings, then no installer app registered, where nothing is started.
        assertTrue(callPlugin("").contains("URI 不能为空"));
        grantInstalls(false);
        assertTrue(callPlugin("content://x/app.apk").contains("需要开启'安装未知应用'权限"));
        assertSettingsPageOpened();
        grantInstalls(true);
        assertTrue(callPlugin("content://x/other.apk").contains("没有找到可以安装 APK 的应用"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageInstallSendsTheFileThroughTheFileProvider() throws Exception {
        grantInstalls(true);
        addInstallerApp();
        page.install("file://" + apk.getAbsolutePath());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.alvofen.daohang.fileprovider/files/app.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNull(MainActivity.pendingApkPath);

        // A file that does not exist starts nothing.
        page.install("file://" + activity.getFilesDir() + "/missing.apk");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageInstallWithoutPermissionGoesOnWhenTheUserComesBack() throws Exception {
        grantInstalls(false);
        addInstallerApp();
        page.install("file://" + apk.getAbsolutePath());
        assertSettingsPageOpened();
        // Without permission, the settings page opens and the absolute path is parked in
        // pendingApkPath.
        assertEquals(apk.getAbsolutePath(), MainActivity.pendingApkPath);

        grantInstalls(true);
        // After the grant, a pause and resume lets onResume pick up the parked path, start the
        // installer and clear the path.
        controller.pause().resume();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(MainActivity.pendingApkPath);
    }

    @Test
    public void pageShareOffersTheApkInAChooser() {
        // Sharing must wrap an ACTION_SEND of the provider URI, with the app name in the subject
        // and text, in a chooser.
        page.share("file://" + apk.getAbsolutePath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.alvofen.daohang.fileprovider/files/app.apk",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("慈航", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("慈航"));
    }

    // Downloads, from a server on 127.0.0.1: /resume honours Range, /full always answers 200.
    static final byte[] BODY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    /**
     * The Range header of each request in arrival order, null when none was sent.
     */
    final List<String> ranges = new ArrayList<>();
    HttpServer server;

    String serve(String path) throws Exception {
        // Port 0 binds any free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // On /resume the digits of the Range header give the start offset: bytes=6- becomes 6,
            // and the reply is 206 with the last 10 bytes. /full, or a request without Range, gets
            // 200 with all 16 bytes.
            int from = range != null && exchange.getRequestURI().getPath().equals("/resume")
                    ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, BODY.length - from);
            exchange.getResponseBody().write(BODY, from, BODY.length - from);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    void download(String url) throws Exception {
        // Uses the page's entry point, then polls the flag for up to about 5 s; it must end
        // cleared.
        page.download(url, "app.apk", 7, "Label");
        for (int i = 0; i < 500 && activity.downloading; i++) Thread.sleep(10);
        assertTrue(!activity.downloading);
    }

    @Test
    public void downloadResumesFromThePartialFileAndWritesTheMeta() throws Exception {
        // The partial file equals the first 6 bytes of BODY, so appending the rest must reproduce
        // BODY exactly.
        Files.write(apk.toPath(), "012345".getBytes(StandardCharsets.UTF_8));
        download(serve("/resume"));
        assertEquals("bytes=6-", ranges.get(0));
        assertArrayEquals(BODY, Files.readAllBytes(apk.toPath()));
        JSONObject meta = new JSONObject(new String(Files.readAllBytes(
                new File(activity.getFilesDir(), "app.apk.meta.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("app.apk", meta.getString("apkName"));
        assertEquals(7, meta.getInt("notificationId"));
        assertEquals("Label", meta.getString("label"));
        // size is the full 16 bytes, not the 10 just downloaded.
        assertEquals(BODY.length, meta.getLong("size"));
    }

    @Test
    public void downloadRewritesOn200SkipsWhileBusyAndClearsTheFlagOnFailure() throws Exception {
        // Six unrelated bytes; a 200 reply must replace them rather than append, leaving exactly
        // BODY.
        Files.write(apk.toPath(), "XXXXXX".getBytes(StandardCharsets.UTF_8));
        String url = serve("/full");
        download(url);
        assertArrayEquals(BODY, Files.readAllBytes(apk.toPath()));

        // With the flag forced on, a second call must be dropped: no new request reaches the
        // server within 200 ms.
        activity.downloading = true;
        page.download(url, "app.apk", 7, "Label");
        Thread.sleep(200);
        assertEquals(1, ranges.size());

        activity.downloading = false;
        File meta = new File(activity.getFilesDir(), "app.apk.meta.json");
        assertTrue(apk.delete() && meta.delete());
        // With the server stopped the connection fails; the flag must still end cleared, and
        // neither the APK nor its meta file may appear.
        server.stop(0);
        download(url);
        assertTrue(!apk.exists() && !meta.exists());
    }
}
