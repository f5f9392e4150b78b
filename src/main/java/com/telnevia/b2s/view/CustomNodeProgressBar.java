/*
 * Draws a horizontal milestone bar in three layers: a rounded track with full-height circles every
 * lineWidth units, a narrower border bar whose circles carry white center dots, and a gradient
 * fill with colored circles over the milestones already reached. Colors, insets, radii and scales
 * are read from XML once in the constructor. onMeasure derives the pixel scales unitWidth and
 * nodeWidth that drawProgress reads, so drawing only has correct sizes after a measure pass. The
 * fill length is not linear in progress: it follows the cumulative activitys thresholds of the
 * boxes passed to setBoxInfo, and each box spans one fifth of the inner width.
 */
package com.telnevia.b2s.view;

import android.content.Context;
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

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.activetask.ActiveHomeBean;
import com.telnevia.b2s.R.styleable;
import com.gardenor.afast.log.Logger;

import java.util.ArrayList;

public class CustomNodeProgressBar extends View {

	/**
	 * Reused by every drawing step; each step overwrites all four edges and resets path before
	 * using it.
	 */
	private RectF 	rect 		= new RectF();
	private Path	path;
	private int[]	gradientColors = new int[2];
	/**
	 * Eight values, an x and a y radius for each corner, as Path.addRoundRect expects;
	 * readAttributes replaces both arrays with the configured radius.
	 */
	private float[]	fillRadii	= new float[] { 300, 300, 300, 300, 300, 300, 300, 300 };
	private float[]	trackRadii	= new float[] { 300, 300, 300, 300, 300, 300, 300, 300 };

	private int defaultHeight = 30;
	private int defaultWidth = 300;
	
	private Paint trackPaint;
	private int trackColor;

	
	private Paint fillPaint;
	
	private Paint nodePaint;
	
	private Paint dotPaint;
	
	private int progressValue = 0;// 当前值
	private int maxValue = 100;// 最大值
	private float unitWidth;// 每一个单位长度多少像素
	private float padding;// 整个控件的偏移位置
	private int borderColor;// 边框线
	private int lineWidth = 10;// 每一格的单位数
	private int defValue = 0;// 最小默认值
	private float nodeWidth;// 每一段的长度
	private int startOffset = 0;// X轴开始的偏移量

	private int viewHeight;
	private int viewWidth;
	private Context context;
	
	/**
	 * drawProgress reads the activitys values as cumulative thresholds in ascending order, because
	 * each segment's size is the difference from the previous box.
	 */
	private ArrayList<ActiveHomeBean.TreasureBox> treasureBoxes = new ArrayList<>();

