package com.gardenor.afast.utils;

import android.content.Context;

public class DimensionPixelUtil {

    /** dp to px, unrounded: callers cast or compute with the fraction. */
    public static float dip2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
