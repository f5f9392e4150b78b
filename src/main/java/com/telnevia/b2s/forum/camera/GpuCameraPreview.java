/*
 * Shows the camera through GPUImage on a GLSurfaceView and, when built with the fragment, records
 * that output to a file. The first constructor installs a GPUImageMovieWriter as the filter, with
 * the fragment as its record listener. startPreview turns on continuous-picture focus where
 * supported and hands the camera to GPUImage. releaseCamera stops the preview and frees the camera
 * held since startPreview.
 */
package com.telnevia.b2s.forum.camera;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import com.telnevia.b2s.forum.VideoRecordFragment;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;

public class GpuCameraPreview {

	private GPUImage gpuImage;
	private GLSurfaceView glView;
	private Camera camera;
	private GPUImageMovieWriter renderer;

	public GpuCameraPreview(GLSurfaceView glView, VideoRecordFragment vf, CameraHelper cameraHelp) {
		this.glView = glView;
		gpuImage = new GPUImage(this.glView.getContext());
		gpuImage.setGLSurfaceView(this.glView);

		renderer = new GPUImageMovieWriter();
		renderer.setRecordListener(vf);
		gpuImage.setFilter(renderer);
	}
	
	/**
	 * This constructor leaves renderer null, so startRecording and stopRecording need the other
	 * constructor.
	 */
	public GpuCameraPreview(GLSurfaceView glView, CameraHelper cameraHelp) {
		this.glView = glView;
		gpuImage = new GPUImage(this.glView.getContext());
		gpuImage.setGLSurfaceView(this.glView);
	}
	

	public void startRecording(String fileName){
		// The video is recorded at a fixed 480×480.
		renderer.startRecording(fileName, 480, 480);
	}
	
	public void stopRecording(){
		renderer.stopRecording();
	}

	public void startPreview(Camera camera, int outputWidth, boolean isCarmeraPreview) {

		// A null camera is ignored, and any camera held from before is kept.
		if (camera == null) {
			return;
		}

		this.camera = camera;

		Camera.Parameters parameters = this.camera.getParameters();

		// 判断是否支持连续拍摄,实现类似于持续对焦的功能效果
		if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}

		this.camera.setParameters(parameters);

		// 显示预览画面 针对旋转角度
		gpuImage.setUpCamera(this.camera, outputWidth, isCarmeraPreview,false);

	}

	public void releaseCamera() {

		// The preview callback is cleared before stopping, and the field is nulled so a second
		// call does nothing.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

}
