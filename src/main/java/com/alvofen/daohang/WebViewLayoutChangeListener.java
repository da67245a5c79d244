/*
 * Reapplies the system-bar padding of the WebView's parent whenever the WebView's size changes.
 */
package com.alvofen.daohang;

import android.view.View;

/** WebView 尺寸变化时重新应用系统栏 insets */
public final class WebViewLayoutChangeListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;

    public WebViewLayoutChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only width or height changes count. A view moved from 0..320 to 10..330 keeps width 320
        // and is ignored, while a height change from 400 to 300 reapplies the padding.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            MainActivity.applyWebViewInsets(activity);
        }
    }
}
