/*
 * A custom View that draws a rounded horizontal bar split into four levels ending at 10%, 30% and
 * 60% of its width, each with its own color. Colors and the inset are read from XML attributes.
 * onMeasure takes exact sizes and otherwise uses defaults. onDraw copies the view's size and
 * colors into Bar's static fields through configure, then asks its Bar instance to draw. The Paint
 * and Path are static and each new view's initDrawing replaces them, so all instances share them,
 * and configure must run before Bar.draw.
 */
package com.telnevia.b2s.view.particle;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.telnevia.b2s.R;

import app.frame.ViewHelper;

public class RankProgressBar extends View implements ViewHelper {

    public static final int DEFAULT_HEIGHT = DensityUtil.dpToPx(20.0f);
    public static final int DEFAULT_WIDTH = DensityUtil.dpToPx(150.0f);
    private Bar bar;
    private Context context;
    private int width;
    private int height;
    private int trackColor = -7607596;
    private int fillColor = -16276754;
    private int emptyColor = -3840;
    private int level1Color = -2757887;
    private int level2Color = -7479001;
    private int level3Color = -11413189;
    private int strokeWidth = DensityUtil.dpToPx(2.0f);
    /**
     * Static and reassigned by each constructor, so every instance draws with the Paint and Path
     * of the most recently created view.
     */
    private static Paint paint;
    private static Path path;

    /**
     * Layout and colors are static, so all bars share them; only progress, max and lineWidth
     * belong to an instance.
     */
    public static class Bar {

        private static int fillColor;
        private static int emptyColor;
        private static int level1Color;
        private static int level2Color;
        private static int level3Color;
        private static int level4Color;
        public static int barHeight;
        public static int barWidth;
        private static int levelOneEnd;
        private static int levelTwoEnd;
        private static int levelThreeEnd;
        public static int minLength;
        private static RectF rect = new RectF();
        private static int radius = DensityUtil.dpToPx(2.0f);
        /**
         * Each pair is one corner's x and y radius in top-left, top-right, bottom-right,
         * bottom-left order. cornersLeftOnly rounds only the left end, so a partial fill ends
         * square.
         */
        private static float[] cornersAll = {300.0f, 300.0f, 300.0f, 300.0f, 300.0f, 300.0f, 300.0f, 300.0f};
        private static float[] cornersLeftOnly = {300.0f, 300.0f, 0.0f, 0.0f, 0.0f, 0.0f, 300.0f, 300.0f};
        public int lineWidth = DensityUtil.dpToPx(1.0f);
        public float progress = 5.0f;
        public float max = 100.0f;

        public void draw(Canvas canvas) {
            paint.setColor(fillColor);
            paint.setShader(null);
            rect.left = 0.0f;
            rect.top = 0.0f;
            rect.right = (float) barWidth;
            rect.bottom = (float) barHeight;
            path.reset();
            path.addRoundRect(rect, cornersAll, Path.Direction.CCW);
            canvas.drawPath(path, paint);
            // Draws the empty area over almost the full width, inset by radius, with both ends
            // rounded.
            drawSegment(canvas, barWidth - radius, emptyColor, 1);
            // Example: width 300, progress 1 of 100 gives 3, which is raised to minLength 15 so a
            // small nonzero value stays visible. Zero stays 0 and draws no fill. With max 0 and
            // positive progress the quotient is infinite and the cast gives Integer.MAX_VALUE,
            // which is capped to barWidth - radius.
            int length = (int) ((this.progress / this.max) * ((float) barWidth));
            if (length > 0 && length < minLength) {
                length = minLength;
            } else if (length > barWidth - radius) {
                length = barWidth - radius;
            }
            // Each band draws its own fill, then paints the lower levels over it and draws
            // dividers at their ends; only the top band rounds its right end. Example: with width
            // 300 the levels end at 30, 90 and 180, so a length of 120 uses level3Color with two
            // levels and dividers over it.
            if (length > 0 && length <= levelOneEnd) {
                drawSegment(canvas, length, level1Color, 0);
            } else if (length > levelOneEnd && length <= levelTwoEnd) {
                drawSegment(canvas, length, level2Color, 0);
                drawLevels(canvas, 1);
                drawDividers(canvas, 1);
            } else if (length > levelTwoEnd && length <= levelThreeEnd) {
                drawSegment(canvas, length, level3Color, 0);
                drawLevels(canvas, 2);
                drawDividers(canvas, 2);
            } else if (length > levelThreeEnd) {
                drawSegment(canvas, length, level4Color, 1);
                drawLevels(canvas, 3);
                drawDividers(canvas, 3);
            }
        }

