/*
 * Handles the result of the script that clears the content manifest. A result containing "ok"
 * clears the in-memory needClearContentManifest flag, saves false under
 * need_clear_content_manifest, and deletes the reset marker file in filesDir. Any other result,
 * including null, leaves all three unchanged.
 */
package com.alvofen.daohang;

import android.content.Context;
import android.util.Log;
import android.webkit.ValueCallback;

import java.io.File;

/**
 * 清除 content_manifest 脚本的执行回调：结果含 "ok" 时清除标记与重置文件。
 */
public final class ResetMarkerCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public ResetMarkerCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String result) {
        // evaluateJavascript results arrive JSON-encoded, e.g. "\"ok\"", which is why contains is
        // used rather than equals.
        if (result == null || !result.contains("ok")) {
            return;
        }
        activity.needClearContentManifest = false;
        activity.getSharedPreferences("cihang_app_state", Context.MODE_PRIVATE)
                .edit().putBoolean("need_clear_content_manifest", false).apply();
        try {
            File f = new File(activity.getFilesDir(), "__cihang_reset_content_manifest");
            if (f.exists() && !f.delete()) {
                Log.w("MainActivity", "无法删除重置标记: " + f.getAbsolutePath());
            }
        } catch (Throwable e) {
            Log.w("MainActivity", "clearContentManifestResetMarker: " + e.getMessage());
        }
        Log.i("MainActivity", "已确认清除 content_manifest / update_resume_*");
    }
}
