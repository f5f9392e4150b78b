/*
 * Plays an animated GIF from a raw resource using android.graphics.Movie, scaled down to fit the
 * measure limits and centered in the view. The resource comes from an XML attribute or
 * setGifResource. A paused flag, set from XML and by start and stop, chooses between advancing the
 * frame and redrawing the frozen one. While playing, each onDraw computes the frame time from the
 * uptime clock, draws that frame and asks for another draw, so the animation runs as a redraw
 * loop. Visibility and screen-state callbacks set animating, which decides whether that loop keeps
 * scheduling frames.
 */
package com.telnevia.b2s.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import com.telnevia.b2s.R;
import com.telnevia.b2s.R.styleable;

public class GifView extends View {

    /**
     * Default duration for the gif animation, that's used in case the Gif
     * doesn't specify a duration.
     */
    private static final int DEFAULT_DURATION = 1000; //ms

    private volatile boolean paused;
    private boolean animating = true;

    private Movie movie;
    /**
     * Uptime at which playback position 0 would have been. A value of 0 means playback has not
     * started, so the first played frame sets it.
     */
    private long startTime;
    /**
     * Position within the GIF in ms, kept while paused so that start can resume from it.
     */
    private int currentTime;
    private int gifResId;
    /**
     * Factor from GIF pixels to view pixels, at most 1; onMeasure writes it and drawFrame uses it.
     */
    private float scale;
    private float offsetY;
    private float offsetX;
    private int scaledHeight;
    private int scaledWidth;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    private void init(Context context, AttributeSet attrs, int defStyle) {

        // setLayerType exists from API 11, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Disable hardware acceleration.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        final TypedArray a = context.obtainStyledAttributes(attrs, styleable.GifView,
                defStyle, R.style.Widget_GifView);
        // A missing attribute gives -1; then no movie is decoded and the view measures as empty.
        gifResId = a.getResourceId(0, -1);
        paused = a.getBoolean(1, false);
        a.recycle();

        if (gifResId != -1) {
            movie = decodeGif(gifResId);
        }
    }

    public void setGifResource(int gifResId) {
        this.gifResId = gifResId;
        // requestLayout is needed because the measured size comes from the movie's dimensions.
        movie = decodeGif(gifResId);
        requestLayout();
    }

    public int getGifResource() {
        return this.gifResId;
    }

    private Movie decodeGif(int resId) {
        // The stream is closed in finally whether decoding succeeds or throws, and a failure to
        // close is ignored.
        InputStream is = getResources().openRawResource(resId);
        try {
            return Movie.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void start() {
        if (paused) {
            paused = false;
            // 按上次停止的来
            startTime = SystemClock.uptimeMillis() - currentTime;
            invalidate();
        }
    }

    public void stop() {
        if (!paused) {
            paused = true;
            // The redraw lets onDraw see the paused flag, draw the frozen frame and stop
            // scheduling further frames.
            invalidate();
        }
    }

    public boolean isPaused() {
        return this.paused;
    }

    public boolean isPlaying() {
        return !this.paused;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are treated as upper limits whatever the mode, and the GIF is only ever
        // shrunk, never enlarged. Example: a 400 x 200 GIF with a 200 px width limit and no height
        // limit gives scaleW 2, scaleH 1, scale 0.5 and a 200 x 100 view.
        if (movie != null) {
            int movieWidth = movie.width();
            int movieHeight = movie.height();

            float scaleW = 1f;
            float scaleH = 1f;
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
                if (movieWidth > maximumWidth) {
                    scaleW = (float) movieWidth / (float) maximumWidth;
                }
            }
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
                if (movieHeight > maximumHeight) {
                    scaleH = (float) movieHeight / (float) maximumHeight;
                }
                // 取scale大的那个；因为scale为商
            }

            // We need to divide by the smaller scale so the element bigger than the maximum
            // for a particular dimension gets truncated. So we need to find the maximum scale
            // and then divides the dimensions by it.
            scale = 1f / Math.max(scaleW, scaleH);
            scaledWidth = (int) (movieWidth * scale);
            scaledHeight = (int) (movieHeight * scale);

            setMeasuredDimension(scaledWidth, scaledHeight);
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Calculate the offset to center the view.
        offsetX = (getWidth() - scaledWidth) / 2f;
        offsetY = (getHeight() - scaledHeight) / 2f;

        animating = getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            // Only the playing branch advances the time and schedules the next draw; a paused view
            // draws the same frame once per invalidate.
            if (!paused) {
                updateFrameTime();
                drawFrame(canvas);
                scheduleRedraw();
            } else {
                drawFrame(canvas);
            }
        }
    }

    @SuppressLint("NewApi")
    private void scheduleRedraw() {
        // When not animating, nothing is scheduled, so the draw loop ends after the current frame
        // until a visibility or screen callback restarts it.
        if (animating) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // From API 16 the invalidate is posted for the next animation frame; older
                // versions invalidate directly.
                postInvalidateOnAnimation();
            } else
                invalidate();
        }
    }

    private void updateFrameTime() {
        final long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        int duration = movie.duration();
        if (duration == 0) {
            duration = DEFAULT_DURATION;
        }
        // The modulo loops the animation. Example: 2500 ms after start with a 1000 ms duration
        // gives frame time 500.
        currentTime = (int) ((now - startTime) % duration);
    }

    private void drawFrame(Canvas canvas) {
        try {
            movie.setTime(currentTime);
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.scale(scale, scale);
            // The offsets are in view pixels but the canvas is already scaled, so they are divided
            // by scale. Example: offsetX 50 at scale 0.5 becomes 100 in GIF units, which lands at
            // 50 view pixels.
            movie.draw(canvas, offsetX / scale, offsetY / scale);
            canvas.restore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Screen on resumes frame scheduling; any other state stops it.
        animating = screenState == SCREEN_STATE_ON;
        scheduleRedraw();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible restarts the draw loop through scheduleRedraw; any other visibility
        // stops it.
        animating = visibility == View.VISIBLE;
        scheduleRedraw();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The window's visibility follows the same rule, so the loop also stops while the window
        // is hidden.
        animating = visibility == View.VISIBLE;
        scheduleRedraw();
    }
}
