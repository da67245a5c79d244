package com.alvofen.daohang;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;

import f0.p1_2;
import f0.q1_2;
import f0.r1_2;

/** 按页面主题设置状态栏与导航栏颜色及图标外观 */
public final class SystemBarColorTask implements Runnable {
    public final com.alvofen.daohang.MainActivity activity;
    public final boolean isDarkMode;

public SystemBarColorTask(com.alvofen.daohang.MainActivity activity, boolean isDarkMode) {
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
        
        window.setStatusBarColor(statusBarColor);
        window.setNavigationBarColor(statusBarColor);
        
        // 根据主题设置系统栏图标外观
        View decorView = window.getDecorView();
        v0.h_2 insetsController = new v0.h_2(decorView);
        int apiLevel = Build.VERSION.SDK_INT;
        a.a_2 controller;
        if (apiLevel >= 35) {
            controller = new r1_2(window, insetsController, 1);
        } else if (apiLevel >= 30) {
            controller = new p1_2(window, insetsController, 1);
        } else if (apiLevel >= 26) {
            controller = new q1_2(window, insetsController, 0);
        } else {
            controller = new p1_2(window, insetsController, 0);
        }
        // 非暗色模式使用浅色外观（深色图标），暗色模式则相反
        boolean useLightIcons = !isDarkMode;
        controller.F(useLightIcons);
        controller.E(useLightIcons);
        
        String colorHex = Integer.toHexString(statusBarColor);
    } catch (Throwable t) {
        Log.w("MainActivity", "applySystemBarColorsForPage: " + t.getMessage());
    }
}
}
