package com.telnevia.b2s.util;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * View animations. Each builder makes the animation, starts it on the view when one is given
 * (null only builds it, e.g. for an AnimationSet) and returns it. repeatCount -1 is
 * Animation.INFINITE; reverse makes a repeat run backwards. Scales pivot on the view's centre.
 */
public class AnimUtil {

    /** Duration of the builders that take none. */
    public static final long DURATION = 200;
    /** One turn of rotate(View). */
    public static final int ROTATE_DURATION = 5000;

    private static <T extends Animation> T start(View view, T anim, long duration,
            boolean fillAfter, int repeatCount, boolean reverse) {
        anim.setDuration(duration);
        anim.setFillAfter(fillAfter);
        anim.setRepeatCount(repeatCount);
        if (reverse) {
            anim.setRepeatMode(Animation.REVERSE);
        }
        if (view != null) {
            view.startAnimation(anim);
        }
        return anim;
    }

    /** Fade in. */
    public static AlphaAnimation alpha(View view) {
        return alpha(view, 0.0f, 1.0f);
    }

    public static AlphaAnimation alpha(View view, float from, float to) {
        return alpha(view, false, from, to, 0, DURATION, false);
    }

    public static AlphaAnimation alpha(View view, boolean fillAfter, float from, float to) {
        return alpha(view, fillAfter, from, to, 0, DURATION, false);
    }

    /** A fade that also sets the view's visibility (View.VISIBLE, ...; -1 leaves it as it is). */
    public static AlphaAnimation alpha(View view, float from, float to, int visibility,
            long duration) {
        if (view != null && visibility != -1) {
            view.setVisibility(visibility);
        }
        return alpha(view, false, from, to, 0, duration, false);
    }

    public static AlphaAnimation alpha(View view, boolean fillAfter, float from, float to,
            int repeatCount, long duration, boolean reverse) {
        return start(view, new AlphaAnimation(from, to), duration, fillAfter, repeatCount,
                reverse);
    }

    public static ScaleAnimation scale(View view, float from, float to) {
        return scale(view, from, to, DURATION, false, 0);
    }

    public static ScaleAnimation scale(View view, float from, float to, long duration,
            boolean fillAfter) {
        return scale(view, from, to, duration, fillAfter, 0);
    }

    public static ScaleAnimation scale(View view, float from, float to, long duration,
            boolean fillAfter, int repeatCount) {
        ScaleAnimation anim = new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        return start(view, anim, duration, fillAfter, repeatCount, false);
    }

    /** Horizontal move by px offsets. */
    public static TranslateAnimation translate(View view, float fromX, float toX) {
        return translate(view, fromX, toX, 0, 0, DURATION, false, 0);
    }

    public static TranslateAnimation translate(View view, float fromX, float toX, long duration,
            boolean fillAfter, int repeatCount) {
        return translate(view, fromX, toX, 0, 0, duration, fillAfter, repeatCount);
    }

    public static TranslateAnimation translate(View view, float fromX, float toX, float fromY,
            float toY, long duration, boolean fillAfter, int repeatCount) {
        return start(view, new TranslateAnimation(fromX, toX, fromY, toY), duration, fillAfter,
                repeatCount, false);
    }

    /** Vertical move by px offsets. */
    public static TranslateAnimation translateY(View view, float fromY, float toY) {
        return translate(view, 0, 0, fromY, toY, DURATION, false, 0);
    }

    /** Turns the view (a light, a sun) round its centre without end. */
    public static void rotate(View view) {
        rotate(view, ROTATE_DURATION);
    }

    public static void rotate(View view, int duration) {
        RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        start(view, anim, duration, false, Animation.INFINITE, false);
    }

    /** Starts the frame animation (animation-list) the image shows. */
    public static void startFrameAnim(ImageView view) {
        Drawable d = view.getDrawable();
        if (d instanceof AnimationDrawable) {
            AnimationDrawable frames = (AnimationDrawable) d;
            frames.stop();
            frames.start();
        }
    }

    public static void startFrameAnim(ImageView view, int animRes) {
        view.setImageResource(animRes);
        startFrameAnim(view);
    }

    public static void stopFrameAnim(ImageView view) {
        Drawable d = view.getDrawable();
        if (d instanceof AnimationDrawable) {
            ((AnimationDrawable) d).stop();
        }
    }

    /**
     * Shows a loading icon (and layer, if given) and runs it: its frame animation, or a turn when
     * the icon is a still image.
     */
    public static void startLoading(ImageView view, View layer) {
        if (layer != null) {
            layer.setVisibility(View.VISIBLE);
        }
        view.setVisibility(View.VISIBLE);
        if (view.getDrawable() instanceof AnimationDrawable) {
            startFrameAnim(view);
        } else {
            rotate(view, 1000);
        }
    }

    public static void stopLoading(ImageView view, View layer) {
        stopFrameAnim(view);
        view.clearAnimation();
        view.setVisibility(View.GONE);
        if (layer != null) {
            layer.setVisibility(View.GONE);
        }
    }

    /** Changes the image at once to toRes with a short pop; fromRes is the image it replaces. */
    public static void switchImage(ImageView view, int fromRes, int toRes) {
        view.setImageResource(toRes);
        ScaleAnimation pop = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        start(view, pop, 150, false, 1, true);
    }

    /** Shows a label ("+5") that rises by its own height and fades out, and stays faded. */
    public static void floatUp(View view) {
        view.setVisibility(View.VISIBLE);
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1.0f));
        set.addAnimation(new AlphaAnimation(1.0f, 0.0f));
        set.setDuration(1000);
        set.setFillAfter(true);
        view.startAnimation(set);
    }
}
