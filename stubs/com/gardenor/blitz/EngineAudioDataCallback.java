/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): a director class through which the engine hands audio to Java; nothing in
 * the app subclasses it.
 */
package com.gardenor.blitz;

public class EngineAudioDataCallback {
  static long getCPtr(EngineAudioDataCallback obj) {
    return (obj == null) ? 0 : System.identityHashCode(obj);
  }
}
