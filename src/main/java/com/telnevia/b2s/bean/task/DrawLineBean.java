/*
 * Stores a line segment by its two end points plus a picId, and tests whether another segment
 * touches it at an end point.
 */
package com.telnevia.b2s.bean.task;

public class DrawLineBean {

	public float startX;
	public float startY;
	public float endX;
	public float endY;

	public int picId;

	/**
	 * Returns true when any end of the other line exactly equals either end of this one, with four
	 * checks: start to start, start to end, end to start, end to end. Example: this (0,0)-(5,5)
	 * and other (5,5)-(9,1) match on the second check. Floats are compared with ==, so near points
	 * don't match; picId is ignored; null throws.
	 */
	public boolean isHasLine(DrawLineBean drawLineBean) {
		if ((drawLineBean.startY == startY && drawLineBean.startX == startX)
				|| (drawLineBean.startY == endY && drawLineBean.startX == endX)
				|| (drawLineBean.endX == startX && drawLineBean.endY == startY)
				|| (drawLineBean.endX == endX && drawLineBean.endY == endY)) {
			return true;
		} else {
			return false;
		}
	}
}
