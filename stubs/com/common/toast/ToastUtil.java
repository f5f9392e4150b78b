/*
 * Stand-in for the toast library's ToastUtil (com.common.toast), which no registry serves:
 * show(String) shows the text as a short toast in the layout and at the gravity that
 * com.toast.widget.ToastHelper was given.
 */
package com.common.toast;

import com.toast.widget.ToastHelper;

public class ToastUtil {

    public static void show(String text) {
        ToastHelper.show(text);
    }
}
