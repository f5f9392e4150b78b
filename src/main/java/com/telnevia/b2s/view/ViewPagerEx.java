/*
 * A ViewPager that neither saves nor restores its children's instance state, and can install a
 * scale-and-shift page transformer once through setScaleTransition.
 */
package com.telnevia.b2s.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

public class ViewPagerEx extends ViewPager {

    private PageTransformer pageTransformer;
    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPagerEx(Context context) {
        super(context);
    }

    /**
     * Child views receive no saved state through this pager.
     */
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // do nothing
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // do nothing
    }

    /**
     * Does nothing below API 11 or when a transformer is already installed, so only the first
     * call's arguments take effect.
     */
    public void setScaleTransition(int padding, int width) {
        if (Build.VERSION.SDK_INT < 11) {
            return;
        }
        if (pageTransformer == null) {
            // (padding - width) / 2 is integer division before the float conversion; example:
            // padding 100 and width 60 give 20 / 100 = 0.2, so scale is about 1.5 × 0.2 + 0.05 =
            // 0.35.
            final float mPageScale = 1.5f * ((padding - width) / 2 * 1.0f / padding) + 0.050000012f;

            pageTransformer = new PageTransformer() {
                private float scale = mPageScale;

                @TargetApi(11)
                @Override
                public void transformPage(View page, float position) {
                    // Pages more than 1.3 positions from centre keep whatever transform they last
                    // had.
                    if (position > 1.3f || position < -1.3f) {
                        return;
                    }

                    // Pages at or past one position away are fixed at 0.9 scale and shifted by
                    // scale × width toward the centre, which matches what the inner branch gives
                    // at exactly ±1.
                    if (position <= -1.0f || position >= 1.0f) {
                        int pageW = page.getWidth();
                        page.setScaleY(0.9f);
                        page.setScaleX(0.9f);

                        page.setTranslationX((position > 0 ? -(scale) : (scale)) * pageW);
                    } else {
                        int pageW = page.getWidth();

                        float tempPosition = position > 0 ? position : -position;
                        // Scale falls about linearly from 1 at the centre to about 0.9 at ±1;
                        // example: position 0.5 with scale 0.35 and width 200 gives about 0.95 and
                        // translationX -35.
                        float tagScale = (1 - 0.100000024f * tempPosition);
                        page.setScaleX(tagScale);
                        page.setScaleY(tagScale);
                        page.setTranslationX(-pageW * (this.scale * position));

                    }
                }
            };

            // One page on each side stays attached so neighbours get transformed, and the true
            // flag reverses the drawing order.
            this.setOffscreenPageLimit(1);
            this.setPageTransformer(true, pageTransformer);
            this.invalidate();
        }
    }

}
