package com.telnevia.b2s.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ScrollView;

public class ScreenShotUtil {

    /**
     * Draws view into a new bitmap. A ScrollView gives its whole content, not only the visible
     * part, on white. A view that has not been laid out yet (no size) gives null.
     */
    public static Bitmap capture(View view) {
        View target = view;
        if (view instanceof ScrollView && ((ScrollView) view).getChildCount() > 0) {
            target = ((ScrollView) view).getChildAt(0);
        }
        int width = target.getWidth();
        int height = target.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (target != view) {
            canvas.drawColor(Color.WHITE);
        }
        target.draw(canvas);
        return bitmap;
    }
}
