package com.ui.style;

/**
 * The sizes and colours a preset style gives (com.ui.style.preset).
 */
public interface Style {
    int getPrimarySize();

    int getSecondarySize();

    int getBorderWidth();

    int getMarginStart();

    int getMaxWidth();

    int getMinHeight();

    int getCornerRadius();

    int getTextColor();

    int getBackgroundColor();

    float getLineSpacing();

    int getMaxLines();

    int getPaddingStart();

    int getPaddingEnd();
}
