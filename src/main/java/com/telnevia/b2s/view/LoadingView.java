/*
 * Runs a frame animation on its first child only while attached to a window: it starts when the
 * layout is attached and stops on detach, and nothing happens unless that first child is an
 * ImageView.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telnevia.b2s.util.AnimUtil;

public class LoadingView extends RelativeLayout {
    private ImageView imageView;

    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the first child is checked; any other children are left alone.
        View view = getChildAt(0);
        if (view instanceof ImageView) {
            AnimUtil.startFrameAnim((ImageView) view);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        View view = getChildAt(0);
        if (view instanceof ImageView) {
            AnimUtil.stopFrameAnim((ImageView) view);
        }
    }
}
