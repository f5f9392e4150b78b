/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): the session (class room) moved to a new state.
 */
package com.gardenor.blitz;

public class EngineSessionStateEvent extends EngineEvent {
  private final SessionState newState;

  public EngineSessionStateEvent(SessionState newState) {
    this.newState = newState;
  }

  public SessionState getNewState() {
    return newState;
  }
}
