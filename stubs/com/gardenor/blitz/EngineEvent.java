/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): the base of the events the engine raises to its EngineEventHandler; the
 * handler tells them apart by class.
 */
package com.gardenor.blitz;

public class EngineEvent {
  static long getCPtr(EngineEvent obj) {
    return (obj == null) ? 0 : System.identityHashCode(obj);
  }
}
