/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): a user started or stopped publishing audio or video.
 */
package com.gardenor.blitz;

public class EngineMediaPublishStatusEvent extends EngineEvent {
  private final String userId;
  private final MediaType type;
  private final MediaPublishStatus action;

  public EngineMediaPublishStatusEvent(String userId, MediaType type, MediaPublishStatus action) {
    this.userId = userId;
    this.type = type;
    this.action = action;
  }

  public String getUserId() {
    return userId;
  }

  public MediaType getType() {
    return type;
  }

  public MediaPublishStatus getAction() {
    return action;
  }
}
