/*
 * Runs one spoken multiple-choice question: it binds a topic, shows its stem and optional local
 * picture, and lists the options as tokenised text. Recording feeds the options' words to the
 * speech recorder. Each result's score is passed through a ScoreAdjuster, and the recognised
 * option index is taken as the answer. After the first result the options can also be tapped, and
 * on some repeated low-score attempts the correct option is chosen automatically. The recording
 * can be played back, and clearViews returns every control and flag to the pre-recording state.
 * bindTopic must run with a non-null topic before clearViews or recording, because it creates the
 * evaluator and the options list.
 */
package com.telnevia.b2s.task;

import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.NewStudentsTestBean;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ScoreAdjuster;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.gardenor.afast.view.RecycleImageView;
import app.frame.ClickThrottle;
import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.SpeechRecorder;
import app.frame.ViewHelper.DensityUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import org.telrofen.DecodeResult;
import org.telrofen.TextParser;

import java.io.File;
import java.util.ArrayList;

/**
 * 口语测评：朗读选项后由语音识别选择答案
 */
public class OralTestFragment extends BaseTestFragment implements AdapterView.OnItemClickListener {

	public static final int EVENT_ORAL_TEST = 6800;
	
	private static final String TITLE = "微信作业题目";
	
	private static final int KEY_ONE = 1;
	
	private ListView optionList;
	private LinearLayout recordLayout;		// 开始录音按钮
	private RelativeLayout micLayout;		// 语音识别UI容器
	private LinearLayout reRecordLayout;	// 重新录音
	private ProgressBar progressBar; 		// 音量
	private ImageView playButton;			// 播放当前录音
	
	private CustomTextView questionText;
	private CustomTextView hintText;
	private CustomTextView hintText2;
	private CustomTextView reRecordText;	// 重新录音提醒
	
	private RecycleImageView questionImage;
	
	private OptionAdapter optionAdapter;
	private ScoreAdjuster evaluator;
	
	public ArrayList<String> options;	// UI列表项
	/**
	 * Row index of the chosen option, or -1 for none. It drives row highlighting and maps to a
	 * letter through "ABCD".
	 */
	private int selectedIndex = -1;
	/** 正确答案对应列表项下标 */
	private int rightIndex = -1;

	private boolean isRecording = false;
	private boolean isPlaying = false;
	private boolean isReRecording = false;
	
	private ClickThrottle clickFilter = new ClickThrottle();
	
	private File audioDir;
	private DisplayImageOptions imageOptions;	// 图片加载参数

	/** 选项显示文字 */
	private ArrayList<String> resultTexts = new ArrayList<String>();
	/** 选项列表字母（topic.right 为正确选项的字母） */
	private String [] optionTexts = {"A", "B", "C", "D"};
	
	/**
	 * Successful recognition results for the current question. Reaching 1 unlocks tap selection.
	 */
	private int answeredCount = 0;		// 完成作答数

