/*
 * Random number helpers for placing spark lines. Some use the shared Random field, while others
 * use Math.random or a new Random made for each call.
 */
package com.telnevia.b2s.view.particle;

import java.util.Random;

public class RandomUtil
{
  private final Random random = new Random();

  public float nextFloatInRange(float first, float second)
  {
    // The order of the bounds does not matter: (15, 10) gives a value in [10, 15).
    float min = Math.min(first, second);
    float range = Math.max(first, second) - min;
    return min + nextFloatUpTo(range);
  }

  public float nextFloatUpTo(float max)
  {
    return this.random.nextFloat() * max;
  }

  public int nextIntBelow(int max)
  {
    return this.random.nextInt(max);
  }

  public int nextIntInRange(int min, int max)
  {
    return Math.abs(new Random().nextInt()) % (max - min + 1) + min;
  }

  public int[] randomLineCoords(int width, int height)
  {
    int[] coords = { 0, 0, 0, 0 };
    int pos = randomBelow(height);
    // The body runs once, for i = 0. Slots 0 and 2 get the same value below height, and slots 1
    // and 3 get values below width/12 and width/8. Read as x1, y1, x2, y2, that makes a vertical
    // segment.
    for (int i = 0; i < 4; i += 4)
    {
      coords[i] = pos;
      coords[(i + 1)] = (int)(Math.random() * width / 12.0D);
      coords[(i + 2)] = pos;
      coords[(i + 3)] = (int)(Math.random() * width / 8.0D);
    }
    return coords;
  }

  public int randomBelow(int max)
  {
    return (int)(Math.random() * max);
  }
}
