/*
 * Draws outlined text by rendering it twice per frame: first in the stroke colour with a wide
 * stroke, fake bold and a shadow layer, then in the fill colour on top. Colours come from the
 * constructors or from styled attributes, and TextView's current colour is swapped through
 * reflection so each pass gets its own colour.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telnevia.b2s.R.styleable;

import java.lang.reflect.Field;

public class StrokeTextView extends CustomTextView {
	TextPaint paint;
	private boolean strokeEnabled = true;

	private int strokeWidth = 5;
	int strokeColor;
	int fillColor;

	public StrokeTextView(Context context, int strokeColor, int fillColor) {
		super(context);
		// This is TextView's own TextPaint, so changes to it shape what super.onDraw draws.
		paint = getPaint();
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
	}

	public StrokeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = getPaint();
		// Attributes are read by index from the StrokeTextView styleable.
		TypedArray a = context.obtainStyledAttributes(attrs, styleable.StrokeTextView);
		this.fillColor = a.getColor(0, 0xffffff);
		this.strokeColor = a.getColor(2, 0xffffff);
		this.strokeWidth = a.getColor(1, 5);
		a.recycle();

	}

	public StrokeTextView(Context context, AttributeSet attrs, int defStyle, int strokeColor, int fillColor) {
		super(context, attrs, defStyle);
		paint = getPaint();
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (strokeEnabled) {
			setTextColorUseReflection(strokeColor); // stroke color first

			paint.setStrokeWidth(strokeWidth);  // draws the outline
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setFakeBoldText(true);
			paint.setShadowLayer(1, 0, 0, 0);
			super.onDraw(canvas);

			// The paint returns to zero width, no fake bold and no shadow before the fill pass, so
			// the inner text is not thickened.
			setTextColorUseReflection(fillColor);
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setFakeBoldText(false);
			paint.setShadowLayer(0, 0, 0, 0);

		}
		// This pass always runs; with strokes off it is the only drawing.
		super.onDraw(canvas);
	}

	/**
	 * Writes TextView's private mCurTextColor, which TextView applies to its paint when drawing,
	 * without going through setTextColor; on failure the stack trace is printed and only the paint
	 * colour is set.
	 */
	private void setTextColorUseReflection(int color) {
		Field textColorField;
		try {
			textColorField = TextView.class.getDeclaredField("mCurTextColor");
			textColorField.setAccessible(true);
			textColorField.set(this, color);
			textColorField.setAccessible(false);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		paint.setColor(color);
	}
}
