/*
 * Shrinks a single-line TextView's text in onDraw until its measured width fits the space between
 * the compound paddings. The view then grows back to the size it had on first draw once the text
 * fits again. lastText marks text that has already been fitted, so that drawing is not followed by
 * another resize. setText clears that mark. appendSized and AutoSizeSpan add enlarged, coloured
 * pieces to a SpannableStringBuilder.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoSizeTextView extends TextView {
    public AutoSizeTextView(Context context) {
        super(context);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * -1 means not captured yet. The first onDraw stores the size set at that point as the largest
     * size used.
     */
    public float originalTextSize = -1;

    /**
     * Compared by reference. A match means this exact CharSequence has already been fitted and can
     * be drawn as it is.
     */
    private CharSequence lastText = null;

    @Override
    public void setText(CharSequence text, BufferType type) {
        lastText = null;
        super.setText(text, type);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Measuring and fitting are done at originalTextSize, so sizes chosen later never grow
        // above it.
        if (originalTextSize < 0f) {
            originalTextSize = getTextSize();
        }
        float currTextSize = getTextSize();

        CharSequence text = this.getText();
        if (lastText == text) {
            super.onDraw(canvas);
            return;
        }
        if (TextUtils.isEmpty(text)) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = this.getPaint();
        if (paint == null) {
            super.onDraw(canvas);
            return;
        }
        // The paint is changed here for measuring; every drawing path resets it to currTextSize or
        // calls setTextSize before drawing.
        paint.setTextSize(originalTextSize);
        int width = this.getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        float targetWidth = paint.measureText(text, 0, text.length());
        // When the text fits at the original size, the size goes back to the original. lastText is
        // left unset, so this check runs again on every draw.
        if (width > targetWidth) {
            paint.setTextSize(currTextSize);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            super.onDraw(canvas);
            return;
        }
        // Scales the size in proportion to the width. For example, original 40px, measured 500px
        // and available 400px gives 32px.
        float newSize = originalTextSize * width / targetWidth;
        //targetWidth∶originalTextSize＝width∶x
        paint.setTextSize(newSize);
        targetWidth = paint.measureText(text, 0, text.length());
        // Font widths do not scale exactly, so the size is lowered 1px at a time until the
        // measured width fits.
        while (targetWidth > width) {
            newSize -= 1;
            paint.setTextSize(newSize);
            targetWidth = paint.measureText(text, 0, text.length());
        }
        // One more pixel is removed as a margin below the first size that fits.
        newSize -= 1;
        // When the current size already matches the target within 0.1px, the text is drawn without
        // a resize, which ends the resize loop.
        if (currTextSize > newSize - 0.1f && currTextSize < newSize + 0.1f) {
            paint.setTextSize(currTextSize);
            lastText = text;
            super.onDraw(canvas);
            return;
        }
        // The size changes and the view is invalidated without drawing. The next onDraw sees
        // lastText equal to the text and draws at once.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        lastText = text;
        invalidate();
    }

    /**
     * The span covers only the appended text. With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted later
     * at either edge is not enlarged.
     */
    public static SpannableStringBuilder appendSized(SpannableStringBuilder ssb, String age, int color) {
        int length = ssb.length();
        ssb.append(age);
        ssb.setSpan(new AutoSizeSpan(color), length, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    public static class AutoSizeSpan extends RelativeSizeSpan {

        private int color;

        /**
         * Draws its text at 1.2 times the surrounding size and in the given colour, which replaces
         * the paint colour in updateDrawState.
         */
        public AutoSizeSpan(int color) {
            super(1.2f);
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(color);
        }
    }
}
