/*
 * Runs a practice page that steps through word and sentence items from the shared SentenceManager
 * singleton. For each item it plays the reference audio, records the learner reading it, scores
 * the attempt and replays the recording with animated stars and a voice cue. Moving between items
 * slides the current layout out, changes the manager's index, redraws the content, then slides the
 * layout back in. When the slide-in ends, refreshPlayState starts the new item's audio. Playback,
 * recording and replay share MediaPlayerManager, one progressTimer and the isPlaying, isRecording
 * and isWordPlaying flags, which the set* methods keep in step with the icons. A help bubble walks
 * through steps 0 to 2 and stores its progress in preferences.
 */
package com.telnevia.b2s.task;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.task.SentenceBean;
import com.telnevia.b2s.bean.task.TaskBeans;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.home.store.SentenceDao;
import com.telnevia.b2s.home.store.TaskCache;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ScoreAdjuster;
import com.telnevia.b2s.view.HintPopupView;
import com.telnevia.b2s.view.KeyWordTextView;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.telnevia.b2s.view.ProgressTimer;
import com.telnevia.b2s.view.RoundProgressBar;
import com.gardenor.afast.view.RecycleImageView;

import z.cache.DiskCache;
import z.store.ConfigStore.PrefsStore;
import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.EventCenter;
import app.frame.SpeechRecorder;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * 句子练习页面：逐句播放原音、跟读评分、回放录音并显示星级
 */
public class SentenceExerciseFragment extends BaseTitleFragment implements ListConstants {
	protected static String logTag = "作业_练习";
	/**
	 * Message types posted through sendMessage; this class posts MSG_STAR_SHOW for each star
	 * animation and MSG_SHOW_RESULT after a recording is scored.
	 */
	public static final int MSG_PREPARE = 4200;
	public static final int MSG_STAR_SHOW = 4201;
	public static final int MSG_NEXT_STEP = 4202;
	public static final int MSG_RECORD_DONE = 4203;
	public static final int MSG_SHOW_RESULT = 4204;

	/**
	 * Delay in milliseconds before MSG_SHOW_RESULT is delivered after a scored recording.
	 */
	protected static final int DELAY_MS = 300;

	/**
	 * star1 to star3 show the rating for word items (bean.type 1) and star4 to star6 for sentence
	 * items (bean.type 2), always passed to setStarImages as small, big, small.
	 */
	protected ImageView star3;
	protected ImageView star4;
	protected ImageView star5;
	protected ImageView star6;
	protected RecycleImageView picView;
	protected RecycleImageView secondPicView;
	protected RelativeLayout playLayout;
	protected TextView cnText;
	protected TextView testButton;
	protected TextView hintText;

	protected KeyWordTextView sentenceText;
	protected KeyWordTextView wordText;

	protected String taskId;
	protected TaskBeans.TaskBean taskBean;

	// 显示图片参数
	protected DisplayImageOptions imageOptions;

	/**
	 * Item category; it stays 2 when TaskCache has no task for taskId. Value 2 gives the title
	 * "练习" and anything else gives "课前预习"; value 1 also relabels the test button "完成".
	 */
	protected int mode = 2;
	/**
	 * Rejects clicks that arrive too soon after the previous one; onClick checks it first.
	 */
	protected ClickThrottle clickGuard = new ClickThrottle();

	protected ImageView playButton;
	protected RoundProgressBar playProgress;
	protected RelativeLayout playBgLayout;
	protected MediaPlayer wordPlayer;
	/**
	 * isPlaying tracks reference audio, isRecording the recorder and isWordPlaying the replay of
	 * the learner's recording; the set* methods compare against these to skip duplicate
	 * transitions.
	 */
	protected boolean isPlaying = false;
	protected boolean isRecording = false;
	protected boolean isWordPlaying = false;
	protected LinearLayout wordLayout;
	protected LinearLayout sentenceLayout;
	protected ImageView star1;
	protected ImageView star2;
	protected boolean hasShownTestTip = false;
	protected RelativeLayout followLayout;
	protected RelativeLayout replayLayout;
	/**
	 * When true, the next end of a replay clears this flag and skips playResultFeedback once.
	 */
	protected boolean ignoreNextWordEnd = false;
	protected MediaPlayer sentencePlayer;
	protected ImageView myPlayButton;
	protected RoundProgressBar recordProgress;
	protected RoundProgressBar myPlayProgress;
	protected ImageView hintIcon;
	/**
	 * Shared singleton that holds the item list, the current index, audio paths and scoring;
	 * initData puts it in "exe" mode at index 0.
	 */
	protected SentenceManager sentenceManager;
	/**
	 * Both are written in recordCallback.onResult and read later by playResultFeedback when the
	 * replay finishes. recordStars drives the star animations and scoreLevel drives the voice cue
	 * and star images.
	 */
	protected int recordStars = 0;
	protected int scoreLevel = 0;

