package com.alvofen.daohang;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/** 通过系统分享面板分享 APK 文件 */
public final class ApkShareTask implements Runnable {
        public final MainActivity.APKInstallerInterface interfaceRef;
        public final String uriString;
        public ApkShareTask(MainActivity.APKInstallerInterface interfaceRef, String uriString) {
            this.interfaceRef = interfaceRef;
            this.uriString = uriString;
        }
        @Override
        public void run() {
            Uri apkUri;
            // 解析 URI
            try {
                apkUri = Uri.parse(uriString);
            } catch (Exception e) {
                Log.e("APKInstallerNative", "分享失败", e);
                return;
            }
            // 处理 file:// URI 和 FileProvider
            try {
                if (apkUri.getScheme() != null && apkUri.getScheme().equals("file")) {
                    String filePath = apkUri.getPath();
                    if (filePath != null) {
                        File apkFile = new File(filePath);
                        if (!apkFile.exists()) {
                            Log.e("APKInstallerNative", "文件不存在: " + filePath);
                            return;
                        }
                        // The authority packageName + ".fileprovider" must match a declared
                        // FileProvider that covers this file; otherwise getUriForFile throws and
                        // the catch below logs the error.
                        apkUri = FileProvider.getUriForFile(
                                interfaceRef.mainActivity,
                                interfaceRef.mainActivity.getPackageName() + ".fileprovider",
                                apkFile
                        );
                    }
                }
                // 分享 Intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("application/vnd.android.package-archive");
                shareIntent.putExtra(Intent.EXTRA_STREAM, apkUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "推荐一款好用的学佛入门应用《慈航》");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "慈航");
                // The read grant lets the receiving app open the content URI. The chooser gets
                // NEW_TASK separately, because flags on the inner intent are not applied to the
                // chooser activity.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(shareIntent, "分享应用");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                interfaceRef.mainActivity.startActivity(chooser);
            } catch (Exception e) {
                Log.e("APKInstallerNative", "分享失败", e);
            }
        }
}
