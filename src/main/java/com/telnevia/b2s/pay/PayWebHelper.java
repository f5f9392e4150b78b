package com.telnevia.b2s.pay;

import android.text.TextUtils;
import android.webkit.WebView;

import app.frame.PageHost;

/**
 * Hands a payment's result (PayManager.PayCallback) back to the pay page that asked for it.
 */
public class PayWebHelper {

    /**
     * Paid: with reload the view loads url (the pay page with the order's pay id, data, which then
     * shows the order as paid). Not paid: the page stays as it is and host shows msg.
     */
    public static void notifyResult(PageHost host, WebView view, int code, String msg, String data,
            boolean reload, String url) {
        if (code != PayManager.PAY_OK) {
            host.showToast(msg);
            return;
        }
        if (reload && view != null && !TextUtils.isEmpty(url)) {
            view.loadUrl(url);
        }
    }
}
