/*
 * Downloads an APK with MainActivity.downloadWithResume and records its metadata through
 * writeApkMeta, but only when the target file then exists with a non-zero length. The finally
 * block resets activity.downloading even if the download throws, so the flag is never left set.
 * The exception itself still propagates to the caller.
 */
package com.alvofen.daohang;

import java.io.File;

/** 下载 APK，完成后写入元数据，结束时清除下载中标记 */
public final class DownloadTask implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final String apkName;
    public final File targetFile;
    public final int notificationId;
    public final String label;

public DownloadTask(MainActivity activity, String url, String apkName, File targetFile, int notificationId, String label) {
    this.activity = activity;
    this.url = url;
    this.apkName = apkName;
    this.targetFile = targetFile;
    this.notificationId = notificationId;
    this.label = label;
}

@Override
public void run() {
    try {
        MainActivity.downloadWithResume(activity, url, apkName, targetFile);
        if (targetFile.exists() && targetFile.length() > 0L) {
            activity.writeApkMeta(apkName, notificationId, label, targetFile.length());
        }
    } finally {
        activity.downloading = false;
    }
}
}
