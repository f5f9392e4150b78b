/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): the director class the engine raises its events through; ACMEJNI calls
 * onEvent on the main looper.
 */
package com.gardenor.blitz;

public class EngineEventListener {
  public void onEvent(EngineEvent event) {
  }

  static long getCPtr(EngineEventListener obj) {
    return (obj == null) ? 0 : System.identityHashCode(obj);
  }
}
