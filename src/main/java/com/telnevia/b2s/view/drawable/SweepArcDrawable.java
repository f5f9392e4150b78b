/*
 * Draws a clockwise arc from the top of the bounds over progress times a full turn, stroked with a
 * sweep gradient from startColor to endColor and back. setProgress either jumps to a value or
 * animates to it through a Scroller that carries progress as an integer scaled by 10000. While the
 * scroller runs, draw reads its current value, drops the cached gradient and invalidates itself,
 * which keeps the animation going. Otherwise the gradient is rebuilt only after it has been set to
 * null.
 */
package com.telnevia.b2s.view.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.widget.Scroller;

import app.drawable.PaintDrawable;
import app.frame.ViewHelper;

public class SweepArcDrawable extends PaintDrawable implements ViewHelper {
	
	private SweepGradient gradient;
	
	private int startColor, endColor;
	private Matrix matrix = new Matrix();
	private Scroller scroller;
	private float strokeWidthRatio;
	public float progress = 0f;
	
	public SweepArcDrawable(Context context, int startColor, int endColor, float strokeWidthRatio) {
		this.startColor = startColor;
		this.endColor = endColor;
		paint2.setAntiAlias(true);
		scroller = new Scroller(context);
		
		this.strokeWidthRatio = strokeWidthRatio;
	}

	@Override
	public void draw(Canvas canvas) {
		float thisProgress = progress;
		if (scroller.computeScrollOffset()) {
			gradient = null;
			thisProgress = fixedToFloat(scroller.getCurrX());
			invalidateSelf();
		}
		
		if(null == gradient){
			gradient = new SweepGradient(
					bounds.centerX(),
					bounds.centerY(), 
					new int[]{startColor, endColor, startColor}, 
					new float[]{0, thisProgress, 1});
			matrix.reset();
			// A sweep gradient starts at the 3 o'clock position; rotating it by -90 degrees about
			// the centre lines its start up with the arc's start angle of -90.
			matrix.preRotate(-90, bounds.centerX(), bounds.centerY());
			gradient.setLocalMatrix(matrix);
			
			paint2.setStrokeCap(Paint.Cap.ROUND);
			paint2.setStyle(Paint.Style.STROKE);
			paint2.setStrokeWidth(bounds.width() * strokeWidthRatio);
			paint2.setShader(gradient);
		}
		
		// The stroke is centred on the arc's path, so insetting by half its width keeps it inside
		// the bounds; the inset is undone afterwards because bounds belongs to the drawable.
		final float inset = bounds.width() * strokeWidthRatio / 2;
		bounds.inset(inset, inset);
		canvas.drawArc(bounds, -90, 360 * thisProgress, false, paint2);
		
		bounds.inset(-inset, -inset);
	}	
	
	public void setProgress(float progress, int animDuration) {
		if (this.progress == progress) {
			return;
		}
		
		// the scroller animates integers, so progress is scaled to fixed point
		int oldFixed = floatToFixed(this.progress);
		scroller.forceFinished(true);
		scroller.abortAnimation();
		if (animDuration != 0) {
			// Example: going from 0.25 to 0.75 scrolls x from 2500 by 5000. With a zero duration
			// no animation starts and draw shows the new value at once.
			scroller.startScroll(oldFixed, 0, floatToFixed(progress) - oldFixed, 0, animDuration);
		}
		
		this.progress = progress;
		gradient = null;
		invalidateSelf();
	}

	public static float fixedToFloat(int value) {
		return value * 1f / 10000;
	}
	
	public static int floatToFixed(float value) {
		// Truncates toward zero: 0.12345 becomes 1234, so detail finer than 1/10000 is lost.
		return (int) (value * 10000);
	}
}
