/*
 * Stand-in for the camera filter library (jp.co.cyberagent.android.gpuimage), whose filters run on
 * native OpenGL, which cannot run here. GPUImage keeps the view and the filter it is given and,
 * on setUpCamera, starts the camera's preview; nothing is drawn through GL.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

public class GPUImage {

    private final Context context;
    private GLSurfaceView glSurfaceView;
    private GPUImageMovieWriter filter;

    public GPUImage(Context context) {
        this.context = context;
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        glSurfaceView = view;
    }

    public void setFilter(GPUImageMovieWriter filter) {
        this.filter = filter;
    }

    /** Starts the camera's preview; rotation and flips would turn the GL image, which is not drawn. */
    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        camera.startPreview();
    }
}
