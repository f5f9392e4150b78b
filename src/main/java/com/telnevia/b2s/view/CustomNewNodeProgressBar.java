/*
 * Draws a horizontal node progress bar: a rounded outer and inner track, a row of outlined node
 * circles, a rounded active bar whose length follows progress through the BoxInfo thresholds, and
 * filled circles for the nodes reached. Colors, padding, radii, step, offset, maximum and tail
 * come from XML attributes in the constructor. onMeasure derives the per-node and per-unit widths
 * that drawProgress relies on, so setters for max, step or padding only take effect after the next
 * measure. setProgressbarValue stores the value and invalidates to redraw.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.frame.ViewHelper;
import com.telnevia.b2s.R.styleable;
import com.gardenor.afast.log.Logger;

import java.util.ArrayList;

public class CustomNewNodeProgressBar extends View {
	/** 总宽度 */
	private int measuredWidth;
	/** 总高度 */
	private int measuredHeight;

	/** 绘制背景 */
	private Paint fillPaint;
	/** 绘制激活线 */
	private Paint activePaint;
	/** 绘制外框 */
	private Paint circlePaint;
	private Paint strokePaint;
	/** 节点内填充 */
	private Paint markerPaint;
	private Path mPath;

	private Context mContext;
	/**
	 * Reused for every rectangle drawn in drawProgress; each use sets all four edges first.
	 */
	private RectF bounds;
	/** 进度颜色 */
	private int[] mColors;
	/** 激活线圆角背景 */
	private float[] roundHoveRadii;
	/** 背景线圆角背景 */
	private float[] roundRadii;
	private int defaultHeight;
	/** 默认宽度 */
	private int defaultWidth;
	private int progress;
	private int maxValue;
	/** 线显示单位 */
	private int stepValue;
	/** 默认值 */
	private int defValue;
	/** 两边填充值 */
	private float padding;
	private int trackColor;
	private int trackInnerColor;
	private int backgroundColor;// 背景颜色
	private int nodeStrokeColor;// 节点颜色
	private int nodeFillColor;// 节点填充颜色
	/**
	 * When set, one fewer outlined node is drawn and the last box counts once rather than twice
	 * toward completeOrder.
	 */
	private boolean hasTail;
	/** 节点宽度 */
	private float nodeWidth;
	/**
	 * Pixels per progress unit, set in onMeasure as (width - 2*padding)/maxValue; width 300,
	 * padding 6, max 100 give 2.88.
	 */
	private float unitWidth;
	/**
	 * Subtracted from maxValue when sizing the track and counting nodes; when nonzero,
	 * drawProgress also caps progress at the last threshold.
	 */
	private int startOffset;
	private ArrayList<BoxInfo> boxes;

	public CustomNewNodeProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		bounds = new RectF();
		mColors = new int[2];
		// readAttributes replaces both radius arrays with attribute values, each one radius
		// repeated for all eight corner entries.
		roundHoveRadii = new float[] { 300, 300, 300, 300, 300, 300, 300, 300 };
		roundRadii = new float[] { 300, 300, 300, 300, 300, 300, 300, 300 };
		defaultHeight = 30;
		defaultWidth = 300;
		progress = 0;
		maxValue = 100;
		stepValue = 10;
		defValue = 0;
		startOffset = 0;
		boxes = new ArrayList<BoxInfo>();

		this.mContext = context;
		readAttributes(attrs);
		initPaints();
	}

	private void initPaints() {
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeCap(Paint.Cap.ROUND);

		activePaint = new Paint();
		activePaint.setAntiAlias(true);
		activePaint.setStyle(Paint.Style.FILL);
		activePaint.setStrokeWidth(3.0f);

		circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(ViewHelper.DensityUtil.dpToPx(2));

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.FILL);
		strokePaint.setStrokeWidth(3.0f);

		markerPaint = new Paint();
		markerPaint.setAntiAlias(true);
		markerPaint.setStyle(Paint.Style.FILL);
		markerPaint.setStrokeWidth(3.0f);
		markerPaint.setColor(0xFFFFF100);
		mPath = new Path();
	}

	public void setDefValue(int defValue) {
		// Capped at 100 with no lower bound, independent of maxValue.
		this.defValue = defValue > 100 ? 100 : defValue;
	}

	public void setMax(int max) {
		maxValue = max;
	}

	public void setLineWidth(int lineWidth) {
		this.stepValue = lineWidth;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public void setBoxInfo(ArrayList<BoxInfo> info) {
		if (info == null)
			return;
		// The caller's list object itself is kept, so edits to it show on the next redraw;
		// thresholds must be positive and strictly increasing, since drawProgress divides by each
		// gap.
		boxes = info;
	}

	public static class BoxInfo {
		/**
		 * Cumulative progress value at which this box's node is complete.
		 */
		public int threshold;

	}

	public synchronized void setProgressbarValue(int value) {
		// Only the lower end is clamped; values above maxValue are stored as given.
		if (value < 0)
			value = 0;
		progress = value;
		invalidate();
	}

	public synchronized int getProgressbarValue() {
		return progress;
	}

	private void readAttributes(AttributeSet attrs) {
		final TypedArray attributes = getContext().obtainStyledAttributes(
				attrs, styleable.NodeProgressBar

		);

		trackColor = attributes.getColor(4, Color.GRAY);

		trackInnerColor = attributes.getColor(6, Color.GRAY);

		int turnOverPointColor = attributes.getColor(8, 0xFF25B7FF);

		mColors[0] = turnOverPointColor;

		int progressColor = attributes.getColor(7, 0xFF25D0FF);
		mColors[1] = progressColor;

		padding = attributes.getDimension(12, 6);
		float progressBarRadius = attributes.getDimension(5, 0);

		float progressRadius =

		attributes.getDimension(13, 0);

		stepValue = attributes.getInt(10, 10);
		startOffset = attributes.getInt(14, 0);
		maxValue = attributes.getInt(11, 100);
		hasTail = attributes.getBoolean(3, false);
		backgroundColor = attributes.getColor(1, Color.WHITE);

		nodeFillColor = attributes.getColor(2, 0xFF25D0FF);

		nodeStrokeColor = attributes.getColor(0, 0xFF25D0FF);
		attributes.recycle();
		roundHoveRadii = new float[] { progressRadius, progressRadius,
				progressRadius, progressRadius, progressRadius, progressRadius,
				progressRadius, progressRadius };

		roundRadii = new float[] { progressBarRadius, progressBarRadius,
				progressBarRadius, progressBarRadius, progressBarRadius,
				progressBarRadius, progressBarRadius, progressBarRadius };
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		// override onMeasure method to get the size of this view
		final int desiredWidth = defaultWidth;
		final int desiredHeight = defaultHeight;

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Only an EXACTLY spec is honored; AT_MOST and UNSPECIFIED both fall back to the 300x30
		// default.
		if (widthMode != MeasureSpec.EXACTLY) {
			measuredWidth = desiredWidth;
		}

		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			measuredHeight = desiredHeight;
		}

		// stepValue must be nonzero here, and maxValue below stepValue gives zero nodes and an
		// infinite nodeWidth; width 300, padding 6, max 100, step 10 give 10 nodes of 28.8.
		int mLength = maxValue / stepValue;
		nodeWidth = (measuredWidth - padding * 2) / mLength;
		unitWidth = (measuredWidth - padding * 2) / maxValue;
		this.measuredHeight = measuredHeight;
		this.measuredWidth = measuredWidth;
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawProgress(canvas);
	}

	protected void drawProgress(Canvas canvas) {
		int mLength;
		// With max 100, offset 0, step 10 this draws 10 outlines, or 9 with hasTail; a
		// non-positive step draws one.
		if (stepValue > 0) {

			mLength = (maxValue - startOffset) / stepValue;
			if (hasTail) {
				mLength = mLength - 1;
			}
		} else {
			mLength = 1;
		}

		fillPaint.setColor(trackColor);
		fillPaint.setShader(null);

		// The outer track is inset half a step at each end; with step 10 and unitWidth 2.88 it
		// spans 14.4 to 273.6.
		bounds.left = 0 + (stepValue * unitWidth / 2);
		bounds.top = padding + ViewHelper.DensityUtil.dpToPx(2);
		bounds.right = (maxValue - startOffset) * unitWidth
				- (stepValue * unitWidth / 2);
		bounds.bottom = measuredHeight - padding
				- ViewHelper.DensityUtil.dpToPx(2);
		mPath.reset();
		mPath.addRoundRect(bounds, roundRadii, Path.Direction.CCW);
		canvas.drawPath(mPath, fillPaint);

		fillPaint.setColor(trackInnerColor);
		fillPaint.setShader(null);

		// The inner track is inset by padding on the left and by twice the padding vertically,
		// leaving a band of the outer track visible.
		bounds.left = padding + (stepValue * unitWidth / 2);
		bounds.top = padding * 2 + ViewHelper.DensityUtil.dpToPx(2);
		bounds.right = (maxValue - startOffset) * unitWidth
				- (stepValue * unitWidth / 2);
		bounds.bottom = measuredHeight - padding * 2
				- ViewHelper.DensityUtil.dpToPx(2);
		mPath.reset();
		mPath.addRoundRect(bounds, roundRadii, Path.Direction.CCW);
		canvas.drawPath(mPath, fillPaint);
		circlePaint.setColor(nodeStrokeColor);
		// 画方点背景
		for (int i = 1; i <= mLength; i++) {
			int r = (int) ((measuredHeight - padding * 2) / 2)
					- ViewHelper.DensityUtil.dpToPx(1);// 半径
			// i=3 gives 3*10*2.88 = 86.4, cast to 86.
			int circleX = (int) (stepValue * unitWidth * i);// 方点X轴
			int circleY = measuredHeight / 2;// 方点Y轴

			// The node at maxValue/stepValue is moved left by twice the padding, e.g. 288 becomes
			// 276 with padding 6.
			if (i == maxValue / stepValue) {
				circleX = (int) (circleX - padding * 2);
			}
			canvas.drawCircle(circleX, circleY, r, circlePaint);
		}

		if (boxes.size() == 0) {
			return;
		}

		// This lowers the stored progress itself, so getProgressbarValue afterwards returns the
		// capped value.
		if (startOffset != 0) {

			if (progress > boxes.get(boxes.size() - 1).threshold) {
				progress = boxes.get(boxes.size() - 1).threshold;
			}
		}
		int completeOrder = 0;
		float currWidth = 0;
		for (int i = 0; i < boxes.size(); i++) {

			BoxInfo b = boxes.get(i);
			int everyActivitys;
			if (i == 0)
				everyActivitys = b.threshold;
			else
				everyActivitys = b.threshold - boxes.get(i - 1).threshold;

			// Each box spans one nodeWidth whatever its threshold gap, so perWidth is pixels per
			// progress unit inside that box.
			float perWidth = nodeWidth / everyActivitys;
			// Reached boxes add a full nodeWidth, the box holding progress adds its share (the
			// first also adds half a step), later boxes are skipped uncounted; thresholds 10, 30
			// with progress 20 give 28.8 + 10*1.44 = 43.2.
			if (progress >= b.threshold) {
				currWidth += (everyActivitys * perWidth);
			} else if (i == 0) {
				currWidth += ((progress - 0) * perWidth) + stepValue
						* unitWidth / 2;
			} else if (progress >= boxes.get(i - 1).threshold)
				currWidth += ((progress - boxes.get(i - 1).threshold) * perWidth);
			else
				continue;

			// Counts boxes reached or in progress, the last one counting twice without a tail; the
			// example above ends with 3.
			if (!hasTail && i == boxes.size() - 1) {
				completeOrder += 2;
			} else {
				completeOrder += 1;
			}

			Logger.i("currWidth", "i=" + i + ", mEveryNodeWidth=" + nodeWidth
					+ ", everyActivitys=" + everyActivitys + ", currWidth="
					+ currWidth + ", activitys=" + b.threshold);
		}

		bounds.left = padding + ((stepValue * unitWidth / 2));
		bounds.top = padding * 2 + ViewHelper.DensityUtil.dpToPx(2);
		// When completeOrder equals the box count the active bar fills the inner track; otherwise
		// it ends at currWidth but never left of its start.
		if (completeOrder == 0) {
			bounds.right = currWidth < bounds.left ? bounds.left : currWidth;
		} else if (completeOrder == boxes.size()) {
			bounds.right = (maxValue - startOffset) * unitWidth
					- (stepValue * unitWidth / 2);

		} else
			bounds.right = currWidth < bounds.left ? bounds.left : currWidth;
		bounds.bottom = measuredHeight - padding * 2
				- ViewHelper.DensityUtil.dpToPx(2);
		mPath.reset();
		mPath.addRoundRect(bounds, roundHoveRadii, Path.Direction.CCW);
		fillPaint.setColor(mColors[0]);
		activePaint.setColor(mColors[1]);
		canvas.drawPath(mPath, fillPaint);

		// 画已完成的节点
		for (int i = 1; i < completeOrder; i++) {
			int x = (int) ((measuredHeight - padding * 2) / 2) + ViewHelper.DensityUtil.dpToPx(1);// 半径
			int circleX = (int) (stepValue * unitWidth * i);// 方点X轴
			int circleY = measuredHeight / 2;// 方点Y轴
			if (i == maxValue / stepValue) {
				circleX = (int) (circleX - padding * 2);
			}
			canvas.drawCircle(circleX, circleY, x, activePaint);
			canvas.drawCircle(circleX, circleY, x / 2, markerPaint);
		}

	}
}
