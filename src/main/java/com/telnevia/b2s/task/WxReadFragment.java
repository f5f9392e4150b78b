/*
 * Runs a one-sentence read-aloud exercise. It loads the cached task for a homework id and makes
 * its sentence the only question of the shared SentenceManager. The user records through
 * SpeechRecorder, and the result callback turns each phoneme score into a band of 1 to 3. It
 * writes the score and bands onto the cached content and switches the screen to playback, where
 * MediaPlayerManager plays the recording and a ProgressTimer drives the ring. Submitting zips the
 * recording directory and uploads it with the score and bands. On success it saves the raw scores
 * locally and opens WxResultFragment.
 */
package com.telnevia.b2s.task;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.SentenceBean;
import com.telnevia.b2s.bean.task.TaskBeans;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.home.store.TaskCache;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.view.KeyWordTextView;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.telnevia.b2s.view.MediaPlayerManager.PlayerCallback;
import com.telnevia.b2s.view.ProgressTimer;
import com.telnevia.b2s.view.RoundProgressBar;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.utils.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;
import app.frame.SpeechRecorder;
import app.frame.SpeechRecorder.RecordCallback;
import app.frame.ViewHelper.ViewUtil;

/**
 * Implements HttpCallback so that the submit request reports back through onHttpError or onHttpOK
 * on this fragment.
 */
public class WxReadFragment extends BaseTitleFragment implements ListConstants, HttpCallback {
	
	private static final String TITLE = "微信作业题目";
	public static final int REQUEST_CODE_LEAVE_DIALOG = 4700;
	public static final int REQUEST_CODE_EXIT = 4701;
	
	private KeyWordTextView keyWordTextView;
	private RoundProgressBar recordProgressBar;
	private RelativeLayout playLayout, backRecordLayout;
	private ImageView playImage;
	private RoundProgressBar playProgressBar;
	private Button submitButton;
	
	private TaskBeans.TaskBean taskBean;
	private TaskBeans.WXContent wxContent;
	private String homeworkId;
	private SentenceManager speechManager;
	private double score;
	// 正在录音
	private boolean recording = false;
	/**
	 * Comma-separated phoneme bands (1, 2 or 3) from the last scored recording. It is seeded from
	 * the cached answer on open and sent as the answer parameter on submit.
	 */
	private StringBuilder answerBuilder = new StringBuilder();
	/**
	 * Raw phoneme scores, in the same order as answerBuilder. It stays empty until a recording is
	 * scored in this session, so saveAnswer writes nothing before then.
	 */
	private StringBuilder scoreBuilder = new StringBuilder();
	
	// 打开练习时的模式, 1时隐藏提交按钮
	private int type = 0;
	
	@Override
	public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built once and kept in rootView, so recreating the view reuses it and
		// initViews and initData do not run again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_task_wx_read, null);
			setPageName("微信阅读题");
			setTitleText("练习");
			
