/*
 * Wraps an X5 WebView with fixed settings and with clients that forward page events, URL
 * overrides, fullscreen views, downloads and file picking to listeners set through the chained
 * setters. The clients read the listener fields when each event happens, so the setters may be
 * called before or after configureWebView. File upload takes two steps. The chrome client stores
 * the page's callback and launchFileChooser starts an image picker through the IntentLauncher. The
 * host then passes the result to onActivityResult, which answers and clears that callback.
 * initX5Environment is static and records core readiness in x5CoreReady.
 */
package com.telnevia.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;

public class WebViewHelper {

    /**
     * Tag for the picker launch; onActivityResult ignores every other request code.
     */
    public static final int FILE_CHOOSER_REQUEST_CODE = 308;
    /**
     * Static, so shared by every helper; stays false until the X5 init callback reports success.
     */
    public static boolean x5CoreReady = false;
    private PageListener pageListener;
    private UrlOverrideListener urlOverrideListener;
    private FullscreenListener fullscreenListener;
    private IntentLauncher intentLauncher;
    /**
     * Fullscreen view handed over by the page, kept so onHideCustomView can detach it from
     * whatever parent the listener put it in.
     */
    private View customView;
    /**
     * At most one of the two upload callbacks is set at a time: the multi-file chooser fills this
     * one, the single-Uri openFileChooser fills the next.
     */
    private ValueCallback<Uri[]> filePathCallbackMulti;
    private ValueCallback<Uri> filePathCallback;

    public WebViewHelper setUrlOverrideListener(UrlOverrideListener listener) {
        urlOverrideListener = listener;
        return this;
    }

    public WebViewHelper setPageListener(PageListener listener) {
        pageListener = listener;
        return this;
    }

    public WebViewHelper setFullscreenListener(FullscreenListener listener) {
        fullscreenListener = listener;
        return this;
    }

