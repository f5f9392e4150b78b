/*
 * Draws a horizontal percentage bar: a rounded track over the whole view, with a rounded gradient
 * fill on top, inset by padding, whose length is proportional to a progress of 0 to 100. Colors,
 * inset and radii are read from XML and handed to a ProgressDrawer in initPaint. Later, onMeasure
 * updates only the drawer's size and scale, and the setters update its progress or colors; onDraw
 * delegates to the drawer. The Paint, the Path and the drawer's RectF are static, so every bar
 * shares them, and each new bar replaces paint and path.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import app.frame.ViewHelper;
import com.telnevia.b2s.R;
import com.telnevia.b2s.R.styleable;

public class CustomProgressBar extends View implements ViewHelper {
	public static final int			STYLE_BLUE				= 1;
	public static final int			STYLE_GREEN				= 2;
	public static final int			STYLE_ORANGE			= 3;
	public static final int			DEFAULT_HEIGHT			= DensityUtil.dpToPx(13.0F);//高度
	public static final int			DEFAULT_WIDTH			= DensityUtil.dpToPx(150.0F);//宽度

	/**
	 * Holds all drawing state; the constructor creates it in initPaint before onMeasure or any
	 * setter can use it.
	 */
	private ProgressDrawer	progressDrawer;
	/**
	 * 画笔对象
	 */
	private static Paint	paint;
	private static Path		path;
	/**
	 * Also static. readAttributes replaces both arrays with new ones, and each bar's drawer keeps
	 * the arrays read for that bar.
	 */
	private static float[]	progressRadii			= new float[] { 300, 300, 300, 300, 300, 300, 300, 300 };
	private static float[]	trackRadii				= new float[] { 300, 300, 300, 300, 300, 300, 300, 300 };

	private int trackColor;
	private int[] gradientColors = new int[2];
	private Context context;

	/**
	 * 进度
	 */
	private int progressValue = 0;
	private int defValue = 0;
	private float padding;


	public CustomProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		readAttributes(attrs);
		initPaint();
	}

	private void initPaint() {
		// Replaces the shared static Paint and Path for every bar; drawers of existing bars use
		// the new objects at their next draw.
		paint = new Paint();
		paint.setAntiAlias(true);
		path = new Path();

		progressDrawer = new ProgressDrawer();
		progressDrawer.inset = padding;
		progressDrawer.trackColor = trackColor;
		progressDrawer.gradientColors = gradientColors;
		progressDrawer.progressRadii = progressRadii;
		progressDrawer.trackRadii = trackRadii;
	}

	/**
	 * 设置默认值
	 * 
	 * @param defValue
	 */
	public void setDefValue(int defValue) {
		// Only later setProgressbarValue calls apply this floor; the current progress is not
		// raised and no redraw is requested.
		this.defValue = defValue > 100 ? 100 : defValue;
	}


	/**
	 * 设置进度条的样式背景
	 * 
	 * @param Value
	 * @param style
	 */
	public synchronized void setProgressWithStyle(int Value, int style) {
		setProgressbarValue(Value);
		// Any style other than the three constants leaves both colors 0.
		int[] colors = new int[2];
		if (style == STYLE_BLUE) {
			colors[0] = 0xFF25B7FF;
			colors[1] = 0xFF25D0FF;
		} else if (style == STYLE_GREEN) {
			colors[0] = 0xFF55CB42;
			colors[1] = 0xFF5BDA3D;
		} else if (style == STYLE_ORANGE) {
			colors[0] = 0xFFFF9D29;
			colors[1] = 0xFFFFC529;
		}
		// setProgressbarValue above only schedules a redraw, so the draw that follows uses these
		// colors.
		progressDrawer.gradientColors = colors;
	}

	/**
	 * 设置当前进度
	 * 
	 * @param Value
	 */
	public synchronized void setProgressbarValue(int Value) {
		// Values are capped at 100 and raised to defValue; with defValue 20, 120 becomes 100 and 5
		// becomes 20.
		if (Value > 100) {
			Value = 100;
		}
		progressValue = Value <= defValue ? defValue : Value;
		progressDrawer.progress = progressValue;
		invalidate();
	}

	public synchronized int getProgressbarValue() {
		return progressValue;
	}

	private void readAttributes(AttributeSet attrs) {
		Resources res = context.getResources();
		// Attributes are read by index and must follow the order of
		// R.styleable.CustomProgressBar.
		TypedArray typed = getContext().obtainStyledAttributes(attrs, styleable.CustomProgressBar);
		trackColor = typed.getColor(0, Color.GRAY);
		gradientColors[0] = typed.getColor(4, 0xFF25B7FF);
		gradientColors[1] = typed.getColor(3, 0xFF25D0FF);
		// The fallback inset comes from the dp_3 dimension resource, returned in pixels.
		padding = typed.getDimension(6, res.getDimension(R.dimen.dp_3));
		float trackRadius = typed.getDimension(1, 0);
		float progressRadius = typed.getDimension(7, 0);
		typed.recycle();
		progressRadii = new float[] { progressRadius, progressRadius, progressRadius, progressRadius, progressRadius,
				progressRadius, progressRadius, progressRadius };
		trackRadii = new float[] { trackRadius, trackRadius, trackRadius, trackRadius, trackRadius, trackRadius,
				trackRadius, trackRadius };
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize;
		int heightSize;
		int w;
		int h;
		float unitScale;//单位比例

		w = MeasureSpec.getMode(widthMeasureSpec);
		widthSize = MeasureSpec.getSize(widthMeasureSpec);
		if (w != MeasureSpec.EXACTLY) {
			widthSize = DEFAULT_WIDTH;
		}

		h = MeasureSpec.getMode(heightMeasureSpec);
		heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (h != MeasureSpec.EXACTLY) {
			heightSize = DEFAULT_HEIGHT;
		}

		// Pixels per percent inside both insets; width 200 and padding 10 give 1.8.
		unitScale = (widthSize - padding * 2) / 100;
		progressDrawer.height = heightSize;
		progressDrawer.width = widthSize;
		progressDrawer.unitScale = unitScale;
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		progressDrawer.draw(canvas);
	}

	public static class ProgressDrawer {
		private float	progress;
		private float	inset;

		private int		height;
		private int		width;
		private float	unitScale;//单位比例

		private int		trackColor;
		private int[]	gradientColors;
		private float[]	progressRadii;
		private float[]	trackRadii;

		/**
		 * Static, so all drawers share one rectangle; each draw overwrites all four edges before
		 * using it.
		 */
		private static RectF rect = new RectF();
		public void draw(Canvas canvas) {
			// 灰色底下
			paint.setColor(trackColor);
			paint.setShader(null);
			rect.left = (0);
			rect.top = (0);
			rect.right = width;
			rect.bottom = height;
			path.reset();
			path.addRoundRect(rect, trackRadii, Path.Direction.CCW);
			canvas.drawPath(path, paint);

			// 进度值
			float currWidth = unitScale * progress;
			rect.left = (inset);
			rect.top = (inset);
			rect.right = (currWidth + inset);
			rect.bottom = (height - inset);
			path.reset();
			path.addRoundRect(rect, progressRadii, Path.Direction.CCW);
			// The gradient spans from x 0 to the fill's right edge, so the whole color range
			// appears however short the fill is.
			LinearGradient shader = new LinearGradient(0, 0, rect.right, 0, gradientColors, null, Shader.TileMode.CLAMP);
			paint.setShader(shader);
			canvas.drawPath(path, paint);
		}
	}
}
