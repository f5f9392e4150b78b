/*
 * Hosts a single WebView for a class page and carries JavaScript messages in both directions.
 * Outgoing messages become "javascript:" URLs. These are held back until the page reports it has
 * loaded, and calls arriving off the main thread are throttled. Incoming calls from the page's
 * "android" object arrive through onPair. "runjs" calls are echoed straight back to the page, and
 * all other calls go to listener. Page load and error events are sent to the class controller as
 * messages. The handler runs on the main looper, so every handleMessage case touches the WebView
 * on the UI thread.
 */
package com.telnevia.talkcore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.TalkCallbacks;
import com.telnevia.webview.WebViewHelper;
import com.tencent.smtt.sdk.WebView;

import app.frame.ViewHelper;

public class H5Manager implements Handler.Callback, WebViewHelper.FullscreenListener, WebViewHelper.PageListener,
        TalkCallbacks.FullListener, ViewHelper {
    /**
     * What codes for page events passed to the class controller. The small codes 1 to 5 used in
     * handleMessage are internal queue operations.
     */
    public static final int MSG_PAGE_LOAD = 3001;//加载完成
    public static final int MSG_PAGE_READY = 3002;
    public static final int MSG_PAGE_ERROR = 3003;
    public static final String BLANK_URL = "about:blank";
    public Handler handler;
    /**
     * Throttled scripts from other threads, waiting for a delayed flush by codes 3 or 4.
     */
    private StringBuilder pendingJs = new StringBuilder();
    /**
     * Scripts sent before the page is ready. They are replayed once in onPageFinished2.
     */
    private StringBuilder pendingRunJs = new StringBuilder();
    public ClassInfo classInfo;
    public Logger2 logger = new Logger2().configure(true, null, "H5Doc");
    private WebView webView;
    private Context context;
    private AcH5Obj h5Obj;
    private long lastSendTime;
    private ViewGroup container;

    public void setLogger(FileLogger ls) {
        logger.logSink = ls;
    }

    /**
     * Only the first call has any effect. The handler is tied to the main looper whichever thread
     * calls this.
     */
    public void init(Context ctx) {
        if (context != null) {
            return;
        }
        context = ctx.getApplicationContext();
        handler = new Handler(Looper.getMainLooper(), this);
    }

    public void loadPage(String selectPath) {
        ensureWebView(true);

        // Clearing readiness here makes every send made during the load go to pendingRunJs.
        pageReady = false;
        webView.loadUrl(selectPath);
    }

    /**
     * After destroy, the next loadPage or attach with a non-null parent builds a fresh WebView and
     * bridge. Queued handler messages are dropped, but the pending script buffers are kept.
     */
    public void destroy() {
        if (webView != null) {
            try {
                if (container != null) {
                    container.removeView(webView);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            webView.destroy();

            if (h5Obj != null) {
                h5Obj.release();

            }
            h5Obj = null;
            webView = null;
            jsBridge = null;
            pageReady = false;
            container = null;
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Creates the WebView, bridge and JavaScript object lazily. It returns false only when none
     * exists and creation was not asked for, as when attach gets a null parent.
     */
    private boolean ensureWebView(boolean b) {
        if (webView == null) {
            if (!b) {
                return false;
            }
            // The container's context is preferred so the view inherits the hosting screen's
            // context. The application context is the fallback.
            webView = new WebView(container != null ? container.getContext() : context);
            jsBridge = new WebViewHelper();
            jsBridge.configureWebView(webView);
            jsBridge.setPageListener(this);
            jsBridge.setFullscreenListener(this);
            h5Obj = new AcH5Obj(this);
            // The object registered as "android" is what the script injected in onPageFinished2
            // calls through.
            webView.addJavascriptInterface(h5Obj, "android");
        }
        return true;
    }

    public WebView getView() {
        return webView;
    }

    public void attach(ViewGroup vg) {
        logger.log("setParent:" + vg);
        container = vg;
        if (!ensureWebView(vg != null)) {
            return;
        }
        if (webView.getLayoutParams() == null) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(lp);
        }
        ViewHelper.ViewUtil.attachView(webView, vg, null, 0);
    }

    @Override
    public void onPair(final String type, String msg) {
        logger.log("fromH5:" + type + "," + msg);
        // For "runjs" the payload is posted back into the page as a comm_type_get call. It is
        // never given to listener, and it is not delayed by pageReady.
        if (type.equals("runjs")) {
            if (webView != null) {
                // msg is inserted unquoted, so it must already be a JavaScript expression such as
                // a JSON object.
                String js = "javascript:window.comm_type_get('" + type + "'," + msg + ");";
                handler.obtainMessage(2, js).sendToTarget();
            }
            return;
        }
        if (this.listener != null) {
            this.listener.onPair(type, msg);
        }
    }

    @Override
    public void send(String type, String msg) {
        String js = "javascript:window.comm_type_get('" + type + "'," + msg + ");";
        // Before readiness the script goes through code 5, which buffers it if the page is still
        // not ready when the message runs.
        if (!pageReady) {
            handler.obtainMessage(5, js).sendToTarget();
            return;
        }
        logger.log("toH5:" + js);
        if (webView != null) {
            // Off the main thread the call is posted as code 1 and so goes through the throttle.
            // On the main thread it loads at once.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                handler.obtainMessage(1, js).sendToTarget();
            } else {
                webView.loadUrl(js);
            }

        }
    }

    @Override
    public void onReceivedTitle2(WebView webView, String title) {
        logger.log("onReceivedTitle:" + title);
    }

    @Override
    public void onPageStarted2(WebView webView, String url, Bitmap favicon) {
        logger.log("onPageStarted:" + url);
    }

    @Override
    public void onPageFinished2(WebView webView, String url) {
        logger.log("onPageFinished:" + url);
        // Blank-page loads, used when leaving a class, neither inject the bridge nor mark the page
        // ready.
        if (TextUtils.isEmpty(url) || url.equals(BLANK_URL)) {
            return;
        }
        // Defines window.AcJs_get in the page so that the page's calls reach the registered
        // "android" object whenever it exists.
        webView.loadUrl("javascript:window.AcJs_get = function(type,JsonStr){if(window.android!=undefined){window.android.AcJs_get(type,JsonStr);}}");

        // The page counts as ready only when a controller exists to be told. Without one, buffered
        // scripts stay queued.
        if(classInfo!=null&&classInfo.mCtrl!=null){
            pageReady = true;
            Message message = Message.obtain(handler, MSG_PAGE_LOAD, this);
            // The controller handles the message synchronously, which is why it can be recycled
            // right after.
            classInfo.mCtrl.handleMessage(message);
            message.recycle();

            if (pendingRunJs.length() > 0) {
                String js = pendingRunJs.toString();
                logger.log("onPageFinished:" + js);
                webView.loadUrl(js);
                pendingRunJs.setLength(0);
            }
        }

    }


    @Override
    public void onReceivedError2(WebView webView, int errorCode, String description, String failingUrl) {
        logger.log("onReceivedError:" + errorCode + "." + description + "," + failingUrl);

        if (classInfo != null && classInfo.mCtrl != null) {
            // The class pages show the reload dialog on 3002; 3003 drives their recording panel.
            Message message = Message.obtain(handler, MSG_PAGE_READY, this);
            classInfo.mCtrl.handleMessage(message);
            message.recycle();
        }
    }

    private boolean pageReady = false;

    /**
     * Every code is consumed here and true is always returned.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PAGE_LOAD:
                pageReady = true;
                classInfo.mCtrl.handleMessage(msg);
                break;
            // Throttle for scripts from other threads. If nothing is queued and more than 200 ms
            // have passed since the last direct load, the script loads now. Otherwise the first
            // queued script arms a 200 ms flush as code 3. Each later one pushes a 2 s flush, code
            // 4, further out. For example, sends at 0, 50 and 100 ms load the first directly and
            // flush the other two together near 250 ms.
            case 1: {
                if (pendingJs.length() == 0) {
                    long now = SystemClock.uptimeMillis();
                    if (this.lastSendTime < now - 200) {
                        this.lastSendTime = now;
                        if (webView != null) {
                            webView.loadUrl((String) msg.obj);
                        }

                        break;
                    }
                    pendingJs.append((String) msg.obj);
                    handler.sendMessageDelayed(Message.obtain(handler, 3), 200);
                } else {
                    pendingJs.append((String) msg.obj);
                    handler.removeMessages(4);
                    handler.sendMessageDelayed(Message.obtain(handler, 4), 2000);
                }

            }
            break;
            case 2:
                if (webView != null) {
                    webView.loadUrl((String) msg.obj);

                }
                break;
            case 3:
                // Flushing through 3 cancels the pending 4, and the reverse, so the joined scripts
                // load once.
                this.flushPending(4);
                break;
            case 4:
                this.flushPending(3);
                break;
            // Buffered here only if readiness still has not come when the message is handled;
            // otherwise it loads directly.
            case 5:
                logger.log("toH5:" + msg.obj);
                if (!pageReady) {
                    pendingRunJs.append((String) msg.obj);
                    break;
                }
                if (webView != null) {
                    webView.loadUrl((String) msg.obj);

                }
                break;
        }
        return true;
    }

    /**
     * All pending scripts are loaded as one concatenated string. The buffer is kept if there is no
     * WebView.
     */
    private void flushPending(int i) {
        if (webView != null && pendingJs.length() > 0) {
            webView.loadUrl(pendingJs.toString());
            pendingJs.setLength(0);
            handler.removeMessages(i);
        }

    }

    public TalkCallbacks.PairCallback listener;
    private WebViewHelper jsBridge;


    @Override
    public void showCustomView(View view) {
        // Fullscreen views from the page are added to the current container, so attach must have
        // given one.
        container.addView(view);
    }

    @Override
    public void hideCustomView() {

    }

    @Override
    public void onSingle(String message) {
        logger.log(message);
    }


    /**
     * Drops both queues, so scripts not yet sent never reach the next page loaded.
     */
    public void clearPending() {
        pendingJs.setLength(0);
        pendingRunJs.setLength(0);
    }
}
