/*
 * Stand-in for the toast library's ToastHelper (com.toast.widget), which no registry serves: it
 * keeps the application, the toast layout and the gravity, and shows toasts on android.widget.Toast
 * (the app's util.ToastUtil shows through it). With a layout set, the text goes into the layout's
 * android.R.id.message view, or else its first TextView; without one, Toast's own view is used.
 */
package com.toast.widget;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class ToastHelper {

    private static final String TAG = "ToastHelper";

    private static Context context;
    private static int layoutId;
    private static boolean gravitySet;
    private static int gravity;
    private static int xOffset;
    private static int yOffset;
    private static Handler mainHandler;

    public static void init(Application application) {
        context = application;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static void setLayout(int layout) {
        layoutId = layout;
    }

    public static void setGravity(int g, int x, int y) {
        gravitySet = true;
        gravity = g;
        xOffset = x;
        yOffset = y;
    }

    /**
     * Shows msg, a text or a string resource id, for length (Toast.LENGTH_SHORT or LENGTH_LONG),
     * on the main thread. Nothing is shown before init.
     */
    public static void show(Object msg, final int length) {
        if (context == null) {
            Log.w(TAG, "not initialised, toast dropped: " + msg);
            return;
        }
        final CharSequence text = msg instanceof Integer ? context.getText((Integer) msg) : String.valueOf(msg);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNow(text, length);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showNow(text, length);
                }
            });
        }
    }

    private static void showNow(CharSequence text, int length) {
        Toast toast;
        if (layoutId != 0) {
            View view = LayoutInflater.from(context).inflate(layoutId, null);
            TextView textView = findTextView(view);
            if (textView != null) {
                textView.setText(text);
            }
            toast = new Toast(context);
            toast.setView(view);
            toast.setDuration(length);
        } else {
            toast = Toast.makeText(context, text, length);
        }
        if (gravitySet) {
            toast.setGravity(gravity, xOffset, yOffset);
        }
        toast.show();
    }

    private static TextView findTextView(View view) {
        View message = view.findViewById(android.R.id.message);
        if (message instanceof TextView) {
            return (TextView) message;
        }
        return firstTextView(view);
    }

    private static TextView firstTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = firstTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
