/*
 * Hosts the Capacitor WebView and adds native helpers around it. These cover installing, sharing
 * and resumably downloading APK files from the page, and reloading the splash page when a
 * hot-updated index.html is in filesDir. They also inject bootstrap and content-reset scripts into
 * the page and colour the WebView, system bars and selection popups by theme. The rest pad the
 * WebView's parent by the system-bar insets and keep the screen on for a while after use.
 * Lifecycle callbacks post most steps to mainHandler. The static helpers take the activity as an
 * argument, and the splash, reset, download and pendingApkPath fields carry state between calls.
 */
package com.alvofen.daohang;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** 主界面：Capacitor BridgeActivity，承载 WebView 及其原生辅助功能 */
public class MainActivity extends BridgeActivity {
    private static final String TAG = "MainActivity";
    /** 触摸后保持屏幕常亮的时长 */
    static final long KEEP_SCREEN_ON_MS = 5 * 60 * 1000L;
    /** 选区弹窗/浮动工具栏遍历的最大深度 */
    static final int MAX_VIEW_DEPTH = 12;

    /**
     * Absolute path of an APK whose install waits on the unknown-sources permission; it is static
     * so it survives while the user is in the settings page, and onResume continues the install
     * while it is non-null.
     */
    public static String pendingApkPath;
    /**
     * True while a download is under way; volatile because it is read and written from the
     * JavaScript interface thread and from other threads.
     */
    public volatile boolean downloading;
    /**
     * Set in onCreate when the page's stored content manifest must be cleared;
     * injectClearContentManifest does nothing while it is false.
     */
    public boolean needClearContentManifest;
    public boolean webViewReady;
    /**
     * The live selection action mode, or null once it has finished.
     */
    public ActionMode actionMode;
    /**
     * Main-looper handler through which deferred UI steps are posted, so removeCallbacks can
     * cancel pending ones.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so scheduleColorRefresh and onActionModeFinished can find and remove
     * the pending copy.
     */
    public final Runnable colorRefreshRunnable = new MainActivityTask(this, 1);
    /**
     * Posted with a delay by keepScreenAwake; sharing one instance lets each call cancel the
     * previous timer.
     */
    private final Runnable screenOffRunnable = new MainActivityTask(this, 2);
    /** 当前页面是否为启动页（Splash），以及启动页是否已按热更新副本重载 */
    boolean splashShowing = true;
    boolean splashReloaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the Capacitor bridge;
        // registered later, APKInstaller would not be known to it.
        registerPlugin(APKInstallerPlugin.class);
        super.onCreate(savedInstanceState);
        // A reset is pending if either the preference flag or the marker file in filesDir is
        // present; either source alone is enough.
        needClearContentManifest = getSharedPreferences("cihang_app_state", Context.MODE_PRIVATE)
                .getBoolean("need_clear_content_manifest", false)
                || new File(getFilesDir(), "__cihang_reset_content_manifest").exists();
        // Wraps the bridge's own client, passed in as the delegate; this needs the bridge that
        // super.onCreate has just created.
        bridge.getWebView().setWebViewClient(new LocalAssetWebViewClient(this, bridge.getWebViewClient()));
        new MainActivityTask(this, 3).run();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 从授权页返回且已获授权时继续安装
        if (pendingApkPath != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getPackageManager().canRequestPackageInstalls())) {
            new ApkInstallTask(new APKInstallerInterface(), "file://" + pendingApkPath).run();
        }
        // Posted rather than run inline, so it runs after the resume callbacks have returned.
        mainHandler.post(new MainActivityTask(this, 6));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted, so the step runs after the new configuration has been applied and this callback
        // has returned.
        mainHandler.post(new MainActivityTask(this, 4));
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // Stored for later use; the colour refresh is scheduled at once so it starts as soon as
        // the selection appears.
        actionMode = mode;
        scheduleColorRefresh();
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        actionMode = null;
        // Removing the queued refresh stops it from running once the selection is gone.
        mainHandler.removeCallbacks(colorRefreshRunnable);
    }

    /** 供页面调用的 APK 安装、分享与下载接口 */
    public class APKInstallerInterface {
        public final MainActivity mainActivity = MainActivity.this;

        @JavascriptInterface
        public void install(String uri) {
            // JavaScript interface calls arrive on a WebView background thread, so the install
            // work is handed to the UI thread.
            runOnUiThread(new ApkInstallTask(this, uri));
        }

        @JavascriptInterface
        public void share(String uri) {
            // Sharing is handed to the UI thread for the same reason.
            runOnUiThread(new ApkShareTask(this, uri));
        }

        @JavascriptInterface
        public void download(String url, String apkName, int notificationId, String label) {
            // Only one download runs at a time: a call while the flag is set is logged and dropped
            // without touching any file.
            if (downloading) {
                Log.w(TAG, "已有下载进行中: " + apkName);
                return;
            }
            downloading = true;
            File targetFile = new File(getFilesDir(), apkName);
            // Network I/O may not run on the UI thread, so the transfer gets a new thread; the
            // flag is set before the thread starts, so a quick second call is already refused.
            new Thread(new DownloadTask(MainActivity.this, url, apkName, targetFile, notificationId, label)).start();
        }
    }

    /** 断点续传下载：已有部分文件时以 Range 请求剩余部分 */
    public static void downloadWithResume(MainActivity activity, String url, String apkName, File targetFile) {
        HttpURLConnection conn = null;
        try {
            // The bytes already on disk decide whether to resume; a missing or empty file is
            // downloaded from the start.
            long existing = targetFile.exists() ? targetFile.length() : 0L;
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (existing > 0) {
                // Example: a 6-byte partial file sends Range: bytes=6-, asking only for byte 6
                // onward.
                conn.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = conn.getResponseCode();
            // 200 carries the whole file and 206 only the requested rest; any other status returns
            // here without opening the file.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                Log.e(TAG, "下载失败 " + apkName + ": HTTP " + code);
                return;
            }
            // The file is appended to only on 206: a 6-byte partial plus a 10-byte rest gives the
            // 16-byte file. On 200 the file is truncated and rewritten, so a server that ignores
            // Range cannot duplicate data.
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(targetFile, code == HttpURLConnection.HTTP_PARTIAL)) {
                byte[] buf = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
        } catch (Exception e) {
            // Errors are only logged, not thrown, so callers learn the outcome from the file
            // itself; bytes written before a failure stay on disk for the next resume.
            Log.e(TAG, "下载失败 " + apkName, e);
        } finally {
            // Disconnect runs on every path, including the early return for a bad status.
            if (conn != null) conn.disconnect();
        }
    }

    /** 记录已下载 APK 的元数据（页面可经 LocalAssetWebViewClient 读取） */
    public void writeApkMeta(String apkName, int notificationId, String label, long length) {
        // The meta file sits beside the APK as <apkName>.meta.json and is overwritten on each
        // call.
        try (OutputStream out = new FileOutputStream(new File(getFilesDir(), apkName + ".meta.json"))) {
            JSONObject meta = new JSONObject().put("apkName", apkName).put("notificationId", notificationId)
                    .put("label", label).put("size", length);
            // Written as UTF-8 JSON text; a JSON or I/O error is only logged.
            out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "writeApkMeta: " + apkName, e);
        }
    }

    /** 记录当前页面是否为启动页；启动页开始加载时检查热更新副本 */
    public void updateSplashState(String url) {
        String path = url == null ? null : Uri.parse(url).getPath();
        splashShowing = path != null && (path.isEmpty() || path.equals("/") || path.equals("/index.html"));
        if (splashShowing && !splashReloaded) {
            // Posted only while on the splash page and not yet reloaded, so the check runs after
            // the page-start callback returns.
            mainHandler.post(new MainActivityTask(this, 0));
        }
    }

    /** filesDir 中有热更新的 index.html 时，按文件名重载启动页一次 */
    public static void reloadSplashIfHotUpdateAvailable(MainActivity activity) {
        Bridge bridge = activity.getBridge();
        // Stops when already reloaded, when another page is showing, when the bridge is absent or
        // when filesDir holds no index.html file.
        if (activity.splashReloaded || !activity.splashShowing || bridge == null
                || !new File(activity.getFilesDir(), "index.html").isFile()) {
            return;
        }
        // Set before loading, because the reload starts /index.html, itself a splash path; without
        // the flag each page start would load it again.
        activity.splashReloaded = true;
        // Loads index.html by name because, as WebContentTest checks, the bare root is answered
        // from the bundle rather than the hot copy.
        bridge.getWebView().loadUrl(bridge.getLocalUrl() + "/index.html");
    }

    public static void injectTvBootstrap(MainActivity activity, WebView webView) {
        if (activity.isTelevision()) {
            // Runs only when the UI mode type is television; it sets a global flag and adds a tv
            // class to the root element.
            webView.evaluateJavascript("window.isTV=true;document.documentElement.classList.add('tv');", null);
        }
    }

    public static void injectContentUpdaterBootstrap(MainActivity activity, WebView webView) {
        // The flag is set before the event fires, so contentupdaterready listeners already see it.
        webView.evaluateJavascript("window.nativeContentUpdater=true;"
                + "window.dispatchEvent(new Event('contentupdaterready'));", null);
    }

    /** 待重置时清除 localStorage 中的 content_manifest 与 update_resume_*，结果 "ok" 交给 ResetMarkerCallback */
    public static void injectClearContentManifest(MainActivity activity, WebView webView) {
        if (!activity.needClearContentManifest) {
            return;
        }
        // Walks keys from the last down because removing an item shifts later indices, and
        // counting up would skip keys; the returned 'ok' reaches ResetMarkerCallback JSON-encoded.
        webView.evaluateJavascript("(function(){localStorage.removeItem('content_manifest');"
                + "for(var i=localStorage.length-1;i>=0;i--){var k=localStorage.key(i);"
                + "if(k&&k.indexOf('update_resume_')===0)localStorage.removeItem(k);}return 'ok';})()",
                new ResetMarkerCallback(activity));
    }

    public boolean isTelevision() {
        // uiMode also carries night-mode bits, so it is masked to its type bits before comparing.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    boolean isDarkMode() {
        // Only the night bits are compared; the type bits are masked out.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public static String getMimeType(MainActivity activity, String path) {
        // Only the extension of the path is used; an unknown or missing extension falls back to
        // application/octet-stream.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        return type != null ? type : "application/octet-stream";
    }

    /** 选区弹窗：背景与文字改用当前主题的颜色 */
    public void sanitizeSelectionPopupView(View view, int depth) {
        // depth counts levels from where the walk started. Starting at 0, views at depths 0 to 12
        // are visited, 13 levels in all, and deeper ones are skipped.
        if (view == null || depth > MAX_VIEW_DEPTH) {
            return;
        }
        boolean dark = isDarkMode();
        if (view.getBackground() != null) {
            // Every visited view with a background is tinted, groups included: black in dark mode,
            // white otherwise.
            view.getBackground().setTint(dark ? Color.BLACK : Color.WHITE);
        }
        // Button extends TextView, so buttons in the popup also get the theme text colour here;
        // text views end the walk.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(dark ? Color.WHITE : Color.BLACK);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sanitizeSelectionPopupView(group.getChildAt(i), depth + 1);
            }
        }
    }

    /** 浮动工具栏：菜单按钮文字染成系统栏颜色 */
    public void tintSelectionToolbarView(View view, int depth) {
        if (view == null || depth > MAX_VIEW_DEPTH) {
            return;
        }
        // Buttons take the window's current status-bar colour as their text colour; other
        // non-group views are left unchanged.
        if (view instanceof Button) {
            ((Button) view).setTextColor(getWindow().getStatusBarColor());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                tintSelectionToolbarView(group.getChildAt(i), depth + 1);
            }
        }
    }

    public void applyWebViewBackground() {
        boolean dark = isDarkMode();
        if (bridge != null && bridge.getWebView() != null) {
            // Black in dark mode and white otherwise; skipped while the bridge or its WebView is
            // not there yet.
            bridge.getWebView().setBackgroundColor(dark ? Color.BLACK : Color.WHITE);
        }
        // The bar colours follow the same dark flag, read once above.
        new SystemBarColorTask(this, dark).run();
    }

    /** WebView 父容器按系统栏 insets 留出内边距 */
    public static void applyWebViewInsets(MainActivity activity) {
        Bridge bridge = activity.getBridge();
        // There is nothing to pad before the WebView has a parent.
        if (bridge == null || bridge.getWebView() == null || bridge.getWebView().getParent() == null) {
            return;
        }
        View parent = (View) bridge.getWebView().getParent();
        // Root insets are null while the view is not attached to a window; the padding is then
        // left as it is.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(parent);
        if (insets != null) {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Padding the parent by the system-bar sizes keeps web content out from under the
            // status and navigation bars.
            parent.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        }
    }

    public void keepScreenAwake() {
        // Each call sets the flag and restarts the timer. Because the pending runnable is removed
        // before posting, the screen-off step runs KEEP_SCREEN_ON_MS (5 minutes) after the last
        // call, not the first.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mainHandler.removeCallbacks(screenOffRunnable);
        mainHandler.postDelayed(screenOffRunnable, KEEP_SCREEN_ON_MS);
    }

    public void scheduleColorRefresh() {
        // Removing before posting leaves a single queued copy, however often this is called.
        mainHandler.removeCallbacks(colorRefreshRunnable);
        mainHandler.post(colorRefreshRunnable);
    }
}
