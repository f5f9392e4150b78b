/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): the Java side of the frame process callback (see
 * EngineVideoProcessCallbackWrapper).
 */
package com.gardenor.blitz;

public interface VideoProcessHandler {
  void Process(long data, int width, int height, int strid);
}
