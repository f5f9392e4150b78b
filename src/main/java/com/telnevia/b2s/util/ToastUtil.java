package com.telnevia.b2s.util;

import android.text.TextUtils;
import android.widget.Toast;

import com.toast.widget.ToastHelper;

/**
 * Toasts from anywhere, through the toast library the app sets up at start: msg is the text or a
 * string resource id.
 */
public class ToastUtil {

    public static void show(Object msg) {
        show(msg, 0);
    }

    /** duration 0 shows a short toast, any other a long one. */
    public static void show(Object msg, int duration) {
        if (msg == null || (msg instanceof CharSequence && TextUtils.isEmpty((CharSequence) msg))) {
            return;
        }
        ToastHelper.show(msg, duration == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
    }
}
