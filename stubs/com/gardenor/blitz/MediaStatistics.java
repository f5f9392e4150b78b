/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): the statistics the engine fills in GetMediaStatistics; the app reads none of them.
 */
package com.gardenor.blitz;

public class MediaStatistics {
  static long getCPtr(MediaStatistics obj) {
    return (obj == null) ? 0 : System.identityHashCode(obj);
  }
}
