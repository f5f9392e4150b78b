/*
 * Draws the page bitmap, then lets the BoardRenderer paint its drawings for the same page index
 * over it, within the drawable's current bounds.
 */
package com.telnevia.talkcore.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

/**
 * pdf page drawable
 */
public class PageDrawable extends BitmapDrawable {

    public int pageIndex;
    public BoardRenderer renderer;

    public PageDrawable(Bitmap bitmap, int pageIndex, BoardRenderer renderer) {
        super(bitmap);
        this.pageIndex = pageIndex;
        this.renderer = renderer;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        this.renderer.drawBoards(canvas, getBounds(), this.pageIndex);
    }
}
