/*
 * Stand-in for the X5 WebView SDK (com.tencent.smtt), which no registry serves; it hands on to
 * android.webkit.WebView (see com.tencent.smtt.sdk.WebView). The certificate error passed to
 * WebViewClient.onReceivedSslError; the app reads nothing from it.
 */
package com.tencent.smtt.export.external.interfaces;

public interface SslError {
}
