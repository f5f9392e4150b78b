/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): a director class the engine calls with each captured frame before
 * encoding; EngineVideoProcessCallbackWrapper overrides Process. The stand-in captures no video,
 * so it never calls it.
 */
package com.gardenor.blitz;

public class EngineVideoProcessCallback {
  public void Process(SWIGTYPE_p_unsigned_char data, int width, int height, int strid) {
  }

  static long getCPtr(EngineVideoProcessCallback obj) {
    return (obj == null) ? 0 : System.identityHashCode(obj);
  }
}
