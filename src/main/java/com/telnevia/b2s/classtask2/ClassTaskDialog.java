/*
 * Shows a dialogue exercise as a list of lines, where each row can play the line's audio, record
 * the user reading it for a score, and play that recording back. The fragment reads the task JSON
 * from its arguments and splits each line's content with TextParser into per-line tokens,
 * alternate labels and a space-joined display text. An adapter then binds the rows through
 * DialogueItemHolder. selectedIndex is the shared state: only the selected row shows its buttons
 * and starts its audio when bound. In play-all mode, finishing one line's audio moves
 * selectedIndex forward and refreshes the list so the next row plays. Recorder scores are cached
 * in preferences per course and position and restored whenever a row is rebound.
 */
package com.telnevia.b2s.classtask2;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.classbean.CLassTaskResultBean;
import com.telnevia.b2s.bean.classbean.ClassTaskBean;
import com.telnevia.b2s.bean.classbean.ClassTaskComplete;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.view.KeyWordTextView;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.telnevia.b2s.view.ProgressTimer;
import com.telnevia.b2s.view.RoundProgressBar;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.telrofen.TextParser;

import z.store.ConfigStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.ViewHelper;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.SpeechRecorder;

public class ClassTaskDialog extends BaseTitleFragment implements ListConstants, ApiCodes {

