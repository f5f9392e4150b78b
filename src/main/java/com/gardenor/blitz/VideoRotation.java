/*
 * Enumerates four video rotation values as a closed class, numbered 0 to 3 in declaration order,
 * with swigToEnum converting a number back to its constant.
 */
package com.gardenor.blitz;

/**
 * 视频旋转角度枚举
 */
public final class VideoRotation {
  public final static VideoRotation VideoRotation_LandscapeRight = new VideoRotation("VideoRotation_LandscapeRight");
  public final static VideoRotation VideoRotation_Portrait = new VideoRotation("VideoRotation_Portrait");
  public final static VideoRotation VideoRotation_LandscapeLeft = new VideoRotation("VideoRotation_LandscapeLeft");
  public final static VideoRotation VideoRotation_PortraitUpsideDown = new VideoRotation("VideoRotation_PortraitUpsideDown");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * For example, 2 passes the direct check and returns VideoRotation_LandscapeLeft at once, while
   * 4 misses both the slot and the scan and throws IllegalArgumentException.
   */
  public static VideoRotation swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + VideoRotation.class + " with value " + swigValue);
  }

  private VideoRotation(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  /**
   * Pins a constant to an explicit code and makes constants declared after it continue from that
   * code plus one.
   */
  private VideoRotation(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  /**
   * Gives an alias the same code as swigEnum; swigToEnum would then return whichever of the two
   * comes first in swigValues.
   */
  private VideoRotation(String swigName, VideoRotation swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  private static int swigNext = 0;
  private static VideoRotation[] swigValues = { VideoRotation_LandscapeRight, VideoRotation_Portrait, VideoRotation_LandscapeLeft, VideoRotation_PortraitUpsideDown };
}
