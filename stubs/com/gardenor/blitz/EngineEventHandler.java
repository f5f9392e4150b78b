/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): the receiver of the engine's events, given to MediaEngine.Init.
 */
package com.gardenor.blitz;

public interface EngineEventHandler {
  void onMediaEngineEvent(EngineEvent event);
}
