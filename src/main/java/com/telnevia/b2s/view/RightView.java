/*
 * Draws a check mark as two round-capped strokes that grow one after the other. startAnimation
 * sizes the geometry from the view width and lazily builds an AnimatorSet whose update listeners
 * move offsetX, then offsetY, and redraw. onDraw turns those offsets into the two line ends. When
 * the set ends the listener is notified and both offsets drop back to 0.
 */
package com.telnevia.b2s.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import app.frame.ViewHelper;
import com.telnevia.b2s.R.styleable;

public class RightView extends View implements ViewHelper {

    private static final int DEFAULT_STROKE_WIDTH = 10;
    private static final int DEFAULT_COLOR = Color.rgb(255, 255, 255);

    private int halfLength;
    private int centerX;
    private int centerY;

    private Paint paint;
    private ValueAnimator xAnimator;
    private ValueAnimator yAnimator;
    private AnimatorSet animatorSet;

    /**
     * Progress of the first and second stroke, each running from 0 to halfLength / 2.
     */
    private float offsetX = 0;
    private float offsetY = 0;

    private int color = DEFAULT_COLOR;
    private float strokeWidth = DEFAULT_STROKE_WIDTH;
    private boolean running = false;
    private boolean hasStarted = false;

    public RightView(Context context) {
        super(context);
        init(context, null);
    }

    public RightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Attributes are read before the Paint is built so the paint picks up the styled color and
     * stroke width.
     */
    public void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            readAttributes(context, attrs);
        }
        paint = new Paint();
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
    }
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, styleable.RightView);
        // Index 0 is the color and index 1 the stroke width of styleable.RightView; absent values
        // keep the defaults, the width in raw pixels.
        this.color = typedArray.getColor(0, DEFAULT_COLOR);
        this.strokeWidth = typedArray.getDimension(1, DEFAULT_STROKE_WIDTH);
        typedArray.recycle();
    }

    public void startAnimation(final AnimationEndListener listener) {
        // The set is built once and reused, so the listener given on that first call is the one
        // notified on every later run.
        if (animatorSet == null || halfLength == 0) {
            // halfLength is half the width, falling back to DensityUtil.dpToPx(70) when the view
            // has no width yet; centerY also uses the width, so the mark is placed as if the view
            // were square.
            int length = (getWidth() == 0 ? DensityUtil.dpToPx(70.0F) : getWidth()) / 2;
            halfLength = length;
            centerX= length;
            centerY= length;
            xAnimator = ValueAnimator.ofFloat(0, halfLength / 2.0F);
            yAnimator = ValueAnimator.ofFloat(0, halfLength / 2.0F);
            xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    offsetX = (float) animation.getAnimatedValue();
                    Log.e("RightView","-------->"+offsetX);
                    invalidate();
                }
            });
            yAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    offsetY = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animatorSet = new AnimatorSet();
            // The second stroke starts only after the first one finishes.
            animatorSet.play(xAnimator).before(yAnimator);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    listener.onAnimationFinished();
                    offsetX = 0;
                    offsetY = 0;
                    invalidate();
                }
                @Override
                public void onAnimationCancel(Animator animation) {

                }
                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        // A call made during a run is ignored rather than restarting the set.
        if(animatorSet.isRunning()){
            Log.e("RightView","isRunning");
            return;
        }
        animatorSet.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas != null && paint != null) {
            // For width 140: halfLength 70 and centre (70,70); the first stroke grows from (35,70)
            // to (70,105), then the second from (70,105) to (105,52.5), rising 1.5 px for each px
            // across.
            canvas.drawLine(centerX - halfLength / 2, centerY, centerX - halfLength / 2 + offsetX, centerY + offsetX, paint);
            canvas.drawLine(centerX, centerY + halfLength / 2, centerX + offsetY, centerY + halfLength / 2 - offsetY * 1.5f, paint);
        }

    }

    public interface AnimationEndListener {

        public void onAnimationFinished();
    }

}
