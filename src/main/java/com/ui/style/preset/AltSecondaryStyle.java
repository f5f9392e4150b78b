/*
 * Reuses every SecondaryStyle value except the text and background colors, which it overrides.
 */
package com.ui.style.preset;

public class AltSecondaryStyle extends SecondaryStyle {
    @Override
    public int getTextColor() {
        return 0xFFEAEAEA;
    }

    @Override
    public int getBackgroundColor() {
        return 0xBB000000;
    }
}
