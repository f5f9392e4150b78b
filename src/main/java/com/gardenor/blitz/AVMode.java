/*
 * Maps the two engine modes to int codes and back. Constants get codes in declaration order from
 * swigNext, so AV_MODE_LIVE is 0 and AV_MODE_REALTIME is 1, and swigToEnum turns a native code
 * back into the constant.
 */
package com.gardenor.blitz;

public final class AVMode {
  public final static AVMode AV_MODE_LIVE = new AVMode("AV_MODE_LIVE");
  public final static AVMode AV_MODE_REALTIME = new AVMode("AV_MODE_REALTIME");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * swigToEnum(1) matches at index 1 directly. swigToEnum(5) fails the bounds check and the scan,
   * and then throws.
   */
  public static AVMode swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + AVMode.class + " with value " + swigValue);
  }

  private AVMode(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private AVMode(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private AVMode(String swigName, AVMode swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static AVMode[] swigValues = { AV_MODE_LIVE, AV_MODE_REALTIME };
  /**
   * It has no initializer, so it is still 0 when the first constant is built, even though it is
   * declared after the constants.
   */
  private static int swigNext;
  private final int swigValue;
  private final String swigName;
}
