/*
 * Shows a class task's preview words as a swipeable pager, one page per word, where each page
 * plays the word's sound, records the learner reading it for a score, and plays that recording
 * back. loadData turns the task JSON from the arguments into one WordItem per word, built up
 * front, and the adapter only binds and attaches their views. Changing page stops the media of the
 * page being left and auto-plays the new word. Starting a recording and the playback after a score
 * both go through delayed EVENT_RECORD messages, checked against recordMsgItem and
 * playbackMsgItem. Scores are kept in preferences, and leaving before the word part is marked
 * complete shows an exit dialog.
 */
package com.telnevia.b2s.classtask2;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.classbean.CLassTaskResultBean;
import com.telnevia.b2s.bean.classbean.ClassTaskBean;
import com.telnevia.b2s.bean.classbean.ClassTaskComplete;
import com.telnevia.b2s.classtask.WordSentenceAdapter;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.KeyWordTextView;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.telnevia.b2s.view.ProgressTimer;
import com.telnevia.b2s.view.RoundProgressBar;
import com.telnevia.b2s.view.ViewPagerEx;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.SpeechRecorder;
import app.frame.ViewHelper;
import org.telrofen.TextParser;
import z.store.ConfigStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ClassTaskWordFragment extends BaseTitleFragment implements ViewPager.OnPageChangeListener, ListConstants {

	public static final int EVENT_LOAD = 15600;
	public static final int EVENT_RECORD = 15601;
	public static final int EVENT_EXIT = 15602;

	/**
	 * Preference group holding each word's result JSON, keyed by courseId + "_" + wordId.
	 */
	public static final String WORD_CACHE_KEY = "classtask_word";
	/**
	 * Used as the Logger2 event category for clicks in this fragment.
	 */
	protected static String title = "预习题";

	private ViewPagerEx viewPager;
	private ImageView leftArrow, rightArrow;
	private CustomTextView pageText;
	private WordPagerAdapter adapter;
	private boolean paused;
	private int currentPage;
	/**
	 * 滑动items
	 */
	private ArrayList<WordItem> items = new ArrayList<WordItem>();
	/**
	 * The page that posted the pending EVENT_RECORD message; onMessage drops the message if
	 * another page is current when it arrives (arg1 0 for recordMsgItem, arg1 1 for
	 * playbackMsgItem).
	 */
	private WordItem recordMsgItem;
	private WordItem playbackMsgItem;
	private ClassTaskBean task;
	public ArrayList<ClassTaskBean.PrepWords> prepWords;
	private boolean firstShow = true;
	private ClassTaskBean.PrepWords currentWord;
	protected DisplayImageOptions imageLoader;
	private ClassTaskComplete complete;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views and data are built only once, so a recreated view reuses the same root without
		// reloading the task.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_classtask_word, null);
			setTitles(null, "单词", null);
			initViews();
			loadData();
		}
		return rootView;
	}

	private void initViews() {
		viewPager = (ViewPagerEx) findView(R.id.mVp);
		leftArrow = (ImageView) findView(R.id.mIvLeft);
		rightArrow = (ImageView) findView(R.id.mIvRight);
		pageText = (CustomTextView) findView(R.id.mTvPage);
		// 第一页不显示左箭头
		leftArrow.setVisibility(View.INVISIBLE);
		leftArrow.setOnClickListener(this);
		rightArrow.setOnClickListener(this);
	}

	private void loadData() {
		Bundle data = getArguments();
		if (data != null) {
			task = JsonWrapper.fromJson(data.getString("data"), ClassTaskBean.class);
		}
		// A missing task or an empty word list closes the fragment and leaves items empty;
		// stopCurrent's size check relies on that.
		if (task == null) {
			close(false);
			return;
		}
		prepWords = task.prepWords;
		if (prepWords == null || prepWords.size() == 0) {
			close(false);
			return;
		}
		// Each WordItem inflates its views in its constructor and reads task.courseId, so task
		// must be set before this loop.
		for (int i = 0; i < prepWords.size(); i++) {
			WordItem item = new WordItem();
			items.add(item);
		}
		currentWord = prepWords.get(0);
		// Ten dp of padding on every side for the word pictures; bind passes these options to
		// picImage.init.
		int pad = screen.dpToPx(10.0F);
		imageLoader = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_classtask_default, pad, pad, pad, pad);
		adapter = new WordPagerAdapter();
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(this);
		// onPageSelected is not fired for the initial page 0, so the last-page check and the page
		// label are run here directly; for a one-word task page 0 is already the last page.
		adapter.refresh();
		checkLastPageComplete(0);
		pageText.setText("1/" + prepWords.size());
	}

	/**
	 * EVENT_RECORD: arg1为0时切换录音，为1时回放录音
	 *
	 * @param what
	 * @param arg1
	 * @param obj
	 */
	@Override
	public void onMessage(int what, int arg1, Object obj) {
		switch (what) {
			case EVENT_RECORD:
				// Dropped when the page that posted it is no longer the current page.
				WordItem item = items.get(currentPage);
				if (item != (arg1 == 0 ? recordMsgItem : playbackMsgItem)) {
					return;
				}
				if (arg1 == 0) {
					// arg1 0 toggles: normally it starts recording, but if the page is already
					// recording it stops with fast false.
					item.setRecording(!item.recording, false);
				} else if (arg1 == 1) {
					// The layer is refreshed first because a new recording file now exists, then
					// the recording is played back.
					item.updateLayer();
					item.setBackPlaying(true, false);
				}
				break;
			default:
				super.onMessage(what, arg1, obj);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Title-bar back button: it asks before leaving only while the word part is
			// incomplete.
			case R.id.left:
				if (!isTaskComplete()) {
					showExitDialog();
				} else {
					close(true);
				}
				break;
			case R.id.mIvLeft:
				setPage(currentPage - 1);
				break;
			case R.id.mIvRight:
				setPage(currentPage + 1);
				break;
			// The dialog's OK button closes the fragment; Cancel only dismisses the dialog and
			// stays on the page.
			case R.id.mBtnOk:
				Logger2.onEvent(title, "努力完成");
				close(true);
				break;
			case R.id.mBtnCancel:
				Logger2.onEvent(title, "确定离开");
				dismissDialog(EVENT_EXIT);
				break;
			default:
				super.onClick(v);
				break;
		}
	}

	protected void showExitDialog() {
		if (rootView == null) {
			return;
		}
		View view = View.inflate(rootView.getContext(), R.layout.dialog_classtask_exit, null);
		showDialog(EVENT_EXIT, view, false, R.style.NormalDialog);
	}

	/**
	 * 检查最后一页完成情况，
	 *
	 * @param currentPage
	 */
	private void checkLastPageComplete(int currentPage) {
		boolean isTaskComplete = isTaskComplete();
		// Fires only on the last page while incomplete; with five words that is position 4.
		if (!isTaskComplete && currentPage == prepWords.size() - 1) {
			sendEvent(15603, 2, null);
		}
	}

	/**
	 * 任务是否完成
	 *
	 * @return
	 */
	private boolean isTaskComplete() {
		// Read fresh from preferences on every call and cached in complete, so completion saved
		// elsewhere is seen on the next back press.
		complete = JsonWrapper.fromJson(ConfigStore.PrefsStore.getString("class_task_complete",
				"class_task_complete" + task.classTaskCourseId), ClassTaskComplete.class);
		return complete != null && complete.isWordComplete;
	}

	@Override
	public boolean onBackPressed() {
		if (!isTaskComplete()) {
			showExitDialog();
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Runs before currentPage is updated, so it stops the page being left, not the new one.
		stopCurrent();
		pageText.setText((position + 1) + "/" + prepWords.size());
		currentPage = position;
		currentWord = prepWords.get(position);
		checkLastPageComplete(position);
		// Left arrow hidden on the first page, right arrow on the last; middle pages show both.
		if (position == 0) {
			leftArrow.setVisibility(View.INVISIBLE);
		}
		if (position == items.size() - 1) {
			rightArrow.setVisibility(View.INVISIBLE);
		}
		if (position != 0 && position != items.size() - 1) {
			leftArrow.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.VISIBLE);
		}
		if (items != null) {
			WordItem item = items.get(position);
			if (item != null) {
				// The new page's playing flag is normally false here, so togglePlay starts its
				// word sound automatically.
				item.togglePlay();
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private void setPage(int currentPage) {
		// Out-of-range pages are ignored, so arrow taps past either end do nothing.
		if (currentPage < 0 || currentPage >= items.size()) {
			return;
		}
		viewPager.setCurrentItem(currentPage);
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		sendEvent(19001, 0, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// bind reads paused, so pages the pager binds while paused stay silent.
		paused = true;
		stopCurrent();
	}

	public void stopCurrent() {
		// 没有数据时列表为空
		if (currentPage >= items.size()) {
			return;
		}
		WordItem item = items.get(currentPage);
		if (item != null) {
			// fast true cancels the recorder instead of stopping it and clears the progress timer
			// instead of resetting it.
			item.setRecording(false, true);
			item.setBackPlaying(false, true);
			item.setWordPlaying(false, true);
		}
	}

	private class WordPagerAdapter extends PagerAdapter {

		public void refresh() {
			notifyDataSetChanged();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// WordItems outlive their views being removed, so a page coming back is rebound from
			// prepWords and keeps its media state.
			WordItem item = items.get(position);
			item.bind(position);
			container.addView(item.itemView);
			return item.itemView;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the item view itself, so identity is the match.
			return arg0 == arg1;
		}

	}

	/**
	 * Holds the views and the play, record and back-play state of one word page; the three actions
	 * exclude each other, since each start stops the other two.
	 */
	public class WordItem implements View.OnClickListener {

		private ClassTaskBean.PrepWords word;
		public View itemView;
		public ListView listView;
		public WordSentenceAdapter sentenceAdapter;

		private KeyWordTextView englishText;
		private CustomTextView pronunciationText;
		private CustomTextView meaningText;
		protected ImageView scoreIcon;
		protected RecycleImageView picImage;
		protected ImageView playBtn, recBtn, bkPlayBtn;
		protected RecycleImageView photoImage;
		protected RelativeLayout recLayout, bkPlayLayout;
		protected TextView recordText;
		protected RoundProgressBar playProgress, recProgress, bkPlayProgress;
		/**
		 * One timer drives whichever progress bar is active, word or back play.
		 */
		protected ProgressTimer progressCtrl = new ProgressTimer();

		private View layer;
		private String wordText;
		private File tmpFile;
		/**
		 * Parallel arrays from TextParser; at index i the form, when not null, is used instead of
		 * the part.
		 */
		private String[] wordParts;
		private String[] wordForms;

		public WordItem() {
			itemView = View.inflate(getContext(), R.layout.item_classtask_word, null);
			listView = (ListView) itemView.findViewById(R.id.mLvWord);
			sentenceAdapter = new WordSentenceAdapter(ClassTaskWordFragment.this, task.courseId);
			View head = View.inflate(getContext(), R.layout.item_classtask_word_head, null);
			englishText = (KeyWordTextView) head.findViewById(R.id.mTvWordEn);
			pronunciationText = (CustomTextView) head.findViewById(R.id.mTvWordPronunciation);
			meaningText = (CustomTextView) head.findViewById(R.id.mTvWordCn);
			scoreIcon = (ImageView) head.findViewById(R.id.mIvScore);
			picImage = (RecycleImageView) head.findViewById(R.id.mIvPic);
			playBtn = (ImageView) head.findViewById(R.id.mIvPlay);
			recBtn = (ImageView) head.findViewById(R.id.mIvRec);
			bkPlayBtn = (ImageView) head.findViewById(R.id.mIvBkPlay);
			photoImage = (RecycleImageView) head.findViewById(R.id.mIvPhoto);
			recLayout = (RelativeLayout) head.findViewById(R.id.mRlRec);
			bkPlayLayout = (RelativeLayout) head.findViewById(R.id.mRlBkPlay);
			recordText = (TextView) head.findViewById(R.id.mTvRecord);
			playProgress = (RoundProgressBar) head.findViewById(R.id.mPbPlay);
			recProgress = (RoundProgressBar) head.findViewById(R.id.mPbRec);
			bkPlayProgress = (RoundProgressBar) head.findViewById(R.id.mPbBkPlay);
			layer = head.findViewById(R.id.mVLayer);
			// The header is added before setAdapter, which older ListView versions require.
			listView.addHeaderView(head);
			listView.setAdapter(sentenceAdapter);
			// 监听单词播放/录音
			ViewHelper.ViewUtil.setClickListener(head, R.id.mRlPLay, this);
			ViewHelper.ViewUtil.setClickListener(head, R.id.mRlRec, this);
			ViewHelper.ViewUtil.setClickListener(head, R.id.mRlBkPlay, this);
			// Three ARGB colors handed to KeyWordTextView for drawing scored words.
			englishText.setScoreColors(0xFF25B525, 0xFF333333, 0xFFFF5E5E);
		}

		public void bind(int position) {
			word = prepWords.get(position);
			if (word == null) {
				return;
			}
			// splitWord must run before setText because it builds wordText.
			updateLayer();
			splitWord();
			sentenceAdapter.setPrepWords(word);
			englishText.setText(wordText);
			meaningText.setText(word.wordMean);
			pronunciationText.setText(word.phonetic);
			if (TextUtils.isEmpty(word.img)) {
				picImage.setVisibility(View.GONE);
			} else {
				picImage.setVisibility(View.VISIBLE);
				picImage.init(word.img, imageLoader);
			}
			// loadScore restores a cached score, which updateScoreIcon then shows; with nothing
			// cached score stays -1 and the icon is left alone.
			loadScore();
			updateScoreIcon();
			if (paused) {
				setRecording(false, true);
				setBackPlaying(false, true);
				setWordPlaying(false, true);
			}
			sentenceAdapter.setAutoPlay(paused);
			// The first bind of the current page auto-plays once; firstShow is cleared so later
			// rebinds stay quiet.
			if (firstShow && currentPage == position) {
				firstShow = false;
				togglePlay();
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.mRlPLay:
					Logger2.onEvent(title,"播放");
					togglePlay();
					break;
				case R.id.mRlBkPlay:
					bkPlayRequested = true;
					toggleBackPlay();
					break;
				case R.id.mRlRec:
					// When checkFragmentPermissions returns true for these two request codes, the
					// tap is ignored.
					if (PermissionUtil.checkFragmentPermissions(ClassTaskWordFragment.this,
							new int[] {18910, 18935})) {
						return;
					}
					// Word sound and back play are stopped before recording so they cannot overlap
					// it.
					setWordPlaying(false, true);
					setBackPlaying(false, true);
					if (!recording) {
						// Recording begins 300 ms later through EVENT_RECORD with arg1 0, which
						// toggles recording on this page if it is still current.
						recordMsgItem = WordItem.this;
						sendMessage(EVENT_RECORD, 0, 0, 300);
					} else {
						setRecording(false, false);
					}
					break;
			}
		}

		public void togglePlay() {
			setRecording(false, true);
			setBackPlaying(false, true);
			setWordPlaying(!playing, true);
		}

		protected void toggleBackPlay() {
			setWordPlaying(false, true);
			setRecording(false, true);
			setBackPlaying(!bkPlaying, true);
		}

		protected void setWordPlaying(boolean start, boolean fast) {
			if (ClassTaskWordFragment.this.rootView == null) {
				return;
			}
			// updatePlayIcon compares against the old playing value, so it must run before playing
			// changes.
			updatePlayIcon(start);
			if (start) {
				// Without a network only a toast is shown; playback is still attempted.
				if (!NetUtil.checkNet(getActivity())) {
					showToast("请检查网络");
				}
				playing = true;
				wordPlayer = MediaPlayerManager.playFromStart(ClassTaskWordFragment.this.rootView.getContext(),
						word.wordSound, wordSoundListener, null);
			} else {
				wordPlayer = null;
				// fast clears the shared progress timer; the normal path resets it.
				if (fast) {
					progressCtrl.clear();
				} else {
					progressCtrl.reset();
				}
				// Stops through the shared MediaPlayerManager, so this also affects a back play
				// the manager is running.
				MediaPlayerManager.stopSilently(true);
				playing = false;
			}
		}

		protected void setRecording(boolean start, boolean fast) {
			updateRecordIcon(start);
			// The icon is updated even when the state is unchanged; the early return prevents
			// starting or stopping the recorder twice.
			if (start == recording) {
				return;
			}
			if (start) {
				ClassTaskWordFragment.this.setTitleText("开始录音  " + recording);
				startRecord();
				recording = true;
			} else {
				ClassTaskWordFragment.this.setTitleText("结束录音  " + recording);
				// The fast path cancels; a user tap or an arg1 0 message while recording stops
				// normally.
				if (fast) {
					SpeechRecorder.cancel();
				} else {
					SpeechRecorder.stop();
				}
				recording = false;
			}
		}

		/**
		 * -1 means no score yet; updateScoreIcon and playResultSound both skip it.
		 */
		private double score = -1;
		protected boolean bkPlayRequested = false;
		protected MediaPlayer wordPlayer;
		private File audioFile;
		// 背播
		protected MediaPlayer recordPlayer;
		// 是否请求播放
		protected boolean playing = false, recording = false;
		protected boolean bkPlaying = false;


		private void startRecord() {
			if (word == null || TextUtils.isEmpty(word.word)) {
				ClassTaskWordFragment.this.setTitleText("record sentence >> " + (word == null ? null : word.word));
				return;
			}
			new TextParser();
			float proposedDuration = 0;
			// Builds the parts here if bind has not run splitWord yet.
			if (wordParts == null || wordForms == null) {
				splitWord();
			}
			// Parts longer than 3 characters add about 1/6 per character, shorter ones 0.5. For
			// parts "apple" and "pie": 5 × 0.16667 ≈ 0.83, plus 0.5, gives 1.33; adding 3 makes
			// 4.33, truncated to 4.
			int num = wordParts.length;
			for (int i = 0; i < num; i++) {
				String w = wordForms[i] != null ? wordForms[i] : wordParts[i];
				int l = w.length();
				if (l > 3) {
					proposedDuration += 0.16667f * l;
				} else {
					proposedDuration += 0.5f;
				}
			}
			prepareAudioFile();
			SpeechRecorder.start(wordParts, wordForms, recordListener, audioFile.getAbsolutePath(),
					(int) (proposedDuration + 3.0F), 100);
		}


		public void prepareAudioFile() {
			// Built once per item and reused, since the item's word never changes.
			if (audioFile != null) {
				return;
			}
			String fn = task.courseId + "_word_" + word.wordId + ".aac";
			audioFile = new File(StoragePaths.getAiCourseFilePath(task.courseId), fn);
		}

		protected void updateLayer() {
			prepareAudioFile();
			File file = audioFile;
			if (file == null) {
				return;
			}
			// The layer over the back-play control is hidden only when a non-empty recording
			// exists.
			if (file.exists() && file.length() > 0L) {
				layer.setVisibility(View.GONE);
			} else {
				layer.setVisibility(View.VISIBLE);
			}
		}

		protected MediaPlayerManager.PlayerCallback bkPlayListener = new MediaPlayerManager.PlayerCallback() {

			@Override
			public void onStarted(MediaPlayer mediaPlayer, Object attachment) {
				// recordPlayer is null when back play was stopped before the player started, so
				// nothing is started then.
				if (recordPlayer != null) {
					playWithProgress(recordPlayer, bkPlayProgress);
				}
			}

			@Override
			public void onFinished(Object attachment, int errorCode) {
				setBackPlaying(false, false);
				if (bkPlayRequested) {
					bkPlayRequested = false;
				}
			}

		};

		protected void setBackPlaying(boolean play, boolean fast) {
			if (ClassTaskWordFragment.this.rootView == null) {
				return;
			}
			// updateBkPlayIcon also sets bkPlaying, so the assignments below only repeat that
			// value.
			updateBkPlayIcon(play);
			if (play) {
				// audioFile was already set by prepareAudioFile through bind's updateLayer.
				recordPlayer = MediaPlayerManager.playFromStart(ClassTaskWordFragment.this.rootView.getContext(),
						audioFile.getAbsolutePath(), bkPlayListener, null);
				bkPlaying = true;
			} else {
				recordPlayer = null;
				if (fast) {
					progressCtrl.clear();
				} else {
					progressCtrl.reset();
				}
				MediaPlayerManager.stopSilently(true);
				bkPlaying = false;
			}
		}

		protected SpeechRecorder.RecordCallback recordListener = new SpeechRecorder.RecordCallback() {

			@Override
			public void onVolume(double volume) {
				if (recording) {
					if (recProgress != null) {
						recProgress.setProgress((int) volume);
					}
				}
			}

			@Override
			public void onStateChanged(boolean scoring) {
			}

			@Override
			public void onResult(int errorCode, double score, String[] results, int[] flags) {
				ClassTaskWordFragment.this.setTitleText("总分数 >>> " + score + ",recordFail=" + errorCode);
				// Any error code except -1 counts as a result: the score is cached, shown,
				// sounded, and 1000 ms later played back through EVENT_RECORD with arg1 1.
				if (errorCode != -1) {
					WordItem.this.score = score;
					CLassTaskResultBean bean = new CLassTaskResultBean();
					bean.total = score;
					bean.scores = flags;
					ConfigStore.PrefsStore.putString(WORD_CACHE_KEY, task.courseId + "_" + word.wordId,
							JsonWrapper.toJsonString(bean));
					showScore(flags);
					updateScoreIcon();
					playResultSound();
					playbackMsgItem = WordItem.this;
					sendMessage(EVENT_RECORD, 1, 0, 1000);
				} else {
					ClassTaskWordFragment.this.sendEvent(2702, 0, null);
				}
				// Runs on both branches so the recording flag and icon are reset.
				setRecording(false, true);
			}

		};

		protected void updatePlayIcon(boolean play) {
			// Skips when the state is unchanged, so repeated stops don't repost the hide.
			if (playing == play) {
				return;
			}
			if (play) {
				playBtn.setImageResource(R.drawable.ic_classtask_pause);
			} else {
				playBtn.setImageResource(R.drawable.ic_classtask_play);
				hideProgressLater(playProgress);
			}
		}

		protected void updateBkPlayIcon(boolean play) {
			if (bkPlaying == play) {
				return;
			}
			if (play) {
				if (bkPlayBtn != null)
					bkPlayBtn.setImageResource(R.drawable.ic_classtask_pause);
				bkPlaying = true;
			} else {
				if (bkPlayBtn != null)
					bkPlayBtn.setImageResource(R.drawable.ic_classtask_backplay);
				hideProgressLater(bkPlayProgress);
				bkPlaying = false;
			}
		}

		protected void updateRecordIcon(boolean recording) {
			if (recording) {
				if (recordText != null)
					recordText.setVisibility(View.VISIBLE);
				if (recBtn != null)
					recBtn.setVisibility(View.GONE);
				if (recProgress != null)
					recProgress.setVisibility(View.VISIBLE);
			} else {
				if (recordText != null)
					recordText.setVisibility(View.INVISIBLE);
				if (recBtn != null)
					recBtn.setVisibility(View.VISIBLE);
				if (recProgress != null)
					recProgress.setVisibility(View.GONE);
			}
		}

		protected void playWithProgress(MediaPlayer player, ProgressBar progress) {
			if (progress == null) {
				return;
			}
			try {
				int duration = player.getDuration();
				// The progress timer starts with the player's duration just before playback
				// starts; failures are printed.
				progressCtrl.start(progress, duration);
				player.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void hideProgressLater(final ProgressBar progress) {
			if (progress == null) {
				return;
			}
			// Only a visible bar is hidden, 100 ms later.
			if (progress.getVisibility() == View.VISIBLE) {
				progress.postDelayed(new Runnable() {
					@Override
					public void run() {
						progress.setVisibility(View.INVISIBLE);
					}
				}, 100);
			}
		}

		protected MediaPlayerManager.PlayerCallback wordSoundListener = new MediaPlayerManager.PlayerCallback() {

			@Override
			public void onStarted(MediaPlayer mediaPlayer, Object attachment) {
				if (wordPlayer != null) {
					playWithProgress(wordPlayer, playProgress);
				}
			}

			@Override
			public void onFinished(Object attachment, int errorCode) {
				// A non-zero error code shows a retry toast; either way the word stops with a
				// normal reset.
				if (errorCode != 0) {
					showToast("播放错误，请检查网络后重新尝试");
				}
				setWordPlaying(false, false);
			}

		};

		/**
		 * 拆分单词
		 */
		private void splitWord() {
			TextParser parser = new TextParser();
			StringBuilder sb = new StringBuilder();
			parser.parse(word.word);
			wordParts = parser.getWords();
			wordForms = parser.getAltLabels();
			// Each part is followed by one space, so parts "a" and "b" give "a b ".
			for (int i = 0; i < wordParts.length; i++) {
				sb.append(wordParts[i]);
				sb.append(' ');
			}
			wordText = sb.toString();
		}

		public void showScore(int[] flags) {
			englishText.setTextData(wordParts, wordForms);
			englishText.setScore(flags);
			englishText.showKeywords(false);
		}

		/**
		 * 按分数更新分数图标
		 */
		protected void updateScoreIcon() {
			// Above 80 is perfect, above 55 great, otherwise good; a score of 80 therefore shows
			// great.
			if (score == -1) {
				return;
			}
			int iconResId;
			if (score > 80) {
				iconResId = R.drawable.ic_classtask_icon_perfect;
			} else if (score > 55) {
				iconResId = R.drawable.ic_classtask_icon_great;
			} else {
				iconResId = R.drawable.ic_classtask_icon_good;
			}
			scoreIcon.setImageResource(iconResId);
		}

		public void loadScore() {
			CLassTaskResultBean bean = JsonWrapper
					.fromJson(
							ConfigStore.PrefsStore.getString(WORD_CACHE_KEY, task.courseId + "_" + word.wordId),
							CLassTaskResultBean.class);
			// Only a cached result restores the score and the per-part flags.
			if (bean != null) {
				score = bean.total;
				showScore(bean.scores);
			}
		}

		private void playResultSound() {
			if (score == -1) {
				return;
			}
			int resource;
			// Above 84 picks perfect or excellent with equal chance; above 69 plays great;
			// anything lower plays good.
			if (score > 84) {
				boolean perfect = new Random().nextInt(2) == 0;
				resource = perfect ? R.raw.task_perfect : R.raw.task_excellent;
			} else if (score > 69) {
				resource = R.raw.task_great;
			} else if (score > 49) {
				resource = R.raw.task_good;
			} else {
				resource = R.raw.task_good;
			}
			MediaPlayerManager.playResource(getActivity(), resource);
		}
	}

}