	public CustomNodeProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		readAttributes(attrs);
		initPaints();
	}

	private void initPaints() {
		trackPaint = new Paint();
		trackPaint.setAntiAlias(true);
		trackPaint.setStyle(Paint.Style.FILL);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);
		
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeWidth(3);
		
		nodePaint = new Paint();
		nodePaint.setAntiAlias(true);
		nodePaint.setStyle(Paint.Style.FILL);
		nodePaint.setStrokeWidth(3);
		
		dotPaint = new Paint();
		dotPaint.setAntiAlias(true);
		dotPaint.setStyle(Paint.Style.FILL);
		dotPaint.setStrokeWidth(3);
		dotPaint.setColor(getResources().getColor(R.color.white));
		
		path = new Path();
	}

	/**
	 * 设置默认值
	 * 
	 * @param defValue
	 */
	public void setDefValue(int defValue) {
		this.defValue = defValue > 100 ? 100 : defValue;
	}

	/**
	 * 设置最大值
	 * 
	 * @param max
	 */
	public void setMax(int max) {
		// unitWidth is derived from maxValue only in onMeasure, so the new maximum reaches pixel
		// positions after the next measure pass, while lineCount in drawProgress uses it at once.
		this.maxValue = max;
	}

	/**
	 * 设置每一格的单位数
	 * 
	 * @param grid
	 */
	public void setLineWidth(int grid) {
		this.lineWidth = grid;
	}

	/**
	 * 设置整个控件的偏移量
	 * 
	 * @param padding
	 */
	public void setPadding(int padding) {
		// Sets only this drawing inset, not the View's own padding; drawing uses it at once, but
		// unitWidth and nodeWidth only change at the next measure.
		this.padding = padding;
	}

	/**
	 * 设置宝箱列表
	 *
	 * @param treasureBoxes
	 */
	public void setBoxInfo(ArrayList<ActiveHomeBean.TreasureBox> treasureBoxes) {
		// A null list is ignored and the previous boxes stay; no redraw is requested, so new boxes
		// appear at the next invalidation.
		if (treasureBoxes == null) {
			return;
		}
		this.treasureBoxes = treasureBoxes;
	}

	/**
	 * 设置当前进度
	 * 
	 * @param Value
	 */
	public synchronized void setProgressbarValue(int Value) {
		// Negative values become 0; there is no upper bound here, because drawProgress caps the
		// value at the last box's threshold.
		progressValue = Value < 0 ? 0 : Value;
		invalidate();
	}

	public synchronized int getProgressbarValue() {
		return progressValue;
	}

	private void readAttributes(AttributeSet attrs) {
		// Attributes are read by index, so these numbers must follow the order of
		// R.styleable.NodeProgressBar.
		TypedArray typed = getContext().obtainStyledAttributes(attrs, styleable.NodeProgressBar);
		trackColor = typed.getColor(4, Color.GRAY);
		borderColor = typed.getColor(6, Color.GRAY);
		gradientColors[0] = typed.getColor(8, 0xFF25B7FF);
		gradientColors[1] = typed.getColor(7, 0xFF25D0FF);
		// getDimension returns pixels, so the fallback inset is 6 px.
		padding = typed.getDimension(12, 6);
		float trackRadius = typed.getDimension(5, 0);
		float progressRadius = typed.getDimension(13, 0);
		lineWidth = typed.getInt(10, 10);
		startOffset = typed.getInt(14, 0);
		maxValue = typed.getInt(11, 100);
		typed.recycle();
		fillRadii = new float[] { progressRadius, progressRadius, progressRadius, progressRadius, progressRadius,
				progressRadius, progressRadius, progressRadius };
		trackRadii = new float[] { trackRadius, trackRadius, trackRadius, trackRadius, trackRadius, trackRadius,
				trackRadius, trackRadius };
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (w != MeasureSpec.EXACTLY) {
			width = defaultWidth;
		}

		int h = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (h != MeasureSpec.EXACTLY) {
			height = defaultHeight;
		}
		
		// Five equal segments share the width inside the insets, one per box in drawProgress;
		// width 320 and padding 10 give nodeWidth 60.
		float mEveryNodeWidth = ((width - this.padding * 2) / 5);
		// Pixels per value unit; with the same width and padding and maxValue 100, unitWidth is
		// 3.0.
		float unitWidth = ((width - this.padding * 2) / (float)this.maxValue);

		this.viewHeight = height;
		this.viewWidth = width;
		this.unitWidth = unitWidth;
		nodeWidth = mEveryNodeWidth;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawProgress(canvas);
	}

	protected void drawProgress(Canvas canvas) {

		// One tick circle per lineWidth units after startOffset; maxValue 100, startOffset 0 and
		// lineWidth 10 give ten circles. A lineWidth of 0 or less keeps one circle and avoids
		// dividing by zero.
		int lineCount = 1;
		if (lineWidth > 0) {
			lineCount = (maxValue - startOffset) / lineWidth;
		}

		// 灰色底下
		trackPaint.setColor(trackColor);
		// The gradient from the previous draw's fill step is still set on trackPaint, so it is
		// cleared before the plain track is drawn.
		trackPaint.setShader(null);
		rect.left = (0);
		rect.top = (padding);
		rect.right = viewWidth - startOffset * unitWidth;
		rect.bottom = viewHeight - padding;
		path.reset();
		path.addRoundRect(rect, trackRadii, Path.Direction.CCW);
		canvas.drawPath(path, trackPaint);
		
		// 节点处绘图
		nodePaint.setColor(trackColor);
		for (int i = 1; i <= lineCount; i++) {
			int radius = viewHeight / 2;
			// Circles sit at multiples of lineWidth * unitWidth; with unitWidth 3.0 and lineWidth
			// 10 they fall at 30, 60 and so on up to 300.
			int x = (int) (lineWidth * unitWidth * i);
			int y = viewHeight / 2;
			// The circle whose index equals maxValue / lineWidth is pulled left by twice the
			// inset, for example from 300 to 280 with padding 10.
			if (lineWidth > 0 && i == maxValue / lineWidth) {
				x = (int) (x - (padding * 2));
			}
			canvas.drawCircle(x, y, radius, nodePaint);
		}

		// 绘制描边
		trackPaint.setColor(borderColor);
		trackPaint.setShader(null);
		rect.left = padding;
		rect.top = (padding * 2);
		rect.right = (maxValue - startOffset) * unitWidth;
		rect.bottom = viewHeight - (padding * 2);
		path.reset();
		path.addRoundRect(rect, trackRadii, Path.Direction.CCW);
		canvas.drawPath(path, trackPaint);

		// 节点处绘图
		nodePaint.setColor(borderColor);
		for (int i = 1; i <= lineCount; i++) {

			// The radius shrinks by the inset so border circles sit inside the track circles; the
			// white dot drawn next has half this radius.
			int radius = (int) ((viewHeight - padding * 2) / 2);
			int x = (int) (lineWidth * unitWidth * i);
			int y = viewHeight / 2;
			if (lineWidth > 0 && i == maxValue / lineWidth) {
				x = (int) (x - (padding * 2));
			}

			canvas.drawCircle(x, y, radius, nodePaint);
			canvas.drawCircle(x, y, radius / 2, dotPaint);
		}
		
		// 进度值
		if (treasureBoxes.size() == 0) {
			return;
		}
		// This overwrites the stored progress itself, so after a draw getProgressbarValue returns
		// the capped value.
		if (progressValue > treasureBoxes.get(treasureBoxes.size() - 1).activitys) {
			progressValue = treasureBoxes.get(treasureBoxes.size() - 1).activitys;
		}

		float currWidth = 0;//进度条长度
		int totalNodeCount = 0;//不同长度需要不同点数字
		// Adds each box's share of nodeWidth: the whole segment once progress reaches its
		// threshold, or a proportional part when progress lies inside it. With nodeWidth 100,
		// thresholds 20 and 50 and progress 35, box 0 adds 100 and box 1 adds (35 - 20) * 100 / 30
		// = 50, so currWidth is 150 and totalNodeCount is 3.
		for (int i = 0; i < treasureBoxes.size(); i++) {
			ActiveHomeBean.TreasureBox currBox = treasureBoxes.get(i);
			int everyActivitys = currBox.activitys;//每一段所需任务数
			if (i != 0) {
				everyActivitys = everyActivitys - treasureBoxes.get(i - 1).activitys;
			}
			float everyActivitysWidth = nodeWidth / everyActivitys;//每一段任务数对应长度长度
			if (progressValue >= currBox.activitys) {//完成度大于当前段
				currWidth += everyActivitys * everyActivitysWidth;
			} else if (i == 0) {//当前在起始段
				currWidth += (progressValue - 0) * everyActivitysWidth;
			} else if (progressValue < treasureBoxes.get(i - 1).activitys) {//尚未到达此段
				continue;
			} else {
				currWidth += (progressValue - treasureBoxes.get(i - 1).activitys) * everyActivitysWidth;
			}
			// Each reached box counts one node and the last box counts two; the final loop colors
			// circles 1 to totalNodeCount - 1.
			if (i == treasureBoxes.size() - 1) {
				totalNodeCount += 2;
			} else {
				totalNodeCount += 1;
			}
			Logger.i("currWidth", "i=" + i + ", mEveryNodeWidth=" + nodeWidth + ", everyActivitys=" + everyActivitys + ", currWidth=" + currWidth + ", activitys=" + currBox.activitys);
		}

		rect.left = padding;
		rect.top = padding * 2;
		// The fill's right edge is currWidth itself, not currWidth plus the left inset.
		rect.right = currWidth;
		rect.bottom = viewHeight - padding * 2;
		path.reset();
		path.addRoundRect(rect, fillRadii, Path.Direction.CCW);
		// The gradient runs from x 0 to the fill's right edge and clamps beyond it, so the full
		// color range shows whatever the fill length.
		LinearGradient shader = new LinearGradient(0, 0, rect.right, 0, gradientColors, null, Shader.TileMode.CLAMP);
		trackPaint.setShader(shader);
		fillPaint.setShader(shader);
		canvas.drawPath(path, trackPaint);
		

		// Uses the same positions and last-index shift as the tick loops above; in the example
		// with totalNodeCount 3, circles 1 and 2 are colored.
		for (int i = 1; i < totalNodeCount; i++) {
			int radius = (int) ((viewHeight - padding * 2) / 2);
			int x = (int) (lineWidth * unitWidth * i);
			int y = viewHeight / 2;
			if (lineWidth > 0 && i == maxValue / lineWidth) {
				x = (int) (x - (padding * 2));
			}
			canvas.drawCircle(x, y, radius, fillPaint);
			canvas.drawCircle(x, y, radius / 2, dotPaint);
		}
	}
}
