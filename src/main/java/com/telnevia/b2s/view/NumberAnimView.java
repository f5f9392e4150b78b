/*
 * Text view that shows an integer followed by a small star icon and can count that number from one
 * value to another with an animation.
 */
package com.telnevia.b2s.view;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.telnevia.b2s.R;

/**
 * 有数字动画 顾名思义
 */
public class NumberAnimView extends CustomTextView {

    public NumberAnimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private float number2;
    private int duration2 = 600;

    public NumberAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberAnimView(Context context) {
        super(context);
    }

    /**
     * 渐增动画
     */
    @Override
    public void animateNumber(int number) {
        animateNumber(0, number);
    }

    @TargetApi(11)
    public void animateNumber(int from, int to) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // ObjectAnimator finds setNumber(int) from the property name "number" and calls it on
            // each frame; below API 11 the value jumps straight to its end.
            ObjectAnimator animator = ObjectAnimator.ofInt(this, "number", from, to);
            animator.setDuration(duration2);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        } else {
            setNumber(to);
        }
    }

    @Override
    public float getNumber() {
        return number2;
    }

    @Override
    public void setNumber(int number) {
        // Kept as a float so getNumber returns the value set last.
        this.number2 = number;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(number + "   ");
        // For 42 the text is "42   ", five characters, and the span on index 4 to 5 swaps the last
        // space for the star image, leaving two spaces as a gap.
        spannableStringBuilder.setSpan(new CenteredImageSpan(DensityUtil.context,
                R.drawable.icon_star_small), spannableStringBuilder.length() - 1, spannableStringBuilder
                .length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(spannableStringBuilder);
    }

}
