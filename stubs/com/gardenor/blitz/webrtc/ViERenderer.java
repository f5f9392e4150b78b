/*
 * Stand-in for the media engine's video renderer class com.gardenor.blitz.webrtc.ViERenderer (part
 * of the native blitz library's Java side, which no registry serves). It keeps the one local
 * (camera preview) view, a plain SurfaceView, until DeleteLocalRenderer; remote views are new
 * plain SurfaceViews (useOpenGL makes no difference to them).
 */
package com.gardenor.blitz.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class ViERenderer {
  private static SurfaceView localRenderer;

  public static synchronized SurfaceView CreateLocalRenderer(Context context) {
    localRenderer = new SurfaceView(context);
    return localRenderer;
  }

  public static SurfaceView CreateRenderer(Context context, boolean useOpenGL) {
    return new SurfaceView(context);
  }

  public static synchronized void DeleteLocalRenderer() {
    localRenderer = null;
  }
}
