/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): no video arrives from a user.
 */
package com.gardenor.blitz;

public class EngineNoPictureEvent extends EngineEvent {
  private final String userId;

  public EngineNoPictureEvent(String userId) {
    this.userId = userId;
  }

  public String getUserId() {
    return userId;
  }
}
