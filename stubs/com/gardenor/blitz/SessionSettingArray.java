/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): the session settings handed to EnterSession; the app passes an empty one.
 */
package com.gardenor.blitz;

public class SessionSettingArray {
  static long getCPtr(SessionSettingArray obj) {
    return (obj == null) ? 0 : System.identityHashCode(obj);
  }
}