	private ClassTaskBean task;
	private ClassTaskComplete completion;
	private ArrayList<ClassTaskBean.Dialogue> dialogues;
	private boolean isPlayingAll;
	private View contentView;
	private DisplayImageOptions avatarOptions;
	private DialogueAdapter adapter;
	/**
	 * Position of the expanded row. Every rebind of that row starts its audio, so changing it and
	 * calling notifyDataSetChanged is how playback moves between lines.
	 */
	private int selectedIndex = 0;
	private ImageView playAllButton;
	private ListView listView;
	/**
	 * Set in pauseItems and cleared in onResume; while true, bindItem stops recording and both
	 * players on every row it binds.
	 */
	private boolean isPaused;
	public static String LOG_TAG = "预习题";
	public static final String CACHE_KEY = "classtask_dialog";
	private TextParser textSplitter = new TextParser(); // 文本分析器
	private ArrayList<String> sentenceTexts = new ArrayList<String>();
	/**
	 * Indexed by dialogue position, then by word; altTokens has the same shape and holds the
	 * parser's alternate label for each word, or null.
	 */
	private String[][] tokens;
	private String[][] altTokens;
	public final static int REQ_SHOW_DIALOGUE = 6900;
	public final static int REQ_CLASSTASK_D = 6901;
	public final static int REQ_REFRESH_ITEM = 6902;
	public final static int REQ_EXIT_DIALOG = 6903;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept across calls, so parsing and adapter setup run only the first time the
		// view is created.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_classtask_talk, null);
			setTitles(null, "对话", null);
			initViews();
			setupContent();
		}
		return rootView;
	}

	private void initViews() {
		listView = (ListView) findView(R.id.mLvRecord);
		playAllButton = (ImageView) findView(R.id.mIvAllPlay);
	}

	private void setupContent() {
		Bundle args = getArguments();

		if (args != null) {
			String data = args.getString("data");
			task = JsonWrapper.fromJson(data, ClassTaskBean.class);
		}

		// Closes the screen when the "data" argument is missing or does not parse, and below also
		// when the task has no dialogue lines.
		if (task == null) {
			close(false);
			return;
		}

		dialogues = task.dialogue;
		if (dialogues == null || dialogues.size() == 0) {
			close(false);
			return;
		}

		registerEvent(5104);

		avatarOptions = ImageLoaderUtil.buildOptions(R.drawable.bg_nologin_person, R.drawable.bg_nologin_person,
				R.drawable.bg_nologin_person, 300);

		adapter = new DialogueAdapter();
		listView.setAdapter(adapter);

		// Tokens and display texts must exist before any row binds, because bindItem reads
		// sentenceTexts.get(pos).
		initSentences();
		buildSentenceTexts();
		adapter.notifyDataSetChanged();
	}

	private void initSentences() {
		// Also skips the work when selectedIndex is already past the end of the list.
		if (rootView == null || selectedIndex >= dialogues.size()) {
			return;
		}
		altTokens = new String[dialogues.size()][];
		tokens = new String[dialogues.size()][];
		for (int i = 0; i < dialogues.size(); i++) {
			// The shared textSplitter is reused for every line, so its word and label arrays are
			// read before the next parse call.
			textSplitter.parse(dialogues.get(i).content);

			String[] words = textSplitter.getWords();
			tokens[i] = words;
			String[] alts = textSplitter.getAltLabels();
			altTokens[i] = alts;
		}

	}

	private void buildSentenceTexts() {
		sentenceTexts.clear();
		TextParser parser = new TextParser();

		for (int i = 0; i < dialogues.size(); i++) {
			StringBuilder builder = new StringBuilder();
			parser.parse(dialogues.get(i).content);
			String[] words = parser.getWords();
			for (int w = 0; w < words.length; w++) {
				// Each word gets a trailing space, so the words "Hi" and "there" become the text
				// "Hi there ".
				builder.append(words[w]).append(' ');
			}
			sentenceTexts.add(builder.toString());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBtnOk:
			Logger2.onEvent(LOG_TAG, "努力完成");
			close(true);
			break;
		case R.id.mBtnCancel:
			Logger2.onEvent(LOG_TAG, "确定离开");
			dismissDialog(REQ_EXIT_DIALOG);
			break;
		// The title's left button leaves only when the talk part is complete; otherwise it shows
		// the exit dialog.
		case R.id.left:
			if (isComplete()) {
				close(true);
			} else {
				showExitDialog();
				return;
			}
			break;
		// Toggles play-all mode; pausing only clears the flag and icon, and the current line's
		// audio keeps running until it finishes.
		case R.id.mLlAllPlay:
			if (isPlayingAll) {
				pausePlayAll();
			} else {
				startPlayAll();
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}


	protected void showExitDialog() {
		if(rootView == null){
			return;
		}
		View customView = View.inflate(rootView.getContext(), R.layout.dialog_classtask_exit, null);
		showDialog(REQ_EXIT_DIALOG, customView, false, R.style.NormalDialog);
	}


	/**
	 * true代表任务完成
	 */
	private boolean isComplete() {
		// Completion is read from preferences under a key built from classTaskCourseId, and the
		// parsed object is also stored in the completion field.
		String cacheJson = ConfigStore.PrefsStore.getString("class_task_complete", "class_task_complete"
				+ task.classTaskCourseId);
		completion = JsonWrapper.fromJson(cacheJson, ClassTaskComplete.class);

		// True only when a cached record exists and its isTalkComplete flag is set.
		return !(completion == null || !completion.isTalkComplete);
	}

	@Override
	public boolean onBackPressed() {
		// Returning true consumes the back press so the exit dialog can ask first.
		if (!isComplete()) {
			showExitDialog();
			return true;
		}
		return super.onBackPressed();
	}

	private void startPlayAll() {
		isPlayingAll = true;
		playAllButton.setImageResource(R.drawable.ic_classtask_pause);
		// Rebinding the rows makes the selected row start its audio; playListener then chains to
		// the next lines.
		adapter.notifyDataSetChanged();
	}

	private void pausePlayAll() {
		playAllButton.setImageResource(R.drawable.ic_classtask_backplay);
		isPlayingAll = false;
	}

	public DialogueItemHolder getItemHolder(int pos) {
		// Turns an adapter position into a child index relative to the first visible row; rows
		// that are off screen give null.
		View view = listView.getChildAt(pos - listView.getFirstVisiblePosition());
		if (view != null) {
			return (DialogueItemHolder) view.getTag();
		}
		return null;
	}

	public class DialogueAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dialogues == null ? 0 : dialogues.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DialogueItemHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(parent.getContext(), R.layout.item_classtask_dialog, null);
				holder = new DialogueItemHolder();
				holder.bindViews(convertView);
				convertView.setTag(holder);
			} else {
				holder = (DialogueItemHolder) convertView.getTag();
			}
			holder.bindItem(position);
			return convertView;
		}
	}

	@Override
	public void onMessage(int reqType, int state, Object obj) {
		switch (reqType) {
		case REQ_REFRESH_ITEM:
			// Toggles playback on the selected row, but only while that row is on screen.
			DialogueItemHolder holder = getItemHolder(selectedIndex);
			if (holder != null) {
				holder.playItem();
			}
			break;
		default:
			break;
		}
	}


	private void selectItem(int position) {
		// Any manual selection ends play-all mode before the newly selected row rebinds and starts
		// its audio.
		pausePlayAll();
		selectedIndex = position;
		adapter.notifyDataSetChanged();
		listView.smoothScrollToPositionFromTop(selectedIndex, DensityUtil.dpToPx(60.0F), 300);
		// Selecting the last line sends event 15603 with state 4.
		if (dialogues != null && selectedIndex == dialogues.size() - 1) {
			sendEvent(15603, 4, null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
		sendEvent(19001, 0, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseItems();
	}

	/**
	 * Rebinds each visible row after setting isPaused, so bindItem's paused branch stops that
	 * row's recorder and players.
	 */
	public void pauseItems() {
		isPaused = true;
		final int count = listView.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = listView.getChildAt(i);
			DialogueItemHolder holder = (DialogueItemHolder) view.getTag();
			if (holder != null) {
				// Child index i maps to adapter position firstVisible + i.
				holder.bindItem(listView.getFirstVisiblePosition() + i); // 暂停
			}
		}
	}

	public class DialogueItemHolder implements View.OnClickListener {

		protected RelativeLayout playRow, recRow;
		protected ImageView playButton;
		protected ProgressTimer audioController = new ProgressTimer();
		private ClassTaskBean.Dialogue dialogue;
		protected RoundProgressBar playProgress;
		protected RoundProgressBar recProgress;
		protected MediaPlayer player;
		/**
		 * -1 means no score yet; showScoreIcon and playScoreSound both return early on it.
		 */
		protected double score = -1.0;
		protected boolean isPlaying = false; // 播放状态

		protected ImageView recButton; // 录音btn
		protected TextView recordText; // 正在录音
		protected boolean isRecording = false; // 正在录音中或分析中
		private int position;
		protected ImageView scoreIcon;
		private KeyWordTextView keyWordView;
		private View layer;
		protected RoundProgressBar bkPlayProgress;
		protected ImageView bkPlayButton;
		protected RelativeLayout bkPlayRow;
		protected RecycleImageView photoView;
		protected RecycleImageView avatarView;
		private TextView nameText;
		private View buttonRow;
		private View itemView;

		private void bindViews(View view) {
			itemView = view;
			nameText = (TextView) view.findViewById(R.id.mTvName);
			keyWordView = (KeyWordTextView) view.findViewById(R.id.mTvEn);
			scoreIcon = (ImageView) view.findViewById(R.id.mIvScore);
			buttonRow = view.findViewById(R.id.mRlBtn);
			playButton = (ImageView) view.findViewById(R.id.mIvPlay);
			recButton = (ImageView) view.findViewById(R.id.mIvRec);
			bkPlayButton = (ImageView) view.findViewById(R.id.mIvBkPlay);
			avatarView = (RecycleImageView) view.findViewById(R.id.mIvPhoto);
			recRow = (RelativeLayout) view.findViewById(R.id.mRlRec);
			bkPlayRow = (RelativeLayout) view.findViewById(R.id.mRlBkPlay);
			recordText = (TextView) view.findViewById(R.id.mTvRecord);
			playProgress = (RoundProgressBar) view.findViewById(R.id.mPbPlay);
			recProgress = (RoundProgressBar) view.findViewById(R.id.mPbRec);
			bkPlayProgress = (RoundProgressBar) view.findViewById(R.id.mPbBkPlay);
			layer = view.findViewById(R.id.mVLayer);
			// The three inner areas handle play, record and replay of the recording; a click
			// anywhere else on the row falls to the default branch of onClick.
			ViewHelper.ViewUtil.setClickListener(view, R.id.mRlPLay, this);
			ViewHelper.ViewUtil.setClickListener(view, R.id.mRlRec, this);
			ViewHelper.ViewUtil.setClickListener(view, R.id.mRlBkPlay, this);
			view.setOnClickListener(this);
			
			keyWordView.setScoreColors(0xff25b525, 0xff333333, 0xffff5e5e);
		}

		private void bindItem(int pos) {
			position = pos;
			dialogue = dialogues.get(pos);

			nameText.setText("·" + dialogue.name);
			// Speaker names alternate between two colours by odd or even position.
			nameText.setTextColor(pos % 2 == 1 ? 0xff00cf1a : 0xff59bbff);

			AppUtils.loadAvatar(avatarView, PrefKeys.UserSession.getCurrentUser().avatar, avatarOptions);

			// This key has the same form as the one recordListener writes, so a saved score
			// reappears after scrolling or reopening.
			String key = task.courseId + "_dialog_" + position;
			String cache = ConfigStore.PrefsStore.getString(CACHE_KEY, key);
			CLassTaskResultBean resultBean = JsonWrapper.fromJson(cache, CLassTaskResultBean.class);

			keyWordView.setText(sentenceTexts.get(pos));

			if (position == selectedIndex) {// 选中状态
				itemView.setBackgroundResource(R.drawable.bg_rectangle_gray16);
				refreshRecordLayer();

				// Stops any playback first so the playItem toggle below always starts the line's
				// audio again from the beginning.
				if (isPlaying) {
					setPlaying(false, false);
				}
				if (isPlayingAll) {
					buttonRow.setVisibility(View.GONE);
				} else {
					buttonRow.setVisibility(View.VISIBLE);
				}
				playItem();
			} else {
				buttonRow.setVisibility(View.GONE);
				itemView.setBackgroundResource(R.drawable.bg_rectangle_gray17);
			}

			if (resultBean == null) {
				scoreIcon.setVisibility(View.INVISIBLE);
			} else {
				score = resultBean.total;
				showScore(resultBean.scores);
				showScoreIcon();
			}

			// Runs after the selected-row branch, so on pause it immediately stops the audio that
			// playItem just started.
			if (ClassTaskDialog.this.isPaused) {
				setRecording(false, true);
				setBkPlaying(false, true);
				setPlaying(false, true);
			}
		}

		private void clearPhoto() {
			ViewHelper.ViewUtil.attachView(contentView, null, null);
		}

		public void showScore(int[] scores) {
			if(scores == null){
				return;
			}
			// Word scores are matched to tokens[position] and altTokens[position], so the tokens
			// must already be built for this row.
			keyWordView.setTextData(tokens[position], altTokens[position]);
			keyWordView.setScore(scores);
			keyWordView.buildKeywords(false, false);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mRlBkPlay:
				pausePlayAll();
				// Marks the coming finish of the recording playback as user-requested before
				// replayItem toggles it.
				bkPlayStopRequested = true;
				replayItem();
				break;
			case R.id.mRlPLay:
				Logger2.onEvent(LOG_TAG, "播放");
				pausePlayAll();
				playItem();
				break;
			case R.id.mRlRec:
				// Recording is toggled only when checkFragmentPermissions returns false for these
				// two codes; both other players are stopped first.
				if (!PermissionUtil.checkFragmentPermissions(ClassTaskDialog.this, new int[]{18910, 18935})) {
					pausePlayAll();
					setPlaying(false, true);
					setBkPlaying(false, true);
					if (!isRecording) {
						setRecording(!isRecording, false);
					} else {
						setRecording(false, false);
					}
				}
				break;
			default:// 展开
				// Ignores clicks on the row that is already selected and showing its buttons;
				// otherwise it stops all audio on this row and selects it.
				if (!(position == selectedIndex && buttonRow.getVisibility() == View.VISIBLE)) {
					Logger2.onEvent(LOG_TAG, "item展开");
					setPlaying(false, true);
					setBkPlaying(false, true);
					setRecording(false, false);
					selectItem(position);
				}
				break;
			}
		}

		protected void showScoreIcon() {
			if (score == -1) {
				return;
			}
			int resid;
			// Icon bands: above 80 is perfect, above 55 is great, and anything else is good; for
			// example, 80 gives great.
			if (score > 80) {
				resid = R.drawable.ic_classtask_icon_perfect;
			} else if (score > 55) {
				resid = R.drawable.ic_classtask_icon_great;
			} else {
				resid = R.drawable.ic_classtask_icon_good;
			}
			scoreIcon.setVisibility(View.VISIBLE);
			scoreIcon.setImageResource(resid);
		}

		public void playItem() {
			setRecording(false, true);
			setBkPlaying(false, true);
			// Toggles the line's audio after the recorder and the recording playback have been
			// stopped.
			setPlaying(!isPlaying, true);
		}

		protected void replayItem() {
			setPlaying(false, true);
			setRecording(false, true);
			setBkPlaying(!isBkPlaying, true);
		}

		/**
		 * 设置播放状态
		 * 
		 * @param forceClear
		 *            是否清理数据
		 */
		protected void setPlaying(boolean isStart, boolean forceClear) {
			if (itemView == null) {
				return;
			}
			log("mPos=" + position + " ,mSelectIdx=" + selectedIndex);
			// Must run before isPlaying is updated, because updatePlayIcon compares start with the
			// current isPlaying.
			updatePlayIcon(isStart);
			if (isStart) {
				// With no network only a toast is shown, and playback is still attempted.
				if (!NetUtil.checkNet(getActivity())) {
					showToast("请检查网络");
				}
				isPlaying = true;
				player = MediaPlayerManager.playFromStart(itemView.getContext(), dialogue.mp3Url, playListener, null);
			} else {
				player = null;
				// forceClear chooses audioController.clear() over reset().
				if (forceClear) {
					this.audioController.clear();
				} else {
					this.audioController.reset();
				}
				MediaPlayerManager.stopSilently(true);
				isPlaying = false;
			}
		}

		protected void setRecording(boolean isStart, boolean isForce) {
			updateRecordViews(isStart);
			// The views are updated even when the state does not change, but the recorder is
			// started or stopped only on a real transition.
			if (isStart == isRecording) {
				return;
			}
			if (isStart) {
				log("开始录音  " + isRecording);
				isRecording = true;
				startRecording();
			} else {
				log("结束录音  " + isRecording);
				// isForce chooses SpeechRecorder.cancel over SpeechRecorder.stop.
				if (isForce) {
					SpeechRecorder.cancel();
				} else {
					SpeechRecorder.stop();
				}
				isRecording = false;
			}
		}

		private void startRecording() {
			if (dialogue == null || TextUtils.isEmpty(dialogue.content)) {
				log("record sentence >> " + dialogue.content);
				return;
			}
			new TextParser();
			float recSeconds = 0;
			// Builds the tokens if they are not there yet so that the recorder gets this row's
			// word list.
			if (tokens == null || altTokens == null) {
				initSentences();
				buildSentenceTexts();
			}
			try {
				// Time limit per word, using the alternate label when one exists: over 3
				// characters adds length/6 seconds, otherwise 0.5 s. For example, "Hello", "I" and
				// "am" give 0.83+0.5+0.5, plus 3, which is 4.83 and becomes 4 seconds.
				for (int i = 0; i < tokens[position].length; i++) {
					String t = altTokens[position][i] == null ? tokens[position][i] : altTokens[position][i];
					int fix = 3;
					if (t.length() > fix) {
						recSeconds += 0.16667F * t.length();
					} else {
						recSeconds += 0.5f;
					}
				}
				prepareAudioFile();
				SpeechRecorder.start(tokens[position], altTokens[position], recordListener, audioFile.getAbsolutePath(), (int) (recSeconds + 3.0F), 100);
			} catch (Exception e) {
				e.printStackTrace();
				isRecording = false;
				updateRecordViews(false);
			}
		}

		public void prepareAudioFile() {
			// One file per course and line position, so a new recording replaces the previous one
			// for that row.
			String fileName = task.courseId + "_dialog_" + position + ".aac";
			audioFile = new File(StoragePaths.getClassTaskFile(task.courseId), fileName);
		}

		protected SpeechRecorder.RecordCallback recordListener = new SpeechRecorder.RecordCallback() {

			@Override
			public void onStateChanged(boolean isStop) {
			}

			@Override
			public void onVolume(double value) {
				if (isRecording && recProgress != null) {
					recProgress.setProgress((int) value);
				}
			}

			@Override
			public void onResult(int error, double total, String[] words, int[] score) {
				log("总分数 >>> " + total + ",recordFail=" + error);
				// error -1 sends event 2702 and caches nothing; any other value is treated as a
				// scored result.
				if (error == -1) {
					sendEvent(2702, 0, null);
				} else {
					DialogueItemHolder.this.score = total;
					CLassTaskResultBean resultBean = new CLassTaskResultBean();
					resultBean.total = total;
					resultBean.scores = score;

					String cacheValue = JsonWrapper.toJsonString(resultBean);
					// Written under the same key that bindItem reads, replacing any earlier score
					// for this line.
					ConfigStore.PrefsStore.putString(CACHE_KEY, task.courseId + "_dialog_" + position, cacheValue);

					showScore(score);
					showScoreIcon();
					playScoreSound();

				}
				// In both cases the recorder is reset and the overlay refreshed, and after one
				// second the recording file is played back.
				setRecording(false, true);
				refreshRecordLayer();
				if (itemView != null) {
					itemView.postDelayed(new Runnable() {
						@Override
						public void run() {
							setBkPlaying(true, false);
						}
					}, 1000);
				}
			}
		};

		protected void setBkPlaying(boolean isStart, boolean forceClear) {
			if (itemView == null) {
				return;
			}
			updateBkPlayIcon(isStart);
			if (isStart) {
				// Always plays the file chosen by the most recent prepareAudioFile call, which is
				// this row's recording.
				recPlayer = MediaPlayerManager.playFromStart(itemView.getContext(), audioFile.getAbsolutePath(), bkPlayListener, null);
				isBkPlaying = true;
			} else {
				if (forceClear) {
					this.audioController.clear();
				} else {
					this.audioController.reset();
				}
				MediaPlayerManager.stopSilently(true);
				isBkPlaying = false;
			}
		}

		protected void onPlayerPrepared(MediaPlayer mp, ProgressBar pb) {
			if (pb == null) {
				return;
			}
			try {
				// The progress timer is started with the clip's duration just before the player
				// starts, so both stay in step; a null bar means the player is never started.
				final int duaration = mp.getDuration();
				audioController.start(pb, duaration);
				mp.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void updatePlayIcon(boolean start) {
			// Changes the icon only on a real transition; stopping also hides the play progress
			// bar.
			if (isPlaying == start) {
				return;
			}
			if (start) {
				playButton.setImageResource(R.drawable.ic_classtask_pause);
			} else {
				playButton.setImageResource(R.drawable.ic_classtask_play);
				hideBar(playProgress);
			}
		}

		protected void updateBkPlayIcon(boolean start) {
			if (isBkPlaying == start) {
				return;
			}
			if (start) {
				if (bkPlayButton != null) {
					bkPlayButton.setImageResource(R.drawable.ic_classtask_pause);
				}
				// Unlike updatePlayIcon, this method itself updates isBkPlaying.
				isBkPlaying = true;
			} else {
				if (bkPlayButton != null) {
					bkPlayButton.setImageResource(R.drawable.ic_classtask_backplay);
				}
				hideBar(bkPlayProgress);
				isBkPlaying = false;
			}
		}

		protected void updateRecordViews(boolean start) {
			if (start) {
				if (recordText != null) {
					recordText.setVisibility(View.VISIBLE);
				}
				if (recButton != null) {
					recButton.setVisibility(View.GONE);
				}
				if (recProgress != null) {
					recProgress.setVisibility(View.VISIBLE);
				}
			} else {
				if (recordText != null) {
					recordText.setVisibility(View.INVISIBLE);
				}
				if (recButton != null) {
					recButton.setVisibility(View.VISIBLE);
				}
				if (recProgress != null) {
					recProgress.setVisibility(View.GONE);
				}
			}
		}

		protected void hideBar(final ProgressBar pb) {
			if (pb == null) {
				return;
			}
			if (pb.getVisibility() == View.VISIBLE) {
				// The bar is hidden after a 100 ms delay, and only when it is currently visible.
				pb.postDelayed(new Runnable() {
					@Override
					public void run() {
						pb.setVisibility(View.INVISIBLE);
				}
				}, 100);
			}
		}

		// 检查遮罩层
		protected void refreshRecordLayer() {
			prepareAudioFile();
			File file = audioFile;
			if (file == null) {
				return;
			}
			// The overlay is hidden once this row has a non-empty recording file and shown while
			// there is none.
			if (file.exists() && file.length() > 0) {
				layer.setVisibility(View.GONE);
			} else {
				layer.setVisibility(View.VISIBLE);
			}
		}

		protected MediaPlayer recPlayer;// 录音播放
		private File audioFile;
		protected boolean bkPlayStopRequested = false;
		protected boolean isBkPlaying = false;

		protected MediaPlayerManager.PlayerCallback bkPlayListener = new MediaPlayerManager.PlayerCallback() {
			@Override
			public void onStarted(MediaPlayer mp, Object data) {
				if (recPlayer != null) {
					onPlayerPrepared(recPlayer, bkPlayProgress);
				}
			}

			@Override
			public void onFinished(Object data, int err) {
				setBkPlaying(false, false);
				if (bkPlayStopRequested) {
					bkPlayStopRequested = false;
					return;
				}
			}
		};

		private void playScoreSound() {
			if (score == -1) {
				return;
			}
			int resid = R.raw.task_good;
			// Sound bands differ from the icon bands: above 84 picks perfect or excellent at
			// random, above 69 is great, and anything else is good. For example, 82 shows the
			// perfect icon but plays the great sound.
			if (score > 84) {
				resid = new Random().nextInt(2) == 0 ? R.raw.task_perfect : R.raw.task_excellent;
			} else if (score > 69) {
				resid = R.raw.task_great;
			}
			MediaPlayerManager.playResource(getActivity(), resid);
		}

		protected MediaPlayerManager.PlayerCallback playListener = new MediaPlayerManager.PlayerCallback() {

			@Override
			public void onStarted(MediaPlayer mp, Object data) {
				if (player != null) {
					onPlayerPrepared(player, playProgress);
				}
			}

			@Override
			public void onFinished(Object data, int err) {
				log("err=" + err);
				// A non-zero err shows a toast, but the stop and the play-all step below still
				// run.
				if (err != 0) {
					showToast("播放错误，请检查网络后重新尝试");
				}
				setPlaying(false, false);
				if (isPlayingAll) {
					// In play-all mode this advances to the next line, and the rebind makes that
					// row play; after the last line, play-all ends.
					if (dialogues != null && selectedIndex + 1 < dialogues.size()) {
						selectedIndex += 1;
						log("mSelectIdx=" + selectedIndex);
						adapter.notifyDataSetChanged();
						listView.smoothScrollToPositionFromTop(selectedIndex, ViewHelper.DensityUtil.dpToPx(60.0F), 300);
					} else {
						pausePlayAll();
					}
				}
			}
		};

	}

}
