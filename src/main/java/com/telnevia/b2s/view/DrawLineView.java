/*
 * Draws a list of straight segments, each from a DrawLineBean's start point to its end point, with
 * one shared paint of 6 px round-capped strokes in a fixed color. Callers pass the segments
 * through setLines, which requests a redraw. The height given to setHeigt is used only when the
 * parent leaves the height unspecified.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.telnevia.b2s.bean.task.DrawLineBean;

import java.util.List;

public class DrawLineView extends View {

    private Paint paint;
    private int height = 0;//高度
    private float startX = 0;
    private float startY = 0;
    private float endX = 0;
    private float endY = 0;
    private List<DrawLineBean> lines = null;

    public DrawLineView(Context context) {
        this(context, null);
    }

    public DrawLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(6f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xffe1e0df);
    }

    /**
     * 设置高度
     *
     * @param height
     */
    public void setHeigt(int height) {
        // Read only in onMeasure and no new layout is requested here, so it applies at the next
        // measure pass.
        this.height = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        // Mode 0 is MeasureSpec.UNSPECIFIED, where the stored height is used; otherwise the spec
        // values are passed to setMeasuredDimension as given.
        int height = 0 == hMode ? this.height : heightMeasureSpec;
        setMeasuredDimension(widthMeasureSpec, height);
    }

    /**
     * 设置起点和终点坐标
     * @param startX
     * @param startY
     * @param endX
     * @param endY
     */
    public void setCoordinates(float startX, float startY, float endX, float endY){
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        invalidate();
    }

    public void setLines(List<DrawLineBean> lines) {
        // The list is kept by reference, so later changes to it appear at the next draw.
        this.lines = lines;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawLines(canvas);
    }

    private void drawLines(Canvas canvas) {
        if (null == canvas) {
            return;
        }
        // A null or empty list draws nothing and null entries are skipped; coordinates are in this
        // view's own pixels.
        int count = null == lines ? 0 : lines.size();
        if (0 == count) {
            return;
        }
        DrawLineBean lineBean = null;
        for (int i = 0; i < count; i++) {
            lineBean = lines.get(i);
            if (null == lineBean) {
                continue;
            }
            canvas.drawLine(lineBean.startX, lineBean.startY, lineBean.endX, lineBean.endY, paint);
        }
    }
}
