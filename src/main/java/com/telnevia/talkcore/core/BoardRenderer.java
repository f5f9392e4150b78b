/*
 * Paints the shapes stored for one board page onto a canvas, fitted into a target rectangle, then
 * a pointer dot, but only when that page is currentPage. Shape and dot positions scale with the
 * rectangle, so the same data fits any size. init must run before drawBoards, because it supplies
 * the class data and creates both paints.
 */
package com.telnevia.talkcore.core;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.Room;

import java.util.ArrayList;

public class BoardRenderer {
    public static final float OUTER_RADIUS = 0.0140625f;
    public static final float INNER_RADIUS = 0.003125f;
    public ClassInfo classInfo;
    public Paint fillPaint;
    public Paint strokePaint;
    public Matrix matrix;
    /**
     * Pointer position as fractions of the rectangle. With relX 0.5 and a rect spanning x 100 to
     * 300, the dot centre is at x 200.
     */
    public float relX;
    public float relY;
    public int currentPage = -1;
    public int color = 0xffff0000;

    public void setColor(int c) {
        color = c;
    }

    public void drawBoards(Canvas c, Rect r, int i) {
        // A zero-width target would give zero radii and degenerate positions, so drawing stops
        // early.
        if (r.width() == 0) {
            return;
        }
        // A page with no stored shapes gets null here and skips straight to the pointer check.
        ArrayList<Room.Shape> ss = classInfo.mPageBoards.get(i);
        if (ss != null) {
            for (int j = 0; j < ss.size(); j++) {
                Room.Shape s = ss.get(j);
                fillPaint.setColor(color);
                s.draw(c, r, strokePaint);
            }
        }
        if (i != currentPage) {
            return;
        }
        float x = r.left + r.width() * relX;
        float y = r.top + r.height() * relY;
        fillPaint.setColor(0xffffffff);
        // The white disc's radius is OUTER_RADIUS times the width, 18 px on a 1280 px wide rect.
        // The coloured disc drawn after it uses 14 px, which leaves a 4 px white ring.
        c.drawCircle(x, y, OUTER_RADIUS * r.width(), fillPaint);
        fillPaint.setColor(color);
        c.drawCircle(x, y, 0.0109375f * r.width(), fillPaint);
    }

    public void init(ClassInfo ci) {
        classInfo = ci;
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        matrix = new Matrix();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
    }
}
