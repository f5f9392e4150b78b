/*
 * A Drawable base that owns one Paint and a float copy of its bounds for subclasses to draw with,
 * and applies alpha and color filter changes to that Paint. As a Drawable.Callback it passes a
 * child drawable's invalidate and schedule requests on as its own, so it can host other drawables.
 * Its draw paints nothing.
 */
package com.telnevia.b2s.view.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class BasePaintDrawable extends Drawable implements Drawable.Callback{

	protected Paint paint = new Paint();
	protected RectF rect = new RectF();
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// Keeps rect in step with every bounds change, so subclasses can draw into a RectF.
		rect.set(bounds);
	}
	
	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter filter) {
		paint.setColorFilter(filter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void draw(Canvas canvas) {
		
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		super.invalidateSelf();
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		super.scheduleSelf(what, when);
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		super.unscheduleSelf(what);
	}
	
}
