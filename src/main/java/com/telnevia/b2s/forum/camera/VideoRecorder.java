/*
 * Runs a camera preview on a SurfaceView and records it with MediaRecorder. startPreview takes an
 * opened camera, releasing any earlier one, points its preview at the holder and, for portrait,
 * unlocks it. startRecording hands that camera to a new MediaRecorder, stopRecording ends and
 * frees the recorder, and releaseCamera relocks and frees the camera. The host gets 5604 on a
 * failed start and 5602 after a stop while resumed, both only when it is a VideoRecordFragment.
 */
package com.telnevia.b2s.forum.camera;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telnevia.b2s.forum.VideoRecordFragment;

import app.frame.BaseAct;
import app.frame.PageHost;

public class VideoRecorder implements Camera.PreviewCallback, MediaRecorder.OnErrorListener {
	private SurfaceHolder sfHolder ;
	private SurfaceView sfVideo;

	private MediaRecorder recorder;
	private Camera camera;

	/**
	 * Last choice passed to startPreview; releaseCamera relocks only when it is true, matching the
	 * unlock done there.
	 */
	private boolean isPortrait = false;

	private PageHost callback;

	private BaseAct act;


	/**
	 * Keeps the screen on while the surface shows and registers the given holder callback.
	 */
	public VideoRecorder(SurfaceView sfView, PageHost callback, SurfaceHolder.Callback holderCallback){
		this.sfVideo = sfView;
		this.callback = callback;
		sfHolder = sfVideo.getHolder();
		sfHolder.setKeepScreenOn(true);

		sfHolder.addCallback(holderCallback);
	}

	/**
	 *
	 * @param callback 传进来的callback当同时实现了{@link SurfaceHolder.Callback}接口时方法可以回调,否则这个构造方法无意义
	 */
	public VideoRecorder(SurfaceView sfView, PageHost callback){
		this.sfVideo = sfView;
		this.callback = callback;
		sfHolder = sfVideo.getHolder();
		sfHolder.setKeepScreenOn(true);

		if(callback instanceof SurfaceHolder.Callback){
			sfHolder.addCallback((SurfaceHolder.Callback)callback);
		}
	}

	/**
	 * Each step has its own try, so a failure in one still lets release run and the field be
	 * cleared.
	 */
	public void releaseCamera(){

		if(camera!=null){
			try {
				camera.setPreviewCallback(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				camera.stopPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if(isPortrait){
					camera.lock();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				camera.release();
			} catch (Exception e) {
				e.printStackTrace();
			} 

			camera = null;
		}
	}

	/**
	 *
	 * @param camera
	 * @param isPortrait 视频录制的时候是否竖着录
	 */
	public void startPreview(Camera camera, boolean isPortrait){

		this.isPortrait = isPortrait;

		// A camera held from before is released before the new one is taken.
		if(this.camera!=null){
			releaseCamera();
		}

		if(camera == null){
			return;
		}

		try {

			this.camera = camera;

			if(this.camera == null){
				return;
			}

			Camera.Parameters parameters = this.camera.getParameters();

			// "orientation" is set as a raw string parameter, and the preview size is fixed at
			// 640×480.
			parameters.set("orientation", "portrait");

			// 设置预览尺寸
			parameters.setPreviewSize(640, 480);

			this.camera.setParameters(parameters);

			// 设置渲染角度
			this.camera.setDisplayOrientation(isPortrait ? 90 : 0);

			if (isPortrait) {
				// 设置送显回调
				this.camera.setPreviewCallbackWithBuffer(this);
			}
			// 渲染在SurfaceView之上
			this.camera.setPreviewDisplay(sfHolder);

			// 开启preview
			this.camera.startPreview();

			if(isPortrait) {
				// 解锁相机,供MediaRecorder使用
				this.camera.unlock();
			}

		} catch (Exception e) {
			// Setup failures are only printed; the camera stays in the field so releaseCamera can
			// still free it.
			e.printStackTrace();
		}
	}

	public void startRecording(String path, boolean isPortrait){

		// An empty path returns before any recorder is created.
		if(TextUtils.isEmpty(path)){
			return;
		}

		recorder = new MediaRecorder();
		recorder.reset();
		if(camera != null){
			recorder.setCamera(camera);
		}

		recorder.setOnErrorListener(this);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		if (!TextUtils.isEmpty(path)){
			recorder.setOutputFile(path);
		}
		recorder.setPreviewDisplay(sfHolder.getSurface());

		// Rotation written into the output: 90 for portrait, 270 otherwise.
		recorder.setOrientationHint(isPortrait?90:270);

		CamcorderProfile mCamProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		// Without a profile the method returns before prepare, so the recorder is created but
		// never started.
		if (mCamProfile == null) {
			return;
		}

		// 对video质量进行设置
		mCamProfile.videoBitRate =  921600;		
		mCamProfile.videoFrameHeight = 480;
		mCamProfile.videoFrameWidth = 640;
		mCamProfile.audioCodec = MediaRecorder.AudioEncoder.AAC;
		mCamProfile.videoCodec = MediaRecorder.VideoEncoder.H264;
		mCamProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
		// The high-quality profile is overridden to 640×480 at 921600 bit/s, with H.264 video and
		// AAC audio in MP4, before it is applied.
		recorder.setProfile(mCamProfile );

		try {
			recorder.prepare();
			recorder.start();   // Recording is now started
		} catch (Exception e) {
			e.printStackTrace();
			// A failed prepare or start frees the recorder and nulls it, so a later stopRecording
			// does nothing.
			recorder.release();
			recorder = null;
			// 5604 closes a VideoRecordFragment with its camera notice, as a camera that fails to open.
			if (callback instanceof VideoRecordFragment) {
				callback.sendMessage(5604, 0, null, 0);
			}
		}
	}

	public void stopRecording(){
		if (recorder != null) {
			// Listener and surface are detached before stopping. stop() can throw, and recorder is
			// released and cleared either way.
			recorder.setOnErrorListener(null);
			recorder.setPreviewDisplay(null);
			try {
				recorder.stop();
				// 5602 goes out only after stop succeeds and the host is resumed.
				if(callback!=null&&callback.isResumed()){
					
					if (callback instanceof VideoRecordFragment) {
						callback.sendMessage(5602, 0, null, 0);
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			recorder.release();
			recorder = null;
		}
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {


	}

}
