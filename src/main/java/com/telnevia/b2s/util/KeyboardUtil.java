/*
 * Shows or hides the soft keyboard for a given view through the system InputMethodManager. toggle
 * picks one of the two and uses the view's own context.
 */
package com.telnevia.b2s.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

    /**
     * Hiding uses the view's window token, so any view in that window works. Nothing happens when
     * the input method is not active.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMgr = (InputMethodManager) context.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMgr != null && inputMgr.isActive()) {
            inputMgr.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context, View view) {
        // Focus is requested first because showSoftInput acts on the focused view.
        view.requestFocus();
        InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMgr != null) {
            inputMgr.showSoftInput(view, 0);
        }
    }

    public static void toggle(boolean show, View view) {
        if (show) {
            showKeyboard(view.getContext(), view);
        } else {
            hideKeyboard(view.getContext(), view);
        }
    }
}
