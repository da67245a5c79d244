package com.alvofen.daohang;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/** 打开系统安装器安装 APK，file:// URI 经 FileProvider 转换 */
public final class ApkInstallTask implements Runnable {
        public final MainActivity.APKInstallerInterface interfaceRef;
        public final String uriString;
        public ApkInstallTask(MainActivity.APKInstallerInterface interfaceRef, String uriString) {
            this.interfaceRef = interfaceRef;
            this.uriString = uriString;
        }
        @Override
        public void run() {
            Uri apkUri;
            try {
                apkUri = Uri.parse(uriString);
                // 记录待安装的 APK 路径
                if (uriString != null && uriString.startsWith("file://")) {
                    MainActivity.pendingApkPath = uriString.replace("file://", "");
                } else if (apkUri.getPath() != null) {
                    MainActivity.pendingApkPath = apkUri.getPath();
                }
                // 处理 file:// URI
                if (apkUri.getScheme() != null && apkUri.getScheme().equals("file")) {
                    String filePath = apkUri.getPath();
                    if (filePath != null) {
                        File apkFile = new File(filePath);
                        if (!apkFile.exists()) {
                            Log.e("APKInstallerNative", "文件不存在: " + filePath);
                            // A missing file ends the task without starting anything, and
                            // pendingApkPath set above is left as it is.
                            return;
                        }
                        apkUri = FileProvider.getUriForFile(
                                interfaceRef.mainActivity,
                                interfaceRef.mainActivity.getPackageName() + ".fileprovider",
                                apkFile
                        );
                    }
                }
                // 构建安装 Intent
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                installIntent.setFlags(flags);
                // 检查未知来源权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!interfaceRef.mainActivity.getPackageManager().canRequestPackageInstalls()) {
                        Log.w("APKInstallerNative", "需要开启'安装未知应用'权限");
                        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        settingsIntent.setData(Uri.parse("package:" + interfaceRef.mainActivity.getPackageName()));
                        interfaceRef.mainActivity.startActivity(settingsIntent);
                        Log.w("APKInstallerNative", "已跳转授权页，等待用户返回后自动继续安装。pendingApkFilePath=" + MainActivity.pendingApkPath);
                        return;
                    }
                }
                // 检查是否有应用可处理 Intent
                if (installIntent.resolveActivity(interfaceRef.mainActivity.getPackageManager()) == null) {
                    Log.e("APKInstallerNative", "没有应用可以处理安装 Intent");
                    return;
                }
                // 启动安装器
                interfaceRef.mainActivity.startActivity(installIntent);
                // 安装 Intent 已发出，清除待安装路径
                MainActivity.pendingApkPath = null;
            } catch (Exception e) {
                Log.e("APKInstallerNative", "打开安装器失败", e);
            }
        }
}
