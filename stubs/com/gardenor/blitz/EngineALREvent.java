/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): a user's audio level (level out of range).
 */
package com.gardenor.blitz;

public class EngineALREvent extends EngineEvent {
  private final String userId;
  private final int level;
  private final int range;

  public EngineALREvent(String userId, int level, int range) {
    this.userId = userId;
    this.level = level;
    this.range = range;
  }

  public String getUserId() {
    return userId;
  }

  public int getLevel() {
    return level;
  }

  public int getRange() {
    return range;
  }
}
