/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): the kind of media a publish event is about.
 */
package com.gardenor.blitz;

public final class MediaType {
  public final static MediaType MediaType_Video = new MediaType("MediaType_Video");

  private final String swigName;

  private MediaType(String swigName) {
    this.swigName = swigName;
  }

  public String toString() {
    return swigName;
  }
}
