/*
 * Draws a circular progress indicator from ProgressBar's progress value: a background ring, a
 * coloured arc or pie for the current fraction, and optionally a percentage in the middle.
 * Colours, sizes, the text flag and the stroke-or-fill style come from styled attributes read once
 * in the constructor. Progress changes go through animateProgress, which starts a Scroller from
 * the old to the new value; while it runs, onDraw reads its position and keeps requesting redraws.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.Scroller;

import com.telnevia.b2s.R.styleable;

/**
 *
 * 自定义的圆形进度条
 */
public class RoundProgressBar extends ProgressBar {

	// 画笔
	private Paint paint;

	// 圆环颜色
	private int cricleColor;
	// 圆环进度条颜色
	private int cricleProgressColor;
	// 中间进度百分比的颜色
	private int textColor;
	// 中间进度百分比的字符串的字体
	private float textSize;
	// 圆环的宽度
	private float roundWidth;
	// 是否显示中间的进度
	private boolean showText;
	// 设置进度的风格，实心或者空心,0:空心|1:实心
	private int style;

	/**
	 * Values of style: STYLE_STROKE draws an arc outline, STYLE_FILL a filled pie slice, and any
	 * other value only the ring.
	 */
	public static final int STYLE_STROKE = 0;
	public static final int STYLE_FILL = 1;

	private Scroller scroller;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);

		paint = new Paint();

		// 获取自定义属性和默认值
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs, styleable.RoundProgressBar);

		// Attributes are read by index from the RoundProgressBar styleable, each with a fallback
		// used when it is absent.
		cricleColor = mTypedArray.getColor(3, Color.RED);
		cricleProgressColor = mTypedArray.getColor(4, Color.GREEN);
		textColor = mTypedArray.getColor(7, Color.GREEN);
		textSize = mTypedArray.getDimension(9, 15);
		roundWidth = mTypedArray.getDimension(5, 5);
		showText = mTypedArray.getBoolean(8, true);

		style = mTypedArray.getInt(6, 0);

		mTypedArray.recycle();
	}

	public void setRoundProgressColor(int color) {
		cricleProgressColor = color;
	}

	/**
	 * A plain setProgress jumps straight to the value by delegating with a zero duration.
	 */
	@Override
	public synchronized void setProgress(int progress) {
		animateProgress(progress, 0);
	}

	/**
	 * Returns early when the value is unchanged; otherwise the superclass progress is set at once
	 * while the scroller carries the drawn value from old to new over time milliseconds.
	 */
	public synchronized void animateProgress(int progress, int time) {
		int currentProgress = getProgress();
		if (currentProgress == progress) {
			return;
		}
		// Covers any call made while the superclass constructor runs, before scroller is assigned.
		if (scroller != null) {
			// startScroll 的第三个参数是偏移量
			scroller.startScroll(currentProgress, 0, progress - currentProgress, 0, time);
			// With zero duration the scroll finishes immediately, so onDraw uses getProgress
			// instead of animating.
			if (time == 0) {
				scroller.forceFinished(true);
				scroller.abortAnimation();
			}
		}
		super.setProgress(progress);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int progress;
		// While computeScrollOffset reports motion, the animated position is drawn and
		// postInvalidate schedules the next frame.
		if (scroller != null && scroller.computeScrollOffset()) {
			progress = scroller.getCurrX();
			postInvalidate();
		} else {
			progress = getProgress();
		}

		int max = getMax();
		// Keeps the divisions below from dividing by a max of zero.
		if (max == 0) {
			max = 1;
		}
		// Only the width is used, so the circle centres at (width/2, width/2); example: width 100
		// and roundWidth 10 give radius 45, keeping the stroke inside the view.
		int centre = getWidth() / 2; // 获取圆心的x坐标
		float center = centre;
		int radius = (int) (center - roundWidth / 2); // 圆环的半径
		paint.setColor(cricleColor); // 设置圆环的颜色
		paint.setStyle(Paint.Style.STROKE); // 设置空心
		paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
		paint.setAntiAlias(true); // 消除锯齿
		canvas.drawCircle(center, center, radius, paint); // 画出圆环

		paint.setStrokeWidth(0);
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD); // 设置字体
		// Example: progress 33 of max 200 gives 16.5, truncated to 16.
		int percent = (int) (((float) progress / (float) max) * 100); // 中间的进度百分比，先转换成float在进行除法运算，不然都为0
		float textWidth = paint.measureText(percent + "%"); // 测量字体宽度，我们需要根据字体的宽度设置在圆环中央

		// The percentage is hidden at zero and in the fill style.
		if (showText && percent != 0 && style == STYLE_STROKE) {
			canvas.drawText(percent + "%", center - textWidth / 2, center + textSize / 2, paint); // 画出进度百分比
		}

		paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
		paint.setColor(cricleProgressColor); // 设置进度的颜色
		// The arc's bounds are the same circle as the ring, so the progress overlays it exactly.
		RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius); // 用于定义的圆弧的形状和大小的界限

		paint.setStrokeCap(Paint.Cap.ROUND);

		switch (style) {
			case STYLE_STROKE: {
				paint.setStyle(Paint.Style.STROKE);
				// The arc starts at -90 degrees, the top, and sweeps 360 * progress / max degrees
				// in integer math; 25 of 100 sweeps 90.
				canvas.drawArc(oval, -90, 360 * progress / max, false, paint); // 根据进度画圆弧
				break;
			}

			case STYLE_FILL: {
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				// A zero-progress pie is skipped.
				if (progress != 0)
					canvas.drawArc(oval, -90, 360 * progress / max, true, paint); // 根据进度画圆弧
				break;
			}
			default:
				break;
		}

	}

	public int getCricleColor() {
		return cricleColor;
	}

	public void setCricleColor(int cricleColor) {
		this.cricleColor = cricleColor;
	}

	public int getCricleProgressColor() {
		return cricleProgressColor;
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.cricleProgressColor = cricleProgressColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}

}
