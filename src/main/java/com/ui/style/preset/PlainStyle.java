/*
 * Fixed Style values with zero start margin, maximum width and minimum height, a border width of
 * 17 and a corner radius of 4.
 */
package com.ui.style.preset;

import com.ui.style.Style;

public class PlainStyle implements Style {
    @Override
    public int getPrimarySize() {
        // Derived, not fixed: it follows getPaddingStart, so it is 16 here and a subclass that
        // changes the padding changes this too.
        return getPaddingStart();
    }

    @Override
    public int getSecondarySize() {
        // Follows getPaddingEnd, giving 14.
        return getPaddingEnd();
    }
    @Override
    public int getBorderWidth() {
        return 17;
    }

    @Override
    public int getMarginStart() {
        return 0;
    }

    @Override
    public int getMaxWidth() {
        return 0;
    }

    @Override
    public int getMinHeight() {
        return 0;
    }

    @Override
    public int getCornerRadius() {
        return 4;
    }

    @Override
    public int getTextColor() {
        return 0xFF333333;
    }

    @Override
    public int getBackgroundColor() {
        return 0xFFE3E3E3;
    }

    @Override
    public float getLineSpacing() {
        return 12;
    }

    @Override
    public int getMaxLines() {
        return 3;
    }

    @Override
    public int getPaddingStart() {
        return 16;
    }

    @Override
    public int getPaddingEnd() {
        return 14;
    }
}
