/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): an opaque pointer to a native byte buffer (video frames).
 */
package com.gardenor.blitz;

public class SWIGTYPE_p_unsigned_char {
  static long getCPtr(SWIGTYPE_p_unsigned_char obj) {
    return (obj == null) ? 0 : System.identityHashCode(obj);
  }
}
