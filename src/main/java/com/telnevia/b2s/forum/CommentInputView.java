/*
 * Builds a forum reply bar that combines a text field, a voice-recording panel and a photo panel,
 * and hands the finished reply to a PageHost. The PageHost constructor inflates the layout and
 * wires listeners. Clicks go through onClick, which switches panels, starts or stops
 * SpeechRecorder, or posts the replyType message with the typed text. Recorder callbacks update
 * the timer and volume meters and end in onRecordDone, which sets hasRecord; photo results arrive
 * through onPhotoResult and set hasPic. Those two flags and the text feed updateButtons, which
 * drives the send button's selected state, and delayed host messages come back through
 * handleEvent.
 */
package com.telnevia.b2s.forum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.account.PhotoPicker;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.forum.PostReplyBean;
import com.telnevia.b2s.core.ListenReceiver;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.view.VolumeDrawable;
import com.telnevia.b2s.util.ToastUtil;

import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.SpeechRecorder;
import app.frame.ViewHelper;
import app.player.MediaViewController;

import java.io.File;

/**
 * 论坛回复评论控件
 * 
 */
public class CommentInputView extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, Animation.AnimationListener, ViewHelper {

	/**
	 * Reply-type message codes: replyType starts as EVENT_CODE_2, setReCommentType can replace it,
	 * and the chosen value becomes the message code posted when the send button is clicked.
	 */
	public static final int EVENT_CODE_0 = 5300;
	public static final int EVENT_CODE_1 = 5301;
	public static final int EVENT_CODE_2 = 5302;
	public static final int EVENT_CODE_3 = 5303;

	/**
	 * Host message codes: the keyboard and retry codes are handled in handleEvent, scroll and
	 * fling go to the host, and EVENT_DISMISS_DIALOG is the id for the re-record dialog.
	 */
	public static final int EVENT_HIDE_KEYBOARD = 5304; // 隐藏系统键盘
	public static final int EVENT_SHOW_KEYBOARD = 5305; // 显示系统键盘
	public static final int EVENT_SCROLL = 5306; // 滚动
	public static final int EVENT_FLING = 5307; // 抛动
	public static final int EVENT_DISMISS_DIALOG = 5308; // 删除录音对话框
	public static final int EVENT_RETRY_RECORD = 5309; // 是否要重新录音

	private PageHost pageHost;
	private MediaViewController voicePlayer; //controller 引用
	
	public PhotoPicker photoPicker;
	private String statTag; // 统计口标记

	/**
	 * Set once in initViews; each recording writes to this file and the play button reads it back.
	 */
	public File audioFile; // 音频文件
	private ClickThrottle clickThrottle = new ClickThrottle();
	private Context context;
	public PostReplyBean replyTarget; // 回复的目标
	public View coverView; // 点击输入框前的覆盖控件
	/**
	 * Static, so a setHint call changes the fallback hint that setCommentInfo uses for every
	 * instance when there is no reply target.
	 */
	private static String defaultHint = "我要参与..."; // 文本输入框为空时的显示文本
	/**
	 * Whole seconds: onProgress floors the milliseconds, while onRecordDone adds one second to the
	 * floored value.
	 */
	public int recordSeconds = 0; // 录音的秒数
	public boolean hasRecord = false; // 是否已经录制了音频
	public boolean hasPic = false; // 是否已经拍照或选图
	private boolean recording = false; // 是否正在录音
	/**
	 * A value of -1 makes the send click return without posting anything.
	 */
	private int replyType = EVENT_CODE_2;
	
	public View rootView, delDialogView;
	public EditText commentEdit; // 文本输入
	private Button commentButton, reRecordButton; // 评论发表按钮
	private RelativeLayout recLayout, picLayout, finishLayout, unfinishLayout, imageLayout; //录音 , 图片布局
	private TextView timeText, timeEndText, picText, cameraText, sendText; // 录音时间 , 结束时间 , 选择文本
	private ImageView voiceImageView, showPicView, showRecView, picImageView, sendImageView;
	private View bgView, bgView2, lineView, leftVolumeView, rightVolumeView;
	private VolumeDrawable leftVolumeDrawable, rightVolumeDrawable;
	/**
	 * Frame animation for the playback icon; initViews attaches voiceImageView to it.
	 */
	private MediaViewController.ViewOptions frameAnim = new MediaViewController.ViewOptions()
			.withModes(R.drawable.animation_list_voice, R.drawable.anim_voice03); //动画
	
