/*
 * Draws an image span centred vertically on the text's line, instead of on its baseline.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x,
                        int top, int y, int bottom, @NonNull Paint paint) {
        Drawable b = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Midpoint between ascent and descent, since ascent is negative: y=100, ascent=-30,
        // descent=10 gives (200-20)/2 = 90.
        int textHeight = (y + y + fm.descent + fm.ascent) / 2;
        int drawableHeight = b.getBounds().bottom;
        // Assumes the drawable's bounds start at 0, so bottom is its height: a height of 20 draws
        // from 90-10 = 80.
        int transY = textHeight - drawableHeight / 2;
        canvas.save();
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }
}
