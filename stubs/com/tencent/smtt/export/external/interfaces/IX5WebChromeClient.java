/*
 * Stand-in for the X5 WebView SDK (com.tencent.smtt), which no registry serves; it hands on to
 * android.webkit.WebView (see com.tencent.smtt.sdk.WebView). IX5WebChromeClient holds the callback that
 * WebChromeClient.onShowCustomView passes to the app.
 */
package com.tencent.smtt.export.external.interfaces;

public interface IX5WebChromeClient {

    interface CustomViewCallback {
        void onCustomViewHidden();
    }
}
