/*
 * Displays images loaded by Universal Image Loader with a separate radius for each corner. display
 * wraps each bitmap in a new RoundedBitmapDrawable, which paints the bitmap through a BitmapShader
 * that fills a rounded-rect path. Whenever the bounds change, the drawable scales the bitmap to
 * cover the area inside the border width, centres it along the axis that overflows and rebuilds
 * the path, so draw only fills that path. The border strip itself is left undrawn.
 */
package com.telnevia.b2s.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.telnevia.b2s.view.drawable.BasePaintDrawable;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class RoundedCornersTransformation implements BitmapDisplayer
{

    public static class RoundedBitmapDrawable extends BasePaintDrawable
    {

        /**
         * Eight values, as Path.addRoundRect expects: an x and a y radius for each corner,
         * starting top-left and going clockwise; each corner gets equal x and y radii here.
         */
        public float[] cornerRadii = new float[8];
        protected final int borderWidth;
        protected final BitmapShader shader;
        protected final RectF bitmapRect;
        public Path path;

        public RoundedBitmapDrawable(Bitmap bitmap, int topLeft, int topRight, int bottomRight, int bottomLeft, int borderWidth)
        {
            this.borderWidth = borderWidth;
            cornerRadii[0] = cornerRadii[1] = topLeft;
            cornerRadii[2] = cornerRadii[3] = topRight;
            cornerRadii[4] = cornerRadii[5] = bottomRight;
            cornerRadii[6] = cornerRadii[7] = bottomLeft;
            // CLAMP repeats the edge pixels wherever the shader reaches past the bitmap.
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Source area inset by the border width on each side; its size sets the scale.
            bitmapRect = new RectF(borderWidth, borderWidth, bitmap.getWidth() - borderWidth, bitmap.getHeight() - borderWidth);
            paint.setAntiAlias(true);
            paint.setShader(shader);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            path = new Path();
        }

        @Override
        protected void onBoundsChange(Rect bounds)
        {
            super.onBoundsChange(bounds);
            // The inherited rect is the bounds inset by the border width on all sides.
            rect.set(borderWidth, borderWidth, bounds.width() - borderWidth, bounds.height() - borderWidth);


            Matrix matrix = new Matrix();
            float scaleX = rect.width() / bitmapRect.width();
            float scaleY = rect.height() / bitmapRect.height();
            // The larger scale is taken so the bitmap covers the rect, and the other axis is
            // cropped equally on both sides. Example: a 100x100 bitmap in 200x100 bounds scales by
            // 2 to 200x200 and shifts up 50 px.
            if (scaleX >= scaleY)
            {
                matrix.setScale(scaleX, scaleX);
                matrix.postTranslate(0, -0.5f * (scaleX * bitmapRect.height() - rect.height()));
            }
            else
            {
                matrix.setScale(scaleY, scaleY);
                matrix.postTranslate(-0.5f * (scaleY * bitmapRect.width() - rect.width()), 0);
            }
            shader.setLocalMatrix(matrix);
            // The path is built only here, so draw fills nothing until bounds are first set.
            path.reset();
            path.addRoundRect(rect, cornerRadii, Path.Direction.CCW);
        }

        @Override
        public void draw(Canvas canvas)
        {
            canvas.drawPath(path, paint);
        }
    }

    private int topLeftRadius;
    private int topRightRadius;
    private int bottomRightRadius;
    private int bottomLeftRadius;
    protected final int borderWidth;

    public RoundedCornersTransformation(int topLeftRadius, int topRightRadius, int bottomRightRadius, int bottomLeftRadius)
    {
        this(topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius, 0);
    }

    public RoundedCornersTransformation(int topLeftRadius, int topRightRadius, int bottomRightRadius, int bottomLeftRadius, int borderWidth)
    {
        this.topLeftRadius = topLeftRadius;
        this.topRightRadius = topRightRadius;
        this.bottomRightRadius = bottomRightRadius;
        this.bottomLeftRadius = bottomLeftRadius;
        this.borderWidth = borderWidth;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom options)
    {
        // A new drawable is made for each image, and the load source is not used.
        imageAware.setImageDrawable(new RoundedBitmapDrawable(bitmap, topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius, borderWidth));

    }

}
