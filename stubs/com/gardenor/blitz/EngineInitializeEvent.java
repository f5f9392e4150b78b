/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): the engine finished initializing; code 0 is success.
 */
package com.gardenor.blitz;

public class EngineInitializeEvent extends EngineEvent {
  private final int code;

  public EngineInitializeEvent(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