	private SpeechRecorder.RecordCallback recordListener = new SpeechRecorder.RecordCallback() {
		
		@Override
		public void onResult(int time, double volume, String[] keys, int[] weights) {
			// Only the elapsed time is used; the volume, keys and weights from the recorder are
			// ignored here.
			onRecordDone(time);
		}
		
		@Override
		public void onProgress(int time) {
			if (recording) {
				// Example: time 65400 ms gives 65 s, so m = 1 and s = 5, shown as "1:05".
				recordSeconds = time / 1000;
				int m = recordSeconds / 60;
				int s = recordSeconds % 60;
				String strTime = String.format("%d:%02d", m, s); // 加载时间
				timeText.setText(strTime);
				// At 120 s the flag is cleared and setRecording(false) stops the recorder, so the
				// progress ticks stop updating the timer.
				if (recordSeconds >= 120) {
					ToastUtil.show("音频时长不能超过120s");
					recording = false;
					setRecording(recording);
				}
			}
		}
		
		@Override
		public void onVolume(double volume) {
			// Samples are drawn only while recording: the left meter gets the plain value and the
			// right meter gets the mirrored one.
			if (recording) {
				leftVolumeDrawable.pushVolume((int) volume);
				rightVolumeDrawable.pushVolumeMirrored((int) volume);
			}
		}
	};
	
