/*
 * Type-safe enumeration of message types whose int codes all come from ACMEJNI getters during
 * class initialisation. Loading the class therefore calls each of the sixteen getters in
 * declaration order. swigValue exposes a constant's code, and swigToEnum turns a received code
 * back into the matching constant.
 */
package com.gardenor.blitz;

public final class MSG_TYPE {
  private final String swigName;
  private final int swigValue;

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * When a code equals its position in swigValues and that slot holds that code, the lookup is a
   * single index. Otherwise it walks all sixteen constants in declaration order and returns the
   * first with that code, so if two getters return the same code the earlier constant wins. An
   * unknown code, negative or not, throws IllegalArgumentException.
   */
  public static MSG_TYPE swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MSG_TYPE.class + " with value " + swigValue);
  }

  private MSG_TYPE(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  /**
   * Every constant here uses this constructor. It records the native code and moves swigNext past
   * it, which only affects constants built with the name-only constructor.
   */
  private MSG_TYPE(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MSG_TYPE(String swigName, MSG_TYPE swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static int swigNext = 0;
  public static final MSG_TYPE TYPE_GET_INFO = new MSG_TYPE("TYPE_GET_INFO", ACMEJNI.TYPE_GET_INFO_get());
  public static final MSG_TYPE TYPE_RET_INFO = new MSG_TYPE("TYPE_RET_INFO", ACMEJNI.TYPE_RET_INFO_get());
  public static final MSG_TYPE TYPE_GET_MEDIA_INFO = new MSG_TYPE("TYPE_GET_MEDIA_INFO", ACMEJNI.TYPE_GET_MEDIA_INFO_get());
  public static final MSG_TYPE TYPE_RET_MEDIA_INFO = new MSG_TYPE("TYPE_RET_MEDIA_INFO", ACMEJNI.TYPE_RET_MEDIA_INFO_get());
  public static final MSG_TYPE TYPE_CHANGE_MIC = new MSG_TYPE("TYPE_CHANGE_MIC", ACMEJNI.TYPE_CHANGE_MIC_get());
  public static final MSG_TYPE TYPE_CHANGE_MIC_RSP = new MSG_TYPE("TYPE_CHANGE_MIC_RSP", ACMEJNI.TYPE_CHANGE_MIC_RSP_get());
  public static final MSG_TYPE TYPE_CHANGE_CAM = new MSG_TYPE("TYPE_CHANGE_CAM", ACMEJNI.TYPE_CHANGE_CAM_get());
  public static final MSG_TYPE TYPE_CHANGE_CAM_RSP = new MSG_TYPE("TYPE_CHANGE_CAM_RSP", ACMEJNI.TYPE_CHANGE_CAM_RSP_get());
  public static final MSG_TYPE TYPE_CHANGE_SPEAKER = new MSG_TYPE("TYPE_CHANGE_SPEAKER", ACMEJNI.TYPE_CHANGE_SPEAKER_get());
  public static final MSG_TYPE TYPE_CHANGE_SPEAKER_RSP = new MSG_TYPE("TYPE_CHANGE_SPEAKER_RSP", ACMEJNI.TYPE_CHANGE_SPEAKER_RSP_get());
  public static final MSG_TYPE TYPE_SET_SPEAKER_VOLUME = new MSG_TYPE("TYPE_SET_SPEAKER_VOLUME", ACMEJNI.TYPE_SET_SPEAKER_VOLUME_get());
  public static final MSG_TYPE TYPE_SET_SYSTEM_SPEAKER_VOLUME = new MSG_TYPE("TYPE_SET_SYSTEM_SPEAKER_VOLUME", ACMEJNI.TYPE_SET_SYSTEM_SPEAKER_VOLUME_get());
  public static final MSG_TYPE TYPE_CLOSE_CAMERA = new MSG_TYPE("TYPE_CLOSE_CAMERA", ACMEJNI.TYPE_CLOSE_CAMERA_get());
  public static final MSG_TYPE TYPE_OPEN_CAMERA = new MSG_TYPE("TYPE_OPEN_CAMERA", ACMEJNI.TYPE_OPEN_CAMERA_get());
  public static final MSG_TYPE TYPE_VOICE_EVALUATE = new MSG_TYPE("TYPE_VOICE_EVALUATE", ACMEJNI.TYPE_VOICE_EVALUATE_get());
  public static final MSG_TYPE TYPE_VOICE_EVALUATE_RESULT = new MSG_TYPE("TYPE_VOICE_EVALUATE_RESULT", ACMEJNI.TYPE_VOICE_EVALUATE_RESULT_get());
  /**
   * Lookup table in declaration order. It must be declared after the constants so it holds them
   * rather than nulls, and a new constant has to be added here as well or swigToEnum will not find
   * it.
   */
  private static MSG_TYPE[] swigValues = { TYPE_GET_INFO, TYPE_RET_INFO, TYPE_GET_MEDIA_INFO, TYPE_RET_MEDIA_INFO, TYPE_CHANGE_MIC, TYPE_CHANGE_MIC_RSP, TYPE_CHANGE_CAM, TYPE_CHANGE_CAM_RSP, TYPE_CHANGE_SPEAKER, TYPE_CHANGE_SPEAKER_RSP, TYPE_SET_SPEAKER_VOLUME, TYPE_SET_SYSTEM_SPEAKER_VOLUME, TYPE_CLOSE_CAMERA, TYPE_OPEN_CAMERA, TYPE_VOICE_EVALUATE, TYPE_VOICE_EVALUATE_RESULT };

}
