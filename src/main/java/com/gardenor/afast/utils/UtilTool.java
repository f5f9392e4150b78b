/*
 * Converts dp to whole pixels. Adding 0.5 before truncating rounds, so 3 dp at density 1.5 gives
 * 5.
 */
package com.gardenor.afast.utils;

import android.content.Context;

public class UtilTool {

    /** dp to whole px, rounded. */
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
