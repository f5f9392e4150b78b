/*
 * Fills itself with a fixed number of centred, filled circles and pulses them outward as staggered
 * ripples. Construction reads attributes, builds the shared paint and child size, then adds one
 * child per ripple and three infinitely repeating animators per child (scaleX, scaleY, alpha) to a
 * single AnimatorSet. startRipples reveals the hidden children and starts the set. stopRipples
 * ends it, and a running flag keeps repeated start or stop calls from acting twice.
 */
package com.telnevia.b2s.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import com.telnevia.b2s.R.styleable;

public class RippleLayoutView extends RelativeLayout {

    private static final int DEFAULT_RIPPLE_COUNT = 6;
    private static final int DEFAULT_DURATION = 3000;
    private static final float DEFAULT_SCALE = 4.0f;
    private static final int DEFAULT_DELAY = 0;
    private static final int DEFAULT_RADIUS = 60;
    private static final int DEFAULT_COLOR = Color.rgb(0x33, 0x99, 0xcc);

    private int rippleCount = DEFAULT_RIPPLE_COUNT;
    private int duration = DEFAULT_DURATION;
    private float scale = DEFAULT_SCALE;
    /**
     * Start-delay gap between consecutive ripples, set by computeDelayStep before any animator is
     * built.
     */
    private int delayStep;

    private int color = DEFAULT_COLOR;
    private float borderWidth = 0;
    private float radius = DEFAULT_RADIUS;

    private Paint paint = new Paint();
    private boolean running = false;
    private AnimatorSet animatorSet = new AnimatorSet();
    /**
     * Holds every per-ripple animator until initRipples hands the whole list to animatorSet.
     */
    private ArrayList<Animator> animators = new ArrayList<>();
    private LayoutParams layoutParams;

    public RippleLayoutView(Context context) {
        super(context);
        init(context, null);
    }

    public RippleLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RippleLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Initialize views.
     */
    private void init(Context context, AttributeSet attrs) {
        // In the layout editor no attributes are read and no children or animators are set up, so
        // nothing is drawn.
        if (isInEditMode()) {
            return;
        }
        if (attrs != null) {
            readAttributes(context, attrs);
        }
        initPaint();
        initLayoutParams();
        initRipples();
    }

    /**
     * Read ripple attributes.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // Indices follow styleable.RippleLayout: 0 color, 1 duration, 2 radius, 3 ripple count, 4
        // scale, 5 border width.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, styleable.RippleLayout);
        color = typedArray.getColor(0, DEFAULT_COLOR);
        borderWidth = typedArray.getDimension(5, 0);
        radius = typedArray.getDimension(2, DEFAULT_RADIUS);
        duration = typedArray.getInt(1, DEFAULT_DURATION);
        rippleCount = typedArray.getInt(3, DEFAULT_RIPPLE_COUNT);
        scale = typedArray.getFloat(4, DEFAULT_SCALE);
        typedArray.recycle();
    }

    /**
     * Initialize RippleView's paint.
     */
    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        // Border width is zeroed here, after attributes are read, so each circle fills its child
        // view and the child is 2 * radius across.
        borderWidth = 0;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    /**
     * Initialize RippleView's LayoutParams.
     */
    private void initLayoutParams() {
        // With the default radius 60 and border 0, each child is a 120 x 120 px square centred in
        // this layout.
        int rippleWidth = (int) (2 * (radius + borderWidth));
        layoutParams = new LayoutParams(rippleWidth, rippleWidth);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    }

    /**
     * Calculate the delayed time.
     */
    private void computeDelayStep() {
        // Defaults give 3000 / 6 = 500 ms; a ripple count of 0 makes this integer division throw
        // ArithmeticException during construction.
        delayStep = duration / rippleCount;
    }

    /**
     * Initialize RippleViews.
     */
    private void initRipples() {
        // delayStep must exist before setupRippleAnimators reads it, and layoutParams must exist
        // before addView uses it.
        computeDelayStep();
        initAnimatorSet();
        for (int i = 0; i < rippleCount; i++) {
            RippleView rippleView = new RippleView(getContext());
            addView(rippleView, layoutParams);
            setupRippleAnimators(rippleView, i);
        }
        // All 3 * rippleCount animators start together; the stagger comes only from their own
        // start delays.
        animatorSet.playTogether(animators);
    }

    /**
     * Initialize animators.
     */
    private void initAnimatorSet() {
        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Set animation properties for each ripple.
     */
    private void setupRippleAnimators(RippleView rippleView, int rippleIndex) {
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rippleView, "scaleX", 1.0f, scale);
        scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
        // Ripple i waits i * delayStep, so with defaults the six ripples start at 0, 500, ...,
        // 2500 ms, spread over one cycle.
        scaleXAnimator.setStartDelay(rippleIndex * delayStep);
        scaleXAnimator.setDuration(duration);
        animators.add(scaleXAnimator);

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rippleView, "scaleY", 1.0f, scale);
        scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
        scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleYAnimator.setStartDelay(rippleIndex * delayStep);
        scaleYAnimator.setDuration(duration);
        animators.add(scaleYAnimator);

        // Fading from opaque to clear while scaling from 1 to scale makes each circle, 120 px by
        // default, grow to 480 px as it vanishes.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rippleView, "alpha", 1.0f, 0f);
        alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
        alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        alphaAnimator.setDuration(duration);
        alphaAnimator.setStartDelay(rippleIndex * delayStep);
        animators.add(alphaAnimator);
    }

    /**
     * Start the animations.
     */
    public void startRipples() {
        if (!isRunning()) {
            // Children are created invisible, so they are shown before the set starts.
            showRipples();
            animatorSet.start();
            running = true;
        }
    }

    /**
     * Set RippleViews visible.
     */
    private void showRipples() {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof RippleView) {
                child.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Stops the animations.
     */
    public void stopRipples() {
        if (isRunning()) {
            animatorSet.end();
            running = false;
        }
    }

    /**
     * @return Whether the animations are running.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Child circle drawn with the outer layout's shared paint and borderWidth.
     */
    private class RippleView extends View {

        public RippleView(Context context) {
            super(context);
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Radius is half the smaller side, so a 120 px child draws a circle of radius 60
            // centred at (60,60).
            int radius = Math.min(getWidth(), getHeight()) / 2;
            canvas.drawCircle(radius, radius, radius - borderWidth, paint);
        }
    }
}
