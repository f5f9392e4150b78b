package com.telnevia.b2s.view;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.telnevia.b2s.view.drawable.BasePaintDrawable;

import app.frame.ViewHelper;

/**
 * A row of volume bars, each showing a level of 0..100 by its height and colour. setVolume shows
 * a meter (the share of lit bars follows the volume); pushVolume adds the newest level at the
 * right end, pushVolumeMirrored at the left end, shifting the older ones along.
 */
public class VolumeDrawable extends BasePaintDrawable implements ViewHelper {
    private static final int BAR_COUNT = 8;
    private static final int COLOR_LIT = 0xFF07A2EE;
    private static final int COLOR_UNLIT = 0xFFDDDDDD;

    private final int barWidth = DensityUtil.dpToPx(3.0F);
    private final int gap = DensityUtil.dpToPx(3.0F);
    /** The width the bars need; views showing the drawable are sized to it. */
    public final int width = BAR_COUNT * (barWidth + gap);
    private final int[] levels = new int[BAR_COUNT];

    public VolumeDrawable() {
        paint.setAntiAlias(true);
    }

    public void setVolume(int volume) {
        int lit = (Math.max(0, Math.min(100, volume)) * BAR_COUNT + 99) / 100;
        for (int i = 0; i < BAR_COUNT; i++) {
            levels[i] = i < lit ? 100 : 0;
        }
        invalidateSelf();
    }

    public void pushVolume(int volume) {
        System.arraycopy(levels, 1, levels, 0, BAR_COUNT - 1);
        levels[BAR_COUNT - 1] = Math.max(0, Math.min(100, volume));
        invalidateSelf();
    }

    public void pushVolumeMirrored(int volume) {
        System.arraycopy(levels, 0, levels, 1, BAR_COUNT - 1);
        levels[0] = Math.max(0, Math.min(100, volume));
        invalidateSelf();
    }

    public void clear() {
        for (int i = 0; i < BAR_COUNT; i++) {
            levels[i] = 0;
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        int minHeight = barWidth;
        for (int i = 0; i < BAR_COUNT; i++) {
            int h = minHeight + (r.height() - minHeight) * levels[i] / 100;
            float left = r.left + gap / 2 + i * (barWidth + gap);
            float top = r.centerY() - h / 2;
            paint.setColor(levels[i] > 0 ? COLOR_LIT : COLOR_UNLIT);
            canvas.drawRect(left, top, left + barWidth, top + h, paint);
        }
    }
}