        // lower levels are painted on top, falling through to each one below
        private void drawLevels(Canvas canvas, int levels) {
            switch (levels) {
                case 3:
                    drawSegment(canvas, levelThreeEnd, level3Color, 0);
                case 2:
                    drawSegment(canvas, levelTwoEnd, level2Color, 0);
                case 1:
                    drawSegment(canvas, levelOneEnd, level1Color, 0);
                default:
            }
        }

        private void drawSegment(Canvas canvas, int right, int color, int rightBorder) {
            paint.setColor(color);
            paint.setShader(null);
            // The fill is inset by radius on the top, bottom and left, so radius also sets the
            // visible track border around it.
            rect.top = (float) radius;
            rect.bottom = (float) (barHeight - radius);
            rect.left = (float) radius;
            rect.right = (float) right;
            path.reset();
            float[] corners = cornersAll;
            if (rightBorder != 1) {
                corners = cornersLeftOnly;
            }
            path.addRoundRect(rect, corners, Path.Direction.CCW);
            canvas.drawPath(path, paint);
        }

        private void drawDividers(Canvas canvas, int levels) {
            paint.setColor(fillColor);
            // The width persists on the shared Paint, but fills ignore it; drawLine always strokes
            // whatever the FILL style.
            paint.setStrokeWidth((float) lineWidth);
            switch (levels) {
                case 3:
                    canvas.drawLine((float) levelThreeEnd, (float) radius, (float) levelThreeEnd, (float) (barHeight - radius), paint);
                case 2:
                    canvas.drawLine((float) levelTwoEnd, (float) radius, (float) levelTwoEnd, (float) (barHeight - radius), paint);
                case 1:
                    canvas.drawLine((float) levelOneEnd, (float) radius, (float) levelOneEnd, (float) (barHeight - radius), paint);
                default:
            }
        }

        /**
         * Each static color takes the argument listed one place before its own name: fillColor
         * gets trackColor, emptyColor gets fillColor, and so on up to level4Color getting
         * level3Color.
         */
        public static void configure(int width, int height, int trackColor, int fillColor, int emptyColor, int level1Color, int level2Color, int level3Color, int radius) {
            Bar.fillColor = trackColor;
            Bar.emptyColor = fillColor;
            Bar.level1Color = emptyColor;
            Bar.level2Color = level1Color;
            Bar.level3Color = level2Color;
            Bar.level4Color = level3Color;
            RankProgressBar.Bar.radius = radius;
            barWidth = width;
            barHeight = height;
            // Thresholds are truncated to whole pixels; for width 300 they are 30, 90, 180 and
            // minLength 15.
            levelOneEnd = (int) (((double) barWidth) * 0.1d);
            levelTwoEnd = (int) (((double) barWidth) * 0.3d);
            levelThreeEnd = (int) (((double) barWidth) * 0.6d);
            minLength = (int) (((double) barWidth) * 0.05d);
        }
    }

    public RankProgressBar(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        this.context = ctx;
        readAttributes(attrs);
        initDrawing();
    }

    private void initDrawing() {
        this.bar = new Bar();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        path = new Path();
    }

    private void readAttributes(AttributeSet attrs) {
        Resources r = this.context.getResources();
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RankProgressBar);
        // Attributes are read by raw index into the styleable array, and each default applies when
        // that attribute is absent.
        this.trackColor = a.getColor(4, -11811841);
        this.fillColor = a.getColor(3, -16276754);
        this.emptyColor = a.getColor(0, -3840);
        this.level1Color = a.getColor(5, -2757887);
        this.level2Color = a.getColor(6, -7479001);
        this.level3Color = a.getColor(1, -11413189);
        // strokeWidth is later passed to Bar as radius, the inset of the fill from the track
        // edges.
        this.strokeWidth = (int) a.getDimension(2, r.getDimension(R.dimen.dp_2));
        a.recycle();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // 1073741824 is MeasureSpec.EXACTLY. AT_MOST and UNSPECIFIED both fall back to the default
        // size, even when that is over the parent's limit.
        if (mode == 1073741824) {
            this.width = size;
        } else {
            this.width = DEFAULT_WIDTH;
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == 1073741824) {
            this.height = heightSize;
        } else {
            this.height = DEFAULT_HEIGHT;
        }
        setMeasuredDimension(this.width, this.height);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs before every draw because Bar's sizes and colors are static and another instance
        // may have configured them since.
        Bar.configure(this.width, this.height, this.trackColor, this.fillColor, this.emptyColor, this.level1Color, this.level2Color, this.level3Color, this.strokeWidth);
        this.bar.draw(canvas);
    }

    /**
     * Only stores the values and requests a redraw; Bar.draw does the clamping.
     */
    public void setProgress(float progress,float max) {
        this.bar.progress = progress;
        this.bar.max = max;
        invalidate();
    }
}
