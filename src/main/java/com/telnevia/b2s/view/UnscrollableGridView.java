/*
 * A GridView that measures itself tall enough to show every row, instead of a scrollable window.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class UnscrollableGridView extends GridView {
	public UnscrollableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnscrollableGridView(Context context) {
		super(context);
	}

	public UnscrollableGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec keeps its mode in the top two bits, so the largest usable size is MAX_VALUE
		// >> 2.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
