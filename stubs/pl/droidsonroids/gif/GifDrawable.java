/*
 * Stand-in for the GIF drawable library (pl.droidsonroids.gif), whose native decoder cannot run
 * here. openGif decodes the resource's first frame with BitmapFactory and the drawable shows that
 * frame, still, scaled to its bounds; recycle() frees it.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class GifDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private Bitmap frame;

    public GifDrawable() {
    }

    /** Shows the first frame of the GIF resource, in place of any frame shown before. */
    public void openGif(Resources res, int id) {
        Bitmap old = frame;
        frame = BitmapFactory.decodeResource(res, id);
        if (old != null && old != frame) {
            old.recycle();
        }
        invalidateSelf();
    }

    /** Frees the frame; the drawable then draws nothing. */
    public void recycle() {
        if (frame != null) {
            frame.recycle();
            frame = null;
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (frame != null && !frame.isRecycled()) {
            canvas.drawBitmap(frame, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return frame != null ? frame.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return frame != null ? frame.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
