/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): the camera list GetCameraDevices fills; the app reads nothing from it, and the
 * stand-in, which has no camera of its own, leaves it empty.
 */
package com.gardenor.blitz;

public class DeviceInfoArray {
  static long getCPtr(DeviceInfoArray obj) {
    return (obj == null) ? 0 : System.identityHashCode(obj);
  }
}
