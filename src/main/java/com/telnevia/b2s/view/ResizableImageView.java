/*
 * Image view whose width comes straight from the parent's measure spec, whatever its mode, and
 * whose height is scaled from the drawable; with no drawable it measures as a plain ImageView, and
 * any exception thrown while measuring is printed and swallowed.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {

	public ResizableImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public ResizableImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		Drawable d = getDrawable();

		try {
			if (d != null) {
				// height follows the drawable's aspect ratio, rounded up
				int width = MeasureSpec.getSize(widthMeasureSpec);
				// For width 300 and a 200x100 drawable: ceil(300 * 100 / 200) = 150.
				int height = (int) Math.ceil((float) width * (float) d.getIntrinsicHeight() / (float) d.getIntrinsicWidth());
				setMeasuredDimension(width, height);
			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