	public OralTestFragment(PageHost pageHost, String userId) {
		super(pageHost, userId);
		rootView = View.inflate(context, R.layout.frg_mtest_oral, null);
		
		questionImage = (RecycleImageView) rootView.findViewById(R.id.mIvQue);
		optionList = (ListView) rootView.findViewById(R.id.mLv);
		recordLayout = (LinearLayout) rootView.findViewById(R.id.mLlRec);
		micLayout = (RelativeLayout) rootView.findViewById(R.id.mRlMic);
		reRecordLayout = (LinearLayout) rootView.findViewById(R.id.mLlReRec);
		
		questionText = (CustomTextView) rootView.findViewById(R.id.mTvQue);
		hintText = (CustomTextView) rootView.findViewById(R.id.mTvHint);
		hintText2 = (CustomTextView) rootView.findViewById(R.id.mTvHint2);
		playButton = (ImageView) rootView.findViewById(R.id.mIvPlay);
		reRecordText = (CustomTextView) rootView.findViewById(R.id.mTvReRec);
		progressBar = (ProgressBar) rootView.findViewById(R.id.mPb);
		
		initView();
		optionAdapter = new OptionAdapter();
		optionList.setAdapter(optionAdapter);
		// Recordings go in a per-user "mtest" folder and are named by question id in audioPathFor.
		audioDir = StoragePaths.getUserChildFile(this.rootPath, "mtest");
		SpeechRecorder.getInstance().loadDictionary(StoragePaths.getAnswersDicPath(this.rootPath));
		int padding = DensityUtil.dpToPx(10);
		imageOptions =  ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default,
				padding, padding, padding, padding);
	}
	
	/** 切换题目 */
	@Override
	public void bindTopic(NewStudentsTestBean.TestTopicBean testTopic, JSONObject json) {
		super.bindTopic(testTopic, json);
		if (topic == null)
			return;
		// A new evaluator for each topic restarts the attempt count and low-score flag that
		// onResult checks.
		evaluator = new ScoreAdjuster(host);
		// options
		options = JsonWrapper.parseList(topic.options, String.class);
		// 题干、图片
		int topMargin = 0;
		int bottomMargin = 0;
		if (TextUtils.isEmpty(topic.stem)) {
			questionText.setVisibility(View.GONE);
		} else {
			questionText.setText(topic.stem);
			questionText.setVisibility(View.VISIBLE);
		}
		FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams) questionText.getLayoutParams();
		// With no picture, the stem gets 70dp above and below. A picture that exists locally gets
		// 12dp above and none below. A picture that is named but missing on disk is made
		// INVISIBLE, so it keeps its space, and both margins stay 0.
		if (TextUtils.isEmpty(topic.pic)) {
			questionImage.setVisibility(View.GONE);
			topMargin = DensityUtil.dpToPx(70);
			bottomMargin = DensityUtil.dpToPx(70);
		} else {
			File imageFile = new File(StoragePaths.getAppraisalFilePath(rootPath, topic.pic));
			if (imageFile.exists()) {
				ImageLoader.getInstance().displayImage("file://" +imageFile.getAbsolutePath(), questionImage, imageOptions);
				questionImage.setVisibility(View.VISIBLE);
				topMargin = DensityUtil.dpToPx(12);
				bottomMargin = DensityUtil.dpToPx(0);
			} else {
				questionImage.setVisibility(View.INVISIBLE);
			}
		}
		// 调整间距
		layoutParam.topMargin = topMargin;
		layoutParam.bottomMargin = bottomMargin;
		questionText.setLayoutParams(layoutParam);
		// restoreAnswer sets selectedIndex and buildWordLists fills resultTexts before the redraw,
		// because each row's bind reads both.
		findRightOptionIndex();
		restoreAnswer();	// 恢复作答痕迹，撤走录音界面
		buildWordLists();
		optionAdapter.notifyDataSetChanged();
	}
	
	/** 查找正确选项的索引 */
	public void findRightOptionIndex() {
		rightIndex = -1;
		for (int i=0; i<optionTexts.length; i++) {
			// For example, topic.right "C" gives index 2. A null or unknown letter never matches,
			// so the index stays -1.
			if (optionTexts[i].equals(topic.right)) {
				rightIndex = i;
				break;
			}
		}
	}
	
	/** 建立各个选择项的显示文字 */
	private void buildWordLists() {
		resultTexts.clear();
		
		TextParser tokenizer = new TextParser();
		for (int i=0; i<options.size(); i++) {
			// Each option becomes its tokenised words, each followed by a space. For example, the
			// words ["an", "apple"] become "an apple ", and there is one entry per option.
			StringBuilder sb = new StringBuilder();
			tokenizer.parse(options.get(i));	// 拆分词语
			String[] words = tokenizer.getWords();
			for (int j=0; j<words.length; j++) {
				sb.append(words[j]);
				sb.append(' ');	// 分隔符
			}
			resultTexts.add(sb.toString());
		}
	}
	
	/** 如果对应题目有作答记录，恢复作答界面 */
	private void restoreAnswer() {
		selectedIndex = -1;
		if (answerJson == null)
			return ;
		String answer = answerJson.getString("answer");
		if (TextUtils.isEmpty(answer))
			return ;
		recordLayout.setVisibility(View.INVISIBLE);
		showReRecordUi();
		// Only the first letter of the saved answer counts: "B" gives 1, and a letter outside ABCD
		// gives -1, so no row is highlighted.
		selectedIndex = "ABCD".indexOf(answer.charAt(0));
	}
	
	/** 重置 */
	@Override
	public void clearViews() {
		super.clearViews();
		
		// An unfinished recording is cancelled first so its callback does not act on the reset
		// screen.
		if (isRecording)
			SpeechRecorder.cancel();
		// UI
		recordLayout.setVisibility(View.VISIBLE);
		micLayout.setVisibility(View.GONE);
		hintText.setVisibility(View.GONE);
		reRecordLayout.setVisibility(View.GONE);
		hintText2.setVisibility(View.GONE);
		if (isPlaying)
			playAudio(false);
		// 状态量
		isReRecording = isRecording = isRecording = isPlaying = false;
		selectedIndex = -1;
		
		// evaluator is only created in bindTopic, so this needs a non-null topic to have been
		// bound first.
		evaluator.reset();
		answeredCount = 0;
		// 刷新列表
		optionAdapter.notifyDataSetChanged();
		// 取消选项点击事件
		if (optionList != null)
			optionList.setOnItemClickListener(null);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Tapping the row that is already selected does nothing. pos is turned into a letter
		// through "ABCD", so it must be 0–3.
		if (selectedIndex != pos) {
			selectedIndex = pos;
			setAnswer(String.valueOf("ABCD".charAt(pos)));
			optionAdapter.notifyDataSetChanged();
		}
	}
	
	/** 
	 * 点击录音或重录按钮
	 * 点击结束录音按钮 
	 * 点击播放录音
	 */
	@Override
	public void onClick(View v) {
		//防止2次点击
		if (clickFilter.isFastClick())
			return;
		switch (v.getId()) {
			case R.id.mIvPlay:			// 播放或暂停停播录音
				playAudio(!isPlaying);
				break;
				
			case R.id.mRlMic:			// 结束录音
				// Stopping only ends the recording; the answer arrives later through
				// recordListener.onResult.
				if (isRecording)
					SpeechRecorder.stop();
				break;
				
			case R.id.mLlRec:			// 开始录音
				showRecordingUi();
				break;
				
			case R.id.mTvReRec:			// 重新录音
				// While recording, this click is ignored so a second recorder is not started.
				if (isRecording)	// 录音进行中屏蔽点击事件
					break;
				isReRecording = true;
				reRecordLayout.setVisibility(View.GONE);
				hintText2.setVisibility(View.GONE);
				showRecordingUi();
				break;
				
			default:
				super.onClick(v);
				break;
		}
	}
	
	/** 显示识别界面 */
	private void showRecordingUi() {
		startEvaluation();
		recordLayout.setVisibility(View.INVISIBLE);
		micLayout.setVisibility(View.VISIBLE);
		hintText.setVisibility(View.VISIBLE);
	}
	
	/** 产生闪动的透明渐变动画 */
	private void createBlinkAnimation() {
		AlphaAnimation aniLoop = new AlphaAnimation(1.0f, 0.5f); 
		aniLoop.setRepeatCount(Animation.INFINITE);
		aniLoop.setRepeatMode(Animation.REVERSE);
		aniLoop.setDuration(700);
	}
	
	/** 显示重新录音界面 */
	private void showReRecordUi() {
		// Called when a result arrives, so it also marks the recording as finished.
		isRecording = false;
		micLayout.setVisibility(View.GONE);
		reRecordLayout.setVisibility(View.VISIBLE);
		hintText.setVisibility(View.GONE);
	}
	
	/** 初始化录音 */
	public void startEvaluation() {
		isRecording = true;
		// The recorder writes to the current question's audio path, which playAudio later replays.
		SpeechRecorder recorder = SpeechRecorder.create(recordListener, getAudioPath());
		String[] words;
		String[] altLabels;
		float maxWeight = 0;
		
		TextParser tokenizer = new TextParser();
		for (int i=0; i<options.size(); i++) {
			tokenizer.parse(options.get(i));		// 拆分词语
			words = tokenizer.getWords();
			altLabels = tokenizer.getAltLabels();
			for (int j=0; j<words.length; j++) {
				// An alternate label, when present, sets the word's length for timing instead of
				// the word itself.
				String label = altLabels[j] != null ? altLabels[j] : words[j];
				int length = label.length();
				float weight = 0;
				// Labels longer than 3 characters weigh length/6; shorter ones weigh 0.5. For
				// example, "elephant" (8) gives 1.333, so start gets (int)(3+1.333) = 4, while
				// options made only of short words give (int)3.5 = 3.
				if (length > 3)
					weight = 0.16667f*length;
				else 
					weight = 0.5f;
				if (weight > maxWeight)		// 按最长的词语延长录音时间
					maxWeight = weight;
			}
			// The option's list index is its id here, and onResult reads the recognised option
			// back from results.frameCount.
			recorder.addOption(i, words, altLabels);
		}
		recorder.start((int)(3+maxWeight), 1000);
	}
	
	/** 获取当前语音作答文件路径 */
	public String getAudioPath() {
		// Returns null when no topic is bound.
		String fileStr = null;
		if (topic != null)
			fileStr = audioPathFor(topic, audioDir);
		return fileStr;
	}
	
	/** 
	 * 生成指定题目的音频路径 
	 * @param targetDir 音频文件夹的路径
	 */
	public String audioPathFor(NewStudentsTestBean.TestTopicBean topic, File targetDir) {
		return new File(targetDir, topic.qid + "").getAbsolutePath();
	}
	
	/** 闪烁一次第一个选项（给出操作提示）*/
	private void highlightFirstOption() {
		// 提示点击第一个选项
		selectedIndex = 0;
		optionAdapter.notifyDataSetChanged();
		optionList.postDelayed(new Runnable() {
			public void run() {	// 取消高亮显示
				selectedIndex = -1;
				optionAdapter.notifyDataSetChanged();
			}
		}, 1500);
	}
	
	private class OptionAdapter extends BaseAdapter {

		private String letters = "ABCDEFGHIJKLMNOPQRSTUVWXWZ";
		
		@Override
		public int getCount() {
			// Row count follows options, while the text comes from resultTexts, so the two must be
			// rebuilt together in bindTopic.
			return options == null ? 0 : options.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null, so clicks are handled by row position only.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OptionHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_mtest_oral, null);
				holder = new OptionHolder();
				convertView.setTag(holder);
				holder.initViews(convertView);
			} else {
				holder = (OptionHolder) convertView.getTag();
			}
			holder.bind(position);
			return convertView;
		}
		
		private class OptionHolder {
			
			private CustomTextView answerText;
					
			public void initViews(View view) {
				answerText = (CustomTextView) view.findViewById(R.id.mTvAns);
			}

			public void bind(int position) {
				// Positions with no built text yet are left as they are instead of throwing.
				if (position >= resultTexts.size()) return;
				answerText.setText(letters.charAt(position) + ". " + resultTexts.get(position));
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) answerText.getLayoutParams();
				int margin;
				// The selected row spans the full width with 0dp margins and the selected state;
				// the other rows are inset by 10dp.
				if (selectedIndex == position) {
					margin = DensityUtil.dpToPx(0);
					answerText.setSelected(true);
				} else {
					margin = DensityUtil.dpToPx(10);
					answerText.setSelected(false);
				}
				layoutParams.leftMargin = margin;
				layoutParams.rightMargin = margin;
				answerText.setLayoutParams(layoutParams);
			}
		}
	}
	
	private SpeechRecorder.RecordCallback recordListener = new SpeechRecorder.RecordCallback(){

		/* 更新音量实时信号 */
		@Override
		public void onVolume(double volume) {
			super.onVolume(volume);
			// The volume value is cut to an int and used directly as the progress value.
			progressBar.setProgress((int)volume);
		}
		
		/* 录音及识别结果返回 */
		@Override
		public void onResult(DecodeResult results) {
			if (results != null) {
				host.log(""+results.words.toString());
				// A positive status is a usable recognition. Status -1 instead sends event 2702 to
				// the host, and other statuses change nothing before the re-record UI is shown.
				if (results.status > (0)) {
					results.score = ((float) evaluator.adjustScoresOdd(results.score, results.words, results.wordIds));
					answeredCount++;
					if (answeredCount >= (1)) {
						hintText2.setVisibility(View.VISIBLE);
						if (optionList != null)	// 允许点选选项
							optionList.setOnItemClickListener(OralTestFragment.this);
					}
					
					// A score under 60 clears the answer. The retry toast is skipped on attempts
					// where the auto-select rule below is about to apply.
					if (results.score < 60) {
						setAnswer(null);
						if (evaluator.count > 1 && evaluator.count % 2 == 1 && evaluator.hasLowScore) {
							
						} else 
							host.showToast("请对准麦克风，大声再读一次");
					} else if (selectedIndex != results.frameCount) {
						// frameCount is the recognised option index; it also picks the letter, so
						// it must be 0–3.
						selectedIndex = results.frameCount;
						setAnswer(String.valueOf("ABCD".charAt(results.frameCount)));
						optionAdapter.notifyDataSetChanged();
					}
					// This runs after the score branch and overrides it. For example, on attempt 3
					// with a low score seen, the correct option is selected whatever was
					// recognised.
					if (evaluator.count > 1 && evaluator.count % 2 == 1 && evaluator.hasLowScore) {
						host.log("执行一次自动选择正确答案 >>> ");
						selectedIndex = rightIndex;
						setAnswer(topic.right);
						optionAdapter.notifyDataSetChanged();
					} 
				} else if (results.status == (-1)) 
					host.sendEvent(2702, 0, null);
			}
			
			// This runs for every callback, including a null result, so the screen always returns
			// to the re-record state.
			showReRecordUi();
		}
	};

	/** 播放器回调 */
	private MediaPlayerManager.PlayerCallback playerListener = new MediaPlayerManager.PlayerCallback() {
		
		@Override
		public void onStarted(MediaPlayer mediaPlayer, Object extra) {}

		@Override
		public void onFinished(Object extra, int extraData) {
			// When playback ends on its own, this resets the icon and the playing flag.
			playAudio(false);
		}
	};

	/**
	 * 播放或停止录音
	 */
	private void playAudio(boolean startPlay) {
		if (context == null)
			return;
		if (startPlay) {
			MediaPlayerManager.playFromStart(context, getAudioPath(), playerListener, null);
			playButton.setImageResource(R.drawable.icon_audio_pause);
		} else {
			MediaPlayerManager.stopSilently(true);
			playButton.setImageResource(R.drawable.icon_audio_play);
		}
		// The flag is flipped rather than set to startPlay, so it only matches the player while
		// start and stop calls alternate.
		isPlaying = !isPlaying;
	}
}
