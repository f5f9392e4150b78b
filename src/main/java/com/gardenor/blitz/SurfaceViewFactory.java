package com.gardenor.blitz;

import android.content.Context;
import android.view.SurfaceView;

import com.gardenor.blitz.webrtc.ViERenderer;

/**
 * Makes the views the engine draws video into: the local (camera preview) one, which the
 * renderer keeps until ViERenderer.DeleteLocalRenderer, and a new remote one on each call.
 */
public class SurfaceViewFactory {
    public static SurfaceView CreateLocalRenderer(Context context) {
        return ViERenderer.CreateLocalRenderer(context);
    }

    public static SurfaceView CreateRemoteRenderer(Context context, boolean useOpenGL) {
        return ViERenderer.CreateRenderer(context, useOpenGL);
    }
}
