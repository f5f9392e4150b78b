/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): a director class through which the engine hands decoded video frames to
 * Java; nothing in the app subclasses it.
 */
package com.gardenor.blitz;

public class EngineVideoDataCallback {
  static long getCPtr(EngineVideoDataCallback obj) {
    return (obj == null) ? 0 : System.identityHashCode(obj);
  }
}
