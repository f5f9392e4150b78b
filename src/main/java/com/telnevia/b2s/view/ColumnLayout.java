/*
 * A RelativeLayout subclass whose measuring and layout both hand off to RelativeLayout, so
 * children are placed by their relative-layout rules; COLUMN_COUNT is public and set to three.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 分列布局<br>
 * 目前按 RelativeLayout 的方式测量和布局<br>
 * 
 */
public class ColumnLayout extends RelativeLayout {

	public static final int COLUMN_COUNT = 3;

	public ColumnLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int cc = ColumnLayout.COLUMN_COUNT;
		final int childCount = getChildCount();

		final int rowCount = childCount / cc + childCount % cc;

		// 子View暂不单独测量
		for (int i = 0; i < childCount; i++) {
		}

		// The superclass performs all child measurement and records this view's measured size, as
		// onMeasure requires.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);
	}

}
