/*
 * Enumeration of the three media device kinds (microphone, camera and speaker), whose int codes
 * are read from ACMEJNI getters during class initialisation; swigToEnum maps a code back to its
 * constant.
 */
package com.gardenor.blitz;

public final class MediaDeviceType {
  private final String swigName;
  private final int swigValue;

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Returns straight from the array when the code equals its index there. Otherwise it scans all
   * three constants, returning the first match or throwing IllegalArgumentException, so any code
   * those getters did not return is rejected.
   */
  public static MediaDeviceType swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MediaDeviceType.class + " with value " + swigValue);
  }

  private MediaDeviceType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private MediaDeviceType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MediaDeviceType(String swigName, MediaDeviceType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static int swigNext = 0;
  public static final MediaDeviceType DEVICE_TYPE_MIC = new MediaDeviceType("DEVICE_TYPE_MIC", ACMEJNI.DEVICE_TYPE_MIC_get());
  public static final MediaDeviceType DEVICE_TYPE_CAM = new MediaDeviceType("DEVICE_TYPE_CAM", ACMEJNI.DEVICE_TYPE_CAM_get());
  public static final MediaDeviceType DEVICE_TYPE_SPEAKER = new MediaDeviceType("DEVICE_TYPE_SPEAKER", ACMEJNI.DEVICE_TYPE_SPEAKER_get());
  /**
   * The order here decides which index the fast path tries for each code.
   */
  private static MediaDeviceType[] swigValues = { DEVICE_TYPE_MIC, DEVICE_TYPE_CAM, DEVICE_TYPE_SPEAKER };

}
