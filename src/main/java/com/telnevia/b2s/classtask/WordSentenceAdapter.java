/*
 * Shows each example sentence of one prepared word as a list row where the learner can play the
 * model audio, record a reading for speech scoring, and replay that recording. getView reuses rows
 * through a per-row holder kept in the view's tag, and bindData fills it from the examples set by
 * setPrepWords; bindData and the score and file keys read prepWords, so a non-null setPrepWords
 * call comes first. A finished recording's score is saved to preferences under a word-and-position
 * key, drawn per word, and followed by a feedback sound and a replay. Each of the three row
 * controls stops the other two before acting.
 */
package com.telnevia.b2s.classtask;

import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.classbean.CLassTaskResultBean;
import com.telnevia.b2s.bean.classbean.ClassTaskBean;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.KeyWordTextView;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.telnevia.b2s.view.ProgressTimer;
import com.telnevia.b2s.view.RoundProgressBar;
import com.gardenor.afast.utils.NetUtil;
import com.telnevia.b2s.util.ToastUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.telrofen.TextParser;

import z.store.ConfigStore;
import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.SpeechRecorder;
import app.frame.ViewHelper;

public class WordSentenceAdapter extends BaseAdapter {

	private PageHost host;
	private String classTaskId;
	private ClassTaskBean.PrepWords prepWords;
	/**
	 * Null until setPrepWords receives a non-null value; getCount reports 0 and getItem returns
	 * null meanwhile.
	 */
	private ArrayList<ClassTaskBean.Example> examples = null;
	/**
	 * When true, every bind stops any recording, recording playback and sentence playback for the
	 * row being bound.
	 */
	private boolean autoPlay = false;

	public WordSentenceAdapter(PageHost host, String id) {
		this.host = host;
		this.classTaskId = id;
	}

	/**
	 * A null argument keeps the previous data but still triggers a refresh.
	 */
	public void setPrepWords(ClassTaskBean.PrepWords prep) {
		if (prep != null) {
			prepWords = prep;
			examples = prepWords.example;
		}
		notifyDataSetChanged();
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return examples == null ? 0 : examples.size();
	}