    public WebViewHelper setIntentLauncher(IntentLauncher launcher) {
        intentLauncher = launcher;
        return this;
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // With no listener this returns false, so the WebView loads the URL itself.
            return urlOverrideListener != null && urlOverrideListener.shouldOverrideUrl(view, url);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
            if (pageListener != null) {
                pageListener.onPageStarted2(webView, url, bitmap);
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            if (pageListener != null) {
                pageListener.onPageFinished2(webView, url);
            }
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // Every certificate error cancels the load, and no listener is told.
            sslErrorHandler.cancel();
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            if (pageListener != null) {
                pageListener.onReceivedError2(webView, errorCode, description, failingUrl);
            }
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {

        // Set on show and cleared on hide, so the page is told only once that its view was hidden.
        IX5WebChromeClient.CustomViewCallback customViewCallback;

        @Override
        public void onRequestFocus(WebView view) {
            super.onRequestFocus(view);
            view.requestFocus();
        }

        @Override
        public void onReceivedTitle(WebView view, String s) {
            super.onReceivedTitle(view, s);
            if (pageListener != null) {
                pageListener.onReceivedTitle2(view, s);
            }
        }

        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
            customViewCallback = callback;
            customView = view;
            if (fullscreenListener != null) {
                fullscreenListener.showCustomView(view);
            }
        }

        @Override
        public void onHideCustomView() {
            // The listener is told to hide only while a show callback is pending, but the view is
            // detached even without one.
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
                if (fullscreenListener != null) {
                    fullscreenListener.hideCustomView();
                }
            }
            if (customView != null) {
                ViewGroup parent = (ViewGroup) customView.getParent();
                if (parent != null) {
                    parent.removeView(customView);
                }
                customView = null;
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
            // Denies location to every origin and passes false for retain, so the prompt can
            // return on the next request.
            callback.invoke(origin, false, false);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallbackMulti, FileChooserParams fileChooserParams) {
            // Returning true below promises the page an answer, which comes from onActivityResult
            // or, if the launch fails, from launchFileChooser.
            WebViewHelper.this.filePathCallbackMulti = filePathCallbackMulti;
            filePathCallback = null;
            launchFileChooser();
            return true;
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg1, String acceptType, String capture) {
            // Clearing the multi callback makes onActivityResult answer this single-Uri callback
            // instead.
            filePathCallbackMulti = null;
            filePathCallback = uploadMsg1;
            launchFileChooser();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(null, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView webView, String s1, String s2, JsResult jsResult) {
            return super.onJsConfirm(webView, s1, s2, jsResult);
        }
    };

    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String arg1, String arg2, String arg3, long size) {
            // Only the URL is used: it is handed to whatever handles ACTION_VIEW, and a failure to
            // start is dropped; without a launcher the download is ignored.
            if (intentLauncher != null) {
                final Uri uri = Uri.parse(url);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    intentLauncher.startIntent(intent);
                } catch (Throwable ignored) {
                }
            }
        }
    };

    private void launchFileChooser() {
        if (intentLauncher == null) {
            return;
        }
        Intent intent = new Intent();
        // Gallery picker below KitKat and on non-vivo KitKat devices; document picker otherwise.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || Build.MANUFACTURER == null || Build.MANUFACTURER.compareToIgnoreCase("vivo") != 0)
        ) {
            // Example: SDK 19 on a device reporting "VIVO" compares equal ignoring case and takes
            // the else branch; SDK 19 on other makers, or any SDK below 19, lands here.
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            intent.setAction(Intent.ACTION_PICK);
        } else {
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        }
        try {
            intentLauncher.startIntentForResult(intent, FILE_CHOOSER_REQUEST_CODE);
        } catch (Throwable ignored) {
            // The launch failed, so the fields are cleared before answering: the page's pending
            // chooser is closed with null, and no later result can answer it again.
            final ValueCallback<Uri[]> multiCallback = filePathCallbackMulti;
            final ValueCallback<Uri> singleCallback = filePathCallback;
            filePathCallbackMulti = null;
            filePathCallback = null;
            try {
                if (multiCallback != null) {
                    multiCallback.onReceiveValue(null);
                } else if (singleCallback != null) {
                    singleCallback.onReceiveValue(null);
                }
            } catch (Throwable ignoredToo) {
            }
        }
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A false return tells the caller the result is not this helper's; && binds tighter than
        // ||, so the last test means neither upload callback is pending.
        if (activity == null || requestCode != FILE_CHOOSER_REQUEST_CODE || filePathCallback == null && filePathCallbackMulti == null) {
            return false;
        }
        // Callbacks move to locals and the fields are cleared first, so each pending callback is
        // answered once even if it throws.
        final ValueCallback<Uri[]> multiCallback = filePathCallbackMulti;
        final ValueCallback<Uri> singleCallback = filePathCallback;
        filePathCallbackMulti = null;
        filePathCallback = null;
        // A cancel or any other non-OK code answers with null.
        if (resultCode != Activity.RESULT_OK) {
            try {
                if (multiCallback != null) {
                    multiCallback.onReceiveValue(null);
                } else if (singleCallback != null) {
                    singleCallback.onReceiveValue(null);
                }
            } catch (Throwable ignored) {

            }
            return true;
        }
        Uri finalPathToFile = null;
        try {
            // Defaults to the picked content Uri; if data is null, the exception is caught and
            // null is delivered.
            finalPathToFile = data.getData();
            String path = FileUtils2.getPath(activity.getContentResolver(),  data.getData()) ;
            // When the Uri resolves to an existing file, a Uri for that file path replaces the
            // content Uri.
            if (path != null) {
                finalPathToFile = Uri.fromFile(new File(path));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (multiCallback != null) {
            try {
                // A single Uri is returned even here, because the picker intent never asks for
                // several.
                multiCallback.onReceiveValue(new Uri[]{finalPathToFile});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (singleCallback != null) {
            try {
                singleCallback.onReceiveValue(finalPathToFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public void configureWebView(WebView mWebView) {
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript runs, but pages cannot open windows on their own, and multiple windows are
        // turned off further down.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);

        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        webSettings.setCacheMode(2);

        // The listeners take effect only through these clients, so a WebView not passed to this
        // method gets no forwarding.
        mWebView.setWebViewClient(webViewClient);
        mWebView.setWebChromeClient(chromeClient);
        mWebView.setDownloadListener(downloadListener);


        // Storage directories come from the application context, so they do not depend on the
        // view's activity.
        Context context = mWebView.getContext().getApplicationContext();

        webSettings.setSupportMultipleWindows(false);

        webSettings.setAppCachePath(context.getDir("cacheweb", Context.MODE_PRIVATE).getPath());
        webSettings.setDatabasePath(context.getDir("databases", Context.MODE_PRIVATE).getPath());
        webSettings.setGeolocationDatabasePath(context.getDir("geolocation", Context.MODE_PRIVATE).getPath());

        // The manager is created before getInstance is used on it.
        CookieSyncManager.createInstance(context);
        CookieSyncManager.getInstance().sync();

    }

    public static void initX5Environment(Context context) {
        // The X5 core loads asynchronously, and x5CoreReady holds the result only after
        // onViewInitFinished has run.
        QbSdk.initX5Environment(context,  new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean b) {
                x5CoreReady = b;
            }

            @Override
            public void onCoreInitFinished() {

            }
        });
    }

    /**
     * Each event is forwarded after the WebView client's own handling has run.
     */
    public interface PageListener {
        void onPageStarted2(WebView webView, String url, Bitmap bitmap);

        void onPageFinished2(WebView webView, String url);

        void onReceivedError2(WebView webView, int errorCode, String description, String failingUrl);

        void onReceivedTitle2(WebView webView, String title);
    }

    /**
     * Returning true stops the WebView from loading the URL.
     */
    public interface UrlOverrideListener {
        boolean shouldOverrideUrl(WebView webView, String url);
    }

    /**
     * showCustomView receives the page's fullscreen view to attach; hideCustomView is called
     * before the helper detaches that view.
     */
    public interface FullscreenListener {
        void showCustomView(View view);

        void hideCustomView();
    }

    /**
     * startIntentForResult must route its result back into onActivityResult with the same request
     * code, or uploads never complete.
     */
    public interface IntentLauncher {
        void startIntent(Intent intent);

        void startIntentForResult(Intent intent, int requestCode);
    }
}
