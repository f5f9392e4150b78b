/*
 * Draws a horizontal row of rounded dashes or of round dots in one colour, sized from the view's
 * XML attributes. The constructor creates the paint, then readAttributes loads colour and sizes
 * and calls setMode, which precomputes item positions across the screen width minus both margins
 * into a list of Dash or Dot objects. onDraw walks the list that matches the current mode and lets
 * each item paint itself with the shared Paint.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.frame.ViewHelper;

import com.telnevia.b2s.R;
import com.telnevia.b2s.R.styleable;

import java.util.ArrayList;
import java.util.List;

/**
 * 虚线或点线
 */
public class MyDotDashLine extends View implements ViewHelper {

    /**
     * Static, so all instances share one Paint; each newly constructed view replaces it, and every
     * Dot and Dash sets its own colour before drawing.
     */
    public static Paint paint;
    public static final int TYPE_DOT = 1;// 点
    public static final int TYPE_DASH = 2;// 虚线

    private Context context;
    // 默认边距
    public static final int DEFAULT_MARGIN = DensityUtil.dpToPx(20);
    /**
     * Sizes and colour read from this view's own attributes.
     */
    private int margin, color;
    private int dotHeight, dashWidth, dashSpacing;
    private int mode = TYPE_DASH;// 显示哪种模式,TYPE_DOT or TYPE_DASH
    private int attrMode;// 显示哪种模式,TYPE_DOT or TYPE_DASH

    private int itemCount;// 需要绘制多少个
    /**
     * Static, so it holds the offset from the latest setMode call made by any instance.
     */
    private static int startOffset;// 第一个位置偏移是多少

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        // This runs before readAttributes, so color is still 0 here; the real colour is applied by
        // each item at draw time.
        paint.setColor(color);
        dot = new Dot();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.getMeasuredWidth();
    }

    public MyDotDashLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaint();
        readAttributes(attrs);
    }

    public void setMode(int mode) {
        // Layout uses the screen width, not the measured view width. Example: width 970, dashWidth
        // 20, dashSpacing 10 gives a period of 30, 32 items and remainder 10; startOffset is (10 +
        // 10) / 2 = 10, so dashes start at 10, 40, … 940 and the last ends at 960, leaving 10
        // pixels on each side. A dashWidth plus dashSpacing of 0 makes the division throw
        // ArithmeticException.
        int width = DensityUtil.screenWidth - 2 * margin;
        itemCount = width / (dashWidth + dashSpacing);
        // 除不尽的时候给第一个偏移
        startOffset = (int) (((width % (dashWidth + dashSpacing) + dashSpacing) / 2f));
        this.mode = mode;
        if (mode == TYPE_DASH) {// 画虚线
            for (int i = 0; i < itemCount; i++) {
                Dash dash = new Dash();
                dash.x = (dashWidth + dashSpacing) * i + startOffset;
                dash.y = 0;
                dash.color = color;
                // Lists are created lazily inside the loop, so with itemCount 0 they stay null and
                // drawItems returns early.
                if (dashes == null)
                    dashes = new ArrayList<Dash>(itemCount);
                dashes.add(dash);
            }
        } else {// 画点
            for (int i = 0; i < itemCount; i++) {
                Dot dot = new Dot();
                // Each dot is centred in its dash slot at half dotHeight, so a circle of radius
                // dotHeight / 2 touches the top edge.
                dot.x = (dashWidth + dashSpacing) * i + dashWidth / 2 + startOffset;
                dot.y = dotHeight / 2;
                dot.color = color;
                if (dots == null)
                    dots = new ArrayList<MyDotDashLine.Dot>(itemCount);
                dots.add(dot);
            }
        }
    }

    private void readAttributes(AttributeSet attrs) {
        Resources resources = context.getResources();
        // The numeric indices are positions in R.styleable.MyDotDashLine, so they must follow
        // its order.
        TypedArray a = getContext().obtainStyledAttributes(attrs, styleable.MyDotDashLine);
        color = a.getColor(3, resources.getColor(R.color.dot_dash_line_color));
        dashWidth = (int) a.getDimension(2,
                resources.getDimension(R.dimen.ddl_dash_width));
        // Spacing falls back to the dash-width dimension, not to a separate spacing resource.
        dashSpacing = (int) a.getDimension(0,
                resources.getDimension(R.dimen.ddl_dash_width));
        dotHeight = (int) a.getDimension(4,
                resources.getDimension(R.dimen.ddl_dot_height));
        margin = (int) a.getDimension(1, DEFAULT_MARGIN);
        // Defaults to TYPE_DOT, which replaces the field's TYPE_DASH initial value once setMode
        // runs.
        attrMode = a.getInt(5, TYPE_DOT);
        a.recycle();
        // Positions are built only after every size is read, because setMode divides by dashWidth
        // + dashSpacing.
        setMode(attrMode);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawItems(canvas);
    }

    private List<Dash> dashes;
    private List<Dot> dots;
    private MyDotDashLine.Dot dot;

    private void drawItems(Canvas canvas) {
        if (mode == TYPE_DASH) {
            if (dashes == null)
                return;
            for (Dash dash : dashes) {
                dash.draw(canvas);
            }
        } else {
            if (dots == null)
                return;
            for (Dot dot : dots) {
                dot.draw(canvas);
            }
        }
    }


    // 点
    public class Dot {
        public int x, y;
        public int radius;
        private int color;

        {
            // Read when the Dot is constructed, so a Dot made before readAttributes gets radius 0.
            radius = dotHeight / 2;
        }

        public void draw(Canvas canvas) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, radius, paint);
        }

    }

    // 虚线
    public class Dash {
        public int x, y;
        public int rx, ry;

        {
            // This runs each time a Dash is created, reading this view's dotHeight.
            rx = dotHeight / 2;
            ry = dotHeight / 2;
        }

        private int color;

        public void draw(Canvas canvas) {
            // Corner radii of half dotHeight on a box dotHeight tall round both dash ends into
            // semicircles.
            paint.setColor(color);
            canvas.drawRoundRect(new RectF(x, y, x + dashWidth, y
                    + dotHeight), rx, ry, paint);
        }
    }

}
