/*
 * Reserves a fixed-width slot in the text, sized from the measured `text` plus 50 px. It draws the
 * optional `label` inside that slot and a light gray underline across its whole width, and passes
 * taps on the slot to its listeners. Taps only arrive when a TextView uses the static
 * `linkMovement` as its movement method, which turns a touch point into a character offset, finds
 * the first span of this type covering it and calls its onClick. getSize caches the width and
 * records the font bottom that draw later uses to place the underline, and setText clears that
 * cache so the next layout measures again.
 */
package com.telnevia.b2s.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ReplacementSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import app.frame.Logger2;

public class ClickableUnderlineSpan extends ReplacementSpan
{

    public static interface SimpleClickListener
    {
        void onSimpleClick(TextView view, int position, ClickableUnderlineSpan span);
    }

    public static interface SpannableClickListener
    {
        void onSpannableClick(TextView view, Spannable buffer, int position, ClickableUnderlineSpan span);
    }

    /**
     * Only ACTION_DOWN and ACTION_UP are handled, so one tap reaches onClick twice. onClick does
     * not look at the down flag, so both listeners fire on each of those calls.
     */
    public static LinkMovementMethod linkMovement = new LinkMovementMethod()
    {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
        {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)
            {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Touch coordinates are relative to the view; removing the padding and adding the
                // scroll offset turns them into layout coordinates before the line and offset
                // lookup.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableUnderlineSpan[] link = buffer.getSpans(off, off, ClickableUnderlineSpan.class);

                if (link.length != 0)
                {
                    if (action == MotionEvent.ACTION_UP)
                        link[0].onClick(widget, buffer, false, x, y, line, off);
                    else if (action == MotionEvent.ACTION_DOWN)
                        link[0].onClick(widget, buffer, true, x, y, line, off);

                    // Returning true consumes the event; when no span lies under the touch, false
                    // lets the TextView handle it the usual way.
                    return true;
                }
            }

            return false;
        }

    };

    public Object tag;
    public SimpleClickListener simpleListener;
    public SpannableClickListener spannableListener;
    public ClickableUnderlineSpan()
    {

    }

    /**
     * Only measured, in getSize, to fix the slot width, and never drawn; it must be set before the
     * first layout.
     */
    public String text;
    /**
     * Passed unchanged to both listeners; the span itself never reads it.
     */
    public int position = 0;
    /**
     * Drawn inside the slot; when null or empty, only the underline is drawn.
     */
    public String label;
    /**
     * Cached slot width, where 0 means not yet measured.
     */
    private int textWidth = 0;
    private int visibleLength = 0;

    public void setText(String txt)
    {
        text = txt;
        // Zeroing the cached width makes the next getSize measure the new text.
        textWidth = 0;
    }

    public void onClick(TextView widget, Spannable buffer, boolean down, int x, int y, int line, int offset)
    {
        if (null != simpleListener)
        {
            simpleListener.onSimpleClick(widget, position, this);
        }
        if (null != spannableListener)
        {
            spannableListener.onSpannableClick(widget, buffer, position, this);
        }
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
    {
        // Example: text measuring 120 px gives a 170 px slot, which is kept for every later layout
        // until setText is called.
        if (textWidth == 0)
        {
            textWidth = (int) paint.measureText(this.text, 0, this.text.length()) + 50;
        }
        // draw receives no font metrics, so the bottom extent is kept here; it stays 0 if getSize
        // is only ever called with null metrics.
        if (null != fm)
            fontBottom = fm.bottom;
        return textWidth;
    }

    private int fontBottom = 0;

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
    {
        if (!TextUtils.isEmpty(label))
        {
            float xx = x;
            String str = label;

            int len = label.length();
            int textwidth = (int) paint.measureText(str, 0, len);
            // A label narrower than the slot is centred: a 100 px label in a 170 px slot starts 35
            // px right of x. A wider label is cut to the characters that fit.
            if (textWidth > textwidth)
            {
                xx += (textWidth - textwidth) / 2;
                visibleLength = label.length();
            }
            else
                visibleLength = computeVisibleLength(label, paint, textwidth);



            canvas.drawText(label, 0, visibleLength, xx, y, paint);


        }
        // These settings change the paint passed in, after the label has already been drawn in the
        // caller's colour.
        paint.setColor(0xffd3d3d3);
        paint.setStrokeWidth(1.5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Places the underline one pixel above the font's bottom extent, below the baseline y.
        y += (fontBottom - 1);
        canvas.drawLine(x, y, x + textWidth, y, paint);
    }

    private int computeVisibleLength(String str, Paint paint, int textwidth)
    {
        if (TextUtils.isEmpty(str))
            return 0;
        // Starts from a proportional guess, then measures to correct it: a 20-character label
        // measuring 340 px in a 170 px slot gives a first guess of 10 characters.
        int getLen = str.length() * textWidth / textwidth;
        textwidth = (int) paint.measureText(label, 0, getLen);
        try
        {
            // When the guess is too wide, characters are dropped one at a time until the prefix
            // fits.
            if (textwidth > textWidth)
            {
                while (true)
                {
                    textwidth = (int) paint.measureText(label, 0, getLen);
                    if (!(textWidth < textwidth))
                        break;
                    getLen--;
                }
                return getLen;
            }

            // Otherwise characters are added until the prefix first exceeds the slot, and the last
            // length that fitted is returned.
            while (true)
            {
                textwidth = (int) paint.measureText(label, 0, getLen);
                if (textWidth < textwidth)
                    break;
                getLen++;

            }
            return getLen - 1;
        }
        catch (Exception e)
        {
            // Any measuring exception is logged and yields 0 characters, so the label is skipped
            // but the underline is still drawn.
            e.printStackTrace();
            Logger2.onEvent("异常", "ReplaceSpan " + str + " getLen()异常");
            return 0;
        }

    }
}