	/**
	 * Adjusts the raw recognizer score before stars are evaluated; see onResult.
	 */
	protected ScoreAdjuster scoreCalculator;
	protected ScaleAnimation pulseAnimation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views and data are set up only while rootView is null, so a view that already exists is
		// returned as is and playback is not restarted.
		if (rootView == null) {
			setPageName("作业-课前预习页面");
			initViews();
			initData();
			resetBackground();
		}
		return rootView;
	}

	protected void initViews() {
		Logger2.onEvent(logTag, "进入");
		playButton = (ImageView) findView(R.id.mIvPlay);
		star1 = (ImageView) findView(R.id.mIvStar1);
		star2 = (ImageView) findView(R.id.mIvStar2);
		star3 = (ImageView) findView(R.id.mIvStar3);
		star4 = (ImageView) findView(R.id.mIvStar4);
		star5 = (ImageView) findView(R.id.mIvStar5);
		star6 = (ImageView) findView(R.id.mIvStar6);

		picView = (RecycleImageView) findView(R.id.mIvPic);
		playBgLayout = (RelativeLayout) findView(R.id.mRlPlayBg);
		playLayout = (RelativeLayout) findView(R.id.mRlPLay);

		playProgress = (RoundProgressBar) findView(R.id.mPbPlay);
		testButton = (TextView) findView(R.id.mTvTest);

		wordText = (KeyWordTextView) findView(R.id.mTvEn);
		cnText = (TextView) findView(R.id.mTvCn);
		sentenceText = (KeyWordTextView) findView(R.id.mTvEnSenc);
		wordLayout = (LinearLayout) findView(R.id.mLlWord);
		sentenceLayout = (LinearLayout) findView(R.id.mLlSenc);
	}

	/**
	 * Setup order matters: arguments and task validity first, then the manager and its sentences,
	 * the recorder dictionary, then the score colors, and only then drawing the first item and
	 * starting its audio. Any failed check closes the page before listeners or players exist.
	 */
	protected void initData() {
		Bundle bd = this.getArguments();
		if (bd == null || rootView == null) {
			return;
		}
		this.taskId = bd.getString("");
		scoreCalculator = new ScoreAdjuster(this);
		scoreCalculator.setRange(80, 84);

		// An invalid task closes the page before the event is registered, so nothing is left
		// subscribed.
		if (SentenceManager.isInvalidTask(taskId)) {
			log("SentenceMgr.invalidAndRecoverFail(mTaskId) >>> Error");
			close(false);
			return;
		}

		registerEvent(5101);

		// 屏幕宽度
		slideDistance = screen.screenWidth;
		// The slide offset is 0.9 of the screen width, using integer halving: a width of 1081
		// becomes 540, then 540 * 1.8 = 972 pixels.
		slideDistance = (int) ((slideDistance / 2) * 1.8);

		int px20 = (int) (screen.metrics.density * 20);
		imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default, px20, px20, px20, px20);
		testButton.setSelected(false);

		// Starting at index 0 means the page always opens on the first item, whatever index the
		// singleton held before.
		sentenceManager = SentenceManager.getInstance();
		sentenceManager.setMode("exe");
		sentenceManager.setCurrentIndex(0);

		taskBean = TaskCache.getTask(taskId);
		if (taskBean != null) {
			mode = taskBean.category;
		}

		ArrayList<SentenceBean> sentenceBeans = sentenceManager.getSentences();
		if (sentenceManager.getSentences() == null) {
			log("sm.getSentences() == null");
			close(false);
			return;
		}
		for (SentenceBean bean : sentenceBeans) {
			log("SentenceBean >> " + bean.id);
		}
		// 保存地址赋值
		SpeechRecorder.getInstance().loadDictionary(StoragePaths.getTaskAnswersDicPath(taskId));
		// Colors for the keyword views: green marks full scores and red low ones, with -1 passed
		// for the middle color.
		int colorFull = rootView.getResources().getColor(R.color.green_81ff93);
		int colorRed = rootView.getResources().getColor(R.color.red_ff9595);
		wordText.reset();
		wordText.setScoreColors(colorFull, -1, colorRed);
		sentenceText.reset();
		sentenceText.setScoreColors(colorFull, -1, colorRed);
		// refreshSentence draws the first item, then refreshPlayState starts its reference audio,
		// since isPlaying is still false here.
		refreshSentence();
		refreshPlayState();

		if (mode == 2) {
			testButton.setText("去测试");
		}
	}

	@Override
	public void onClick(View v) {
		// A throttled click is dropped completely, including the super.onClick handling.
		if (clickGuard.isFastClick()) {
			return;
		}
		switch (v.getId()) {
		default:
			break;
		}
		super.onClick(v);
	}

	/**
	 * 显示对话框
	 */
	protected void showDialog(int id, int layoutId) {
		// Inflates the layout with the root view's context and delegates to the four-argument
		// showDialog with the NormalDialog style, not cancelable.
		if (rootView == null) {
			return;
		}
		log("显示Dialog >>> " + id);
		View dialogView = View.inflate(rootView.getContext(), layoutId, null);
		showDialog(id, dialogView, false, R.style.NormalDialog);
	}

	/**
	 * 去会员页
	 */
	public void openVipPage() {
		// Opens SecondAct with the payment URL and a "VIP特权" title; request code and extras are
		// passed as shown.
		log("需要打开新的页面到购买页面 >>> ");
		// 打开会员页面
		new PageHost.IntentBuilder(
				getContext(),
				SecondAct.class,
				5100)
				.put("title", "VIP特权")
				.put("url", ApiUrls.PAYMENT_URL)
				.put("flags", 16)
				.put("from", 20)
				.start();
	}

	/**
	 * 切换题目的滑动动画
	 */
	TranslateAnimation slideOutLeftAnim = null;
	/**
	 * Each slide animation is built once on first use and reused; setFillAfter keeps the layout at
	 * its end offset until clearAnimation is called.
	 */
	TranslateAnimation slideInFromLeftAnim = null;

	TranslateAnimation slideOutRightAnim = null;
	TranslateAnimation slideInFromRightAnim = null;
	/**
	 * Default offset, replaced in initData by 0.9 of the screen width.
	 */
	protected int slideDistance = 500;

	protected void animateOutToLeft() {
		if (sentenceManager == null) {
			return;
		}
		SentenceBean bean = sentenceManager.getCurrent();
		// Any running or filled animation is cleared first so a new slide starts from the resting
		// position.
		wordLayout.clearAnimation();

		if (slideOutLeftAnim == null) {
			slideOutLeftAnim = new TranslateAnimation(0, -slideDistance, 0, 0);
			slideOutLeftAnim.setDuration(300);
			slideOutLeftAnim.setRepeatCount(0);
			slideOutLeftAnim.setFillAfter(true);
			slideOutLeftAnim.setAnimationListener(slideOutLeftListener);
		}
		if (bean == null) {
			return;
		}
		// Only the layout that matches the current item's type moves: type 1 is the word layout
		// and type 2 the sentence layout.
		if (bean.type == 1) {
			wordLayout.startAnimation(slideOutLeftAnim);
		} else if (bean.type == 2) {
			sentenceLayout.startAnimation(slideOutLeftAnim);
		}

	}

	Animation.AnimationListener slideOutLeftListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			SentenceBean bean = sentenceManager.getCurrent();
			if (bean.type == 1) {
				wordLayout.clearAnimation();
				wordLayout.setVisibility(View.GONE);
			} else if (bean.type == 2) {
				sentenceLayout.clearAnimation();
				sentenceLayout.setVisibility(View.GONE);
			}

			if (sentenceManager == null) {
				return;
			}

			// Advances the index but clamps it at the last item, and at 0 for an empty list: with
			// 5 items at index 4, 5 clamps back to 4, so the same item slides back in.
			int index = sentenceManager.getCurrentIndex() + 1;
			if (index > sentenceManager.getCount() - 1) {
				index = sentenceManager.getCount() - 1;
				if (index < 0)
					index = 0;
			}

			// The index changes before refreshSentence so the new content is in place before the
			// slide-in starts.
			sentenceManager.setCurrentIndex(index);
			refreshSentence();
			animateInFromLeft();
		}
	};

	protected void animateInFromLeft() {
		SentenceBean bean = sentenceManager.getCurrent();
		if (slideInFromLeftAnim == null) {
			// Slides in from slideDistance to the right of its resting position back to 0.
			slideInFromLeftAnim = new TranslateAnimation(slideDistance, 0, 0, 0);
			slideInFromLeftAnim.setDuration(300);
			slideInFromLeftAnim.setRepeatCount(0);
			slideInFromLeftAnim.setFillAfter(true);
			slideInFromLeftAnim.setAnimationListener(slideInFromLeftListener);
		}
		if (bean.type == 1) {
			wordLayout.startAnimation(slideInFromLeftAnim);
		} else if (bean.type == 2) {
			sentenceLayout.startAnimation(slideInFromLeftAnim);
		}
	}

	Animation.AnimationListener slideInFromLeftListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

			// The slide-out listener set the layout to GONE, so it must be made visible again when
			// the slide-in starts.
			SentenceBean bean = sentenceManager.getCurrent();
			if (bean.type == 1) {
				wordLayout.setVisibility(View.VISIBLE);
			} else if (bean.type == 2) {
				sentenceLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			SentenceBean bean = sentenceManager.getCurrent();
			if (bean.type == 1) {
				wordLayout.clearAnimation();
			} else if (bean.type == 2) {
				sentenceLayout.clearAnimation();
			}
			// Playback of the new item starts only after the slide-in finishes.
			refreshPlayState();
		}
	};

	protected void animateOutToRight() {
		SentenceBean bean = sentenceManager.getCurrent();
		if (slideOutRightAnim == null) {
			// Moves the layout from 0 to slideDistance to the right.
			slideOutRightAnim = new TranslateAnimation(0, slideDistance, 0, 0);
			slideOutRightAnim.setDuration(300);
			slideOutRightAnim.setRepeatCount(0);
			slideOutRightAnim.setFillAfter(true);
			slideOutRightAnim.setAnimationListener(slideOutRightListener);
		}
		if (bean.type == 1) {
			wordLayout.startAnimation(slideOutRightAnim);
		} else if (bean.type == 2) {
			sentenceLayout.startAnimation(slideOutRightAnim);
		}
	}

	Animation.AnimationListener slideOutRightListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			SentenceBean bean = sentenceManager.getCurrent();
			if (bean.type == 1) {
				wordLayout.clearAnimation();
				wordLayout.setVisibility(View.GONE);
			} else if (bean.type == 2) {
				sentenceLayout.clearAnimation();
				sentenceLayout.setVisibility(View.GONE);
			}

			if (sentenceManager == null) {
				return;
			}

			// Steps back one item, clamping at 0, so on the first item the same item slides back
			// in.
			int index = sentenceManager.getCurrentIndex() - 1;
			if (index < 0) {
				index = 0;
			}
			sentenceManager.setCurrentIndex(index);
			refreshSentence();
			animateInFromRight();
		}
	};

	protected void animateInFromRight() {
		SentenceBean bean = sentenceManager.getCurrent();
		if (slideInFromRightAnim == null) {
			// Slides in from slideDistance to the left back to 0.
			slideInFromRightAnim = new TranslateAnimation(-slideDistance, 0, 0, 0);
			slideInFromRightAnim.setDuration(300);
			slideInFromRightAnim.setRepeatCount(0);
			slideInFromRightAnim.setFillAfter(true);
			slideInFromRightAnim.setAnimationListener(slideInFromRightListener);
		}

		if (bean.type == 1) {
			wordLayout.startAnimation(slideInFromRightAnim);
		} else if (bean.type == 2) {
			sentenceLayout.startAnimation(slideInFromRightAnim);
		}
	}

	Animation.AnimationListener slideInFromRightListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			SentenceBean bean = sentenceManager.getCurrent();
			if (bean.type == 1) {
				wordLayout.setVisibility(View.VISIBLE);
			} else if (bean.type == 2) {
				sentenceLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			wordLayout.clearAnimation();
			// Starts the reference audio once the item has finished sliding in.
			refreshPlayState();
		}
	};

	/**
	 * 刷新控件
	 */
	protected void refreshControls() {
		// Stops reference playback and recording, and toggles the replay: it starts when
		// isWordPlaying is false and stops otherwise.
		setPlaying(false, true);
		setRecording(false, true);
		setWordPlayback(!isWordPlaying, true);
	}

	/**
	 * 取消全部
	 */
	protected void stopAllControls() {
		// Stops playback, recording and replay together; each call does nothing if its state is
		// already off.
		setPlaying(false, true);
		setRecording(false, true);
		setWordPlayback(false, true);
	}

	/**
	 * 刷新播放状态
	 */
	public void refreshPlayState() {
		// Stops recording and replay, then toggles reference playback, so calling it twice in a
		// row starts and then stops the audio.
		setRecording(false, true);
		setWordPlayback(false, true);
		setPlaying(!isPlaying, true);
	}

	/**
	 * Hides a visible bubble when its step equals the given step, or for any value of 3 or more,
	 * such as the end-of-guide call from replay.
	 */
	protected void hideHelpIfDone(int delay) {
		if (helpBubble != null && helpBubble.getVisibility() == View.VISIBLE) {
			if (helpBubble.getHelpIdx() == delay || delay >= 3) {
				helpBubble.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * One timer drives whichever progress bar is active, so starting one player moves the timer to
	 * that player's bar.
	 */
	protected ProgressTimer progressTimer = new ProgressTimer();

	/**
	 * 句子播放或停止
	 */
	protected void setPlaying(boolean start, boolean clear) {
		if (rootView == null) {
			return;
		}
		// The icon is set before isPlaying changes, because setPlayIcon compares against the old
		// value and skips when nothing changed.
		setPlayIcon(start);
		if (start) {
			isPlaying = true;
			if (sentenceManager == null) {
				return;
			}
			sentencePlayer = MediaPlayerManager.play(rootView.getContext()
					, sentenceManager.getSentenceAudioPath()
					, sentencePlayerCallback, 1);
		} else {
			// Clearing the field makes a pending onStarted callback skip starting the player.
			sentencePlayer = null;
			// clear is true for user-driven stops and false when the audio ends on its own,
			// choosing progressTimer.clear or reset.
			if (clear) {
				progressTimer.clear();
			} else {
				progressTimer.reset();
			}
			MediaPlayerManager.stopSilently(true);
			isPlaying = false;
		}

	}

	protected MediaPlayerManager.PlayerCallback sentencePlayerCallback = new MediaPlayerManager.PlayerCallback() {

		@Override
		public void onStarted(MediaPlayer p, Object extra) {
			// If playback was stopped before the player was ready, the field is null and the
			// player is not started.
			if (sentencePlayer == null) {

			} else {
				startPlayerWithProgress(sentencePlayer, playProgress);
			}
		}

		@Override
		public void onFinished(Object extra, int threadTag) {
			// Natural end of the reference audio; clear is false, so the timer is reset rather
			// than cleared.
			setPlaying(false, false);
		}
	};

	/**
	 * 录音回调
	 */
	protected SpeechRecorder.RecordCallback recordCallback =
			new SpeechRecorder.RecordCallback() {
				@Override
				public void onStateChanged(boolean b) {
					// When the recorder reports true, the guide advances to the replay step 2.
					if (b)
						showHelpStep(2);
				}

				@Override
				public void onVolume(double volume) {
					// Volume drives the recording ring only while recording and only if that view
					// exists; the value is truncated to an int.
					if (isRecording && recordProgress != null) {
						recordProgress.setProgress((int) volume);
					}
				}

				/**
				 * @param code -1 表示录音失败
				 * @param score 总分
				 * @param words 句子分词
				 * @param scores 各词分数
				 */
				@Override
				public void onResult(int code, double score, String[] words, int[] scores) {
					log("总分数 >>> " + score + ",recordfail=" + code);
					// A failed recording only raises the event and skips all scoring, but
					// recording is still switched off below.
					if (code == -1) {
						sendEvent(2702, 0, null);
					} else {
						MediaPlayerManager.playResource(getActivity(), R.raw.task_start);
						// Plays a cue and queues MSG_SHOW_RESULT after DELAY_MS, while scoring
						// continues in this call.
						sendMessage(MSG_SHOW_RESULT, 1, 0, DELAY_MS);
						// 先调整分数
						double rightScore = scoreCalculator.adjustScores(score, words, scores);
						// 再用调整后的分数计算星级
						recordStars = sentenceManager.evaluate(rightScore, scores, 1);

						// Truncates the adjusted score and maps it to 3 above 84, 2 above 69, 1
						// above 49, else 0. For example, 72.6 becomes 72, which gives level 2.
						scoreLevel = ((int) rightScore > 84 ? 3 : ((int) rightScore > 69 ? 2 : ((int) rightScore > 49 ? 1 : 0)));
						// A low total still earns level 1 if any single word scored above 84; for
						// example, a total of 45 with one word at 90 gives level 1.
						if (scoreLevel == 0) {
							for (int i = 0; i < scores.length; i++) {
								if (scores[i] > 84) {
									scoreLevel = 1;
									break;
								}
							}
						}
						// 调整后的分数展现
						if (sentenceManager != null) {
							setScore(sentenceManager.getQuestion().scores, sentenceManager.getCurrent().type);
						}
						if (recordStars == 0) {
							// A zero-star attempt shows the hint toast only once per task, because
							// the "isShow" flag is saved in the task's record cache after the
							// first time.
							DiskCache dc = new DiskCache(StoragePaths.getTaskFile(taskId), "record", true);
							dc.open();
							boolean b = dc.getBoolean("isShow", false);
							if (!b) {
								showToast("没听懂Orz...再读准一点吧");
								dc.put("isShow", true);
								dc.save();
							}
						}
						if (recordStars > 0) {
							// 计算总星数的 并判断是否改变 改变则存数据库
							// 更新当前获得的星星数
							int quizStar = SentenceDao.sumStarsByTask(taskId);
							TaskBeans.TaskBean task = TaskCache.getTask(taskId);
							if (task.quizStar + quizStar > task.myStar) {
								task.myStar = task.quizStar + quizStar;
								TaskCache.update(task);
								EventCenter.send(4302, 0, sentenceManager.getCurrent().taskId);
							}
						}
						// 判断是否是最后一道题 且得到了星星
						if (sentenceManager != null)
							if (sentenceManager.getCurrentIndex() == sentenceManager.getCount() - 1) {
								if (sentenceManager.getCurrent().star > 0) {
									testButton.setSelected(true);
									if (!hasShownTestTip) {
										hasShownTestTip = true;
										showToast("去测试吧~赚取更多星星");
									}
								}
							}
					}
					// Runs after both success and failure so the recorder and its UI always return
					// to idle after a result.
					setRecording(false, true);
				}
			};

	/**
	 * 选择开始或暂停录音
	 */
	protected void setRecording(boolean start, boolean stop) {
		// Visibility is updated even when the state is unchanged, and the early return stops a
		// duplicate start or stop from reaching the recorder.
		setScoreVisibility(start);
		if (start == isRecording) {
			return;
		}
		if (start) {
			log("开始录音  " + isRecording);
			sentenceManager.startRecording(recordCallback);
			isRecording = true;
		} else {
			log("结束录音  " + isRecording);
			// stop selects SpeechRecorder.stop, and false takes the SpeechRecorder.cancel path.
			// Both paths clear isRecording.
			if (stop) {
				SpeechRecorder.stop();
			} else {// 取消录音
				SpeechRecorder.cancel();
			}
			isRecording = false;
		}
	}

	/**
	 * Guide bubble; it stays null unless showHelpBubble creates it, and showHelpStep then returns
	 * 6 without doing anything.
	 */
	public HintPopupView helpBubble = null;

	/**
	 * 重听录音 {@link #setWordPlayback(boolean, boolean)}
	 */
	protected MediaPlayerManager.PlayerCallback wordPlayerCallback =
			new MediaPlayerManager.PlayerCallback() {
				@Override
				public void onStarted(MediaPlayer p, Object extra) {
					// As with reference playback, a replay stopped before it was ready is not
					// started.
					if (wordPlayer == null) {

					} else {
						startPlayerWithProgress(wordPlayer, myPlayProgress);
					}
				}

				@Override
				public void onFinished(Object extra, int threadTag) {
					// >=3时关闭气泡(不管是否showing)
					showHelpStep(3);
					// The replay is switched off before the feedback so its icon and timer reset
					// before the star animation and cue play.
					setWordPlayback(false, false);
					if (ignoreNextWordEnd) {
						ignoreNextWordEnd = false;
					} else {
						playResultFeedback();
					}
				}
			};

	/**
	 * 重听录音
	 */
	protected void setWordPlayback(boolean start, boolean clear) {
		if (rootView == null) {
			return;
		}
		// setMyPlayIcon updates isWordPlaying itself, and the assignments below set it again to
		// the same value.
		setMyPlayIcon(start);
		if (start) {
			// Replays the learner's recording from the manager's word audio path, starting from
			// the beginning.
			wordPlayer = MediaPlayerManager.playFromStart(rootView.getContext()
					, sentenceManager.getWordAudioPath()
					, wordPlayerCallback
					, null);
			isWordPlaying = true;
		} else {
			if (clear) {
				progressTimer.clear();
			} else {
				progressTimer.reset();
			}
			MediaPlayerManager.stopSilently(true);
			isWordPlaying = false;
		}
	}

	/**
	 * 播放声音,显示动画
	 */
	protected void playResultFeedback() {
		// The pulse animation is built lazily on first feedback.
		if (pulseAnimation == null) {
			initPulseAnimation();
		}
		SentenceBean bean = sentenceManager.getCurrent();
		if (bean == null) {
			return;
		}
		// Stars are revealed 100 ms apart in their group. With fewer stars, the animations on the
		// unused stars are cleared so a leftover animation from an earlier attempt does not show.
		if (recordStars == 3) {
			if (bean.type == 1) {
				sendMessage(MSG_STAR_SHOW, 0, star1, 0);
				sendMessage(MSG_STAR_SHOW, 0, star2, 100);
				sendMessage(MSG_STAR_SHOW, 0, star3, 200);
			} else if (bean.type == 2) {
				sendMessage(MSG_STAR_SHOW, 0, star4, 0);
				sendMessage(MSG_STAR_SHOW, 0, star5, 100);
				sendMessage(MSG_STAR_SHOW, 0, star6, 200);
			}
		} else if (recordStars == 2) {
			if (bean.type == 1) {
				star3.clearAnimation();
				sendMessage(MSG_STAR_SHOW, 0, star1, 0);
				sendMessage(MSG_STAR_SHOW, 0, star2, 100);

			} else if (bean.type == 2) {
				star6.clearAnimation();
				sendMessage(MSG_STAR_SHOW, 0, star4, 0);
				sendMessage(MSG_STAR_SHOW, 0, star5, 100);
			}
		} else if (recordStars == 1) {
			if (bean.type == 1) {
				star2.clearAnimation();
				star3.clearAnimation();
				sendMessage(MSG_STAR_SHOW, 0, star1, 0);
			} else if (bean.type == 2) {
				star6.clearAnimation();
				star5.clearAnimation();
				sendMessage(MSG_STAR_SHOW, 0, star4, 0);
			}
		}
		// Picks the voice cue from scoreLevel; level 3 picks one of two clips at random.
		int resId = 0;
		if (scoreLevel == 3) {
			resId = (new Random().nextInt(2) == 0) ? R.raw.task_perfect : R.raw.task_excellent;
		} else if (scoreLevel == 2) {
			resId = R.raw.task_great;
		} else if (scoreLevel == 1) {
			resId = R.raw.task_good;
		}
		MediaPlayerManager.playResource(getActivity(), resId);
		// The star images follow scoreLevel, while the animated reveal above follows recordStars,
		// so the two can differ.
		if (bean.type == 1) {
			setStarImages(scoreLevel, star1, star2, star3);
		} else if (bean.type == 2) {
			setStarImages(scoreLevel, star4, star5, star6);
		}
	}

	protected void initPulseAnimation() {
		if (pulseAnimation == null) {
			// Shrinks from 110% to 100% around the view's center over 200 ms and does not keep the
			// end state.
			pulseAnimation = new ScaleAnimation(1.1f, 1, 1.1f, 1,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			pulseAnimation.setDuration(200);
			pulseAnimation.setFillAfter(false);
		}
	}

	/**
	 * 播放进度 {@link #sentencePlayerCallback} {@link #wordPlayerCallback}
	 */
	protected void startPlayerWithProgress(MediaPlayer player, ProgressBar pb) {
		// Without a progress bar the player is never started.
		if (pb == null) {
			return;
		}
		try {
			int duration;
			// The duration is read before start so the timer covers the whole clip; any exception
			// is printed and the player is left unstarted.
			duration = player.getDuration();
			progressTimer.start(pb, duration);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置全句播放图标
	 */
	protected void setPlayIcon(boolean toPause) {
		// Skips when the icon already matches, which is why callers must call this before updating
		// isPlaying.
		if (isPlaying == toPause) {
			return;
		}
		if (toPause) {
			playButton.setImageResource(R.drawable.ic_task_pause);
		} else {
			playButton.setImageResource(R.drawable.ic_task_play);
			hideProgressDelayed(playProgress);
		}
	}

	protected void setMyPlayIcon(boolean toPause) {
		// Unlike setPlayIcon, this method updates isWordPlaying itself.
		if (isWordPlaying == toPause) {
			return;
		}
		if (toPause) {
			if (myPlayButton != null) {
				myPlayButton.setImageResource(R.drawable.ic_task_mypause);
			}
			isWordPlaying = true;
		} else {
			if (myPlayButton != null) {
				myPlayButton.setImageResource(R.drawable.ic_task_myplay);
			}
			hideProgressDelayed(myPlayProgress);
			isWordPlaying = false;
		}
	}

	/**
	 * While recording, the hint text and volume ring are shown and the hint icon hidden; when not
	 * recording it is the other way round. Each view is skipped if it is null.
	 */
	protected void setScoreVisibility(boolean start) {
		if (start) {
			if (hintText != null) {
				hintText.setVisibility(View.VISIBLE);
			}
			if (hintIcon != null) {
				hintIcon.setVisibility(View.GONE);
			}
			if (recordProgress != null) {
				recordProgress.setVisibility(View.VISIBLE);
			}
		} else {
			if (hintText != null) {
				hintText.setVisibility(View.INVISIBLE);
			}
			if (hintIcon != null) {
				hintIcon.setVisibility(View.VISIBLE);
			}
			if (recordProgress != null) {
				recordProgress.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * 延迟100毫秒隐藏进度条
	 */
	protected void hideProgressDelayed(final ProgressBar pb) {
		// Only a visible bar is hidden, after 100 ms, posted on the bar itself.
		if (pb == null) {
			return;
		}
		if (pb.getVisibility() == View.VISIBLE) {
			pb.postDelayed(new Runnable() {
				@Override
				public void run() {
					pb.setVisibility(View.INVISIBLE);
				}
			}, 100);
		}

	}

	/**
	 * 缓存文件存在且非空时隐藏 mVLayer，否则显示
	 */
	protected void updateVoiceLayer() {
		File file = sentenceManager.getCacheFile();
		// With no cache file the layer's visibility is left as it was.
		if (file == null) {
			return;
		}
		if (file.exists() && (file.length() > 0)) {
			ViewUtil.setVisibility(rootView, R.id.mVLayer, View.GONE);// VoiceLayer
		} else {
			ViewUtil.setVisibility(rootView, R.id.mVLayer, View.VISIBLE);// VoiceLayer
		}
	}

	// 刷新页面 更新数据
	public void refreshSentence() {
		if (rootView == null) {
			return;
		}
		// The manager index starts at 0, so it is shown 1-based: index 2 of 5 in mode 2 gives the
		// title "练习(3/5)".
		int currentIndex = sentenceManager.getCurrentIndex() + 1;
		int total = sentenceManager.getCount();
		String title = (mode == 2) ? "练习" : "课前预习";
		setTitleText(new StringBuilder(title).append("(")// title+ "("
				.append(currentIndex)// + currentIndex
				.append("/")// + "/"
				.append(total)// + total
				.append(")")// + ")"
				.toString());

		// With a single item this first branch wins, so the next button shows and the test
		// button stays hidden.
		if (currentIndex == 1) {// 第一道题去除上一题按钮
			ViewUtil.setVisibility(rootView, R.id.mIvPre, View.GONE);
			ViewUtil.setVisibility(rootView, R.id.mIvNext, View.VISIBLE);
			ViewUtil.setVisibility(rootView, R.id.mTvTest, View.GONE);
		} else if (currentIndex == total) {// 如果是最后一道题，去除下一题按钮
			ViewUtil.setVisibility(rootView, R.id.mIvPre, View.VISIBLE);
			ViewUtil.setVisibility(rootView, R.id.mIvNext, View.GONE);
			ViewUtil.setVisibility(rootView, R.id.mTvTest, View.VISIBLE);
		} else {// 其它情况全部显示
			ViewUtil.setVisibility(rootView, R.id.mIvPre, View.VISIBLE);
			ViewUtil.setVisibility(rootView, R.id.mIvNext, View.VISIBLE);
			ViewUtil.setVisibility(rootView, R.id.mTvTest, View.GONE);
		}

		updateVoiceLayer();

		SentenceManager.QuestionItem question = sentenceManager.getQuestion();
		SentenceBean bean = sentenceManager.getCurrent();

		// The title and buttons are already updated, but with no current item the content, scores
		// and stars are left as they were.
		if (bean == null) {
			return;
		}
		// 更换图片
		if (bean.type == 1) {
			if (question != null)
				wordText.setTextData(question.texts, question.subTexts);
			wordLayout.clearAnimation();
			ViewUtil.setVisibility(rootView, R.id.mLlWord, View.VISIBLE);
			ViewUtil.setVisibility(rootView, R.id.mLlSenc, View.INVISIBLE);
			picView.init("file://" + StoragePaths.getTaskSubFile(bean.taskId, bean.pic), imageOptions);
			ViewUtil.setText(rootView, R.id.mTvCn, bean.cn);
		} else if (bean.type == 2) {
			if (question != null)
				sentenceText.setTextData(question.texts, question.subTexts);
			sentenceLayout.clearAnimation();
			ViewUtil.setVisibility(rootView, R.id.mLlWord, View.INVISIBLE);
			ViewUtil.setVisibility(rootView, R.id.mLlSenc, View.VISIBLE);
			ViewUtil.setText(rootView, R.id.mTvCnSenc, bean.cn);
		}

		// Shows the stored per-word scores, so an item that was read before opens with its colors.
		if (question != null)
			setScore(question.scores, bean.type);

		// Here the star images come from the stored bean.star, not from the latest attempt.
		if (bean.type == 1) {
			setStarImages(bean.star, star1, star2, star3);// 更新分数
		} else if (bean.type == 2) {
			setStarImages(bean.star, star4, star5, star6);
		}
		if (mode == 1) {
			testButton.setText("完成");
		}
		// The test button's highlight is updated only when the button is visible, which is only on
		// the last item.
		if (testButton.getVisibility() == View.GONE) {
			return;
		}
		// The highlight depends on whether any stars are stored for the whole task, not only for
		// the current item.
		if (SentenceDao.sumStarsByTask(taskId) > 0) {
			testButton.setSelected(true);
		} else {
			testButton.setSelected(false);
		}
	}

	/*** 显示记录星级 **/
	protected void setStarImages(int star, ImageView v1, ImageView v2, ImageView v3) {
		// 3 fills all three stars, 2 leaves the last one empty, 1 fills only the first, and any
		// other value, including 0, empties all three.
		if (star == 3) {
			v1.setImageResource(R.drawable.ic_task_start_small);
			v2.setImageResource(R.drawable.ic_task_start_big);
			v3.setImageResource(R.drawable.ic_task_start_small);
		} else if (star == 2) {
			v1.setImageResource(R.drawable.ic_task_start_small);
			v2.setImageResource(R.drawable.ic_task_start_big);
			v3.setImageResource(R.drawable.ic_task_start_small_null);
		} else if (star == 1) {
			v1.setImageResource(R.drawable.ic_task_start_small);
			v2.setImageResource(R.drawable.ic_task_start_big_null);
			v3.setImageResource(R.drawable.ic_task_start_small_null);
		} else {
			v1.setImageResource(R.drawable.ic_task_start_small_null);
			v2.setImageResource(R.drawable.ic_task_start_big_null);
			v3.setImageResource(R.drawable.ic_task_start_small_null);
		}

	}

	// 把分数展示出来
	public void setScore(int[] scores, int type) {
		// Types other than 1 and 2 are ignored.
		if (type == 1) {
			wordText.setScore(scores);
			wordText.showKeywords(false);
		} else if (type == 2) {
			sentenceText.setScore(scores);
			sentenceText.showKeywords(false);
		}
	}

	// 显示弹窗
	protected void showHelpBubble(RelativeLayout root) {
		// The bubble is created only while the stored step is below 1. It starts invisible and is
		// shown at step 0 after 300 ms, once the layout has been placed.
		int helpStep = getHelpStep();
		if (helpStep < 1) {
			// 第一步
			helpBubble = new HintPopupView(getActivity());
			helpBubble.setVisibility(View.INVISIBLE);
			helpBubble.setHelpIdx(helpStep);
			root.addView(helpBubble);
			root.postDelayed(new Runnable() {
				@Override
				public void run() {
					showHelpStep(0);
				}
			}, 300);
		}
	}

	/**
	 * 按步骤显示引导气泡：0播放、1跟读、2回放，3及以上表示引导结束
	 *
	 * @param delay 期望的步骤，-1 表示只按当前步骤显示
	 * @return 6=没有气泡，0=不显示，3=引导结束，-1=已显示或保持
	 */
	public int showHelpStep(int delay) {
		// Bubble states: 0 play, 1 follow-read, 2 replay; 3 or more ends the guide.
		if (helpBubble == null) {
			return 6;
		}
		int idx0 = helpBubble.getHelpIdx();
		log("prochelp  cur=" + idx0 + ",exp=" + delay);
		if (delay > -1) {
			// Asking for step 3 or more saves it and hides the bubble before the range check, so
			// the guide ends even when the call returns 0.
			if (delay >= 3) {
				saveHelpStep(delay);
				hideHelpIfDone(delay);
			}
			// 不能显示的情况
			if (delay < idx0 || delay > idx0 + 1) {
				// Only the current step or the next one is accepted. For example, at step 1 asking
				// for 2 moves to step 2, saves it and shows the replay hint, while asking for 0
				// returns 0.
				return 0;
			}
			// 前进到下一步
			if (idx0 < delay) {
				idx0 = idx0 + 1;
				helpBubble.setHelpIdx(idx0);
				saveHelpStep(idx0);
			}
		}
		RelativeLayout v;
		String s;
		// A delay of -1 skips the checks and shows the bubble for whichever step is current.
		switch (idx0) {
		case 0:
			v = playLayout;
			s = "点这里播放";
			break;
		case 1:
			// 录音中不显示
			if (delay == -1 && isRecording) {
				return -1;
			}
			v = followLayout;
			s = "点这里跟读";
			break;
		case 2:
			v = replayLayout;
			s = "回放你的录音";
			break;
		default:
			// Reaching any step above 2 pins the bubble at 3 and shows nothing.
			helpBubble.setHelpIdx(3);
			return 3;
		}
		helpBubble.show(s, v, true);
		return -1;
	}

	public static int getHelpStep() {
		// Reads the stored guide progress from the "sentexe" preferences under "help".
		return PrefsStore.getInt("sentexe", "help");
	}

	public static boolean saveHelpStep(int status) {
		// Returns true once the saved step is 3 or more, meaning the guide is finished.
		PrefsStore.putInt("sentexe", "help", status);
		return !isHelpPending(status);
	}

	@Override
	public void onMessage(int type, int subtype, Object obj) {
		super.onMessage(type, subtype, obj);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops audio and the recorder so nothing keeps playing or recording after the page is
		// destroyed.
		MediaPlayerManager.stopSilently(true);
		SpeechRecorder.stop();
	}

	public static boolean isHelpPending(int status) {
		// Steps 0 to 2 are still pending; for example, 2 gives true and 3 gives false.
		return status < 3;
	}
}
