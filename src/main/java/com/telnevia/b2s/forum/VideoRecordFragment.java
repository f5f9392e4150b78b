/*
 * Records a square video of up to 60 seconds, then loops it for review before passing its size and
 * length to a submit page. On API 18 and above a GPU preview drives a GLSurfaceView, and on older
 * devices a plain SurfaceView recorder is used; both share one camera helper. recordState links
 * the lifecycle callbacks and surface callbacks: 1 is live preview, 2 is recorded and awaiting
 * playback, and 3 is playback cut short by onPause. The timer, playback start, tip placement and
 * camera failure all run as messages through onMessage. Each recording overwrites the same
 * video.mp4, which is deleted on discard or re-record.
 */
package com.telnevia.b2s.forum;

import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;

import com.telnevia.b2s.R;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.forum.camera.CameraHelper;
import com.telnevia.b2s.forum.camera.GpuCameraPreview;
import com.telnevia.b2s.forum.camera.VideoRecorder;

import java.io.File;
import java.io.IOException;

/**
 * 视频录制页面
 *
 */
public class VideoRecordFragment extends PageHost implements SurfaceHolder.Callback, Animation.AnimationListener,
		jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter.RecordListener {

	/** 页面名称 */
	public static final String PAGE_NAME = "家长圈视频录制页面";
	/** 定时器 */
	public static final int MSG_TIMER_TICK = 5601;
	/** 播放录制的视频 */
	public static final int MSG_PLAY_RECORDED = 5602;
	/**
	 * arg carries the slider's left margin. The handler reads the tip's measured width, which is
	 * zero before layout, so initData posts this message 20 ms later instead of placing the tip
	 * inline.
	 */
	public static final int MSG_TIP_POSITION = 5603;
	/** 打开相机出错 */
	public static final int MSG_CAMERA_FAILED = 5604;
	public static final int MSG_START = 5600;

	/** 帖子ID */
	private String postId;
	/** 录制背景 */
	private FrameLayout recordContainer;
	/** 用于显示录制预览 */
	private SurfaceView recordSurface;
	/** 用于显示录制视频的回放 */
	private SurfaceView playSurface;
	/** 进度条 */
	private SeekBar progressBar;
	/** 进度条滑块 */
	private View pointView;
	/** 录制按钮区域 */
	private View recordLayout;
	/** 录制按钮 */
	private View recordButton;
	/** 录制中显示 */
	private View recordPauseButton;
	/** 录制结束后显示 */
	private View finishLayout;
	/** 提交按钮 */
	private View finishButton;
	/** 二次确认对话框 */
	private View confirmDialogView;
	/** 录制时间 */
	private TextView recordTimeText;
	/** 录制时长不足提示 */
	private TextView tipsText;
	/**	使用GPUImage预览录制 */
	private GpuCameraPreview gpuRecorder;
	/** 不使用GPUImage*/
	private VideoRecorder legacyRecorder;
	/**
	 * Tracks which camera is selected and opens it; the GPU preview receives the same instance, so
	 * a switch here affects its next preview.
	 */
	private CameraHelper cameraController;
	/** 回放用的SurfaceHolder */
	private SurfaceHolder previewHolder;
	/** 回放播放器 */
	private MediaPlayer mediaPlayer;
	/** 录制结束后回放的视频文件 */
	private File videoFile;
	/** 正在录制 */
	private boolean isRecording = false;
	/** 录制状态*/
	private int recordState = 1;//1：预览 2：录制结束，等待回放 3：回放被暂停打断

	/** 录制时长（秒） */
	private int recordSeconds = 1;
	/** 录制开始时间 */
	private long recordStartTime;
	/** 是否使用GPUImage来录制 */
	private boolean useGpu = false;
	/** 需要重新打开摄像头 */
	private boolean pendingCameraReopen = false;

	
	/**
	 * Views and data are set up only while rootView is null, so a recreated view hierarchy reuses
	 * the first inflation and initialisation.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			Logger2.onEvent(PAGE_NAME, "进入");
			setPageName("视频录制页面");
			rootView = inflater.inflate(R.layout.frag_video_record, null);
			// useGpu must be set before initViews, which picks mSfvRecord or mSfvRecord2 from it.
			if (Build.VERSION.SDK_INT >= 18) {
				useGpu = true;
			}
			initViews();
			initData();
		}
		return rootView;
	}
	
	/**
	 * With no arguments or an empty "id" the page closes at once and none of the camera or layout
	 * setup runs.
	 */
	private void initData() {
		Bundle args = getArguments();
		if (args == null) {
			close(true);
			return;
		}
		postId = args.getString("id");
		if (TextUtils.isEmpty(postId)) {
			close(true);
			return;
		}
		cameraController = new CameraHelper();
		//如果没有前置摄像头，隐藏切换图标
		if (!cameraController.hasFrontCamera()) {
			ViewUtil.setVisibility(rootView, R.id.mIvChangeCar, View.GONE);
		}
		//录制背景布局参数
		RelativeLayout.LayoutParams layoutParamsContainer = (RelativeLayout.LayoutParams) recordContainer.getLayoutParams();
		//进度条滑块布局参数
		RelativeLayout.LayoutParams layoutParamsPoint = (RelativeLayout.LayoutParams) pointView.getLayoutParams();
		//设置容器宽高，1:1
		layoutParamsContainer.height = DensityUtil.screenWidth;
		// The container is square at screen width, so the preview is cropped to 1:1.
		layoutParamsContainer.width = DensityUtil.screenWidth;
		if (useGpu) {
			gpuRecorder = new GpuCameraPreview((GLSurfaceView) recordSurface, this, cameraController);
		} else {
			FrameLayout.LayoutParams layoutParamsSurface = (FrameLayout.LayoutParams) recordSurface.getLayoutParams();
			//宽度是屏幕宽度，其高度是宽度的4/3
			layoutParamsSurface.width = DensityUtil.screenWidth;
			// Example: at a width of 1080 the height is 1440, and the top margin is -(1440-1080)/2
			// = -180, so the middle 1080 rows sit inside the square container.
			layoutParamsSurface.height = layoutParamsSurface.width * 4 / 3;
			//上边距设为负数，使预览在容器内居中
			layoutParamsSurface.setMargins(0, -((layoutParamsSurface.height - layoutParamsSurface.width) / 2), 0, 0);
			legacyRecorder = new VideoRecorder(recordSurface, this);
			//回放的SurfaceView与预览使用相同的尺寸
			playSurface.setLayoutParams(layoutParamsSurface);
		}

		// The progress bar runs to 60 seconds and the minimum is 10, so the marker goes at 1/6 of
		// the width. Example: a 1080 px screen and a 40 px slider give 180 - 10 = 170.
		int tipsX = DensityUtil.screenWidth / 6 - layoutParamsPoint.width / 4;
		layoutParamsPoint.setMargins(tipsX, 0, 0, 0);
		sendMessage(MSG_TIP_POSITION, tipsX, null, 20);
		progressBar.setMax(60); // 最长录制60秒 进度条的最大值
		progressBar.setEnabled(false); // 取消触摸事件
		// The callback sets previewHolder when the playback surface is created, and startPlayback
		// draws into that holder.
		playSurface.getHolder().addCallback(this);
	}
	/**
	 * 初步创建页面先执行view的初始化
	 */
	private void initViews() {
		recordContainer = (FrameLayout) findView(R.id.mFlRecord);

		recordSurface = (SurfaceView) findView(useGpu ? R.id.mSfvRecord : R.id.mSfvRecord2);
		recordSurface.setVisibility(View.VISIBLE);
		playSurface = (SurfaceView) findView(R.id.mSfvPlay);
		progressBar = (SeekBar) findView(R.id.mSbProgress);
		pointView = findView(R.id.mViewPoint);
		recordLayout = findView(R.id.mRlRecord);
		recordButton = findView(R.id.mIvRecord);
		recordPauseButton = findView(R.id.mIvRecordPause);
		finishLayout = findView(R.id.mLlRecordFinish);
		finishButton = findView(R.id.mTvFinish);
		recordTimeText = (TextView) findView(R.id.mTvRecordTime);
		tipsText = (TextView) findView(R.id.mTvTips);
	}
	// Activity 生命周期 BEGIN
	@Override
	public void onResume() {
		super.onResume();
		if (recordState == 1) {
			if (useGpu) {
				try {
					final Camera camera = cameraController.openCamera();
					if (camera == null) {
						sendMessage(MSG_CAMERA_FAILED, 0, null, 0);
						return;
					}
					if (gpuRecorder != null) {
						gpuRecorder.startPreview(camera, getDisplayRotation(), cameraController.isFrontCamera());
					}
				} catch (Throwable e) {
					e.printStackTrace();
					sendMessage(MSG_CAMERA_FAILED, 0, null, 0);
					return;
				}
			}
		} else if (recordState == 2) {
			if (useGpu) {
				// onPause released the GPU camera, so this flag makes a later re-record reopen it
				// before preview resumes.
				pendingCameraReopen = true;
			}
			sendMessage(MSG_PLAY_RECORDED, 0, null, 0);
		} else if (recordState == 3) {
			// If the playback surface is already gone, surfaceCreated restarts playback when it
			// returns instead.
			if (previewHolder != null) {
				sendMessage(MSG_PLAY_RECORDED, 0, null, 0); 
			}
		}
	}
	//视图不可见，停止录制
	@Override
	public void onPause() {
		// Stopping a GPU recording here ends in onRecordingFinished while not resumed, which sets
		// state 2 so that onResume starts playback. Marking state 3 before stopping a playing
		// player lets onResume or surfaceCreated replay it.
		super.onPause();
		try {
			if (gpuRecorder != null) {
				gpuRecorder.releaseCamera();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (isRecording) {
			toggleRecording();
		}
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				recordState = 3;
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mediaPlayer !=null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mIvClose: // 取消
			Logger2.onEvent(PAGE_NAME, "叉号");
			// A recorded file needs confirmation before it is abandoned; the dialog tag 0 makes
			// the left button close the page.
			if (videoFile != null && videoFile.exists()) {
				showConfirmDialog(true, true);
			} else {
				close(true);
			}
			break;
		case R.id.mIvChangeCar: // 前后置切换
			switchCamera();
			Logger2.onEvent(PAGE_NAME, "前后置摄像切换");
			break;
		case R.id.mRlRecord:
			Logger2.onEvent(PAGE_NAME, isRecording ? "停止录制" : "开始录制");
			//添加点击动画
			startRecordAnimation();
			progressBar.setVisibility(View.VISIBLE);
			ViewUtil.setVisibility(rootView, R.id.mTvTips2, View.GONE);
			//开始或停止录制
			toggleRecording();
			break;
		case R.id.mTvReRecord: // 重录
			Logger2.onEvent(PAGE_NAME, "重录");
			showConfirmDialog(true, false);
			break;
		case R.id.mTvFinish: // 提交
			Logger2.onEvent(PAGE_NAME, "提交");
			// Submitting under 10 seconds only reveals the tip; the page stays open.
			if (recordSeconds < 10) {
				tipsText.setVisibility(View.VISIBLE);
				return;
			}
			
			close(false);
			// The duration is rounded to the nearest second: 12499 ms gives 12 and 12500 ms gives
			// 13.
			int totalSec = (mediaPlayer.getDuration() + 500) / 1000;
			new IntentBuilder(this, new VideoSubmitFragment())
				.put("postId", postId)
				.put("videoHeight", mediaPlayer.getVideoHeight())
				.put("videoWidth", mediaPlayer.getVideoWidth()).put("revTimeLength", totalSec)
				.start();
			break;
		// The file is deleted on either tag. Tag 0 closes the page, and any other value resets
		// every control to the preview layout, so these visibilities must mirror the starting
		// layout.
		case R.id.mTvDlgLeft: // 二次确认弹框左边按钮
			Logger2.onEvent(PAGE_NAME, "二次确认弹框确定");
			Object tag = confirmDialogView.getTag();
			int isFinish = -1;
			if (tag instanceof Integer) {
				isFinish = (Integer) tag;
			}
			deleteVideoFile();
			if (isFinish == 0) {
				close(true);
			} else {
				ViewUtil.setVisibility(rootView, R.id.mTvTips2, View.VISIBLE);
				if (tipsText.getVisibility() == View.VISIBLE) {
					tipsText.setVisibility(View.INVISIBLE);
				}
				finishLayout.setVisibility(View.GONE);
				recordTimeText.setVisibility(View.GONE);
				recordLayout.setVisibility(View.VISIBLE);
				recordPauseButton.setVisibility(View.GONE);
				playSurface.setVisibility(View.GONE);
				recordButton.clearAnimation();
				recordButton.setVisibility(View.VISIBLE);
				recordSurface.setVisibility(View.VISIBLE);
				ViewUtil.setVisibility(rootView, R.id.mIvChangeCar, View.VISIBLE);
				// Set to 1 because recordSeconds also starts at 1 when recording begins.
				progressBar.setProgress(1);
				recordState = 1;
				if (mediaPlayer != null) {
					mediaPlayer.reset();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				// Only set on the GPU path, after onPause released the camera, so gpuRecorder is
				// non-null here.
				if (pendingCameraReopen) {
					pendingCameraReopen = false;
					final Camera camera = cameraController.openCamera();
					gpuRecorder.startPreview(camera, getDisplayRotation(), cameraController.isFrontCamera());
				}
			}
			// 然后取消二次确认弹框
		case R.id.mTvDlgRight: // 二次确认弹框右边按钮
			showConfirmDialog(false, false);
			break;
		}
	}

	// 开始录制或停止录制按钮缩小动画
	private void startRecordAnimation() {
		ScaleAnimation animation = new ScaleAnimation(1, 0.65f, 1, 0.65f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(200);
		animation.setFillAfter(true);
		animation.setAnimationListener(this);
		recordButton.startAnimation(animation);
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		//动画结束后隐藏录制按钮
		recordButton.clearAnimation();
		recordButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
	// 返回按钮，如果正在录制，则不处理
	@Override
	public boolean onBackPressed() {
		if (isRecording) {
			return true;
		}
		if (confirmDialogView != null && confirmDialogView.getParent() != null) {
			showConfirmDialog(false, false);
		} else if (videoFile != null && videoFile.exists()) {
			showConfirmDialog(true, true);
		} else {
			close(true);
		}
		return true;
	}
	
	@Override
	public void onMessage(int what, int arg, Object obj) {
		switch (what) {
		// The timer is removed first, so each tick leaves at most one pending.
		case MSG_TIMER_TICK: {
			removeMessages(MSG_TIMER_TICK);
			long currenttime = System.currentTimeMillis();
			// The elapsed time is measured from recordStartTime, which lies 200 ms after the start
			// call. The first tick at 100 ms gives (int)(-100) / 1000 = 0, so the label can
			// briefly read 0.
			recordSeconds = (int) (currenttime - recordStartTime) / 1000;
			//录制最长时间60s
			if (recordSeconds > 60) {
				//停止录制
				toggleRecording();
				break;
			}
			//录制最短时间10秒，在这个时间段显示提示
			tipsText.setVisibility(recordSeconds < 10 ? View.VISIBLE : View.INVISIBLE);
			pointView.setVisibility(recordSeconds < 10 ? View.VISIBLE : View.INVISIBLE);
			progressBar.setProgress(recordSeconds);

			recordTimeText.setText(recordSeconds+"秒");
			// Ticks every 500 ms; at exactly 60 seconds the display updates and recording stops,
			// and the earlier greater-than-60 check catches a late tick.
			if (recordSeconds < 60) {
				//500毫秒后再次更新计时
				sendMessage(MSG_TIMER_TICK, 0, null, 500);
			} else {
				//录制时间最长60秒，停止录制
				toggleRecording();
			}
			break;
		}
		case MSG_PLAY_RECORDED: {
			//开始回放后提交按钮可以点击
			finishButton.setEnabled(true);
			
			// The submit button is enabled before playback; startPlayback disables it again if the
			// file cannot be read.
			recordSurface.setVisibility(View.GONE);
			startPlayback();
			break;
		}
		case MSG_TIP_POSITION: {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipsText.getLayoutParams();
			//提示的位置随进度条滑块的位置而定
			params.setMargins((int) (arg - tipsText.getWidth() * 0.19166666f + pointView.getWidth() / 2), 0, 0, DensityUtil.dpToPx(5f));
			break;
		}
		case MSG_CAMERA_FAILED: { 
			// Closes the page, then shows a toast about the camera.
			close(true);
			showToast("请检查摄像头是否使用正常");
			break;
		}
		}
	}
	
	private void deleteVideoFile() {
		if (videoFile != null && videoFile.exists()) {
			videoFile.delete();
		}
	}

	/**
	 * The dialog view is inflated once and reused. Hiding detaches it by passing a null parent,
	 * and the tag is rewritten on every call, so a hide leaves it at 1. The left button reads the
	 * tag to tell abandon (0) from re-record (1).
	 */
	private void showConfirmDialog(boolean show, boolean isFinish) {
		if (confirmDialogView == null) {
			confirmDialogView = View.inflate(rootView.getContext(), R.layout.dlg_video_record, null);
		}
		if (!show) {
			ViewUtil.attachView(confirmDialogView, null, null);
		} else {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			TextView titleText = (TextView) confirmDialogView.findViewById(R.id.mTvDlgTitle);
			titleText.setText(isFinish ? "确定放弃这段视频吗" : "重录将删除之前的视频");
			ViewUtil.attachView(confirmDialogView, (ViewGroup) rootView, lp);
		}
		confirmDialogView.setTag(isFinish ? 0 : 1);
	}
	
	/**
	 * The player is reused across calls and reset before a new data source is set, so repeated
	 * calls replay the same file. prepare is synchronous, and playback loops until paused, reset
	 * or released.
	 */
	private void startPlayback() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		if (playSurface.getVisibility() != View.VISIBLE) {
			playSurface.setVisibility(View.VISIBLE);
		}
		mediaPlayer.reset();
		mediaPlayer.setDisplay(previewHolder);
		mediaPlayer.setLooping(true);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mediaPlayer.setDataSource(videoFile.getAbsolutePath());
			//准备完毕再开始播放
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
			finishButton.setEnabled(false);
		}
	}
	
	//开始或停止录制
	private void toggleRecording() {
		// finishButton's selected state shows whether the 10-second minimum was met, separate from
		// its enabled state.
		if (isRecording) { // 显示提交和重录界面
			isRecording = false;
			recordLayout.setVisibility(View.GONE);
			finishLayout.setVisibility(View.VISIBLE);// 该视图内显示提交和重录
			finishButton.setSelected(recordSeconds >= 10);
			// 录制结束后提交按钮先不能点击，开始回放后才可以
			finishButton.setEnabled(false);
			// 停止计时器
			removeMessages(MSG_TIMER_TICK);
			ViewUtil.setVisibility(rootView, R.id.mIvClose, View.VISIBLE);
			// The GPU path leaves recordState and the start of playback to the callback onRecordingFinished().
			if (useGpu) {
				gpuRecorder.stopRecording();
			} else {
				legacyRecorder.stopRecording();
				//录制结束，等待回放
				recordState = 2;
			}
		} else {
			recordSurface.setVisibility(View.VISIBLE);
			// 开始录制
			isRecording = true;
			// The count starts at 1 so the first frame shows "1秒", even though the first tick may
			// recompute it as 0.
			recordSeconds = 1;
			progressBar.setProgress(recordSeconds);
			//开始更新计时器信息
			sendMessage(MSG_TIMER_TICK, 0, null, 100);
			recordTimeText.setVisibility(View.VISIBLE);
			recordTimeText.setText("1秒");
			//删除之前的视频文件并重新指定文件
			createVideoFile();
			recordLayout.setVisibility(View.VISIBLE);
			recordPauseButton.setVisibility(View.VISIBLE);
			ViewUtil.setVisibility(rootView, R.id.mIvChangeCar, View.GONE);
			ViewUtil.setVisibility(rootView, R.id.mIvClose, View.GONE);
			if (useGpu) {
				gpuRecorder.startRecording(videoFile.getAbsolutePath());
			} else {
				legacyRecorder.startRecording(videoFile.getAbsolutePath(), cameraController.isBackCamera());
			}
			// Set after the recorder call returns, plus 200 ms, so that delay is not counted in
			// the elapsed seconds.
			recordStartTime = System.currentTimeMillis() + 200;
		}
	}
	
	/**
	 * The fixed name means each new recording replaces the previous file; the old one is deleted
	 * first.
	 */
	private void createVideoFile() {
		if (videoFile != null) {
			videoFile.delete();
		}
		File file = StoragePaths.getTempImageDir();
		if (!file.exists()) {
			file.mkdirs();
		}
		videoFile = new File(file, "video.mp4");
	}
	
	private int getDisplayRotation() {
		// 获取当前屏幕的旋转角度
		int displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
		// Converts the display rotation into the preview orientation for the current camera.
		return cameraController.getPreviewOrientation(displayRotation);
	}
	
	/**
	 * The old camera is released before switching. If reopening returns null, no preview is
	 * restarted and the camera stays released.
	 */
	public void switchCamera() {
		if (useGpu) {
			//释放camera对象
			gpuRecorder.releaseCamera();
		} else {
			legacyRecorder.releaseCamera();
		}
		//切换前后置摄像头
		cameraController.switchCamera();
		//重新打开摄像头
		final Camera camera = cameraController.openCamera();
		if (camera == null) {
			return;
		}
		//重新开始预览
		if (useGpu) {
			gpuRecorder.startPreview(camera, getDisplayRotation(), cameraController.isFrontCamera());
		} else {
			legacyRecorder.startPreview(camera, true);
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Both surfaces report here; the holder comparison separates playback from the legacy
		// preview surface.
		if (holder == playSurface.getHolder()) {
			//surface显示回放视频
			previewHolder = holder;
			//回放被暂停打断过，重新开始回放
			if (recordState==3) {
				startPlayback();
				mediaPlayer.setDisplay(holder);
				// After replaying an interrupted playback the state returns to 1, and on the GPU
				// path the camera is flagged for reopening on re-record.
				recordState = 1;
				if (useGpu) {
					pendingCameraReopen = true;
				}
			} else if (mediaPlayer != null) {
				mediaPlayer.setDisplay(holder);
			}
		} else {
			//surface显示录制预览
			if (legacyRecorder != null) {
				// On the GPU path legacyRecorder is null, so this only opens the camera for the
				// plain SurfaceView recorder.
				legacyRecorder.startPreview(cameraController.openCamera(), true);
			}
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The legacy camera is released when either surface is destroyed, not only the preview
		// surface.
		if (legacyRecorder != null) {
			legacyRecorder.releaseCamera();
		}
		//surface回放视频
		if (holder == playSurface.getHolder()) {
			if (mediaPlayer != null) {
				mediaPlayer.setDisplay(null);
			}
			// Clearing the holder makes onResume in state 3 wait for surfaceCreated instead of
			// starting playback with no display.
			previewHolder = null;
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void onRecordingFinished() {
		if (isResumed()) {
			sendMessage(MSG_PLAY_RECORDED, 0, null, 0);
		} else {
			recordState = 2;
		}
	}

}
