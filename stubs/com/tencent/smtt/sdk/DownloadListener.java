/*
 * Stand-in for the X5 WebView SDK (com.tencent.smtt), which no registry serves; it hands on to
 * android.webkit.WebView. Told of a download the page starts, through the adapter that
 * WebView.setDownloadListener installs on android.webkit.WebView.
 */
package com.tencent.smtt.sdk;

public interface DownloadListener {

    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
}
