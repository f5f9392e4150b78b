/*
 * Stand-in for the payment services the app hands an order to (WeChat Pay, Alipay): they need
 * their own app and account on the device and a merchant, so none is called here. A plain
 * stand-in: every payment answers "not paid" (the user left the payment) on the main thread,
 * unless a test's own call setPaid(true) has said the user pays. It keeps the last order it was
 * handed, for tests to read.
 */
package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PayService {

    /** The payment went through. */
    public static final int PAID = 0;
    /** Not paid: the user left the payment. */
    public static final int NOT_PAID = -2;

    public interface Listener {
        void onPayResult(int code, String msg);
    }

    private static volatile boolean paid;
    private static volatile String lastChannel;
    private static volatile String lastOrder;

    /** Only a test calls this: whether the user pays the orders handed over from now on. */
    public static void setPaid(boolean pays) {
        paid = pays;
    }

    /** The channel ("weixin", "alipay") of the last order handed over, or null. */
    public static String getLastChannel() {
        return lastChannel;
    }

    /** The last order handed over (the server's order data as text), or null. */
    public static String getLastOrder() {
        return lastOrder;
    }

    /** Hands the order to the payment service of channel; the answer comes on the main thread. */
    public static void pay(Activity activity, String channel, String order, final Listener listener) {
        lastChannel = channel;
        lastOrder = order;
        final boolean pays = paid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (pays) {
                    listener.onPayResult(PAID, "支付成功");
                } else {
                    listener.onPayResult(NOT_PAID, "支付已取消");
                }
            }
        });
    }
}
