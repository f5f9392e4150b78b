/*
 * Enumeration of three media processing options, numbered 0, 1 and 2 in declaration order with no
 * native lookup; swigToEnum maps a code back to its constant.
 */
package com.gardenor.blitz;

public final class MediaConfig {
  private final String swigName;
  private final int swigValue;

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Codes 0 to 2 match their array positions, so swigToEnum(2) returns CONFIG_NS from the fast
   * path. swigToEnum(3) fails the bounds check, the scan finds nothing, and it throws
   * IllegalArgumentException.
   */
  public static MediaConfig swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MediaConfig.class + " with value " + swigValue);
  }

  private MediaConfig(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private MediaConfig(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MediaConfig(String swigName, MediaConfig swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Starts at 0 and is advanced by each name-only constructor, which produces the codes.
   */
  private static int swigNext = 0;
  public static final MediaConfig CONFIG_AGC = new MediaConfig("CONFIG_AGC");
  public static final MediaConfig CONFIG_ACE = new MediaConfig("CONFIG_ACE");
  public static final MediaConfig CONFIG_NS = new MediaConfig("CONFIG_NS");
  private static MediaConfig[] swigValues = { CONFIG_AGC, CONFIG_ACE, CONFIG_NS };

}
