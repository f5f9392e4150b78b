package com.telnevia.b2s.pay;

import android.app.Activity;

import com.telnevia.b2s.bean.PayParams;

import java.lang.ref.WeakReference;

import app.frame.EventCenter;
import billing.PayService;

/**
 * Pays for what a pay page offers: confirms the order with the server (PayOrderClient, on a
 * background thread), hands it to the payment service of its pay type and tells the callback
 * set last (onPayResult). On the way it sends event 5102 with the order's pay id; when paid it
 * sends the event of what was bought (by the page's "from": 51 a dub 5104, 113 a picture book
 * 5105, any other VIP 5101 with 1) and 5103, so pages reload the user's info.
 */
public class PayManager {

    /** Paid. */
    public static final int PAY_OK = PayService.PAID;
    /** The order could not be confirmed. */
    public static final int PAY_FAILED = -1;

    public interface PayCallback {
        /** code PAY_OK when paid, else why not (msg); data is the order's pay id (null if none). */
        void onPayResult(int code, String msg, String data);

        /** A notice about the payment to show. */
        void onNotice(String msg);

        /** The order is confirmed and the payment starts. */
        void onReady();

        /** The order could not be confirmed (msg: why). */
        void onFailed(String msg);
    }

    private static PayManager instance;
    private static WeakReference<PayCallback> callbackRef;

    public static synchronized PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }
        return instance;
    }

    /** Readies the manager for a page of activity's; the payment services need no setup here. */
    public static void init(Activity activity) {
        getInstance();
    }

    /** The callback is held weakly: a page that is gone gets no result. */
    public static void setCallback(PayCallback callback) {
        callbackRef = callback == null ? null : new WeakReference<PayCallback>(callback);
    }

    public void startPay(Activity activity, String extId, String payType, String oneExtId, int from) {
        new OrderTask(activity, extId, payType, oneExtId, from).execute();
    }

    private static void notifyResult(int code, String msg, String data) {
        PayCallback callback = callbackRef == null ? null : callbackRef.get();
        if (callback != null) {
            callback.onPayResult(code, msg, data);
        }
    }

    private static void notifyPaid(int from) {
        if (from == 51) {
            EventCenter.send(5104, 0, null);
        } else if (from == 113) {
            EventCenter.send(5105, 0, null);
        } else {
            EventCenter.send(5101, 1, null);
        }
        EventCenter.send(5103, 0, null);
    }

    private static class OrderTask extends ActivityAsyncTask<Void, Void, PayParams> {
        private final String extId;
        private final String payType;
        private final String oneExtId;
        private final int from;

        OrderTask(Activity activity, String extId, String payType, String oneExtId, int from) {
            super(activity);
            this.extId = extId;
            this.payType = payType;
            this.oneExtId = oneExtId;
            this.from = from;
        }

        @Override
        protected PayParams doInBackground(Void... params) {
            return PayOrderClient.confirmOrder(payType, extId, oneExtId, from);
        }

        @Override
        protected void onTaskFinished(final PayParams result, Activity activity, boolean isFinishing) {
            PayCallback callback = callbackRef == null ? null : callbackRef.get();
            if (result.error != null) {
                if (callback != null) {
                    callback.onFailed(result.error);
                }
                notifyResult(PAY_FAILED, result.error, null);
                return;
            }
            EventCenter.send(5102, 0, result.payId);
            if (activity == null || isFinishing) {
                notifyResult(PAY_FAILED, "支付失败，请重试！", result.payId);
                return;
            }
            if (callback != null) {
                callback.onReady();
            }
            PayService.pay(activity, result.payType, result.info, new PayService.Listener() {
                @Override
                public void onPayResult(int code, String msg) {
                    if (code == PAY_OK) {
                        notifyPaid(from);
                    }
                    notifyResult(code, msg, result.payId);
                }
            });
        }
    }
}
