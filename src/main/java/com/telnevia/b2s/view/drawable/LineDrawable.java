/*
 * Draws straight segments with one round-capped, anti-aliased stroke of the given color and width;
 * each Integer[] holds x1, y1, x2, y2 in that order.
 */
package com.telnevia.b2s.view.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

public class LineDrawable extends BasePaintDrawable {
	
	private ArrayList<Integer[]> lines = new ArrayList<Integer[]>();

	public LineDrawable(int color,int broadWidth) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(broadWidth);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(color);
	}
	
	public void setLines(ArrayList<Integer[]> lines){
		// The list is kept by reference, so later edits to it appear on the next redraw.
		this.lines = lines;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		for (Integer[] line : lines) {
			canvas.drawLine(line[0], line[1], line[2], line[3], paint);
		}
	}
}
