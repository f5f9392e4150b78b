/*
 * Defines a closed set of four network status constants as a class with a private constructor, so
 * no other instances can exist; each carries a name and an int code, and swigToEnum maps an int
 * code back to its constant.
 */
package com.gardenor.blitz;

public final class NetStatus {
  public final static NetStatus NetStatus_None = new NetStatus("NetStatus_None");
  public final static NetStatus NetStatus_Good = new NetStatus("NetStatus_Good");
  public final static NetStatus NetStatus_Normal = new NetStatus("NetStatus_Normal");
  public final static NetStatus NetStatus_Bad = new NetStatus("NetStatus_Bad");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Returns the constant whose code is swigValue. Codes 0 to 3 hit the array slot directly;
   * anything else is scanned for and then rejected with IllegalArgumentException, so 4 or -1
   * throws.
   */
  public static NetStatus swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + NetStatus.class + " with value " + swigValue);
  }

  private NetStatus(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private NetStatus(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private NetStatus(String swigName, NetStatus swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  private static int swigNext = 0;
  private static NetStatus[] swigValues = { NetStatus_None, NetStatus_Good, NetStatus_Normal, NetStatus_Bad };
}
