/*
 * Performs one of several UI-thread jobs for MainActivity, chosen by the taskId given at
 * construction. The jobs cover splash reloading after a hot update, restyling text-selection
 * popups, clearing keep-screen-on, one-time WebView setup after local content loads, background
 * refresh, dismissing the selection ActionMode and re-applying insets. Case 1 reposts itself on
 * activity.mainHandler while activity.actionMode is non-null. Case 5 clears actionMode and removes
 * colorRefreshRunnable from that same handler. Case 3 and the default branch share the
 * webViewReady flag so that the touch listener is not attached twice.
 */
package com.alvofen.daohang;

import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import androidx.core.view.ViewCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity 的 UI 线程任务，按 taskId 分派。
 */
public final class MainActivityTask implements Runnable {
    /**
     * Selects the branch in run(); any value other than 0 to 5 falls to the default branch.
     */
    public final int taskId;
    public final MainActivity activity;

public MainActivityTask(MainActivity activity, int taskId) {
    this.taskId = taskId;
    this.activity = activity;
}

@Override
public void run() {
    switch (taskId) {
        case 0: // 热更新可用时重新加载 Splash
            MainActivity.reloadSplashIfHotUpdateAvailable(activity);
            break;
        case 1: { // 处理选区弹窗与浮动工具栏，ActionMode 存在期间每 64ms 重复一次
            try {
                // Reads the hidden WindowManagerGlobal.mViews list by reflection to reach the root
                // views of the process's windows, such as selection popups the activity holds no
                // reference to.
                Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
                Object global = globalClass.getMethod("getInstance").invoke(null);
                Field viewsField = globalClass.getDeclaredField("mViews");
                viewsField.setAccessible(true);
                Object views = viewsField.get(global);
                if (views instanceof List) {
                    // Iterates over a copy, so windows added or removed during the loop cannot
                    // disturb the iteration.
                    List<?> snapshot = new ArrayList<>((List<?>) views);
                    View decorView = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
                    for (Object item : snapshot) {
                        View view = (View) item;
                        // The activity's own decor view is skipped here, so only separate popup
                        // windows are sanitized; the tint pass below visits all views, the decor
                        // view included.
                        if (view != null && view != decorView) {
                            activity.sanitizeSelectionPopupView(view, 0);
                        }
                    }
                }
            } catch (Throwable t) {
                Log.w("MainActivity", "sanitizeSelectionPopupWindows failed: " + t.getMessage());
            }
            try {
                Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
                Object global = globalClass.getMethod("getInstance").invoke(null);
                Field viewsField = globalClass.getDeclaredField("mViews");
                viewsField.setAccessible(true);
                Object views = viewsField.get(global);
                if (views instanceof List) {
                    List<?> snapshot = new ArrayList<>((List<?>) views);
                    for (Object item : snapshot) {
                        View view = (View) item;
                        if (view == null) {
                            continue;
                        }
                        activity.tintSelectionToolbarView(view, 0);
                    }
                }
            } catch (Throwable t) {
                Log.w("MainActivity", "tintFloatingSelectionToolbar failed: " + t.getMessage());
            }
            // The job repeats every 64 ms while a selection ActionMode exists. Once actionMode is
            // null, for example after case 5, the loop stops on its next run.
            if (activity.actionMode != null) {
                activity.mainHandler.postDelayed(this, 64L);
            }
            break;
        }
        case 2: // 取消屏幕常亮
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            break;
        case 3: { // 本地内容加载后的 WebView 初始化
            Bridge bridge = activity.getBridge();
            if (bridge != null) {
                WebView webView = bridge.getWebView();
                if (webView != null) {
                    // Mixed content is never allowed, so the WebView refuses http subresources on
                    // https pages.
                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                }
            }
            activity.applyWebViewBackground();
            MainActivity.applyWebViewInsets(activity);
            if (bridge != null && bridge.getWebView() != null) {
                View webViewParent = (View) bridge.getWebView().getParent();
                if (webViewParent != null) {
                    // Re-applies the WebView insets whenever the parent receives new window
                    // insets, and returns them unchanged so they still pass on. requestApplyInsets
                    // then triggers a first pass.
                    ViewCompat.setOnApplyWindowInsetsListener(webViewParent, (v, insets) -> {
                        MainActivity.applyWebViewInsets(activity);
                        return insets;
                    });
                    ViewCompat.requestApplyInsets(webViewParent);
                }
                View wv = bridge.getWebView();
                if (wv != null) {
                    wv.addOnLayoutChangeListener(
                            new WebViewLayoutChangeListener(activity));
                }
                // 在WebView上设置触摸监听器
                View webView = bridge.getWebView();
                // webViewReady stops the touch listener from being attached again if this setup
                // runs more than once; the default branch uses the same guard.
                if (webView != null && !activity.webViewReady) {
                    webView.setOnTouchListener(new TouchHandler(0, activity));
                    activity.webViewReady = true;
                }
            }
            // 添加JavaScript接口
            if (bridge != null) {
                WebView webView = bridge.getWebView();
                if (webView != null) {
                    // Registers the two JavaScript bridges under the names the page calls:
                    // APKInstallerNative, an inner-class instance bound to this activity, and
                    // SelectionToolbarNative.
                    webView.addJavascriptInterface(activity.new APKInstallerInterface(), "APKInstallerNative");
                    webView.addJavascriptInterface(new SelectionToolbarBridge(activity), "SelectionToolbarNative");
                }
            }
            // Ends by checking again for a hot update, the same job as case 0.
            MainActivity.reloadSplashIfHotUpdateAvailable(activity);
            break;
        }
        case 4:
            activity.applyWebViewBackground();
            break;
        case 5: { // 关闭选区 ActionMode 并清除 WebView 焦点
            try {
                if (activity.actionMode != null) {
                    activity.actionMode.finish();
                    activity.actionMode = null;
                }
            } catch (Throwable t) {
                Log.w("MainActivity", "dismissSelectionActionMode: " + t.getMessage());
            }
            // Cancels any pending colour refresh so it does not run after the selection is gone.
            activity.mainHandler.removeCallbacks(activity.colorRefreshRunnable);
            Bridge bridge = activity.getBridge();
            if (bridge != null && bridge.getWebView() != null) {
                try {
                    // A failure to clear focus is ignored, so this UI-thread task never throws
                    // from here.
                    bridge.getWebView().clearFocus();
                } catch (Throwable ignored) {}
            }
            break;
        }
        default: { // 恢复时重新应用 insets 并补设触摸监听器
            // Attaches the touch listener when case 3 could not, which happens when the bridge or
            // its WebView was null at that time.
            MainActivity.applyWebViewInsets(activity);
            Bridge bridge = activity.getBridge();
            if (bridge != null && bridge.getWebView() != null) {
                WebView wv = bridge.getWebView();
                if (wv != null && !activity.webViewReady) {
                    wv.setOnTouchListener(new TouchHandler(0, activity));
                    activity.webViewReady = true;
                }
            }
        }
    }
}
}
