/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): video packet loss up and down, in percent (-1 unknown).
 */
package com.gardenor.blitz;

public class EngineSpeedMonitorEvent extends EngineEvent {
  private final int videoUpPlr;
  private final int videoDownPlr;

  public EngineSpeedMonitorEvent(int videoUpPlr, int videoDownPlr) {
    this.videoUpPlr = videoUpPlr;
    this.videoDownPlr = videoDownPlr;
  }

  public int getVideoUpPlr() {
    return videoUpPlr;
  }

  public int getVideoDownPlr() {
    return videoDownPlr;
  }
}
