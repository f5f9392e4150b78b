package com.gardenor.blitz;

/**
 * Neither constant reads a native number, so MediaPublishStatusStart is 0 and
 * MediaPublishStatusStop is 1, in declaration order.
 */
public final class MediaPublishStatus {
  private final String swigName;
  private final int swigValue;

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Because values equal positions here, the direct index always hits for 0 and 1. Any other
   * number throws IllegalArgumentException.
   */
  public static MediaPublishStatus swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MediaPublishStatus.class + " with value " + swigValue);
  }

  private MediaPublishStatus(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private MediaPublishStatus(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MediaPublishStatus(String swigName, MediaPublishStatus swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static int swigNext = 0;
  public static final MediaPublishStatus MediaPublishStatusStart = new MediaPublishStatus("MediaPublishStatusStart");
  public static final MediaPublishStatus MediaPublishStatusStop = new MediaPublishStatus("MediaPublishStatusStop");
  /**
   * Declared after the constants so the array holds them and not nulls.
   */
  private static MediaPublishStatus[] swigValues = { MediaPublishStatusStart, MediaPublishStatusStop };

}
