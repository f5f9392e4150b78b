package com.telnevia.b2s.util;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Toasts from anywhere: msg is the text or a string resource id. Calls from other threads are
 * posted to the main thread. The context is the running application.
 */
public class ToastUtil {

    public static void show(Object msg) {
        show(msg, 0);
    }

    /** duration 0 shows a short toast, any other a long one. */
    public static void show(Object msg, int duration) {
        final Context context = ActivityThread.currentApplication();
        if (context == null || msg == null) {
            return;
        }
        final CharSequence text = msg instanceof Integer
                ? context.getText((Integer) msg) : String.valueOf(msg);
        if (TextUtils.isEmpty(text)) {
            return;
        }
        final int length = duration == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, length).show();
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, length).show();
            }
        });
    }
}
