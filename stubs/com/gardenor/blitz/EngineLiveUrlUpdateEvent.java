/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): a live stream started or stopped; the url is the JSON the app
 * parses (url, user_id, action).
 */
package com.gardenor.blitz;

public class EngineLiveUrlUpdateEvent extends EngineEvent {
  private final String url;

  public EngineLiveUrlUpdateEvent(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }
}
