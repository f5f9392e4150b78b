/*
 * Piecewise-linear animation curve. It rises to 1 over the first 70% of the input, dips to 0.95 by
 * 90%, and climbs back to 1 at the end.
 */
package com.telnevia.b2s.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

/**
 * 先到达终点、略微回落后再回到终点的插值器
 */
public class SlowStopInterpolator implements Interpolator {

    private static final String TAG = "g";

    private static final float FIRST_PHASE_END = 0.7f;

    private static final float SECOND_PHASE_END = 0.9f;

    private static final float END_VALUE = 0.95f;

    /**
     * This constructor lets the interpolator be built from XML; the attributes are ignored.
     */
    public SlowStopInterpolator(Context context, AttributeSet attrs) {

    }

    public SlowStopInterpolator() {

    }

    private static float square(float x) {
        return x * x * 8;
    }

    @Override
    public float getInterpolation(float input) {
        float output;
        if (input < FIRST_PHASE_END) {
            output = input / FIRST_PHASE_END;
        } else if (input < SECOND_PHASE_END) {//到达最高点后回落
            // For example, an input of 0.8 gives 1 - 0.5 * 0.05 = 0.975.
            output = 1 - (input - FIRST_PHASE_END) / (SECOND_PHASE_END - FIRST_PHASE_END) * (1 - END_VALUE);
        } else {//回到最高点
            output = END_VALUE + (input - SECOND_PHASE_END) / (1 - SECOND_PHASE_END) * (1 - END_VALUE);
        }
        return output;// 一次函数方程，可以算出每个点对应的插值
    }
}
