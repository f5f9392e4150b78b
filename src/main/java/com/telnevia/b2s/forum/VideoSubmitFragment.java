/*
 * Lets the user caption a just-recorded video and upload it to a post. Setup checks for a postId
 * argument and the temp video file, and closes the page if either is missing. It then shows a
 * rounded thumbnail, saves it as cover.jpg, and switches the window to resize for the keyboard
 * until onDestroy restores the saved mode. Publishing zips cover and video in run() unless a zip
 * already exists; REQUEST_UPLOAD then reaches onMessage, which posts the form while an overlay
 * shows progress. Success deletes the temp files and closes the page; failure hides the overlay
 * and leaves the zip for a retry.
 */
package com.telnevia.b2s.forum;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.StatConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.RoundedCornersTransformation.RoundedBitmapDrawable;
import com.telnevia.b2s.view.drawable.SweepArcDrawable;
import com.gardenor.afast.utils.ZipUtil;

import app.frame.Logger2;
import app.frame.NetLis;
import app.frame.PageHost;
import app.frame.SpeechRecorder;
import app.frame.ViewHelper.ViewUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serves as its own text watcher for the word counter, HTTP callback and progress listener for the
 * upload, and Runnable for the zipping step.
 */
public class VideoSubmitFragment extends BaseTitleFragment implements TextWatcher, StatConstants,
        HttpRequest.HttpCallback, HttpRequest.HttpProgressListener, Runnable {

	private EditText edtDetail;
	private TextView tvWordNum;
	private ImageView ivCover;
	private LinearLayout llLoading;
	private TextView tvLoadingPrg;
	private ImageView ivLoadingPrg;

	/**
	 * Kept from getArguments in initVideoPreview; onMessage reads the post id, duration and video
	 * size from it when building the upload.
	 */
	private Bundle arguments;

	private View recordDialogView;

	/**
	 * Set when setup succeeds and sent as the _timestamp form field.
	 */
	private long startTime;
	
	public static final int REQUEST_VIDEO_PREVIEW = 5700;
	public static final int REQUEST_UPLOAD = 5701;
	
	public final static String TEMP_VIDEO_ZIP_NAME = "tempvideo.zip";
	public final static String VIDEO_FILE_NAME = "video.mp4";
	public final static String COVER_FILE_NAME = "cover.jpg";
	
	public static final String KEY_POST_ID = "postId";
	public static final String KEY_REV_TIME_LENGTH = "revTimeLength";
	public static final String KEY_VIDEO_HEIGHT = "videoHeight";
	public static final String KEY_VIDEO_WIDTH = "videoWidth";
	/**
	 * Soft-input mode the window had before this page changed it, restored in onDestroy; stays 0
	 * if the window was never reached.
	 */
	private int savedSoftInputMode = 0;
	private SweepArcDrawable loadingDrawable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// rootView is kept across view recreation, so inflation and setup run only on the first
		// call.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_video_submit, null);

			Logger2.onEvent("家长圈视频发布页", "进入");
			setPageName("视频提交页面");
			setTitles("", "分享", "发布");
			findViews();
			initVideoPreview();
		}

		return rootView;
	}

	private void initVideoPreview() {

		arguments = getArguments();
		if (arguments == null) {
			close(true);
			return;
		}

		// Without a post id there is nothing to publish to, so the page closes at once.
		if (TextUtils.isEmpty(arguments.getString(KEY_POST_ID))) {
			close(true);
			return;
		}
		
		FragmentActivity act = getActivity();
		if (act != null) {
			Window window = act.getWindow();
			
			if (window != null) {
				
				savedSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
				window.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		}
		
		File f = new File(StoragePaths.getTempImageDir(), VIDEO_FILE_NAME);
		if (f != null && f.exists()) {
			Bitmap frameAtTime = ThumbnailUtils.createVideoThumbnail(
					f.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);

			if (frameAtTime != null) {
				// Corners are rounded by 5dp. The same frame is saved as cover.jpg so the cover
				// check in onClick passes without the user choosing one.
				Drawable d = new RoundedBitmapDrawable(frameAtTime,
						DensityUtil.dpToPx(5.0f), DensityUtil.dpToPx(5.0f), DensityUtil.dpToPx(5.0f),
						DensityUtil.dpToPx(5.0f), 0);
				ivCover.setImageDrawable(d);
				saveCover(frameAtTime);
			}
			
			edtDetail.addTextChangedListener(this);
			
			setKeyboardVisible(true, edtDetail);
			
			// Event 5501 arrives in onMessage as REQUEST_TO_AUDIO, carrying a Bitmap that replaces
			// the shown cover.
			registerEvent(5501);
			
			// Drops a zip left from an earlier session so the next publish zips the current cover
			// and video.
			deleteFile(TEMP_VIDEO_ZIP_NAME);
			startTime = System.currentTimeMillis();
		} else {
			close(true);
			return;
		}
	}

	/**
	 * Writes the frame as a quality-100 JPEG and closes the stream even if compress fails; an
	 * IOException is only printed.
	 */
	private void saveCover(Bitmap frameAtTime) {
		File f = new File(StoragePaths.getTempImageDir(), COVER_FILE_NAME);
		
		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
			try {
				frameAtTime.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
			} finally {
				bos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onBackPressed() {
		// While the upload overlay is visible, back is swallowed so the page cannot close
		// mid-upload; otherwise it asks to discard.
		if (llLoading != null && llLoading.getVisibility() == View.VISIBLE) {
			return true;
		}
		showDiscardDialog(true);
		return true;
	}

	private void findViews() {

		edtDetail = (EditText) findView(R.id.mEdDetail);
		tvWordNum = (TextView) findView(R.id.mTvWordNum);
		ivCover = (ImageView) findView(R.id.mIvCover);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		FragmentActivity act = getActivity();
		if (act != null) {
			Window window = act.getWindow();
			if (window != null) {
				
				window.setSoftInputMode(savedSoftInputMode);
				
			}
		}
		
	}
	
	
	/**
	 * With true it fills the page with the confirm dialog; false, the path of the dialog's right
	 * button, calls attachView with no parent. The keyboard is hidden in both cases and the dialog
	 * view is inflated once and reused.
	 */
	private void showDiscardDialog(boolean action) {

		setKeyboardVisible(false, (View) null);

		if (recordDialogView == null) {
			recordDialogView = View.inflate(rootView.getContext(),
					R.layout.dlg_video_record, null);
		}
		
		if(!action){
			ViewUtil.attachView(recordDialogView, null, null);
			return;
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		TextView tvDlgTitle = (TextView) recordDialogView
				.findViewById(R.id.mTvDlgTitle);
		tvDlgTitle.setText("确定放弃这段视频吗");

		ViewUtil.attachView(recordDialogView, (ViewGroup) rootView, params);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.left:
			Logger2.onEvent("家长圈视频发布页", "取消");
			showDiscardDialog(true);
			break;

		case R.id.right:

			Logger2.onEvent("家长圈视频发布页", "发布");
			//判断网络
			if (NetLis.getNetType(v.getContext()) == 0) {
				showToast("网络连接失败,请检查您的网络");
				return;
			}

			if (!new File(StoragePaths.getTempImageDir(), COVER_FILE_NAME)
					.exists()) {
				showToast("请选择封面");
				return;
			}

			File file = new File(StoragePaths.getTempImageDir(),	TEMP_VIDEO_ZIP_NAME);

			// With no zip yet, run() zips the files and posts REQUEST_UPLOAD itself; a zip kept
			// from a failed upload is sent as it is.
			if(!file.exists()){
				SpeechRecorder.runAsync(this);
			}else {
				sendMessage(REQUEST_UPLOAD, 0, file, 0);
			}
			
			// The overlay views and arc drawable are created on the first publish only.
			if (llLoading == null) {
				llLoading = (LinearLayout) findView(R.id.mLlLoading);
				tvLoadingPrg = (TextView) llLoading.findViewById(R.id.mTvLoadingPrg);
				ivLoadingPrg = (ImageView) llLoading.findViewById(R.id.mIvLoadingPrg);
				loadingDrawable = new SweepArcDrawable(rootView.getContext(), Color.WHITE, Color.WHITE, 0.07619047619047619f);
				ivLoadingPrg.setImageDrawable(loadingDrawable);
			}

			llLoading.setVisibility(View.VISIBLE);
			
            setKeyboardVisible(false, (View) null);
			break;

		case R.id.mTvDlgLeft:
			Logger2.onEvent("家长圈视频发布页", "二次确认弹框确认");
			deleteFile(VIDEO_FILE_NAME);
			deleteFile(COVER_FILE_NAME);
			close(true);

			break;

		case R.id.mTvDlgRight:
			showDiscardDialog(false);

			break;

		case R.id.mRlCover:
			Logger2.onEvent("家长圈视频发布页", "设置封面");
			// Below GINGERBREAD_MR1 the cover cannot be changed, so only a notice is shown.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
				showToast("系统版本过低，不支持更换封面");
			} else {
				new PageHost.IntentBuilder(this, new VideoCoverFragment()).start();
			}
			break;

		default:
			break;
		}
	}

	static final int REQUEST_TO_AUDIO = 5501;

	@Override
	public void onMessage(int requestCode, int resultCode, Object dataObject) {
		
		
		switch (requestCode) {
		case REQUEST_UPLOAD:

			HttpRequest httpRequest = new HttpRequest();
			httpRequest.setCallback(this);
			httpRequest.setUrl(ApiUrls.POST_FORUM_URL);
			// Every field but the zip comes from the arguments, the caption and startTime;
			// Bundle.getInt yields 0 for a missing key.
			httpRequest.addParam(KEY_POST_ID, arguments.getString(KEY_POST_ID))
					.addParam("revDetail", edtDetail.getText().toString())
					.addParam(KEY_REV_TIME_LENGTH, arguments.getInt(KEY_REV_TIME_LENGTH))
					.addParam("_timestamp", (double) startTime)
					.addParam(KEY_VIDEO_HEIGHT, arguments.getInt(KEY_VIDEO_HEIGHT))
					.addParam(KEY_VIDEO_WIDTH, arguments.getInt(KEY_VIDEO_WIDTH))
					.addParam("resource", (File) dataObject);
			httpRequest.send((Object) this);
			break;

		case REQUEST_TO_AUDIO:

			// A null payload keeps the current cover; a new one gets 10dp corners, not the 5dp of
			// the first thumbnail.
			if (dataObject != null) {
				
				Drawable d = new RoundedBitmapDrawable((Bitmap) dataObject,
						DensityUtil.dpToPx(10.0f), DensityUtil.dpToPx(10.0f),
						DensityUtil.dpToPx(10.0f), DensityUtil.dpToPx(10.0f), 0);
				ivCover.setImageDrawable(d);
			}

			break;
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Shows the characters left out of 150, e.g. 20 typed gives "130字".
		tvWordNum.setText(150 - s.length() + "字");

	}

	@Override
	public void onProgress(int requestCode, long downloaded, long total) {
		// Updates only while bytes remain, so the last shown value is below 100%. Example: 512 of
		// 2048 gives 25% and an arc at 0.25.
		if (downloaded < total) {

			if (tvLoadingPrg != null) {
				int progress = (int)(downloaded * 100 / total);
				tvLoadingPrg.setText(progress + "%");
			}
			
			if (loadingDrawable != null) {
				loadingDrawable.setProgress(downloaded*1.0f/total, 200);
			}
		}
	}

	@Override
	public void onHttpError(int requestCode, int errCode, String errDesc, Throwable e) {
		showToast(TextUtils.isEmpty(errDesc) ? "上传视频失败" : errDesc);
		llLoading.setVisibility(View.GONE);
	}

	@Override
	public boolean onHttpOK(String url, BaseResponse br) {

		// All three temp files are removed so the next recording starts clean, then the page
		// closes before event 5203 is sent.
		deleteFile(TEMP_VIDEO_ZIP_NAME);
		deleteFile(COVER_FILE_NAME);
		deleteFile(VIDEO_FILE_NAME);
		
		close(true);
		
		sendEvent(5203, 0, null);
		return false;
	}

	/**
	 * Names resolve against the temp image dir; absent files are ignored and the result of delete
	 * is not checked.
	 */
	private void deleteFile(String fileName) {
		File file = new File(StoragePaths.getTempImageDir(), fileName);
		if (file.exists()) {
			file.delete();
		}
	}

	@Override
	public void run() {
		// Zips cover then video into tempvideo.zip and posts it as REQUEST_UPLOAD. On IOException
		// the partial zip is removed and the error is reported like an upload error.
		File videoDir = StoragePaths.getTempImageDir();
		File outFile = new File(videoDir, TEMP_VIDEO_ZIP_NAME);

		try {
			ZipUtil.zip(outFile, videoDir, new String[]{COVER_FILE_NAME, VIDEO_FILE_NAME});
			sendMessage(REQUEST_UPLOAD, 0, outFile, 0);
		} catch (final IOException e1) {
			e1.printStackTrace();
			deleteFile(TEMP_VIDEO_ZIP_NAME);
			// View.post queues the error handling on the UI thread, since onHttpError touches
			// views.
			rootView.post(new Runnable() {
				@Override
				public void run() {
					onHttpError(REQUEST_UPLOAD, -1, null, e1);
				}
			});
		}
	}
}
