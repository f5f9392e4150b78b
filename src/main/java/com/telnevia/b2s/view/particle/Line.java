/*
 * A mutable segment given by two integer end points, with in-place helpers to set, negate and
 * shift it and value equality over all four coordinates.
 */
package com.telnevia.b2s.view.particle;

public class Line
{
  public int x1;
  public int y1;
  public int x2;
  public int y2;

  public Line()
  {
  }

  public Line(int x1, int y1, int x2, int y2)
  {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }

  public Line(Line other)
  {
    this.x1 = other.x1;
    this.y1 = other.y1;
    this.x2 = other.x2;
    this.y2 = other.y2;
  }

  public void set(int x1, int y1, int x2, int y2)
  {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }

  /**
   * Mirrors both end points through the origin.
   */
  public final void negate()
  {
    this.x1 = (-this.x1);
    this.y1 = (-this.y1);
    this.x2 = (-this.x2);
    this.y2 = (-this.y2);
  }

  /**
   * Moves both ends by the same amount, so length and direction stay the same.
   */
  public final void offset(int dx, int dy)
  {
    this.x1 += dx;
    this.y1 += dy;
    this.x2 += dx;
    this.y2 += dy;
  }

  /**
   * Same test as equals, but against raw coordinates, so no Line object has to be built.
   */
  public final boolean matches(int x1, int y1, int x2, int y2)
  {
    return (this.x1 == x1) && (this.y1 == y1) && (this.x2 == x2) && (this.y2 == y2);
  }

  @Override
  public boolean equals(Object obj)
  {
    boolean isLine = obj instanceof Line;
    boolean result = false;
    if (isLine)
    {
      Line other = (Line)obj;
      if ((this.x1 == other.x1) && (this.y1 == other.y1) && (this.x2 == other.x2) && (this.y2 == other.y2))
        result = true;
    }
    return result;
  }

  @Override
  public String toString()
  {
    return "Line(" + this.x1 + ", " + this.y1 + ", " + this.x2 + ", " + this.y2 + ")";
  }
}
