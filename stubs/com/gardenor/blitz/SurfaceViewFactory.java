/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): it makes the views video is drawn into. The stand-in draws no video:
 * its views are plain SurfaceViews. The local (camera preview) one is kept by ViERenderer until
 * ViERenderer.DeleteLocalRenderer.
 */
package com.gardenor.blitz;

import android.content.Context;
import android.view.SurfaceView;

import com.gardenor.blitz.webrtc.ViERenderer;

public class SurfaceViewFactory {
  public static SurfaceView CreateLocalRenderer(Context context) {
    return ViERenderer.CreateLocalRenderer(context);
  }

  /** A new view on each call; useOpenGL makes no difference to a plain SurfaceView. */
  public static SurfaceView CreateRemoteRenderer(Context context, boolean useOpenGL) {
    return new SurfaceView(context);
  }
}
