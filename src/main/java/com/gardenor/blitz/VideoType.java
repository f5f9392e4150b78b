/*
 * Enumerates sixteen video pixel formats as a closed class; each constant takes the next code from
 * the swigNext counter, so kUnknown is 0 and kBGRA is 15. These constants are what engine methods
 * such as DeliverExternalFrame and the external render calls take as their videoType.
 */
package com.gardenor.blitz;

/**
 * video type enumerations
 */
public final class VideoType {
  public final static VideoType kUnknown = new VideoType("kUnknown");
  public final static VideoType kI420 = new VideoType("kI420");
  public final static VideoType kIYUV = new VideoType("kIYUV");
  public final static VideoType kRGB24 = new VideoType("kRGB24");
  public final static VideoType kABGR = new VideoType("kABGR");
  public final static VideoType kARGB = new VideoType("kARGB");
  public final static VideoType kARGB4444 = new VideoType("kARGB4444");
  public final static VideoType kRGB565 = new VideoType("kRGB565");
  public final static VideoType kARGB1555 = new VideoType("kARGB1555");
  public final static VideoType kYUY2 = new VideoType("kYUY2");
  public final static VideoType kYV12 = new VideoType("kYV12");
  public final static VideoType kUYVY = new VideoType("kUYVY");
  public final static VideoType kMJPG = new VideoType("kMJPG");
  public final static VideoType kNV21 = new VideoType("kNV21");
  public final static VideoType kNV12 = new VideoType("kNV12");
  public final static VideoType kBGRA = new VideoType("kBGRA");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * The slot check lets codes 0 to 15 resolve in constant time, so 13 yields kNV21; the scan only
   * matters if a code differs from its position, and anything unmatched throws
   * IllegalArgumentException.
   */
  public static VideoType swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + VideoType.class + " with value " + swigValue);
  }

  /**
   * Every constant above is built through this constructor, so codes follow declaration order.
   */
  private VideoType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private VideoType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private VideoType(String swigName, VideoType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  private static int swigNext = 0;
  /**
   * The order must match the declarations above, because the fast path in swigToEnum assumes the
   * constant at index i has code i.
   */
  private static VideoType[] swigValues = { kUnknown, kI420, kIYUV, kRGB24, kABGR, kARGB, kARGB4444, kRGB565, kARGB1555, kYUY2, kYV12, kUYVY, kMJPG, kNV21, kNV12, kBGRA };
}
