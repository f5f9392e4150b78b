/*
 * Fixed Style values with a maximum width of 240, a minimum height of 30 and a border width of 81.
 */
package com.ui.style.preset;

import com.ui.style.Style;

public class PrimaryStyle implements Style {
    @Override
    public int getPrimarySize() {
        // Follows getPaddingStart, so it is 16, and it changes with any override of that padding.
        return getPaddingStart();
    }

    @Override
    public int getSecondarySize() {
        // Follows getPaddingEnd, giving 10.
        return getPaddingEnd();
    }
    @Override
    public int getBorderWidth() {
        return 81;
    }
    @Override
    public int getMarginStart() {
        return 0;
    }

    @Override
    public int getMaxWidth() {
        return 240;
    }

    @Override
    public int getMinHeight() {
        return 30;
    }

    @Override
    public int getCornerRadius() {
        return 5;
    }

    @Override
    public int getTextColor() {
        return 0xEE575757;
    }

    @Override
    public int getBackgroundColor() {
        return 0xffffffff;
    }

    @Override
    public float getLineSpacing() {
        return 16;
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
        return 10;
    }
}
