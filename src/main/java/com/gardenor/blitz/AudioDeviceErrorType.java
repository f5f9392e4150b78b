/*
 * Maps four audio device error kinds to int codes and back. Each constant takes the next code from
 * swigNext in declaration order, so the codes are 0 to 3 starting from RecordDeviceRunError, and
 * swigToEnum turns a native code back into its constant.
 */
package com.gardenor.blitz;

public final class AudioDeviceErrorType {
  public final static AudioDeviceErrorType RecordDeviceRunError = new AudioDeviceErrorType("RecordDeviceRunError");
  public final static AudioDeviceErrorType PlayoutDeviceRunError = new AudioDeviceErrorType("PlayoutDeviceRunError");
  public final static AudioDeviceErrorType RecordDeviceInitialError = new AudioDeviceErrorType("RecordDeviceInitialError");
  public final static AudioDeviceErrorType PlayoutDeviceInitialError = new AudioDeviceErrorType("PlayoutDeviceInitialError");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * The fast path works because each code equals its index in swigValues. For example, 2 returns
   * RecordDeviceInitialError directly. The linear scan only matters if codes and indexes ever
   * differ, and any value that matches no constant, such as -1, throws IllegalArgumentException.
   */
  public static AudioDeviceErrorType swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + AudioDeviceErrorType.class + " with value " + swigValue);
  }

  private AudioDeviceErrorType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  /**
   * An explicit code also resets swigNext to one past it, so a later constant built with the
   * name-only constructor would follow on from that code.
   */
  private AudioDeviceErrorType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  /**
   * The new constant shares the given constant's code, so swigToEnum returns whichever of the two
   * comes first in swigValues.
   */
  private AudioDeviceErrorType(String swigName, AudioDeviceErrorType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static AudioDeviceErrorType[] swigValues = { RecordDeviceRunError, PlayoutDeviceRunError, RecordDeviceInitialError, PlayoutDeviceInitialError };
  private static int swigNext;
  private final int swigValue;
  private final String swigName;
}
