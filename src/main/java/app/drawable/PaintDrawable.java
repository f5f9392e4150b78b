/*
 * Base drawable that owns one Paint and a RectF, and sets that RectF to the new bounds on every
 * bounds change. It passes alpha and the colour filter to the paint, reports itself translucent
 * and draws nothing itself; subclasses paint with these two fields.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class PaintDrawable extends Drawable implements Drawable.Callback {
	protected Paint paint2;
	protected RectF bounds;

	public PaintDrawable() {
		paint2 = new Paint();
		bounds = new RectF();
	}

	@Override
	protected void onBoundsChange(Rect r) {
		super.onBoundsChange(r);
		bounds.set(r);
	}

	@Override
	public void draw(Canvas canvas) {

	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		paint2.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint2.setColorFilter(cf);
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