	private TextWatcher textWatcher = new TextWatcher() {
		
		private CharSequence lastText;

				
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			lastText = s;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable e) {
			// Warns at 150 or more characters but does not truncate; no limit is enforced here.
			if (lastText.length() >= 150) {
				pageHost.showToast("最多可以输入150个字哦");
			}
			// Non-empty text selects the send button; empty text calls updateButtons(false), which
			// keeps the selection while a picture or recording exists.
			updateButtons(lastText.length() > 0);
		}
	};
	
	/**
	 * Fed by onTouch for bgView; every callback returns false, so the detector never claims the
	 * touch for itself.
	 */
	private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
		
		@Override
		public boolean onDown(MotionEvent arg0) {
			return false;
		}
		
		/**
		 * 滚动
		 * 
		 * @param arg0 鼠标 down 下的事件
		 * @param arg1 鼠标 move 下的事件
		 * @param distanceX 偏移的X
		 * @param distanceY 偏移的Y
		 */
		@Override
		public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float distanceX, float distanceY) {
			// distanceY is the movement since the previous scroll event; the host does the actual
			// scrolling.
			pageHost.sendMessage(EVENT_SCROLL, (int) distanceY, null, 0);
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent arg0) {
			
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent arg0) {
			// A tap on the background leaves edit mode and hides both the voice and picture
			// panels.
			exitCommentMode();
			recLayout.setVisibility(View.GONE);
			picLayout.setVisibility(View.GONE);
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Positive when the finger moved up, for example from y 800 to y 500 gives 300; the
			// message is sent only if vertical speed exceeds 500.
			int offsetY = (int) (e1.getY() - e2.getY());
			float absVelocityY = Math.abs(velocityY);
			if (absVelocityY > 500) {
				pageHost.sendMessage(EVENT_FLING, offsetY, null, 0);
			}
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent arg0) {
			
		}
	});
	
	/**
	 * -1 means the window's original soft input mode has not been captured yet.
	 */
	private int savedSoftInputMode = -1;

	
	/**
	 * Only the PageHost constructor inflates the layout; these two constructors call only the
	 * superclass.
	 */
	public CommentInputView(Context context, AttributeSet attrs) {
		 super(context, attrs);
	}
	@SuppressLint("NewApi")
	public CommentInputView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * context and pageHost must be assigned before initViews, because inflation and PhotoPicker
	 * use them.
	 */
	public CommentInputView(PageHost pageHost, MediaViewController voicePlayer) {
		super(pageHost.getActivity());
		this.context = pageHost.getActivity();
		this.pageHost = pageHost;
		this.voicePlayer = voicePlayer;
		initViews();
	}
	
	/**
	 * Returns this for chaining; the tag is passed to each Logger2.onEvent call in onClick.
	 */
	public CommentInputView setStatTag(String statTag) {
		this.statTag = statTag;
		return this;
	}
	
	private String teacherMsg;
	
	/**
	 * Message shown instead of sending when UserBean.isTeacher() is true.
	 */
	public CommentInputView setTeacherMsg(String teacherMsg) {
		this.teacherMsg = teacherMsg;
		return this;
	}
	
	private void initViews() {
		
		// Inflated without a parent and then added with addView below.
		rootView = View.inflate(context, R.layout.custom_ansview, null);

		commentEdit = (EditText) rootView.findViewById(R.id.mEtText);
		//语音
		recLayout = (RelativeLayout) rootView.findViewById(R.id.mRlRec);
		picLayout = (RelativeLayout) rootView.findViewById(R.id.mRlPic);
		finishLayout = (RelativeLayout) rootView.findViewById(R.id.mRlFinsh);
		unfinishLayout = (RelativeLayout) rootView.findViewById(R.id.mRlUnFinsh);
		imageLayout = (RelativeLayout) rootView.findViewById(R.id.mRlImage);
		timeText = (TextView) rootView.findViewById(R.id.mTvTime);
		timeEndText = (TextView) rootView.findViewById(R.id.mTvTimeEnd);
		picText = (TextView) rootView.findViewById(R.id.mTvPic);
		cameraText = (TextView) rootView.findViewById(R.id.mTvCamera);
		sendText = (TextView) rootView.findViewById(R.id.mTvSend);
		leftVolumeView = rootView.findViewById(R.id.mTvLVolue);
		rightVolumeView = rootView.findViewById(R.id.mTvRVolue);
		voiceImageView = (ImageView) rootView.findViewById(R.id.mIvVoice);
		picImageView = (ImageView) rootView.findViewById(R.id.mIvPic);
		showPicView = (ImageView) rootView.findViewById(R.id.mIvShowPic);
		showRecView = (ImageView) rootView.findViewById(R.id.mIvShowRec);
		sendImageView = (ImageView) rootView.findViewById(R.id.mIvSend);
		bgView = rootView.findViewById(R.id.mVBg);
		bgView2 = rootView.findViewById(R.id.mVBg2);
		lineView = rootView.findViewById(R.id.mLine);
		commentButton = (Button) rootView.findViewById(R.id.mBtnCom);
		reRecordButton = (Button) rootView.findViewById(R.id.mBtnReRecord);

		leftVolumeDrawable = new VolumeDrawable();
		rightVolumeDrawable = new VolumeDrawable();
		
		// Each meter view's width is set from the drawable's width so the volume bars fill it.
		LayoutParams leftParams = (LayoutParams) leftVolumeView.getLayoutParams();
		leftParams.width = leftVolumeDrawable.width;
		leftVolumeView.setLayoutParams(leftParams);
		
		LayoutParams rightParams = (LayoutParams) rightVolumeView.getLayoutParams();
		rightParams.width = leftVolumeDrawable.width;
		rightVolumeView.setLayoutParams(rightParams);
		
		leftVolumeView.setBackgroundDrawable(leftVolumeDrawable);
		rightVolumeView.setBackgroundDrawable(rightVolumeDrawable);
		
		addView(rootView);
		
		// 设置音频文件
		audioFile = StoragePaths.getTempImageFile("audio.aac"); // 设置录音文件

		// 设置动画控件
		frameAnim.withViews(null, voiceImageView);
		
		// Picked or captured photos are scaled to 480 by 560 and saved to a temporary image.jpg;
		// resetPicture points the picker at the same file again.
		photoPicker = new PhotoPicker(pageHost);
		photoPicker.setOutputSize(480, 560);
		photoPicker.setImageFile(new File(StoragePaths.getTempImageDir(), "image.jpg"));

		// Both flags are still false here, so both panels start hidden and both icons unselected.
		resetLayouts();
		
		commentEdit.addTextChangedListener(textWatcher);
		bgView.setOnTouchListener(this);
		showRecView.setOnClickListener(this);
		showPicView.setOnClickListener(this);
		commentEdit.setOnClickListener(this);
		commentButton.setOnClickListener(this);
		reRecordButton.setOnClickListener(this);
		picText.setOnClickListener(this);
		cameraText.setOnClickListener(this);
		
		ViewHelper.ViewUtil.setClickListener(rootView, R.id.mRlSendBg, this);
		ViewHelper.ViewUtil.setClickListener(rootView, R.id.mRlVoice, this);
		ViewHelper.ViewUtil.setClickListener(rootView, R.id.mBtnReRec, this);
		ViewHelper.ViewUtil.setClickListener(rootView, R.id.mIvPicDel, this);
		
		coverView = rootView.findViewById(R.id.mEditCover);
		coverView.setOnClickListener(this);
		// The field cannot take focus until the cover view over it is clicked, which calls
		// setEditing(true).
		commentEdit.setFocusable(false); // 刚开始时始终不弹出软键盘
	}


	/**
	 * Hides both panels and syncs the two icons with hasPic and hasRecord.
	 */
	public void resetLayouts() {
		recLayout.setVisibility(View.GONE);		
		picLayout.setVisibility(View.GONE);
		showPicView.setSelected(hasPic);
		showRecView.setSelected(hasRecord);
	}
	
	public void setRecPicBtn(boolean show) {
		showRecView.setVisibility(show ? View.VISIBLE : View.GONE);
		showPicView.setVisibility(show ? View.VISIBLE : View.GONE);
	}	
	
	
	/**
	 * 设置文本默认显示文本
	 * 
	 * @param text 输出文本 
	 */
	public void setHint(String text) {
		// Empty text is ignored; a non-empty value also replaces the static fallback hint.
		if (commentEdit == null || TextUtils.isEmpty(text)) return;
		defaultHint = text;
		commentEdit.setHint(text);
	}
	
	/**
	 * 设置回复对象信息
	 * 
	 * @param rt 回复对象
	 */
	public void setCommentInfo(PostReplyBean rt) {
		// Hint becomes "@nick:" for a target or the fallback hint otherwise, and the field always
		// enters edit mode, which asks the host to show the keyboard.
		replyTarget = rt;
		if (replyTarget == null) {
			commentEdit.setHint(defaultHint);
		} else {
			commentEdit.setHint("@" + replyTarget.reviewNick + ":");
		}
		setEditing(true);
	}

	//设置输入框模式
	private void setInputMode(boolean editing) {
		// Each missing piece returns without touching the window.
		if (pageHost == null) return;
		FragmentActivity activity = pageHost.getActivity();
		if (activity == null) return;
		Window window = activity.getWindow();
		if (null == window) return;
		WindowManager.LayoutParams lp0 = window.getAttributes();
		// The first call records the window's own mode; editing switches to ADJUST_RESIZE and
		// leaving restores the recorded mode.
		if (-1 == savedSoftInputMode) savedSoftInputMode = lp0.softInputMode;
		window.setSoftInputMode(editing ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : savedSoftInputMode);		
	}
	
	/**
	 * In the off branch the focus listener is removed before clearFocus, so clearing focus does
	 * not call onFocusChange; setBgVisible then sets the background from the flag.
	 */
	private void setEditing(boolean editing) {
		
		setInputMode(editing);
		if (editing) {
			coverView.setVisibility(View.GONE);
			commentEdit.setFocusable(true); // 获取焦点 
			commentEdit.setFocusableInTouchMode(true); // 表示触摸时获取焦点 
			commentEdit.setOnFocusChangeListener(this);
			pageHost.setKeyboardVisible(true, commentEdit);
		} else {
			coverView.setVisibility(View.VISIBLE);
			pageHost.setKeyboardVisible(false, null);
			commentEdit.setOnFocusChangeListener(null);
			commentEdit.clearFocus();
			commentEdit.setFocusable(false); // 不接受焦点
		}
		
		setBgVisible(editing);
	}
	
	/**
	 * 设置回复文本输入框的hint
	 * 
	 * @param hint
	 */
	public void setEditHint(String hint) {
		if (TextUtils.isEmpty(hint) || commentEdit == null) return;
		commentEdit.setHint(hint);
	}

		
	/**
	 * 设置回复的类型

	 * @param type
	 */
	public void setReCommentType(int type) {
		this.replyType = type;
	}
	
	@Override
	public void onClick(View v) {
		// Rapid repeat clicks on any registered view are dropped before the switch.
		if (clickThrottle.isFastClick()) return;
		switch(v.getId()) {
		case R.id.mTvPic:
			photoPicker.startPick();
			break;
		case R.id.mTvCamera:
			photoPicker.startCamera();
			break;
		case R.id.mIvShowRec: // 显示录音
			Logger2.onEvent(statTag, "回复音频点击");
			setBgVisible(true);
			recLayout.setVisibility(View.VISIBLE);
			picLayout.setVisibility(View.GONE);
			if (hasRecord) {
				finishLayout.setVisibility(View.VISIBLE);
				unfinishLayout.setVisibility(View.GONE);
			} else {
				finishLayout.setVisibility(View.GONE);
				unfinishLayout.setVisibility(View.VISIBLE);
			}
			// The keyboard is hidden through a host message with a delay argument of 100 rather
			// than directly.
			pageHost.sendMessage(EVENT_HIDE_KEYBOARD, 0, null, 100);
			break;
		case R.id.mIvShowPic: // 显示图片
			Logger2.onEvent(statTag, "回复图片点击");
			setBgVisible(true);
			recLayout.setVisibility(View.GONE);
			picLayout.setVisibility(View.VISIBLE);
			pageHost.sendMessage(EVENT_HIDE_KEYBOARD, 0, null, 100);
			break;
		// Falls through to the field's branch, so a cover click both enables editing and hides the
		// panels.
		case R.id.mEditCover:
			Logger2.onEvent(statTag, "输入框点击");
			setEditing(true);
			// 继续执行输入框的处理
		case R.id.mEtText:
			resetLayouts();
			setBgVisible(true);
			break;
		case R.id.mRlSendBg: // 开启录音
			Logger2.onEvent(statTag, "点击录音话");
			// The same area both starts and stops recording.
			setRecording(!recording);
			break;
		case R.id.mRlVoice: // 点击播放录音
			Logger2.onEvent(statTag, "点击播放");
			ListenReceiver.setMode(context, 0);
			// Sets the ListenReceiver mode, then plays the recorded file with frameAnim on the
			// voice icon.
			voicePlayer.playWithType(audioFile.getAbsolutePath(), -100, frameAnim,0);
			break;
		case R.id.mBtnReRecord:
			showDeleteAudioDialog(); // 显示重新录音提示框
			break;
		case R.id.mIvPicDel: // 删除图片
			Logger2.onEvent(statTag, "删除图片");
			resetPicture();
			break;
		case R.id.mBtnCom:
			pageHost.log("发表评论 >>> ");
			Logger2.onEvent(statTag, "发表点击");
			// Checks run in order: teacher toast, disabled reply type, then empty content.
			if(UserBean.isTeacher()){
				pageHost.showToast(teacherMsg);
				return;
			}
			if (replyType == -1) return;
			// Empty means trimmed text is blank and there is no picture or recording; for example
			// "   " plus a picture still sends.
			if(TextUtils.isEmpty(commentEdit.getText().toString().trim()) && !hasPic && !hasRecord){
				pageHost.showToast("评论内容不能为空");
				return;
			}
			// The message carries the field's Editable; exitCommentMode does not clear the text.
			pageHost.sendMessage(replyType, 0, commentEdit.getText(), 0);// 点击评论发表
			exitCommentMode();
			break;
		// This button exists only in the re-record dialog, whose listeners showDeleteAudioDialog
		// sets.
		case R.id.mBtnCancel: // 取消重新录音
			if (delDialogView != null && pageHost != null) {
				pageHost.dismissDialog(EVENT_DISMISS_DIALOG);
			}
			break;
		case R.id.mBtnReRec: // 确定重新录音
			Logger2.onEvent(statTag, "重新录音");
			// The recording state is reset before the dialog is dismissed.
			resetRecord();
			if (delDialogView != null && pageHost != null) {
				pageHost.dismissDialog(EVENT_DISMISS_DIALOG);
			}
			break;
		}
	}
	
	/**
	 * Clears the picture state; updateButtons(false) leaves the send button selected if text or a
	 * recording remains.
	 */
	public void resetPicture() {
		imageLayout.setVisibility(View.GONE);
		picText.setVisibility(View.VISIBLE);
		cameraText.setVisibility(View.VISIBLE);
		hasPic = false;
		showPicView.setSelected(hasPic);
		updateButtons(false);
		photoPicker.setImageFile(new File(StoragePaths.getTempImageDir(), "image.jpg"));
	}
	
	/**
	 * -100 is the value onRecordDone treats as a cancel: it restores the record label without
	 * changing hasRecord.
	 */
	public void exitCommentMode() {
		setEditing(false);
		SpeechRecorder.cancel();
		onRecordDone(-100);
	}
	
	public void setBgVisible(boolean visible) {
		if (bgView == null) return;
		bgView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Both branches reset the timer to "0:00" in gray; starting also stops any playback and shows
	 * the meters and shadow.
	 */
	private void setRecording(boolean record) {
		recordSeconds = 0;
		timeText.setTextColor(timeText.getResources().getColor(R.color.gray_999999));
		int m = recordSeconds / 60;
		int s = recordSeconds % 60;
		String time = String.format("%d:%02d", m, s);
		
		timeText.setText(time);
		if (record) {
			pageHost.log("开始录音  " + recording);
			SpeechRecorder.start(audioFile.getAbsolutePath(), 122, 1000, recordListener);
			recording = true;
			voicePlayer.stop();
			leftVolumeView.setVisibility(View.VISIBLE);
			rightVolumeView.setVisibility(View.VISIBLE);
			bgView2.setVisibility(View.VISIBLE); // 阴影区
			lineView.setVisibility(View.GONE);
			playSendAnimation();
		} else {
			pageHost.log("结束录音  " + recording);
			SpeechRecorder.stop();
			recording = false;
		}
	}	
	
	/**
	 * The label shrinks to 65 percent around its center over 200 ms and the icon to 80 percent
	 * over 300 ms, both keeping their end state; only the label's animation has a listener.
	 */
	private void playSendAnimation(){
		sendText.setText("");
		Animation animation = new ScaleAnimation(1.0F, 0.65F, 1.0F, 0.65F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		animation.setDuration(200L);
		animation.setFillAfter(true);
		animation.setAnimationListener(this);
		sendText.startAnimation(animation);
		Animation bgAnimation = new ScaleAnimation(1.0F, 0.80F, 1.0F, 0.80F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		bgAnimation.setDuration(300L);
		bgAnimation.setFillAfter(true);
		sendImageView.startAnimation(bgAnimation);
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		sendText.clearAnimation();
		sendText.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	/**
	 * Returns the panel to its not-yet-recorded layout and clears hasRecord and both meters;
	 * audioFile itself is left on disk.
	 */
	private void resetRecord() {
		voicePlayer.stop();
		recordSeconds = 0;
		finishLayout.setVisibility(View.GONE);
		unfinishLayout.setVisibility(View.VISIBLE);
		timeText.setTextColor(timeText.getResources().getColor(R.color.blue_07a2ee));
		timeText.setText("点击录音");
		hasRecord = false;
		updateButtons(false);
		
		leftVolumeDrawable.clear();
		rightVolumeDrawable.clear();
	}
	
	/**
	 * Run for EVENT_RETRY_RECORD; unlike resetRecord it shows the label again and leaves the panel
	 * layouts and the player unchanged.
	 */
	private void resetVoiceUi(boolean replay) {
		sendText.setVisibility(View.VISIBLE);
		timeText.setTextColor(timeText.getResources().getColor(R.color.blue_07a2ee));
		timeText.setText("点击录音");
		hasRecord = false;
		updateButtons(false);
		
		leftVolumeDrawable.clear();
		rightVolumeDrawable.clear();

	}
	
	public void onRecordDone(int time) {
		// Returns early while the host has no root view.
		if(pageHost.rootView == null) {
			return;
		}
		
		recording = false;
		sendText.clearAnimation();
		sendText.setVisibility(View.INVISIBLE);
		leftVolumeView.setVisibility(View.INVISIBLE);
		rightVolumeView.setVisibility(View.INVISIBLE);
		bgView2.setVisibility(View.GONE);
		// Each call first clears recording, the meters and the shadow; -100 then only restores the
		// label.
		if (time == -100) {
			sendText.setVisibility(View.VISIBLE);
			timeText.setText("点击录音");
		} else {
			// Example: 3400 ms gives 3 + 1 = 4, shown as 4"; 800 ms gives 0 + 1 = 1 and is
			// rejected as too short, so only recordings of at least 1000 ms are kept.
			recordSeconds = time / 1000 + 1; // 提示多了1秒
			if (time < 0) {
				// Other negative times post host event 2702 and a delayed EVENT_RETRY_RECORD, with
				// a delay argument of 500, that resets the voice panel.
				pageHost.sendEvent(2702, 0, null);
				pageHost.sendMessage(EVENT_RETRY_RECORD, 0, null, 500);
			} else {
				if (recordSeconds <= 1) {
					pageHost.showToast("时长太短，请重新录音");
				} else {
					unfinishLayout.setVisibility(View.GONE);
					sendText.setVisibility(View.VISIBLE);
					finishLayout.setVisibility(View.VISIBLE);
					lineView.setVisibility(View.VISIBLE);
					timeEndText.setText(recordSeconds + "\"");
					hasRecord = true;
					updateButtons(true);
				}
			}
		}
	}
	
	/**
	 * The host calls this with message codes; codes not listed are ignored.
	 */
	public void handleEvent(int what, int arg1, Object arg2) {
		switch (what) {
		case EVENT_HIDE_KEYBOARD:
			pageHost.log("隐藏系统键盘 >>> ");
			pageHost.setKeyboardVisible(false, null);
			break;
		case EVENT_SHOW_KEYBOARD:
			pageHost.setKeyboardVisible(true, commentEdit);
			break;
		case EVENT_RETRY_RECORD:
			resetVoiceUi(false);
			break;
		default:
			break;
		}
	}
	
	public void onPhotoResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != FragmentActivity.RESULT_OK && photoPicker == null) {
			return;
		}
		
		// Result 0 shows the picture only when cropMode is 0; any other result leaves the view
		// unchanged.
		switch (photoPicker.onActivityResult(requestCode, resultCode, data)) {
		case 0:
			if (photoPicker.cropMode == 0) {
				dispPic();
			}
			break;
		case 1:
			break;
		default:
			return;
		}
	}
	
	/**
	 * Decodes the whole picker file; a null bitmap is logged and changes nothing, and an exception
	 * resets the picture state.
	 */
	private void dispPic() {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(photoPicker.imageFile.getAbsolutePath());
			if (bitmap == null) {
				if (pageHost != null) {
					pageHost.log("dispPic 设置的bitmap = null >>>>");
				}
				return;
			}
			picImageView.setImageBitmap(bitmap);
			
			imageLayout.setVisibility(View.VISIBLE);
			picText.setVisibility(View.GONE);
			cameraText.setVisibility(View.GONE);
			hasPic = true;
			updateButtons(true);
		} catch (Exception e) {
			resetPicture();
			e.printStackTrace();
		}
	}
	
	/**
	 * The recording is reset only when seconds are non-zero, the file exists and hasRecord is
	 * true.
	 */
	public void resetComment() {
		if (commentEdit != null) {
			commentEdit.setText("");
		}
		if (hasPic) {
			resetPicture();
		}
		if (recordSeconds != 0 && audioFile != null && hasRecord) {
			resetRecord();
		}
		resetLayouts();
	}
	
	/**
	 * Icons always follow the flags; true selects the send button, while false deselects it only
	 * when there is no text, picture or recording.
	 */
	public void updateButtons(boolean focused) {
		showPicView.setSelected(hasPic);
		showRecView.setSelected(hasRecord);
		// Example: with text "hi", deleting the picture calls this with false and returns here, so
		// the send button stays selected.
		if (!focused && (commentEdit.getText().toString().length() > 0 || hasPic || hasRecord)) {
			return;
		}
		commentButton.setSelected(focused);
	}

	/**
	 * The dialog view is inflated once and reused; its two listeners are set again before each
	 * show.
	 */
	private void showDeleteAudioDialog() {
		if (pageHost == null) {
			return;
		}
		
		if (delDialogView == null) {
			delDialogView =  View.inflate(pageHost.getContext(), R.layout.dlg_del_audio, null);
		}
		
		ViewHelper.ViewUtil.attachView(delDialogView, null, null);
		
		ViewHelper.ViewUtil.setClickListener(delDialogView, R.id.mBtnReRec, this);
		ViewHelper.ViewUtil.setClickListener(delDialogView, R.id.mBtnCancel, this);
		
		pageHost.showDialog(EVENT_DISMISS_DIALOG, delDialogView, false, R.style.NormalDialog);		
	}
	
	//对象清除动作
	public void clearComment(){
		if(recording){
			SpeechRecorder.cancel();
		}
		// Flags are cleared before setText so the watcher's updateButtons(false) sees nothing left
		// and deselects the send button.
		hasPic = false;
		hasRecord = false;
		commentEdit.setText("");
		exitCommentMode();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns whatever the gesture detector reports for bgView's touches.
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}
		return false;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// The dim background follows the text field's focus while editing.
		setBgVisible(hasFocus);
	}
}
