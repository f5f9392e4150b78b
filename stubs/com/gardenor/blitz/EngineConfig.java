/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): the options MediaEngine.InitializeSdk passes to the engine. The trace
 * path starts empty, as a native std::string does (MediaEngine reads it with isEmpty).
 */
package com.gardenor.blitz;

public class EngineConfig {
  private String trace = "";
  private String userId = "";

  public void setTrace(String trace) {
    this.trace = trace;
  }

  public String getTrace() {
    return trace;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  static long getCPtr(EngineConfig obj) {
    return (obj == null) ? 0 : System.identityHashCode(obj);
  }
}
