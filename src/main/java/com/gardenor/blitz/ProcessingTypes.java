/*
 * Defines six processing-type constants as a closed class, each pairing a name with an int code;
 * swigValue gives the code and swigToEnum turns a code back into its constant. The first
 * constant's code comes from a call to ACMEJNI.kPlaybackPerChannel_get(), and the rest count up
 * from it through the shared swigNext counter, so static initialization order decides every value.
 */
package com.gardenor.blitz;

/**
 * voice processing type.
 */
public final class ProcessingTypes {
  /**
   * The (name, int) constructor sets swigNext to this code plus one, so if the call returned 3 the
   * next five constants would get 4 to 8.
   */
  public final static ProcessingTypes kPlaybackPerChannel = new ProcessingTypes("kPlaybackPerChannel", ACMEJNI.kPlaybackPerChannel_get());
  public final static ProcessingTypes kPlaybackAllChannelsMixed = new ProcessingTypes("kPlaybackAllChannelsMixed");
  public final static ProcessingTypes kRecordingPerChannel = new ProcessingTypes("kRecordingPerChannel");
  public final static ProcessingTypes kRecordingAllChannelsMixed = new ProcessingTypes("kRecordingAllChannelsMixed");
  public final static ProcessingTypes kRecordingNSprocessing = new ProcessingTypes("kRecordingNSprocessing");
  public final static ProcessingTypes kRecordingPreprocessing = new ProcessingTypes("kRecordingPreprocessing");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Tries the array slot at the given index first, which only matches when codes equal positions;
   * otherwise a linear scan finds the constant, or IllegalArgumentException is thrown.
   */
  public static ProcessingTypes swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + ProcessingTypes.class + " with value " + swigValue);
  }

  private ProcessingTypes(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private ProcessingTypes(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private ProcessingTypes(String swigName, ProcessingTypes swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  private static int swigNext = 0;
  private static ProcessingTypes[] swigValues = { kPlaybackPerChannel, kPlaybackAllChannelsMixed, kRecordingPerChannel, kRecordingAllChannelsMixed, kRecordingNSprocessing, kRecordingPreprocessing };
}
