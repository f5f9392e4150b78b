/*
 * A text span that replaces its characters with a badge. The setters convert dp and sp values
 * once, when they are called, and return the span so that calls can be chained. getSize reports
 * the width the line reserves. draw paints the rectangle and then the text with the Paint it
 * shares with the line, and afterwards puts back that paint's colour, size and alignment.
 */
package com.gardenor.afast.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Draws its text as a badge: a rounded rectangle of bgColor with the text centred in it. Sizes
 * are given in dp (text size in sp) and converted with the metrics of the TextView that shows it.
 * Without setBgSize the badge is as wide as its text and as high as the line.
 */
public class RoundBackgroundSpan extends ReplacementSpan {

    private final DisplayMetrics metrics;
    private float radius;
    private int textColor;
    private int bgColor;
    private float textSize;
    private float marginLeft;
    private float marginRight;
    private float bgWidth;
    private float bgHeight;

    public RoundBackgroundSpan(TextView textView) {
        // Metrics, colour and size are read when the span is built, so by default it looks like
        // the TextView's text, and later setters convert with these metrics.
        metrics = textView.getResources().getDisplayMetrics();
        textColor = textView.getCurrentTextColor();
        textSize = textView.getTextSize();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
    }

    public RoundBackgroundSpan setRadius(int radiusDp) {
        radius = dp(radiusDp);
        return this;
    }

    public RoundBackgroundSpan setTextColor(int color) {
        textColor = color;
        return this;
    }

    public RoundBackgroundSpan setBgColor(int color) {
        bgColor = color;
        return this;
    }

    public RoundBackgroundSpan setTextSize(int sp) {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
        return this;
    }

    public RoundBackgroundSpan setMargin(int leftDp, int rightDp) {
        marginLeft = dp(leftDp);
        marginRight = dp(rightDp);
        return this;
    }

    public RoundBackgroundSpan setBgSize(int widthDp, int heightDp) {
        bgWidth = dp(widthDp);
        bgHeight = dp(heightDp);
        return this;
    }

    /**
     * The text is measured at the badge's own text size. The paint's size is then put back,
     * because the same Paint lays out the rest of the line.
     */
    private float badgeWidth(Paint paint, CharSequence text, int start, int end) {
        if (bgWidth > 0) {
            return bgWidth;
        }
        float size = paint.getTextSize();
        paint.setTextSize(textSize);
        float width = paint.measureText(text, start, end);
        paint.setTextSize(size);
        return width;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
            Paint.FontMetricsInt fm) {
        // Reserves both margins plus the badge, rounded to whole pixels. fm is not adjusted.
        return Math.round(marginLeft + badgeWidth(paint, text, start, end) + marginRight);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
            int y, int bottom, Paint paint) {
        int color = paint.getColor();
        float size = paint.getTextSize();
        Paint.Align align = paint.getTextAlign();

        float width = badgeWidth(paint, text, start, end);
        // Without a set height, the badge fills the line from top to bottom. Either way it is
        // centred on the line's middle.
        float height = bgHeight > 0 ? bgHeight : bottom - top;
        float centerY = (top + bottom) / 2f;
        RectF rect = new RectF(x + marginLeft, centerY - height / 2, x + marginLeft + width,
                centerY + height / 2);
        paint.setColor(bgColor);
        canvas.drawRoundRect(rect, radius, radius, paint);

        paint.setColor(textColor);
        paint.setTextSize(textSize);
        // Centre alignment makes the x given to drawText the rectangle's middle, so the text stays
        // centred when bgWidth is wider than the text.
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metricsF = paint.getFontMetrics();
        // ascent is negative and descent positive, so subtracting half their sum centres the
        // glyphs. For example, ascent -30 and descent 8 put the baseline 11 px below centerY.
        float baseline = centerY - (metricsF.ascent + metricsF.descent) / 2;
        canvas.drawText(text, start, end, rect.centerX(), baseline, paint);

        // Puts back the paint's colour, size and alignment, so text drawn after the span is
        // unchanged.
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTextAlign(align);
    }
}
