/*
 * Detects the soft keyboard opening and closing in an Activity by watching how the visible height
 * of the window changes. The constructor registers a global-layout listener on the decor view that
 * compares each visible height with a stored baseline. watch is the only way to attach a
 * KeyboardCallback, because setListener is private.
 */
package com.telnevia.b2s.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class SoftKeyboardWatcher {

    private View rootView;
    /**
     * Baseline visible height; 0 means no layout has been measured yet.
     */
    private int previousHeight;
    private KeyboardCallback listener;

    public SoftKeyboardWatcher(Activity ac) {
        rootView = ac.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);
                int height = rect.height(); //获取当前界面可视部分
                System.out.println("" + (height));
                //此处用来获取键盘的高度：前后两次可视部分高度之差
                // 就得到键盘的高度
                if (previousHeight == 0) {
                    // The first layout only records the baseline and reports nothing.
                    previousHeight = height;
                } else {
                    if (previousHeight == height) return;
                    // Only jumps of more than 200 pixels count. Smaller changes leave the baseline
                    // as it was. For example, a baseline of 1920 and a new height of 1100 reports
                    // shown with 820 and makes 1100 the baseline; a later 1920 then reports hidden
                    // with 820.
                    if (previousHeight - height > 200) { // 弹起
                        if (listener != null)
                            listener.onKeyboardShown(previousHeight - height);
                        previousHeight = height;
                    } else if (height - previousHeight > 200) { // 隐藏
                        if (listener != null)
                            listener.onKeyboardHidden(height - previousHeight);
                        previousHeight = height;
                    }
                }

            }
        });
    }

    private void setListener(KeyboardCallback listener) {
        this.listener = listener;
    }

    /**
     * Both methods receive the size of the height change in pixels, not the remaining visible
     * height.
     */
    public interface KeyboardCallback {

        void onKeyboardShown(int visiableHeight);

        void onKeyboardHidden(int visiableHeight);
    }

    /**
     * The watcher is not kept by the caller; it stays alive through the listener registered on the
     * decor view.
     */
    public static void watch(Activity ac, KeyboardCallback callback) {
        SoftKeyboardWatcher soft = new SoftKeyboardWatcher(ac);
        soft.setListener(callback);
    }
}
