package app.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows a blurred copy of a picture: the picture is scaled down by scale (the image view scales it
 * back up, which softens it) and, for a radius above 0, box-blurred over radius pixels.
 */
public class BlurHelper {

    public void blur(Bitmap src, ImageView target, int radius, float scale) {
        if (src == null || target == null) {
            return;
        }
        int w = Math.max(1, Math.round(src.getWidth() * scale));
        int h = Math.max(1, Math.round(src.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(src, w, h, true);
        if (radius > 0) {
            small = boxBlur(small, radius);
        }
        target.setImageBitmap(small);
    }

    /** Averages each pixel with its neighbours within radius, first along rows, then columns. */
    private static Bitmap boxBlur(Bitmap in, int radius) {
        int w = in.getWidth();
        int h = in.getHeight();
        int[] pixels = new int[w * h];
        in.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        pass(pixels, tmp, w, h, radius, 1, w);
        pass(tmp, pixels, h, w, radius, w, 1);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    // lines of length len, `count` of them; step between pixels of a line, stride between lines
    private static void pass(int[] src, int[] dst, int len, int count, int radius, int step, int stride) {
        for (int line = 0; line < count; line++) {
            int base = line * stride;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int c = src[base + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    n++;
                }
                dst[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
