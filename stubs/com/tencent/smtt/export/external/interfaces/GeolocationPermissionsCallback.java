/*
 * Stand-in for the X5 WebView SDK (com.tencent.smtt), which no registry serves; it hands on to
 * android.webkit.WebView (see com.tencent.smtt.sdk.WebView). The app answers a page's location request through
 * it; it hands the answer on to android.webkit.GeolocationPermissions.Callback.
 */
package com.tencent.smtt.export.external.interfaces;

public interface GeolocationPermissionsCallback {

    void invoke(String origin, boolean allow, boolean retain);
}
