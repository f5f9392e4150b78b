package com.telnevia.b2s.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.frame.PageHost;

/**
 * 图书自定义的viewpager 拦截滑动事件并控制动画
 */
public class PicBooksViewPager extends ViewPager {

    public PicBooksViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PicBooksViewPager(Context context) {
        super(context);
    }

    private PageHost listener;

    public void setListener(PageHost listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // setListener must be called before any touch arrives. Down sends arg 0, and both up and
        // cancel send 1, so the listener always gets a closing message for each gesture.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.sendMessage(9204, 0, null, 0);
                break;
            case MotionEvent.ACTION_UP:
                listener.sendMessage(9204, 1, null, 0);
                break;
            case MotionEvent.ACTION_CANCEL:
                listener.sendMessage(9204, 1, null, 0);
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
