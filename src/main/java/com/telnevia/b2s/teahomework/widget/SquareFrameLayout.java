/*
 * Frame layout kept square by measuring with its width spec in both dimensions, so its height
 * follows its width.
 */
package com.telnevia.b2s.teahomework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

	public SquareFrameLayout(Context context) {
		this(context, null);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An exact width of 300 px makes both sides 300 px, whatever the height spec.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
