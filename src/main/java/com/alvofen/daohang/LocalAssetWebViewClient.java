package com.alvofen.daohang;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** 本地资源 WebView 客户端，优先从 DATA 目录（filesDir）读取本地资源 */
public final class LocalAssetWebViewClient extends WebViewClient {
    /**
     * Client whose behaviour is preserved for everything not served locally; may be null, in which
     * case the WebViewClient defaults apply.
     */
    public final WebViewClient delegate;
    public final MainActivity activity;

    public LocalAssetWebViewClient(MainActivity activity, WebViewClient delegate) {
        this.delegate = delegate;
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (delegate != null) {
            delegate.onPageFinished(view, url);
        } else {
            super.onPageFinished(view, url);
        }
        // 更新 Splash 状态并注入 TV、内容更新与清除 content_manifest 脚本
        activity.updateSplashState(url);
        MainActivity.injectTvBootstrap(activity, view);
        MainActivity.injectContentUpdaterBootstrap(activity, view);
        MainActivity.injectClearContentManifest(activity, view);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (delegate != null) {
            delegate.onPageStarted(view, url, favicon);
        } else {
            super.onPageStarted(view, url, favicon);
        }
        // The splash update and script injection run on both start and finish, so each page load
        // triggers them twice.
        activity.updateSplashState(url);
        MainActivity.injectTvBootstrap(activity, view);

        MainActivity.injectContentUpdaterBootstrap(activity, view);
        MainActivity.injectClearContentManifest(activity, view);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        
        // 🎯 只拦截 Capacitor 相关的 URL
        // 并保持系统对第三方资源的正常请求
        if (url.contains("localhost") || 
            url.startsWith("capacitor://") || 
            url.startsWith("file:///android_asset/")) {
            
            // 提取文件路径
            String filePath = null;
            
            // 处理 capacitor:// URL 转换为相对路径
            if (url.startsWith("capacitor://localhost/")) {
                filePath = url.replace("capacitor://localhost/", "");
            } else if (url.startsWith("file:///android_asset/")) {
                filePath = url.replace("file:///android_asset/", "");
            } else if (url.startsWith("http://localhost/")) {
                filePath = url.replace("http://localhost/", "");
            } else if (url.startsWith("https://localhost/")) {
                filePath = url.replace("https://localhost/", "");
            } else if (url.contains("localhost") && 
                (url.contains(".html") || url.contains(".js") || url.contains(".css"))) {
                // 处理相对路径
                int lastSlash = url.lastIndexOf('/');
                if (lastSlash > 0) {
                    filePath = url.substring(lastSlash + 1);
                    int queryIndex = filePath.indexOf('?');
                    if (queryIndex > 0) {
                        filePath = filePath.substring(0, queryIndex);
                    }
                }
            }
            // Strips a query left by the prefix branches, e.g. "index.html?v=2" becomes
            // "index.html". A path that is only a query becomes empty and is skipped below.
            if (filePath != null && filePath.indexOf('?') >= 0) {
                filePath = filePath.substring(0, filePath.indexOf('?'));
            }
            
            // 🎯 关键：从应用私有目录读取文件
            if (filePath != null && !filePath.isEmpty()) {
                File dataFile = new File(activity.getFilesDir(), filePath);
                
                // The file is served only if its canonical path lies under filesDir. A path such
                // as "../shared_prefs/x.xml" resolves outside and is not returned.
                if (isInsideDir(activity.getFilesDir(), dataFile) && dataFile.exists() && dataFile.isFile()) {
                    try {
                        FileInputStream fis = new FileInputStream(dataFile);
                        // The MIME type comes from MainActivity.getMimeType by file name, and the
                        // open stream is handed to the WebView inside the response.
                        String mimeType = MainActivity.getMimeType(activity, filePath);
                        return new WebResourceResponse(mimeType, "utf-8", fis);
                    } catch (IOException e) {
                        Log.e("MainActivity", "❌ [文件拦截] 读取 DATA 目录文件失败: " + filePath, e);
                    }
                }
            }
        }
        
        // 🌐 未命中本地文件：交由委托或系统默认处理
        if (delegate != null) {
            // Non-local requests, and local ones whose file is missing or could not be opened, are
            // answered by the delegate when there is one.
            return delegate.shouldInterceptRequest(view, request);
        }
        // The base implementation returns null, so the WebView loads the URL itself.
        return super.shouldInterceptRequest(view, request);
    }

    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String base = baseDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The separator is appended so that a sibling such as "/data/files2" is not accepted
            // as inside "/data/files". On an I/O error the file is treated as outside.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (delegate != null) {
            return delegate.shouldOverrideUrlLoading(view, request);
        }
        return super.shouldOverrideUrlLoading(view, request);
    }
}
