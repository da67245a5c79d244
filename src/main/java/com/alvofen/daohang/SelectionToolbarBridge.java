/*
 * Lets page JavaScript close the native selection toolbar through dismiss(), which posts
 * MainActivityTask job 5.
 */
package com.alvofen.daohang;

import android.webkit.JavascriptInterface;

/**
 * 由 JS 调用：关闭选区 ActionMode 并清除 WebView 焦点。
 */
public final class SelectionToolbarBridge {
        public final MainActivity activity;

        public SelectionToolbarBridge(MainActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void dismiss() {
            // JavascriptInterface methods run off the UI thread, so the work is posted to it.
            activity.runOnUiThread(new MainActivityTask(activity, 5));
        }
}
