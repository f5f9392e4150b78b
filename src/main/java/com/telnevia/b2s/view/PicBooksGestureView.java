package com.telnevia.b2s.view;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.frame.PageHost;

/**
 * 图书的前景view 可拦截所有事件分发 用于控制手势是否可传递过去
 */

public class PicBooksGestureView extends View {

    public PicBooksGestureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private GestureDetectorCompat gestureDetector;

    private boolean pagingEnabled = true;
    private PageHost listener;

    public PicBooksGestureView(Context context) {
        super(context);
    }

    public PicBooksGestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While paging is enabled, touches are not passed to the detector and go straight to the
        // normal handling.
        if (pagingEnabled) {
            // 不拦截手势
        } else {
            if (gestureDetector != null) {
                boolean handled = gestureDetector.onTouchEvent(event);
                return super.onTouchEvent(event) || handled;
            }
        }
        return super.onTouchEvent(event);
    }


    public void setListener(PageHost listener) {
        this.listener = listener;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
        // The detector is created only once. If no listener with a context is set yet, nothing is
        // created, and a later call is needed after setListener.
        if (gestureDetector == null) {
            if (listener == null || listener.getContext() == null) // 问题是 首次调用时可能未初始化
                return;
            gestureDetector = new GestureDetectorCompat(getContext(), new GestureListener());
        }
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final String TAG = "Gestures";

        @Override
        public boolean onDown(MotionEvent event) {
            Log.d(TAG, "onDown: " + event.toString());
            return true;
        }

        /**
         * 快速滑动
         */
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {
            if (pagingEnabled) { // 可动才响应
                return true;
            }
            // Distance is tested first. A leftward move of more than SWIPE_THRESHOLD pixels, or
            // a negative x velocity without a rightward move of more than SWIPE_THRESHOLD pixels,
            // sends 9209.
            if (event1.getX() - event2.getX() > SWIPE_THRESHOLD
                    || (velocityX < 0 && event2.getX() - event1.getX() <= SWIPE_THRESHOLD)) {
                listener.showToast("向右滑...");
                listener.sendMessage(9209, 0, null, 0);
            } else if (event2.getX() - event1.getX() > SWIPE_THRESHOLD || velocityX > 0) {
                listener.showToast("向左滑...");
                listener.sendMessage(9208, 0, null, 0);
            }
            return true;
        }
    }

    /**
     * This is in pixels, because MotionEvent coordinates are pixels.
     */
    protected static final float SWIPE_THRESHOLD = 50;


}
