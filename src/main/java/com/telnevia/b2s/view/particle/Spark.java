/*
 * A single line segment that moves down on each draw by its amplitude times sin(1.5), about 0.997
 * of the amplitude. When either end reaches the canvas height, it is replaced by new random
 * coordinates before it is drawn. create picks the first line, an amplitude from 10 to 15 and a
 * stroke width from 2 to 5. The caller shares one Paint across sparks, and each draw sets this
 * spark's stroke width on it.
 */
package com.telnevia.b2s.view.particle;

import android.graphics.Canvas;
import android.graphics.Paint;

public class Spark
{
  private static final float MIN_OFFSET = 10.0F;
  private static final float MAX_OFFSET = 15.0F;
  private static final float MIN_WIDTH = 2.0F;
  private static final float MAX_WIDTH = 5.0F;
  private RandomUtil random;
  private Line line;
  private final float amplitude;
  private final float strokeWidth;
  private final Paint paint;

  private Spark(RandomUtil random, Line line, float amplitude, float strokeWidth, Paint paint)
  {
    this.random = random;
    this.line = line;
    this.amplitude = amplitude;
    this.strokeWidth = strokeWidth;
    this.paint = paint;
  }

  public static Spark create(int width, int height, Paint paint)
  {
    RandomUtil randomUtil = new RandomUtil();
    int[] coords = randomUtil.randomLineCoords(width, height);
    Line newLine = new Line(coords[0], coords[1], coords[2], coords[3]);
    float amplitude = randomUtil.nextFloatInRange(10.0F, 15.0F);
    float strokeWidth = randomUtil.nextFloatInRange(2.0F, 5.0F);
    return new Spark(randomUtil, newLine, amplitude, strokeWidth, paint);
  }

  public void draw(Canvas canvas)
  {
    // Uses the canvas size for bounds and regeneration, not the size passed to create.
    drawStep(canvas, canvas.getWidth(), canvas.getHeight());
  }

  private void drawStep(Canvas canvas, int width, int height)
  {
    this.paint.setStrokeWidth(this.strokeWidth);
    double angle = 1.5D;
    // Example: y1 = 40 with amplitude 12 gives 40 + 11.97 = 51.97, truncated to 51, so the line
    // moves in whole pixels.
    double newY1 = this.line.y1 + this.amplitude * Math.sin(angle);
    double newY2 = this.line.y2 + this.amplitude * Math.sin(angle);
    this.line.set(this.line.x1, (int)newY1, this.line.x2, (int)newY2);
    // The check runs after the move, so a line that has just crossed the bottom is drawn at its
    // new place in the same frame.
    if (!isInside(height))
      regenerate(width, height);
    canvas.drawLine(this.line.x1, this.line.y1, this.line.x2, this.line.y2, this.paint);
  }

  private boolean isInside(int height)
  {
    return (this.line.y1 < height) && (this.line.y2 < height);
  }

  private void regenerate(int width, int height)
  {
    int[] coords = this.random.randomLineCoords(width, height);
    this.line.x1 = coords[0];
    this.line.y1 = coords[1];
    this.line.x2 = coords[2];
    this.line.y2 = coords[3];
  }
}
