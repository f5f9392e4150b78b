/*
 * Solid-colour drawables built on PaintDrawable. The base class fills its whole bounds and can
 * report a fixed height. EdgeDrawable adds left and right borders, FrameDrawable adds top and
 * bottom strips and an inner fill, and LeftBarDrawable draws a vertical bar with a horizontal bar
 * along the bottom. Each subclass draw reuses the inherited bounds RectF as a scratch rectangle
 * and recomputes every rectangle from getBounds(), so after drawing that RectF no longer holds the
 * full bounds.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class ColorBarDrawable extends PaintDrawable {
	public int color;
	public int height;

	public ColorBarDrawable() {
		super();
		color = Color.GRAY;
		height = 0;
	}

	public ColorBarDrawable setColorAndHeight(int c, int h) {
		color = c;
		paint2.setColor(color);
		paint2.setStyle(Paint.Style.FILL);
		this.height = h;
		return this;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRect(bounds, paint2);
	}

	@Override
	public int getIntrinsicHeight() {
		// A height of 0 or less falls back to the Drawable default.
		if (height > 0) {
			return height;
		}
		return super.getIntrinsicHeight();
	}

	@Override
	public int getMinimumHeight() {
		if (height > 0) {
			return height;
		}
		return super.getMinimumHeight();
	}

	public static class FrameDrawable extends EdgeDrawable {
		public int fillColor = Color.TRANSPARENT;
		public int topWidth = 0;
		public int bottomWidth = 0;

		public FrameDrawable() {
		}

		public FrameDrawable setBorders(int filled, int topWidth,
				int bottomWidth) {
			this.fillColor = filled;
			this.topWidth = topWidth;
			this.bottomWidth = bottomWidth;
			return this;
		}

		@Override
		public void draw(Canvas canvas) {
			final Rect r = getBounds();

			// 画大边框
			if ((borderColor & 0xFF000000) != 0) {
				paint2.setColor(borderColor);
				if (leftWidth > 0) {
					bounds.set(r.left, r.top, r.left + leftWidth, r.bottom);
					canvas.drawRect(bounds, paint2);
				}
				if (rightWidth > 0) {
					bounds.set(r.right - rightWidth, r.top, r.right, r.bottom);
					canvas.drawRect(bounds, paint2);
				}
			}

			// The top and bottom strips and the fill are narrowed so they lie between the side
			// borders.
			this.bounds.left = r.left + leftWidth;
			this.bounds.right = r.right - rightWidth;

			// 画框
			if ((color & 0xFF000000) != 0) {
				paint2.setColor(color);
				if (topWidth > 0) {
					this.bounds.top = r.top;
					this.bounds.bottom = r.top + topWidth;
					canvas.drawRect(bounds, paint2);
				}
				if (bottomWidth > 0) {
					this.bounds.top = r.bottom - bottomWidth;
					this.bounds.bottom = r.bottom;
					canvas.drawRect(bounds, paint2);
				}
			}

			// For example, bounds 0,0,100,50 with side widths 2 and top and bottom widths 3 leave
			// the fill rectangle 2,3,98,47.
			this.bounds.top = r.top + topWidth;
			this.bounds.bottom = r.bottom - bottomWidth;

			// 画填充
			paint2.setColor(fillColor);
			canvas.drawRect(bounds, paint2);
		}
	}

	public static class EdgeDrawable extends ColorBarDrawable {
		public int borderColor = Color.TRANSPARENT;
		public int leftWidth = 0;
		public int rightWidth = 0;

		public EdgeDrawable() {
			super();
		}

		public EdgeDrawable setSides(int border, int leftWidth, int rightWidth) {
			this.borderColor = border;
			this.leftWidth = leftWidth;
			this.rightWidth = rightWidth;
			return this;
		}

		@Override
		public void draw(Canvas canvas) {
			final Rect r = getBounds();

			// 画左右边框
			if ((borderColor & 0xFF000000) != 0) {
				paint2.setColor(borderColor);
				if (leftWidth > 0) {
					bounds.set(r.left, r.top, r.left + leftWidth, r.bottom);
					canvas.drawRect(bounds, paint2);
				}
				if (rightWidth > 0) {
					bounds.set(r.right - rightWidth, r.top, r.right, r.bottom);
					canvas.drawRect(bounds, paint2);
				}
			}

			// 画填充，位于左右边框之间
			paint2.setColor(color);
			bounds.set(r.left + leftWidth, r.top, r.right - rightWidth, r.bottom);
			canvas.drawRect(bounds, paint2);
		}
	};

	public static class LeftBarDrawable extends EdgeDrawable {
		private int barColor;
		private int barWidth;
		private int barHeight;

		public LeftBarDrawable() {
		}

		public LeftBarDrawable setBar(int barColor, int barWidth, int barHeight) {
			this.barColor = barColor;
			this.barWidth = barWidth;
			this.barHeight = barHeight;
			return this;
		}

		@Override
		public void draw(Canvas canvas) {
			final Rect r = getBounds();

			// 画底部横条
			paint2.setColor(color);
			// The bottom bar starts to the right of the vertical bar. For example, bounds
			// 0,0,100,40 with leftWidth 0, barWidth 4 and barHeight 2 give 4,38,100,40, and the
			// vertical bar is 0,0,4,40. borderColor is never drawn here, but leftWidth still
			// shifts both bars.
			bounds.set(r.left + leftWidth + barWidth, r.bottom - barHeight,
					r.right, r.bottom);
			canvas.drawRect(bounds, paint2);

			// 画左侧竖条
			paint2.setColor(barColor);
			bounds.set(r.left + leftWidth, r.top, r.left + leftWidth + barWidth,
					r.bottom);
			canvas.drawRect(bounds, paint2);
		}
	};
}
