/*
 * ImageView that measures normally, then resets both measured sides to the size in its width spec.
 */
package com.telnevia.b2s.teahomework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * 实现一个正方形的ImageView
 */
public class SquareImageView extends ImageView {

	public SquareImageView(Context context) {
		this(context, null);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		// Uses the spec size, not the measured width, so an AT_MOST 400 px spec gives 400 by 400
		// even for a smaller image.
		setMeasuredDimension(width, width);
	}
}
