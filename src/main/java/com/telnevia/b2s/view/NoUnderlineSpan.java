/*
 * Span that paints its text dark grey and turns off the underline an UnderlineSpan would draw.
 */
package com.telnevia.b2s.view;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;

/**
 * 去除文字下划线
 */
public class NoUnderlineSpan extends UnderlineSpan {
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(Color.DKGRAY);
        ds.setUnderlineText(false);
    }
}
