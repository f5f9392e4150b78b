/*
 * Lists the seven session states as a closed class whose constants are numbered 0 to 6 in
 * declaration order through the swigNext counter; swigValue exposes the number, toString the name,
 * and swigToEnum maps a number back to its state.
 */
package com.gardenor.blitz;

/**
 * session state.
 * used by "GetSessionState" API.
 */
public final class SessionState {
  public final static SessionState SESSION_STATE_INIT = new SessionState("SESSION_STATE_INIT");
  public final static SessionState SESSION_STATE_LOGINING = new SessionState("SESSION_STATE_LOGINING");
  public final static SessionState SESSION_STATE_ENTERING = new SessionState("SESSION_STATE_ENTERING");
  public final static SessionState SESSION_STATE_ENTERED = new SessionState("SESSION_STATE_ENTERED");
  public final static SessionState SESSION_STATE_CHANGING = new SessionState("SESSION_STATE_CHANGING");
  public final static SessionState SESSION_STATE_LEAVE = new SessionState("SESSION_STATE_LEAVE");
  public final static SessionState SESSION_STATE_ERROR = new SessionState("SESSION_STATE_ERROR");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static SessionState swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + SessionState.class + " with value " + swigValue);
  }

  /**
   * Takes the next free code and advances the counter; the constants above call this in order, so
   * SESSION_STATE_INIT gets 0 and SESSION_STATE_ERROR gets 6.
   */
  private SessionState(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private SessionState(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private SessionState(String swigName, SessionState swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  /**
   * Static fields initialize in textual order, so this reset to 0 runs after all seven constants
   * were already built counting up from the default 0; the array below must also follow them or it
   * would hold nulls.
   */
  private static int swigNext = 0;
  private static SessionState[] swigValues = { SESSION_STATE_INIT, SESSION_STATE_LOGINING, SESSION_STATE_ENTERING, SESSION_STATE_ENTERED, SESSION_STATE_CHANGING, SESSION_STATE_LEAVE, SESSION_STATE_ERROR };
}
