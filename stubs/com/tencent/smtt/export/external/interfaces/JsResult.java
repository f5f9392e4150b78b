/*
 * Stand-in for the X5 WebView SDK (com.tencent.smtt), which no registry serves; it hands on to
 * android.webkit.WebView (see com.tencent.smtt.sdk.WebView). The result of a page's alert or confirm, passed to
 * WebChromeClient.onJsAlert/onJsConfirm; the app only hands it back to the default, which
 * leaves the dialog to android.webkit.WebView.
 */
package com.tencent.smtt.export.external.interfaces;

public interface JsResult {
}
