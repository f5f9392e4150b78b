/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): a native vector of SDK ids, filled by SupportedSDKs.
 */
package com.gardenor.blitz;

import java.util.ArrayList;

public class UInt8Array {
  private final ArrayList<Short> values = new ArrayList<Short>();

  public void add(short value) {
    values.add(value);
  }

  static long getCPtr(UInt8Array obj) {
    return (obj == null) ? 0 : System.identityHashCode(obj);
  }
}