	@Override
	public Object getItem(int position) {
		return examples == null || position >= examples.size() ? null : examples.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SentenceHolder holder;
		// A new row inflates the layout and bindViews stores the holder in the view's tag; a
		// recycled row gets that holder back, so flags such as isRecording travel with the view
		// rather than with the position.
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.item_classtask_word_sentence, null);
			holder = new SentenceHolder();
			holder.bindViews(convertView);
		} else {
			holder = (SentenceHolder) convertView.getTag();
		}
		holder.bindData(position);
		return convertView;
	}

	private class SentenceHolder implements View.OnClickListener {
		public View itemView;
		protected SpeechRecorder.RecordCallback evalListener;
		protected MediaPlayerManager.PlayerCallback recordListener, soundListener;
		protected MediaPlayer recordPlayer;
		protected boolean isPlaying = false;

		/**
		 * 分数
		 */
		protected double score = -1;
		protected boolean isRecording = false;
		/**
		 * 已请求回放录音
		 */
		protected boolean playRequested = false;
		protected RelativeLayout playLayout, recLayout, bkPlayLayout;
		protected ImageView playIcon, bkPlayIcon, recIcon, scoreIcon;
		protected RecycleImageView photoView;
		protected RoundProgressBar bkPlayProgress, recProgress, playProgress;
		// 在/不在的蒙层
		private View layer;
		// 录音状态文字
		protected TextView recordText;
		protected boolean isBkPlaying = false;
		protected MediaPlayer soundPlayer;
		protected ProgressTimer progressHelper = new ProgressTimer();

		private KeyWordTextView wordEnView;
		private CustomTextView wordCnView, exampleText;

		private String[] enWords, enPhonetics;
		private String wordText; //整个句子的文字
		private int position;
		private File audioFile;
		private ClassTaskBean.Example example;

		public SentenceHolder() {
			// The three callbacks are built once per holder, so every start call in this row
			// passes the same listener objects.
			evalListener = new SpeechRecorder.RecordCallback() {

				@Override
				public void onVolume(double volume) {
					if (isRecording && recProgress != null) {
						recProgress.setProgress((int) volume);
					}
				}

				@Override
				public void onStateChanged(boolean reRecord) {
				}

				@Override
				public void onResult(int recordFail, double score, String[] words, int[] scores) {
					host.log("总分数 >>> " + score + ",recordFail=" + recordFail);
					// On success the result is stored under wordId + "_item_" + position, e.g.
					// wordId w7 at position 2 gives w7_item_2, the same key loadScore reads; on
					// failure event 2702 goes to the host instead.
					if (recordFail != -1) {
						SentenceHolder.this.score = score;
						CLassTaskResultBean obj = new CLassTaskResultBean();
						obj.total = score;
						obj.scores = scores;
						String storeNo = prepWords.wordId + "_item_" + position;
						ConfigStore.PrefsStore.putString("classtask_word", storeNo, JsonWrapper.toJsonString(obj));
						showScores(scores);
						updateScoreIcon();
						playScoreSound();
					} else {
						host.sendEvent(2702, 0, null);
					}
					// Runs in both branches, so the overlay follows whether a non-empty file now
					// exists, and the recording is replayed 1000 ms later even after a failed
					// result.
					refreshRecordState();
					if (itemView != null)
						itemView.postDelayed(new Runnable() {
							@Override
							public void run() {
								replayRecording();
							}
						}, 1000);
				}
			};

			recordListener = new MediaPlayerManager.PlayerCallback() {
				@Override
				public void onStarted(MediaPlayer player, Object tag) {
					// startPlayer only runs if setRecordPlaying kept the player returned by
					// playFromStart.
					if (recordPlayer != null) {
						startPlayer(recordPlayer, bkPlayProgress);
					}
				}

				@Override
				public void onFinished(Object tag, int code) {
					// forceStop false here, so the progress timer is reset rather than cleared.
					setRecordPlaying(false, false);
					if (playRequested) {
						playRequested = false;
					}
				}

			};

			soundListener = new MediaPlayerManager.PlayerCallback() {
				@Override
				public void onStarted(MediaPlayer player, Object tag) {
					// setSoundPlaying(false, …) nulls soundPlayer, so a start callback arriving
					// after a stop does not restart playback.
					if (soundPlayer != null) {
						startPlayer(soundPlayer, playProgress);
					}
				}

				@Override
				public void onFinished(Object tag, int code) {
					// Any non-zero finish code is reported as a network problem before the icon
					// returns to play.
					if (code != 0)
						ToastUtil.show("播放错误，请检查网络后重新尝试");
					setSoundPlaying(false, false);
				}

			};
		}

		public void bindViews(View view) {
			view.setTag(this);
			itemView = view;
			exampleText = (CustomTextView) view.findViewById(R.id.mTvExample);


			wordEnView = (KeyWordTextView) view.findViewById(R.id.mTvWordEn);
			wordCnView = (CustomTextView) view.findViewById(R.id.mTvWordCn);

			playIcon = (ImageView) view.findViewById(R.id.mIvPlay);
			recIcon = (ImageView) view.findViewById(R.id.mIvRec);
			scoreIcon = (ImageView) view.findViewById(R.id.mIvScore);
			bkPlayIcon = (ImageView) view.findViewById(R.id.mIvBkPlay);
			photoView = (RecycleImageView) view.findViewById(R.id.mIvPhoto);

			recLayout = (RelativeLayout) view.findViewById(R.id.mRlRec);
			bkPlayLayout = (RelativeLayout) view.findViewById(R.id.mRlBkPlay);

			recordText = (TextView) view.findViewById(R.id.mTvRecord);
			playProgress = (RoundProgressBar) view.findViewById(R.id.mPbPlay);
			recProgress = (RoundProgressBar) view.findViewById(R.id.mPbRec);
			bkPlayProgress = (RoundProgressBar) view.findViewById(R.id.mPbBkPlay);
			layer = view.findViewById(R.id.mVLayer);

			ViewHelper.ViewUtil.setClickListener(view, R.id.mRlPLay, this);
			ViewHelper.ViewUtil.setClickListener(view, R.id.mRlRec, this);
			ViewHelper.ViewUtil.setClickListener(view, R.id.mRlBkPlay, this);

			wordEnView.setScoreColors(0xFF25B525, 0xFF333333, 0xFFFF5E5E);
		}

		public void bindData(int position) {
			// If the entry is null the method returns before position and audioFile change,
			// leaving the previous row's content in place.
			example = examples.get(position);
			if (example == null) {
				return;
			}
			this.position = position;
			// Cleared so prepareAudioFile, called from refreshRecordState, builds the path for
			// this row's position.
			audioFile = null;
			// 初始化
			refreshRecordState();
			splitWords();
			// The label is 1-based: position 0 shows 例句1.
			exampleText.setText("例句" + (position + 1) + ":");
			wordEnView.setText(wordText);
			wordCnView.setText(example.exampleCH);

			loadScore();
			updateScoreIcon();

			if (autoPlay) {
				setRecording(false, true);
				setRecordPlaying(false, true);
				setSoundPlaying(false, true);
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mRlRec:
				// 先判断是否有权限
				if (PermissionUtil.checkFragmentPermissions(host, new int[] { 18910, 18935 })) {
					return;
				}
				setSoundPlaying(false, true);
				setRecordPlaying(false, true);
				if (!isRecording) {
					// isRecording is false in this branch, so this always starts recording.
					setRecording(!isRecording, false);
				} else {
					setRecording(false, false);
				}
				break;
			case R.id.mRlPLay:
				playSentence();
				break;
			case R.id.mRlBkPlay:
				replayRecording();
				break;
			}
		}

		/**
		 * 播放例句 手动调用
		 */
		public void playSentence() {
			setRecording(false, true);
			setRecordPlaying(false, true);
			// Toggles: a tap while the sentence plays stops it.
			setSoundPlaying(!isPlaying, true);
		}

		/**
		 * 回放录音
		 */
		protected void replayRecording() {
			// Cleared again by recordListener when playback finishes.
			playRequested = true;
			setSoundPlaying(false, true);
			setRecording(false, true);
			setRecordPlaying(!isBkPlaying, true);
		}

		/**
		 * 播放例句
		 */
		protected void setSoundPlaying(boolean play, boolean forceStop) {
			updatePlayIcon(play);
			if (play) {
				// The warning does not stop the attempt; playback still starts.
				if (!NetUtil.checkNet(host.getActivity())) {
					ToastUtil.show("请检查网络");
				}
				isPlaying = true;
				soundPlayer = MediaPlayerManager.playFromStart(itemView.getContext(), example.exampleSound, soundListener, null);
			} else {
				soundPlayer = null;
				if (forceStop) {
					progressHelper.clear();
				} else {
					progressHelper.reset();
				}
				MediaPlayerManager.stopSilently(true);
				isPlaying = false;
			}
		}

		/**
		 * 开始/结束录音
		 */
		protected void setRecording(boolean rec, boolean forceStop) {
			updateRecordUi(rec);
			// The UI is updated before the equality check, so controls are reset even when the
			// state does not change.
			if (rec == isRecording)
				return;
			if (rec) {
				host.log("开始录音  " + isRecording);
				startRecording();
				isRecording = true;
			} else {
				host.log("结束录音  " + isRecording);
				// Stops forced by other controls or by binding cancel the session; a second tap on
				// the record button calls stop instead.
				if (forceStop)
					SpeechRecorder.cancel();
				else
					SpeechRecorder.stop();
				isRecording = false;
			}
		}

		/**
		 * 开始录音评测
		 */
		private void startRecording() {
			if (example == null || TextUtils.isEmpty(example.exampleEN)) {
				host.log("record sentence >> " + example.exampleEN);
				return;
			}

			new TextParser();
			float max = 0;

			if (enWords == null || enPhonetics == null) {
				splitWords();
			}
			for (int i = 0; i < enWords.length; i++) {
				String text = enPhonetics[i] == null ? enWords[i] : enPhonetics[i];
				int count = text.length();
				if (count > 3)
					max += 0.16667f * count;
				else
					max += 0.5f;
			}

			prepareAudioFile();
			SpeechRecorder.start(enWords, enPhonetics, evalListener, audioFile.getAbsolutePath(), (int) (max + 3), 100);
		}

		public void prepareAudioFile() {
			// The path is built once per bind; e.g. task t1, word w7, position 2 gives
			// t1_word_w7_example_2.aac in the class task directory.
			if (audioFile != null)
				return;
			String recordStore = classTaskId + "_word_" + prepWords.wordId + "_example_" + position + ".aac";
			File parent = StoragePaths.getClassTaskFile(classTaskId);
			audioFile = new File(parent, recordStore);
		}

		/**
		 * 回放录音
		 */
		protected void setRecordPlaying(boolean play, boolean forceStop) {
			// itemView is null until bindViews has run.
			if (itemView == null)
				return;
			updateBkPlayIcon(play);
			if (play) {
				recordPlayer = MediaPlayerManager.playFromStart(itemView.getContext(), audioFile.getAbsolutePath(), recordListener,
						null);
				isBkPlaying = true;
			} else {
				if (forceStop) {
					progressHelper.clear();
				} else {
					progressHelper.reset();
				}
				MediaPlayerManager.stopSilently(true);
				isBkPlaying = false;
			}
		}

		/**
		 * The progress timer starts with the player's duration before playback begins; any
		 * exception from the player is caught and printed.
		 */
		protected void startPlayer(MediaPlayer player, ProgressBar pb) {
			if (pb == null)
				return;
			try {
				int duration = player.getDuration();
				progressHelper.start(pb, duration);
				player.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * 更新播放例句图标
		 */
		protected void updatePlayIcon(boolean play) {
			// Called before isPlaying changes, so the icon only switches on a real transition.
			if (isPlaying == play)
				return;
			if (!play) {
				playIcon.setImageResource(R.drawable.ic_classtask_play);
				hideProgress(playProgress);
			} else {
				playIcon.setImageResource(R.drawable.ic_classtask_pause);
			}
		}

		/**
		 * 更新回放录音图标
		 */
		protected void updateBkPlayIcon(boolean play) {
			// Unlike updatePlayIcon, this also sets isBkPlaying itself.
			if (isBkPlaying == play)
				return;
			if (!play) {
				if (bkPlayIcon != null)
					bkPlayIcon.setImageResource(R.drawable.ic_classtask_play);
				hideProgress(bkPlayProgress);
				isBkPlaying = false;
			} else {
				if (bkPlayIcon != null)
					bkPlayIcon.setImageResource(R.drawable.ic_classtask_pause);
				isBkPlaying = true;
			}
		}

		protected void updateRecordUi(boolean rec) {
			if (rec) {
				if (recordText != null)
					recordText.setVisibility(View.VISIBLE);
				if (recIcon != null)
					recIcon.setVisibility(View.GONE);
				if (recProgress != null)
					recProgress.setVisibility(View.VISIBLE);
			} else {
				if (recordText != null)
					recordText.setVisibility(View.INVISIBLE);
				if (recIcon != null)
					recIcon.setVisibility(View.VISIBLE);
				if (recProgress != null)
					recProgress.setVisibility(View.GONE);
			}
		}

		protected void hideProgress(final ProgressBar bar) {
			if (bar == null)
				return;
			// The bar is hidden 100 ms later, and only if it is visible now.
			if (bar.getVisibility() == View.VISIBLE)
				bar.postDelayed(new Runnable() {
					@Override
					public void run() {
						bar.setVisibility(View.INVISIBLE);
					}
				}, 100);
		}

		/**
		 * 是否录制了音频
		 */
		protected void refreshRecordState() {
			prepareAudioFile();
			if (audioFile == null)
				return;
			// The overlay stays visible until a non-empty recording file exists.
			if (audioFile.exists() && audioFile.length() > 0) {
				// 录制了
				layer.setVisibility(View.GONE);
			} else {
				// 没有录制
				layer.setVisibility(View.VISIBLE);
			}
		}

		private void splitWords() {
			TextParser parser = new TextParser();
			StringBuilder textText = new StringBuilder();
			String enText = example.exampleEN;
			parser.parse(enText);
			// getWords and getAltLabels are read as parallel arrays; startRecording indexes both
			// with the same i.
			enWords = parser.getWords();
			enPhonetics = parser.getAltLabels();
			for (int k = 0; k < enWords.length; k++) {
				textText.append(enWords[k]).append(' ');
			}
			wordText = textText.toString();
		}

		public void loadScore() {
			String json = ConfigStore.PrefsStore.getString("classtask_word", prepWords.wordId + "_item_" + position);
			CLassTaskResultBean obj = JsonWrapper.fromJson(json, CLassTaskResultBean.class);
			// Reset first so a missing result leaves the row at -1 rather than the previous row's
			// score.
			score = -1;
			if (obj != null) {
				score = obj.total;
				showScores(obj.scores);
			}
		}

		public void showScores(int[] scores) {
			wordEnView.setTextData(enWords, enPhonetics);
			wordEnView.setScore(scores);
			wordEnView.showKeywords(false);
		}

		protected void updateScoreIcon() {
			int id;
			// Comparisons are strict: 81 shows perfect, 60 shows great, and exactly 55 falls to
			// good.
			if (score == -1) {
				scoreIcon.setImageDrawable(null);
				return;
			}
			if (score > 80.0) {
				id = R.drawable.ic_classtask_icon_perfect;
			} else if (score > 55.0) {
				id = R.drawable.ic_classtask_icon_great;
			} else {
				id = R.drawable.ic_classtask_icon_good;
			}
			scoreIcon.setImageResource(id);
		}

		private void playScoreSound() {
			if (score == -1) {
				return;
			}
			int res = 0;
			// The sound thresholds differ from the icon's: 56 shows the great icon but plays the
			// good sound; above 84 one of two sounds is picked at random; 49 or below leaves res
			// at 0 for playRawSound.
			if (score > 84) {
				if (new Random().nextInt(2) == 0) {
					res = R.raw.task_perfect;
				} else {
					res = R.raw.task_excellent;
				}
			} else if (score > 69) {
				res = R.raw.task_great;
			} else if (score > 49) {
				res = R.raw.task_good;
			}
			playRawSound(res);
		}


		public void playRawSound(int res) {
			// Skipped before bindViews has set itemView.
			if (itemView != null)
				MediaPlayerManager.playResource(itemView.getContext(), res);
		}

	}


}
