/*
 * Fixed Style values that AltSecondaryStyle inherits whole, apart from the two colors, with a
 * minimum height of 30 and zero maximum width.
 */
package com.ui.style.preset;

import com.ui.style.Style;

public class SecondaryStyle implements Style {
    @Override
    public int getPrimarySize() {
        // Follows getPaddingStart, so it is 24 here and in AltSecondaryStyle.
        return getPaddingStart();
    }

    @Override
    public int getSecondarySize() {
        // Follows getPaddingEnd, giving 16.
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
        return 30;
    }

    @Override
    public int getCornerRadius() {
        return 6;
    }

    @Override
    public int getTextColor() {
        return 0x88000000;
    }

    @Override
    public int getBackgroundColor() {
        return 0xEEFFFFFF;
    }

    @Override
    public float getLineSpacing() {
        return 14;
    }

    @Override
    public int getMaxLines() {
        return 3;
    }

    @Override
    public int getPaddingStart() {
        return 24;
    }

    @Override
    public int getPaddingEnd() {
        return 16;
    }
}
