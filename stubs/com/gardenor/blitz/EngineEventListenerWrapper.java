/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): the listener MediaEngine.Init registers; it hands each event to the
 * app's EngineEventHandler.
 */
package com.gardenor.blitz;

public class EngineEventListenerWrapper extends EngineEventListener {
  private final EngineEventHandler handler;

  public EngineEventListenerWrapper(EngineEventHandler handler) {
    this.handler = handler;
  }

  @Override
  public void onEvent(EngineEvent event) {
    if (handler != null) {
      handler.onMediaEngineEvent(event);
    }
  }
}
