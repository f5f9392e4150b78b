/*
 * A ViewPager that asks its parent to stop intercepting touch events once a drag has moved far
 * enough sideways, so the pager keeps the rest of the gesture.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 横向滑动时阻止父控件拦截触摸事件的ViewPager
 */
public class DecoratorViewPager extends ViewPager {

    private static final String TAG = "DecoratorViewPager";

    private float downX;


    public DecoratorViewPager(Context context) {
        super(context);
    }

    public DecoratorViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                break;

            case MotionEvent.ACTION_MOVE:
                // Distance is measured in raw screen pixels from the down point; beyond 50 px the
                // request is repeated on every further move event.
                float moveDistance = Math.abs(ev.getRawX() - downX);
                if (moveDistance > 50)
                    getParent().requestDisallowInterceptTouchEvent(true);
                break;

            default:
                break;
        }

        return super.dispatchTouchEvent(ev);
    }
}
