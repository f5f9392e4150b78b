/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): a task object of the engine; the app only hands it back to MediaEngine.DeleteTask.
 */
package com.gardenor.blitz;

public class EngineTask {
  static long getCPtr(EngineTask obj) {
    return (obj == null) ? 0 : System.identityHashCode(obj);
  }
}
