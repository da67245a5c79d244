/*
 * Colours both system bars with one of two fixed colours chosen by isDarkMode, and sets the icon
 * appearance to match. Any error is only logged.
 */
package com.alvofen.daohang;

import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

/** 按页面主题设置状态栏与导航栏颜色及图标外观 */
public final class SystemBarColorTask implements Runnable {
    public final MainActivity activity;
    public final boolean isDarkMode;

public SystemBarColorTask(MainActivity activity, boolean isDarkMode) {
    this.activity = activity;
    this.isDarkMode = isDarkMode;
}

@Override
public void run() {
    try {
        Window window = activity.getWindow();
        if (window == null) return;
        
        // 根据当前主题选择状态栏颜色
        int statusBarColor = isDarkMode ? -3927016 : -1268918;
        
        // The navigation bar gets the same colour as the status bar.
        window.setStatusBarColor(statusBarColor);
        window.setNavigationBarColor(statusBarColor);
        
        // 根据主题设置系统栏图标外观
        View decorView = window.getDecorView();
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
        // 非暗色模式使用浅色外观（深色图标），暗色模式则相反
        boolean useLightIcons = !isDarkMode;
        // Light appearance means dark icons: it is on when isDarkMode is false and off when it is
        // true.
        controller.setAppearanceLightStatusBars(useLightIcons);
        controller.setAppearanceLightNavigationBars(useLightIcons);
    } catch (Throwable t) {
        Log.w("MainActivity", "applySystemBarColorsForPage: " + t.getMessage());
    }
}
}