			initViews();
			initData();
		}
		return rootView;
	}
	
	private void initViews() {
		keyWordTextView = (KeyWordTextView) findView(R.id.mTvEn);
		recordProgressBar = (RoundProgressBar) findView(R.id.mPbRec);
		playLayout = (RelativeLayout) findView(R.id.mRlPLay);
		backRecordLayout = (RelativeLayout) findView(R.id.mRlBackRc);
		playImage = (ImageView) findView(R.id.mIvPlay);
		playProgressBar = (RoundProgressBar) findView(R.id.mPbPlay);
		submitButton = (Button) findView(R.id.mBtn);
	}
	
	private void initData() {
		Bundle bundle = getArguments();
		if (bundle == null) {
			return;
		}
		
		homeworkId = bundle.getString("");
		type = bundle.getInt("type", 0);
		
		// The task may be missing from the cache; wxContent then stays null and the single
		// question is built with a null sentence.
		taskBean = TaskCache.getTask(homeworkId);
		if (taskBean != null) {
			wxContent = taskBean.weixinContent;
		}
		
		// SentenceManager is a shared instance, so the task, mode, questions and index set here
		// replace any earlier setup. getSourceDir, getWordAudioPath and startRecording below
		// depend on it.
		speechManager = SentenceManager.getInstance();
		speechManager.setTask(taskBean, false);
		speechManager.setMode("exe");
		
		ArrayList<SentenceBean> questions = new ArrayList<SentenceBean>();
		SentenceBean bean = new SentenceBean();
		bean.id = homeworkId;
		bean.type = 2;
		bean.en = wxContent != null ? wxContent.sentence : null;
		questions.add(bean);
		
		speechManager.setQuestions(questions); // 传入参数
		speechManager.setCurrentIndex(0); // 设置题号
		// Scoring uses a dictionary stored per homework, so it is loaded before any recording can
		// start.
		SpeechRecorder.getInstance().loadDictionary(StoragePaths.getTaskDicPath(homeworkId));
		
		keyWordTextView.reset();
		if (wxContent != null) {
			if (wxContent.answer != null) {
				score = wxContent.answer.score;
				answerBuilder.append(wxContent.answer.user);
			}
			
			ViewUtil.setText(rootView, R.id.mTvTitle, wxContent.wordingTitle);
			keyWordTextView.setText(wxContent.sentence);
		}
		
		// An existing recording directory means an earlier attempt exists, so the page opens
		// straight on the result and playback layout.
		if (speechManager.getSourceDir().exists()) {
			setUiState(2);
		}
		
		SentenceManager.QuestionItem item = speechManager.getQuestion();
		if (item != null) {
			// setTextData failures are only printed, so the page still shows the plain sentence
			// set above.
			try {
				keyWordTextView.setTextData(item.texts, item.subTexts);
				keyWordTextView.showKeywords(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * <pre>
	 * 1-未录音界面
	 * 2-录音结果界面
	 * 3-录音中
	 * 4-播放中
	 * 5-播放停止
	 * </pre>
	 */
	public void setUiState(int state) {
		if (state == 1) {
			recordProgressBar.setVisibility(View.GONE);
			ViewUtil.setVisibility(rootView, R.id.mBtn, View.VISIBLE);
			ViewUtil.setVisibility(rootView, R.id.mRlPLay, View.GONE);
			
			playLayout.setVisibility(View.GONE);
			backRecordLayout.setVisibility(View.GONE);
		} else if (state == 2) {
			recordProgressBar.setVisibility(View.GONE);
			ViewUtil.setVisibility(rootView, R.id.mBtn, View.GONE);
			ViewUtil.setVisibility(rootView, R.id.mRlPLay, View.VISIBLE);
			
			playLayout.setVisibility(View.VISIBLE);
			backRecordLayout.setVisibility(View.VISIBLE);
		} else if (state == 3) {
			// States 3 to 5 change one element each and leave the rest of the layout as the
			// previous state set it.
			recordProgressBar.setVisibility(View.VISIBLE);
		} else if (state == 4) {
			playImage.setImageResource(R.drawable.ic_task_wx_pause);
		} else if (state == 5) {
			playImage.setImageResource(R.drawable.ic_task_wx_play);
		}
		
		// Runs after every state, so type 1 keeps the submit buttons hidden even when state 1
		// would show mBtn.
		hideButtonsForType();
	}
	
	private void hideButtonsForType() {
		if (type == 1) {
			ViewUtil.setVisibility(rootView, R.id.mBtnCom, View.INVISIBLE);
			ViewUtil.setVisibility(rootView, R.id.mBtn, View.INVISIBLE);
		}
	}
	
	// 正在播放
	private boolean playing = false;
	private ProgressTimer progressUpdater = new ProgressTimer();
	private MediaPlayer mediaPlayer;
	/**
	 * onStarted checks the mediaPlayer field rather than its argument, so a stop that nulls the
	 * field before the player is ready keeps playback from starting.
	 */
	private PlayerCallback playerListener = new PlayerCallback() {
		
		@Override
		public void onStarted(MediaPlayer player, Object obj) {
			if (mediaPlayer != null) {
				startPlayback(mediaPlayer, playProgressBar);
			}
		}
		
		@Override
		public void onFinished(Object obj, int errCode) {
			// The end of playback, or an error, resets the progress timer and puts the play icon
			// back.
			togglePlayback(false, false);
		}
	};
	
	/**
	 * Plays the current question's recorded audio, or stops it. When stopping, doStop true calls
	 * clear() on the timer and false calls reset(). The play button and onPause pass true; the
	 * finish callback, re-record and exit pass false.
	 */
	private void togglePlayback(boolean doPlay, boolean doStop) {
		if (rootView == null) {
			return;
		}
		
		// The icon changes before the speechManager check, so it shows pause even if no player is
		// created.
		setUiState(doPlay ? 4 : 5);
		if (doPlay) {
			playing = true;
			
			if (speechManager == null) {
				return;
			}
			// The returned player is kept so that onStarted can start it once it is ready.
			mediaPlayer = MediaPlayerManager.play(rootView.getContext(), speechManager.getWordAudioPath(), playerListener,
					Integer.valueOf(1));
		} else {
			mediaPlayer = null;
			if (doStop) {
				progressUpdater.clear();
			} else {
				progressUpdater.reset();
			}
			MediaPlayerManager.stopSilently(true);
			playing = false;
		}
	}
	
	private void startPlayback(MediaPlayer player, ProgressBar bar) {
		try {
			// The timer gets the clip's duration before start(), so the ring spans the whole
			// recording. An exception from a player in the wrong state is printed, and playback is
			// skipped.
			int duration = player.getDuration();
			progressUpdater.start(bar, duration);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// ==========录音相关==========
	// 录音回调
	private RecordCallback recordListener = new RecordCallback() {
		@Override
		public void onVolume(double volume) {
			// Volume updates move the ring only while the recording flag is set; the value is cut
			// to an int.
			if (recording) {
				recordProgressBar.setProgress((int) volume);
			}
		}
		
		@Override
		public void onStateChanged(boolean isRecord) {
		}
		
		@Override
		public void onResult(int recordfail, double totalScore, String[] phonemes, int[] phonemScores) {
			log("总分数 >>> " + totalScore + ",recordfail=" + recordfail);
			// A result of -1 sends event 2702 and still falls through to the setRecording call at
			// the end.
			if (recordfail == -1) {
				sendEvent(2702, 0, null);
			} else if (recordfail == -2) { // dic文件错误
				showToast("Dic资源错误，请返回重新下载资源");
				return;
			} else { // 正常评测
				score = totalScore;
				setUiState(2);
				if (answerBuilder.length() > 0) {
					answerBuilder.delete(0, answerBuilder.length());
				}
				if (scoreBuilder.length() > 0) {
					scoreBuilder.delete(0, scoreBuilder.length());
				}
				log("录音完毕 >>>");
				// Each phoneme score becomes a band: above 69 gives 3, 50 to 69 gives 2, anything
				// else gives 1. For scores [80, 55, 30], answerBuilder becomes "3,2,1" and
				// scoreBuilder "80,55,30", with no comma after the last entry. An empty array
				// leaves both empty.
				for (int i = 0; i < phonemScores.length; i++) {
					int temp = 1;
					int k = phonemScores[i];
					if (k > 69) {
						temp = 3;
					} else if (k > 49) {
						temp = 2;
					} else {
						temp = 1;
					}
					
					if (i == phonemScores.length - 1) {
						answerBuilder.append(temp);
						scoreBuilder.append(k);
					} else {
						answerBuilder.append(temp + ",");
						scoreBuilder.append(k + ",");
					}
				}
				
				// The result goes onto the cached task at once, with the score cut to an int, so
				// reopening the page restores it without a submit.
				if (wxContent != null) {
					if (wxContent.answer == null) {
						wxContent.answer = new TaskBeans.Answer();
					}
					wxContent.answer.score = (int) totalScore;
					wxContent.answer.user = answerBuilder.toString();
					
					if (taskBean != null) {
						taskBean.weixinContent = wxContent;
						TaskCache.save(taskBean);
					}
				}
			}
			
			// By this point the recorder has delivered its result; this clears the recording flag
			// through the stop path.
			setRecording(false, true);
		}
	};
	
	/**
	 * <pre>
	 * 开始/结束录音
	 *
	 * @param record 开始/结束
	 * @param complete true-停止录音 false-取消录音
	 * </pre>
	 */
	private void setRecording(boolean record, boolean complete) {
		// A request for the state already in effect is ignored, so stop or cancel runs at most
		// once per recording.
		if (record == recording) {
			return;
		}
		
		if (record) {
			recordProgressBar.setVisibility(View.VISIBLE);
			log("开始录音  " + recording);
			// recordListener receives the volume and the scoring result for the question set up in
			// initData.
			speechManager.startRecording(recordListener);
			recording = true;
			setUiState(3);
		} else {
			log("结束录音  " + recording);
			if (complete) {
				SpeechRecorder.stop();
			} else {
				SpeechRecorder.cancel();
			}
			recording = false;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left:
				onBackPressed();
				break;
			case R.id.mBtn:  // 提交(未完成)
				showToast("还有题目没有完成，完成后再提交吧");
				break;
			case R.id.mRlRec: // 录音/停止
				setRecording(!recording, false);
				break;
			case R.id.mRlBackRc: // 重新录制
				// Re-recording clears the score and stops playback, then returns to the unrecorded
				// layout.
				score = 0.0;
				togglePlayback(false, false);
				setUiState(1);
				break;
			case R.id.mRlPLay: // 播放录音/停止播放
				// The pause icon is set first; togglePlayback then sets state 4 or 5 according to
				// !playing, so stopping ends on the play icon.
				setUiState(4);
				togglePlayback(!playing, true);
				break;
			case R.id.mBtnCancel: // 取消
				Logger2.onEvent("作业_测试没有完成离开", "努力完成");
				dismissDialog(REQUEST_CODE_EXIT);
				break;
			case R.id.mBtnCom:  // 提交
				submit();
				break;
			case R.id.mBtnOk: // 确认离开
				Logger2.onEvent("作业_测试没有完成离开", "确认离开");
				exitHomework();
				break;
			default:
				super.onClick(v);
				break;
		}
	}
	
	// 退出作业
	private void exitHomework() {
		// Cancels rather than stops any recording, and stops playback, before closing the page.
		setRecording(false, false);
		togglePlayback(false, false);
		close(true);
	}
	
	// 提交作业
	public void submit() {
		if (wxContent == null) {
			log(" mWXContent == null,无法提交作业");
			return;
		}
		if (speechManager == null) {
			log(" mSm == null,无法提交作业");
			return;
		}
		
		// The network is checked before zipping, so no archive is built when the upload cannot be
		// sent.
		if (!NetUtil.checkNet(rootView.getContext())) {
			showToast(Integer.valueOf(R.string.net_connect_exception));
			return;
		}
		
		// zipAudio returns null when zipping throws an IOException, and the submit then ends
		// without a request.
		File audio = zipAudio();
		if (audio == null) {
			showToast("提交练习失败");
			return;
		}
		
		Logger2.onEvent("微信作业题目", "提交");
		showLoading(true);
		
		// The loading indicator shown above is hidden again in both onHttpError and onHttpOK.
		HttpRequest request = new HttpRequest().setCallback(this);
		
		// score is the last scored total, or the cached one loaded in initData; answer is the band
		// string from answerBuilder.
		request.setUrl(ApiUrls.UPLOAD_WEIXIN_ANSWER_URL)
			   .addParam("homeworkId", homeworkId)
			   .addParam("score", score)
			   .addParam("category", wxContent.category)
			   .addParam("answer", answerBuilder.toString())
			   .addParam("audio", audio);
		request.send(this);
	}
	
	@Override
	public void onHttpError(int requestCode, int code, String message, Throwable throwable) {
		showToast(TextUtils.isEmpty(message) ? "提交练习失败" : message);
		hideLoading();
	}
	
	@Override
	public boolean onHttpOK(String url, BaseResponse response) {
		log("提交作业成功 >>>");
		hideLoading();
		saveAnswer();
		
		close(true);
		
		if (wxContent == null) {
			return false;
		}
		
		// The homework id is passed under "id", the key WxResultFragment reads in its initData.
		new IntentBuilder(this, new WxResultFragment())
			.put("id", homeworkId)
			.start();
		return false;
	}
	
	private void saveAnswer() {
		// Runs only when a recording was scored in this session. It stores the raw score list as
		// the user answer through TaskCache.saveContent.
		if (!TextUtils.isEmpty(scoreBuilder.toString())) {
			if (wxContent != null) {
				if (wxContent.answer == null) {
					wxContent.answer = new TaskBeans.Answer();
				}
				wxContent.answer.score = (int) score;
				wxContent.answer.user = scoreBuilder.toString();
				
				TaskCache.saveContent(homeworkId, wxContent);
			}
		}
	}
	
	// 压缩音频
	public File zipAudio() {
		// Builds <homeworkId>.zip in the manager's output directory from the whole source
		// directory; it needs the speechManager set in initData.
		File file = new File(speechManager.getOutputDir(), homeworkId + ".zip");
		try {
			ZipUtil.zip(file, speechManager.getSourceDir(), null);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving the page stops playback, clearing the progress, and stops rather than cancels
		// any recording in progress.
		setUiState(4);
		togglePlayback(false, true);
		setRecording(false, true);
	}
	
	@Override
	public boolean onBackPressed() {
		Logger2.onEvent("微信作业题目", "返回");
		// 显示提交按钮时,显示Dialog
		if (submitButton.getVisibility() == View.VISIBLE) {
			showLeaveDialog(REQUEST_CODE_EXIT, R.layout.dialog_double_button);
		} else {
			exitHomework();
		}
		return true;
	}
	
	private void showLeaveDialog(int reqeustCode, int layoutId) {
		if (rootView == null) {
			return;
		}
		log("显示Dialog >>> " + reqeustCode);
		View dialogView = View.inflate(rootView.getContext(), layoutId, null);
		ViewUtil.setText(dialogView, R.id.mTvContent, "测试还没有完成哦!\n确定要离开吗？");
		showDialog(reqeustCode, dialogView, false, R.style.NormalDialog);
	}
}
