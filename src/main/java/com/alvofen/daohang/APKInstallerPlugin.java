/*
 * Exposes an "install" method to the web layer through Capacitor. It reads a "uri" argument, wraps
 * it in an ACTION_VIEW intent typed as an APK, and hands it to the system installer. On Android
 * 8.0 and later it first checks whether the app may request package installs. If it may not, it
 * opens the unknown-sources settings page for this package and rejects the call. Each exit path
 * either resolves once with a success object or rejects once with a message.
 */
package com.alvofen.daohang;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 原生 APK 安装器插件
 * 使用 Intent.ACTION_VIEW 打开系统安装器
 */
@CapacitorPlugin(name = "APKInstaller")
public class APKInstallerPlugin extends Plugin {
    private static final String TAG = "APKInstaller";
    
    /**
     * 打开系统安装器安装 APK 文件
     * 
     * @param call 包含 uri 参数
     */
    @PluginMethod
    public void install(PluginCall call) {
        String uriString = call.getString("uri");
        
        // A missing or empty "uri" is rejected before any parsing, so later steps can assume a
        // non-empty string.
        if (uriString == null || uriString.isEmpty()) {
            Log.e(TAG, "URI 为空");
            call.reject("URI 不能为空");
            return;
        }
        
        // Any exception from parsing, the permission check or startActivity lands in the catch
        // below and becomes a rejection carrying the exception message.
        try {
            Uri apkUri = Uri.parse(uriString);
            
            if (apkUri == null) {
                Log.e(TAG, "URI 解析失败: " + uriString);
                call.reject("URI 解析失败");
                return;
            }
            
            // 使用 Intent.ACTION_VIEW 打开系统安装器
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            
            // 设置数据 URI 和 MIME 类型
            installIntent.setDataAndType(
                apkUri,
                "application/vnd.android.package-archive"
            );
            
            // 设置必要的标志
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            // setFlags replaces any flags already on the intent, so all three flags must be
            // combined into one value here.
            installIntent.setFlags(flags);
            
            // 检查 Android 8.0+ 的"安装未知应用"权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!getActivity().getPackageManager().canRequestPackageInstalls()) {
                    Log.w(TAG, "需要开启'安装未知应用'权限");
                    // 打开权限设置页面
                    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    settingsIntent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    getActivity().startActivity(settingsIntent);
                    
                    // This method does not retry on its own; the rejection message asks the user
                    // to come back and call install again after granting the permission.
                    call.reject("需要开启'安装未知应用'权限，请返回后重试");
                    return;
                }
            }
            
            // 检查是否有应用可以处理 Intent
            if (installIntent.resolveActivity(getActivity().getPackageManager()) == null) {
                // Checking resolveActivity first turns a missing handler into a plain rejection
                // instead of an ActivityNotFoundException from startActivity.
                Log.e(TAG, "没有应用可以处理安装 Intent");
                call.reject("没有找到可以安装 APK 的应用");
                return;
            }
            
            // 启动安装器
            getActivity().startActivity(installIntent);
            
            // 返回成功
            JSObject result = new JSObject();
            // The call resolves with {success: true, message} as soon as startActivity returns, so
            // it does not report whether the user finished the install.
            result.put("success", true);
            result.put("message", "已打开安装器");
            call.resolve(result);
            
        } catch (Exception e) {
            Log.e(TAG, "打开安装器失败", e);
            call.reject("打开安装器失败: " + e.getMessage());
        }
    }
}
