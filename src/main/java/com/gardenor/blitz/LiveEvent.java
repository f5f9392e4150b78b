/*
 * Type-safe enumeration of live-stream events, each pairing a name with an int code, with
 * swigToEnum mapping a code back to its constant. Only LIVE_STOP takes its code from ACMEJNI at
 * class initialisation. Each later constant takes the next code in turn, so all nine form a
 * consecutive run starting at LIVE_STOP's code.
 */
package com.gardenor.blitz;

public final class LiveEvent {
  private final String swigName;
  private final int swigValue;

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * When the code equals its own position in swigValues, the constant is read straight from the
   * array. That holds for all nine constants when LIVE_STOP's code is 0, so code 3 returns
   * LIVE_FIRST_AUDIO. Otherwise the method scans and returns the first match, or throws
   * IllegalArgumentException when nothing matches.
   */
  public static LiveEvent swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + LiveEvent.class + " with value " + swigValue);
  }

  private LiveEvent(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private LiveEvent(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private LiveEvent(String swigName, LiveEvent swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Declared before the constants, so it is already 0 when their constructors read it and advance
   * it.
   */
  private static int swigNext = 0;
  public static final LiveEvent LIVE_STOP = new LiveEvent("LIVE_STOP", ACMEJNI.LIVE_STOP_get());
  public static final LiveEvent LIVE_START = new LiveEvent("LIVE_START");
  public static final LiveEvent LIVE_ERROR = new LiveEvent("LIVE_ERROR");
  public static final LiveEvent LIVE_FIRST_AUDIO = new LiveEvent("LIVE_FIRST_AUDIO");
  public static final LiveEvent LIVE_AUDIO_PAUSE = new LiveEvent("LIVE_AUDIO_PAUSE");
  public static final LiveEvent LIVE_AUDIO_RESUME = new LiveEvent("LIVE_AUDIO_RESUME");
  public static final LiveEvent LIVE_FIRST_VIDEO = new LiveEvent("LIVE_FIRST_VIDEO");
  public static final LiveEvent LIVE_VIDEO_PAUSE = new LiveEvent("LIVE_VIDEO_PAUSE");
  public static final LiveEvent LIVE_VIDEO_RESUME = new LiveEvent("LIVE_VIDEO_RESUME");
  private static LiveEvent[] swigValues = { LIVE_STOP, LIVE_START, LIVE_ERROR, LIVE_FIRST_AUDIO, LIVE_AUDIO_PAUSE, LIVE_AUDIO_RESUME, LIVE_FIRST_VIDEO, LIVE_VIDEO_PAUSE, LIVE_VIDEO_RESUME };

}
