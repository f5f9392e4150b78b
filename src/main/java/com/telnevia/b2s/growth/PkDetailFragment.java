/*
 * Runs a timed picture-matching quiz against a recorded opponent: each question shows a word as
 * text or plays it as audio, and the player picks one of four pictures before a 15-second
 * countdown ends. Setup reads the rival and homework JSON from the arguments, loads the type-1
 * sentences cached for that homework, shuffles the question order and starts the first question.
 * From then on, animation callbacks and posted messages drive the flow. A question fades or slides
 * in, the countdown ticks once a second, the opponent's stored answer appears at its recorded
 * second, and when both sides are done the shared progress bar shifts and the next question slides
 * in. After the last question, the player's answers are serialized and handed to the result page,
 * and background music loops while the fragment is resumed.
 */
package com.telnevia.b2s.growth;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.growth.MatchRivalBean;
import com.telnevia.b2s.bean.task.SentenceBean;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.telnevia.b2s.view.ProgressTimer;
import com.telnevia.b2s.view.RoundProgressBar;
import com.gardenor.afast.view.RecycleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;

import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;

/**
 * PK答题页面
 */
public class PkDetailFragment extends BaseTitleFragment implements MediaPlayer.OnCompletionListener
		                                                           ,MediaPlayer.OnPreparedListener, Animation.AnimationListener, ListConstants {

	/**
	 * Event category passed to Logger2.onEvent for clicks on the answer pictures and on the
	 * question audio.
	 */
	public final static String EVENT_CATEGORY= "战斗";
	/**
	 * MSG_START itself has no case in onMessage; the three handled codes below are offsets from
	 * it.
	 */
	public final static int MSG_START = 12700;//答题页面开始操作
	public final static int MSG_NEXT_QUESTION = MSG_START + 1;//答题结束，开始下一题
	public final static int MSG_COUNTDOWN = MSG_START + 2;//倒计时开始
	public final static int MSG_PROGRESS = MSG_START + 3;//进度变化
	/**
	 * The countdown starts here, the opponent's time is compared with the seconds elapsed from it,
	 * and recordAnswer caps a recorded time at the matching 15000 ms.
	 */
	public final static int ANSWER_TIME_SECONDS = 15;//每题答题秒数

	/**
	 * Questions for this match, already filtered to type 1; questionOrder and optionOrder hold
	 * indices into this list.
	 */
	private ArrayList<SentenceBean> sentences;

	private View headerView;
	private ImageView myPhotoView;//我的图片
	private ImageView rivalPhotoView;//对手的图片
	private TextView rivalNameView;//pk对手姓名
	private TextView myNameView;//自己姓名
	private TextView timeView;//倒计时时间
	private ProgressBar progressBar;//自己的进度值
	private ImageView myCorrectView;//自己的打钩标识
	private ImageView rivalCorrectView;//对手的打钩标识

	private View wordLayout;//单词区域view
	private TextView wordTypeView;//文字题目显示
	private View playTypeView;//播放题目样式根布局
	private ImageView playIcon;//单词音频标识
	private RoundProgressBar playProgress;//进度条

	private RecycleImageView picOneView;
	private View pic1SelView;
	private RecycleImageView picTwoView;
	private View pic2SelView;
	private RecycleImageView picThreeView;
	private View pic3SelView;
	private RecycleImageView picFourView;
	private View pic4SelView;

	private DisplayImageOptions picOptions;//显示图片Options
	private DisplayImageOptions avatarOptions;

	private ImageLoader imageLoader = ImageLoader.getInstance();

    private MatchRivalBean matchRival;
    private MatchRivalBean.HomeworkBean homework;//PK题目信息

    private Animation fadeInAnim;
    private Animation fadeOutAnim;
    private TranslateAnimation headerSlideIn;
    private TranslateAnimation headerSlideOut;

    private int wordMode;//答案描述模式：0——单词文字；1——单词音频
    private int sentenceCount;//pk题目总个数
    /**
     * Advanced by MSG_NEXT_QUESTION before the next question's options are picked; it indexes
     * questionOrder, not sentences directly.
     */
    private int questionIndex = 0;//当前题目索引
	/**
	 * Starts at sentenceCount * 10, the middle of a bar whose max is sentenceCount * 20, and moves
	 * by 10 for a question that just one side got right.
	 */
	private int progressValue;//ProgressBar值
	/**
	 * Wall-clock start of the current question's countdown; recordAnswer uses it to time the
	 * player's answer in milliseconds.
	 */
	private long startTime;

    /**
     * A permutation of sentence indices; questionOrder[questionIndex] is the sentence, and so the
     * correct picture, for the current question.
     */
    private int[] questionOrder;//题目随机顺序
    /**
     * Sentence indices shown on the four pictures: slot i belongs to picture i + 1 and to checkId
     * i in onOptionChosen.
     */
    private int[] optionOrder = new int[4];//答案选项随机顺序
    /**
     * Set in showQuestion from questionOrder; its id keys both the opponent lookup and the
     * player's recorded answer.
     */
    private SentenceBean currentSentence;

	private SoundPool soundPool;
	private int correctSoundId;//正确答案音效
	private int wrongSoundId;//错误答案音效
	private MediaPlayer bgMediaPlayer;//背景音乐
    private MediaPlayer voicePlayer;//单词音频
	/**
	 * updatePlayIcon reads the old value before setPlaying overwrites it.
	 */
	private boolean playing = false;
    /**
     * Drives the round progress ring while the question audio plays; it is cleared or reset when
     * playback stops.
     */
    private ProgressTimer progressHelper = new ProgressTimer();
    private ArrayList<MatchRivalBean.OpponentAnswerBean> answerRecords;//答题结果集
	/**
	 * 1 shows the opponent's mark as right and adds to their side of the bar; any other value
	 * shows it as wrong.
	 */
	private int opponentPass;//对手回答对错结果
	/**
	 * Second of the countdown at which the opponent's mark appears: the recorded time, rounded.
	 */
	private int opponentSeconds;//对手回答时间
	private int myPass;//自己回答对错结果
	/**
	 * Decremented after each countdown tick is shown, so ANSWER_TIME_SECONDS - remainSeconds
	 * counts the ticks already displayed.
	 */
	private int remainSeconds = ANSWER_TIME_SECONDS;//自己剩余秒数

	/**
	 * Connects MediaPlayerManager playback to this page: the progress ring starts once the player
	 * has started, and the play state resets when playback finishes.
	 */
	private MediaPlayerManager.PlayerCallback voiceListener = new MediaPlayerManager.PlayerCallback() {
		@Override
		public void onStarted(MediaPlayer mp, Object tag) {
			// Skipped while voicePlayer is null, which is how setPlaying(false, ...) and onDestroy
			// leave it.
			if(voicePlayer != null) {//播放音频
				startPlayback(voicePlayer, playProgress);
			}
		}

		@Override
		public void onFinished(Object tag, int type) {
			// abandon is true here, so the progress ring is cleared rather than reset.
			setPlaying(false, true);
		}
	};

    /**
     * Set when the player picks a picture and cleared when the next question slides in; the
     * countdown reads it to decide whether revealing the opponent ends the question.
     */
    private boolean answered = false;//自己答题是否已回答
	/**
	 * Number of 30 ms steps left in the current bar movement; sendScoreUpdate sets it to 10, so
	 * one question moves the bar by 10.
	 */
	private int remainTicks = 10;//progressBar变化次
    /**
     * The integer division runs first: on a 1080-pixel-wide screen this gives 540 * 1.8 = 972
     * pixels.
     */
    private int slideDistance = (int)(screen.screenWidth / 2 * 1.8);///切换题目时动画距离

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container,
							 Bundle savedInstanceState) {
		// The view is built and the match set up once; a later call reuses rootView without
		// loading the data again.
		if(rootView == null) {
			rootView = inflator.inflate(R.layout.frag_pk_detail, null);
			setTitle("pk答题页");
			initViews();
			loadData();
            setBackground(R.drawable.bg_fight_cloud);
		}
		return rootView;
	}

	private void initViews(){
        // Avatars and option pictures get different placeholder drawables and pixel sizes from
        // ImageLoaderUtil.
        avatarOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, screen.dpToPx(300.0F));
		picOptions = ImageLoaderUtil.displayOptions(R.drawable.bg_picbook_default, screen.dpToPx(15.0F));
		headerView = findView(R.id.layout_header);
		myPhotoView = (ImageView) findView(R.id.iv_my_photo);
		rivalPhotoView = (ImageView) findView(R.id.iv_rival_photo);
		rivalNameView = (TextView) findView(R.id.tv_rival_name);
		myNameView = (TextView) findView(R.id.tv_my_name);
		timeView = (TextView) findView(R.id.tv_time);
		progressBar = (ProgressBar) findView(R.id.pb_value);
		myCorrectView = (ImageView) findView(R.id.iv_my_correct);
		rivalCorrectView = (ImageView) findView(R.id.iv_rival_correct);

		wordTypeView = (TextView) findView(R.id.tv_word_type);
		playTypeView = findView(R.id.rl_play_type);
		playIcon = (ImageView) findView(R.id.mIvPlay);
		playProgress = (RoundProgressBar) findView(R.id.mPbPlay);

		picOneView = (RecycleImageView) findView(R.id.iv_pic1);
		pic1SelView = findView(R.id.iv_pic1_sel);
		picTwoView = (RecycleImageView) findView(R.id.iv_pic2);
		pic2SelView = findView(R.id.iv_pic2_sel);
		picThreeView = (RecycleImageView) findView(R.id.iv_pic3);
		pic3SelView = findView(R.id.iv_pic3_sel);
		picFourView = (RecycleImageView) findView(R.id.iv_pic4);
		pic4SelView = findView(R.id.iv_pic4_sel);

		wordLayout = findView(R.id.mRlWord);
        // The fragment listens to the two fades, the two header slides and the two question
        // slides; onAnimationStart and onAnimationEnd tell them apart, and no branch handles the
        // header slides.
        fadeInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.pk_detail_fade_in);
        fadeOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.pk_detail_fade_out);
        fadeInAnim.setAnimationListener(this);
        fadeOutAnim.setAnimationListener(this);

        // Slides the header down from 100 dp above its place over 500 ms and holds it there once
        // the animation ends.
        headerSlideIn = new TranslateAnimation(0, 0, -screen.dpToPx(100.0F), 0);
		headerSlideIn.setDuration(500);
		headerSlideIn.setFillAfter(true);
		headerSlideIn.setAnimationListener(this);

        headerSlideOut = new TranslateAnimation(0, 0, 0, -screen.dpToPx(100.0F));
        headerSlideOut.setDuration(500);
        headerSlideOut.setFillAfter(true);
        headerSlideOut.setAnimationListener(this);

		// Gets its data source only in prepareBgMusic on resume; onPrepared starts it and
		// onCompletion starts it again, so the track loops.
		bgMediaPlayer = new MediaPlayer();
        bgMediaPlayer.setOnPreparedListener(this);
        bgMediaPlayer.setOnCompletionListener(this);
	}

	private void loadData(){
		// Allows up to five overlapping streams; the two loaded effect ids are kept for playSound.
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		correctSoundId = soundPool.load(getContext().getApplicationContext(), R.raw.voice_pk_correct, 1);
		wrongSoundId = soundPool.load(getContext().getApplicationContext(), R.raw.voice_pk_wrong, 1);

		// Missing arguments, empty JSON strings, or JSON that does not parse into a rival with an
		// opponent user and into a homework all close the page before any question is shown.
		Bundle bundle = getArguments();
		if(bundle == null) {
			close(false);
			return;
		}

        String rivalJson = bundle.getString("data");
        String homeworkJson = bundle.getString("homeWork");
		if(TextUtils.isEmpty(rivalJson) || TextUtils.isEmpty(homeworkJson)) {
			close(false);
			return;
		}

        //pk对手信息
		matchRival = JsonWrapper.fromJson(rivalJson, MatchRivalBean.class);
		if(matchRival == null || matchRival.opponentUser == null) {
			close(false);
			return;
		}

        homework = JsonWrapper.fromJson(homeworkJson, MatchRivalBean.HomeworkBean.class);
        if(homework == null) {
            close(false);
            return;
        }

		//显示pk对手信息
		MatchRivalBean.OpponentUserBean otherBean = matchRival.opponentUser;
		rivalNameView.setText(otherBean.realName);
		String otherImageUrl = (otherBean.avatar == null ? "" : otherBean.avatar.path);
        imageLoader.displayImage(otherImageUrl, rivalPhotoView, avatarOptions);

		//自己信息
		UserBean userBean = PrefKeys.UserSession.getCurrentUser();
		myNameView.setText(userBean.realName);//显示自己的信息
		UserBean.AvatarBean myBean = PrefKeys.UserSession.getAvatar();
		String myImageUrl = (myBean == null ? "" : myBean.path);
        imageLoader.displayImage(myImageUrl, myPhotoView, avatarOptions);

        // With no usable sentences the page stays open with a toast, and no question, countdown or
        // header animation is started.
        sentences = loadSentences();//获取pk题目
        sentenceCount = (sentences == null ? 0 : sentences.size());
        if(sentenceCount == 0) {
            showToast("战斗数据获取失败，请重试");
            return;
        }

        answerRecords = new ArrayList<MatchRivalBean.OpponentAnswerBean>();
        // Example: 5 sentences give a bar max of 100 and a start of 50, so five questions won
        // outright by the player reach 100, and five won by the opponent reach 0.
        progressValue = (sentenceCount * 10);
        progressBar.setMax(sentenceCount * 2 * 10);
        progressBar.setProgress(progressValue);

		//选择题目
        shuffleQuestions();
        pickOptions();
		//开启动画
        headerView.startAnimation(headerSlideIn);
	}

    /**
     * 播放音效
     */
    private void playSound(int id) {
        // Plays at full volume on both channels, priority 0, no loop and normal rate.
        soundPool.play(id, 1, 1, 0, 0, 1);
    }

	/**
	 * Hides the four selection frames, both before a new pick is marked and after a question has
	 * slid out.
	 */
	private void hideOptionSelections() {
		pic1SelView.setVisibility(View.INVISIBLE);
		pic2SelView.setVisibility(View.INVISIBLE);
		pic3SelView.setVisibility(View.INVISIBLE);
		pic4SelView.setVisibility(View.INVISIBLE);
	}

    /**
     * 作业中pk题目
     */
    private ArrayList<SentenceBean> loadSentences() {
        // Returns null when the rival, the homework or its cached task files are not available;
        // loadData turns that into the failure toast.
        if(!canLoadHomework()) {
            return null;
        }

        // The answers JSON is read from the homework's local storage, and only type-1 sentences
        // are kept, in file order.
        String jsonString = StoragePaths.readPkTaskAnswers(homework.id);
        ArrayList<SentenceBean> temp = JsonWrapper.parseList(jsonString, SentenceBean.class);
        if(temp == null) {
            log("pk zip包中缺少.json文件 >>");
            return null;
        }

        ArrayList<SentenceBean> results = new ArrayList<SentenceBean>();
        for(SentenceBean bean : temp){
            if(bean.type == 1){
                results.add(bean);
            }
        }
        return results;
    }

	private boolean canLoadHomework(){
		return matchRival != null
				&& homework != null
				&& StoragePaths.isTaskCacheValid(homework.id);
	}

    /**
     * Linear search that both shuffles use to reject an index that was already drawn.
     */
    private boolean containsValue(int[] array, int count) {
        for(int i = 0; i < array.length; i ++) {
            if(array[i] == count) {
                return true;
            }
        }

        return false;
    }

    /**
     * 题目顺序
     */
    private void shuffleQuestions() {
        int count = sentences.size();
        // Slots start at -1 so that the zero entries of a new int array are not mistaken for index
        // 0 already drawn.
        questionOrder = new int[count];
        for(int i = 0; i < count; i ++) {
            questionOrder[i] = -1;
        }

        // Rejection sampling: each slot draws again until it gets an unused index, so the result
        // is a permutation of 0 to count - 1; for 3 sentences it might be {2, 0, 1}.
        Random random = new Random();
        for(int i = 0; i < questionOrder.length; i ++) {
            int tempIndex;
            do {
                tempIndex = random.nextInt(count);
            }while(containsValue(questionOrder, tempIndex));
            questionOrder[i] = tempIndex;
            log("随机题目 >> " + count + "  " + questionOrder[i]);
        }
    }

    /**
     * 选项顺序
     */
    private void pickOptions() {
        // Reset to -1 for the same reason as questionOrder, so that index 0 does not count as
        // already drawn.
        optionOrder = null;
        optionOrder = new int[]{ -1, -1, -1, -1 };

        Random random = new Random();
        int count = sentences.size();
        // Index of the correct sentence for this question; it has to end up in one of the four
        // slots.
        int qOrder = questionOrder[questionIndex];
        boolean contains = false;
        // With fewer than four sentences, the slots after the first count may repeat an index.
        for(int i = 0; i < optionOrder.length; i ++) {
            int oOrder;
            do {
                oOrder = random.nextInt(count);
            }while(i < count && containsValue(optionOrder, oOrder));
            optionOrder[i] = oOrder;
            log("随机数据选出4个不重复的题目 >> " + count + "  " + optionOrder[i]);
            // Tracks whether any slot drawn so far already holds the correct index.
            if(!contains) {
                contains = (qOrder == optionOrder[i] ? true : false );
            }
        }

        // If none does, a random slot is overwritten with it. With at least four sentences the
        // drawn slots are distinct and none held the answer, so they stay distinct: {3, 7, 1, 5}
        // with answer 2 might become {3, 2, 1, 5}.
        if(!contains) {
            int index = random.nextInt(optionOrder.length);
            optionOrder[index] = qOrder;
        }

		// optionOrder must be complete before this call, because showQuestion reads it to load the
		// pictures.
		showQuestion();
    }

	/**
	 * 显示题目
	 */
	private void showQuestion(){
		// Picture paths are file URIs into the homework's cached task files; a failure here is
		// only printed, and the word or audio is still set up.
		try {
			String p1 = homework.id;
			String p2 = sentences.get(optionOrder[0]).pic;
			picOneView.init("file://" + StoragePaths.getPkTaskSubFile(p1, p2), picOptions);
			picTwoView.init("file://" + StoragePaths.getPkTaskSubFile(p1, sentences.get(optionOrder[1]).pic), picOptions);
			picThreeView.init("file://" + StoragePaths.getPkTaskSubFile(p1, sentences.get(optionOrder[2]).pic), picOptions);
			picFourView.init("file://" + StoragePaths.getPkTaskSubFile(p1, sentences.get(optionOrder[3]).pic), picOptions);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        // The sentence comes from questionOrder, so the correct picture is whichever slot
        // pickOptions placed that index in.
        currentSentence = sentences.get(questionOrder[questionIndex]);

		Random random = new Random();
		// Each question picks text or audio mode with equal chance; text mode shows the sentence's
		// en field.
		wordMode = random.nextInt(2);//单词文字模式——0，单词音频模式——1;
		
		if(wordMode == 0){//单词文字模式
            wordTypeView.setVisibility(View.VISIBLE);
            playTypeView.setVisibility(View.INVISIBLE);
            wordTypeView.setText(currentSentence.en);
		}else{//单词音频模式
            wordTypeView.setVisibility(View.INVISIBLE);
            playTypeView.setVisibility(View.VISIBLE);
		}

        // Only the first question fades in from here; later questions arrive through slideInAnim,
        // whose start calls pickOptions and so this method.
        if(questionIndex == 0){//第一题
            wordLayout.startAnimation(fadeInAnim);
        }
	}

	/**
	 * 播放或停止
	 */
	private void setPlaying(boolean plying, boolean abandon) {
		// Does nothing before the view exists.
		if (rootView == null) {
			return;
		}
		// Called before playing changes, since updatePlayIcon compares the request with the
		// previous state.
		updatePlayIcon(plying);
		if (plying) {
            if(bgMediaPlayer != null){
                // Background music is lowered to 0.2 while the question audio plays and set back
                // to 0.6 when it stops.
                bgMediaPlayer.setVolume(0.2f, 0.2f);
            }
			playing = true;
			//播放音频文件
			if(currentSentence == null){
				return;
			}
			String voiceName = currentSentence.voice;
			// The sentence's voice file is resolved inside the homework's cached task directory.
			String voicePath = new File(StoragePaths.getPkTaskFile(homework.id), voiceName).getAbsolutePath();
            voicePlayer = MediaPlayerManager.play(rootView.getContext(), voicePath, voiceListener, 2);
		} else {
            voicePlayer = null;
            // Picking an answer passes false, which resets the progress ring; toggling and
            // playback finishing pass true, which clears it.
            if (abandon) {
                progressHelper.clear();
            } else {
                progressHelper.reset();
            }
            MediaPlayerManager.stopSilently(true);
            playing = false;
            if(bgMediaPlayer != null){
                bgMediaPlayer.setVolume(0.6f, 0.6f);
            }
		}
	}
	
	/**
	 * The ring's range is taken from the clip's duration before the clip starts; any exception is
	 * printed and ignored.
	 */
	private void startPlayback(MediaPlayer player, ProgressBar progress) {
		try {
			int duration = player.getDuration();
            progressHelper.start(progress, duration);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns without change when the state is the same, so a repeated stop does not schedule the
	 * ring to hide again.
	 */
	private void updatePlayIcon(boolean isPlaying) {
		if (playing == isPlaying) {
			return;
		}
		if (isPlaying) {
			playIcon.setImageResource(R.drawable.ic_task_pause_big);
		} else {
			playIcon.setImageResource(R.drawable.ic_task_play_big);
            hideProgressLater(playProgress);
		}
	}

	/**
	 * Hides a visible bar 100 ms later through postDelayed on the bar's own view; a bar that is
	 * already hidden is left alone.
	 */
	private void hideProgressLater(final ProgressBar bar) {
		if (bar.getVisibility() == View.VISIBLE) {
			bar.postDelayed(new Runnable() {
				public void run() {
					bar.setVisibility(View.INVISIBLE);
				}
			}, 100);
		}
	}

	/**
	 * 获取对手答案
	 * @param id
	 */
	private void applyOpponentAnswer(String id){
		// Looks up the opponent's stored answer by sentence id. With several matches the last one
		// wins, and with none the previous question's values stay.
		ArrayList<MatchRivalBean.OpponentAnswerBean> compareAnswers = matchRival.opponentAnswer;
		int compareCount = (compareAnswers == null ? 0 : compareAnswers.size());
		for(int i = 0; i < compareCount; i ++){
			MatchRivalBean.OpponentAnswerBean bean = compareAnswers.get(i);
			if(TextUtils.equals(id, bean.id)){
				// A time that does not parse falls back to 2.0 seconds; a recorded "3.6" rounds to
				// a reveal at second 4.
				float time = 2.0f;
				try {
					time = Float.parseFloat(bean.sec);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				opponentSeconds = Math.round(time);
				opponentPass = bean.pass;
			}
		}

		//开启对手倒计时
        remainSeconds = ANSWER_TIME_SECONDS;
		// The countdown restarts from ANSWER_TIME_SECONDS only after the opponent's values for
		// this question are set.
		startCountdown();
	}

    private void startCountdown(){
        // Shows the full time at once; the first MSG_COUNTDOWN is posted with a 0 delay and shows
        // it again before counting down.
        timeView.setText(ANSWER_TIME_SECONDS + "s");//设置默认时间
		startTime = System.currentTimeMillis();
		timeView.setTextColor(0xff333333);
        sendMessage(MSG_COUNTDOWN, opponentSeconds, 0, 0);//开始对手倒计时
    }

	/**
	 * 答题开关
	 */
	private void setOptionsEnabled(boolean enable) {
		// Disabled pictures ignore clicks, which keeps a second pick out of a question that is
		// already answered or timed out.
		picOneView.setEnabled(enable);
		picTwoView.setEnabled(enable);
		picThreeView.setEnabled(enable);
		picFourView.setEnabled(enable);
	}

    @Override
	public void onClick(View v) {
		// Picture n maps to slot n - 1 of optionOrder; the audio area toggles playback and clears
		// the progress ring.
		switch (v.getId()) {
		case R.id.iv_pic1:
			onOptionChosen(pic1SelView, 0);
			Logger2.onEvent(EVENT_CATEGORY, "答案选项点击");
			break;
		case R.id.iv_pic2:
			onOptionChosen(pic2SelView, 1);
			Logger2.onEvent(EVENT_CATEGORY, "答案选项点击");
			break;
		case R.id.iv_pic3:
			onOptionChosen(pic3SelView, 2);
			Logger2.onEvent(EVENT_CATEGORY, "答案选项点击");
			break;
		case R.id.iv_pic4:
			onOptionChosen(pic4SelView, 3);
			Logger2.onEvent(EVENT_CATEGORY, "答案选项点击");
			break;
		case R.id.rl_play_type:
			Logger2.onEvent(EVENT_CATEGORY, "题目音频点击");
			setPlaying(!playing, true);
			break;
		default:
			super.onClick(v);
			break;
		}
	}

    /**
     * Ends the player's turn: marks the chosen frame, stops the question audio, judges and records
     * the answer, and ends the question at once if the opponent has already been revealed.
     */
    private void onOptionChosen(View optionFrame, int checkId) {
		int optionCount = (optionOrder == null ? 0 : optionOrder.length);
		int quesCount = (questionOrder == null ? 0 : questionOrder.length);
		// Without shuffled questions and options there is nothing to judge, so the click only
		// reports the failure.
		if(optionCount == 0 || quesCount == 0){//数据错误
			showToast("战斗数据获取失败，请推出后重试");
			Logger2.onEvent("获取pk题目数据失败", "题目id" + homework.id + homework.cnName);
			return;
		}

		hideOptionSelections();
		setOptionsEnabled(false);
		optionFrame.setVisibility(View.VISIBLE);
		setPlaying(false, false);

        answered = true;//已经回答
		myCorrectView.setVisibility(View.VISIBLE);
		// Correct when the picture's sentence index equals the question's: with optionOrder {3, 2,
		// 1, 5} and questionOrder[questionIndex] = 2, checkId 1 is correct.
		if(optionOrder[checkId] == questionOrder[questionIndex]){//我回答正确
			myCorrectView.setBackgroundResource(R.drawable.ic_task_right);
			myPass = 1;
			playSound(correctSoundId);
		}else{//我回答错误
			myPass = 0;
			myCorrectView.setBackgroundResource(R.drawable.ic_task_wrong);
			playSound(wrongSoundId);
		}
		recordAnswer();

		// Since remainSeconds is decremented after each tick, readTime > opponentSeconds means the
		// tick that revealed the opponent has already run. With remainSeconds 9, readTime is 6: an
		// opponent time of 4 ends the question now, while 6 or more leaves it to the countdown's
		// reveal tick.
		int readTime = ANSWER_TIME_SECONDS - remainSeconds;
		boolean timeOver = (readTime > opponentSeconds ? true : false);
		if(timeOver){//双方已结束，开始下一题，更新UI进度
			sendScoreUpdate();
			sendMessage(MSG_NEXT_QUESTION, 0, 0, 800);//下一题
			// The pending tick is removed so the countdown stops for this question.
			removeMessages(MSG_COUNTDOWN);
		}
	}

	private void recordAnswer(){
		if(answerRecords == null){
			answerRecords = new ArrayList<MatchRivalBean.OpponentAnswerBean>();
		}

        // Time is measured from startTime, capped at 15000 ms and written with two decimals,
        // rounding half up: 3456 ms becomes "3.46" and 20000 ms becomes "15.00".
        long readTime = System.currentTimeMillis() - startTime;
        readTime = (readTime > 15000 ? 15000 : readTime);

		DecimalFormat format = new DecimalFormat("0.00");
		format.setRoundingMode(RoundingMode.HALF_UP);
		String sec = format.format(readTime / 1000d);

		MatchRivalBean.OpponentAnswerBean bean = new MatchRivalBean.OpponentAnswerBean();
		bean.id = currentSentence.id;
		bean.pass = myPass;
		bean.sec = sec;
		answerRecords.add(bean);
	}

	/**
	 * 更新UI进度
	 */
	private void sendScoreUpdate(){
		// The bar moves only when one side alone was right: arg1 0 raises it and 1 lowers it, in
		// 10 steps of 1 every 30 ms. Equal results leave it where it is.
		remainTicks = 10;//10次进度变化
		if(myPass == 1 && opponentPass == 0){
			sendMessage(MSG_PROGRESS, 0, 0, 30);
		}else if(myPass == 0 && opponentPass == 1){
			sendMessage(MSG_PROGRESS, 1, 0, 30);
		}
	}

	/**
	 * 切换题目动画
	 */
    private TranslateAnimation slideOutAnim;

    /**
     * Slides the word area left by slideDistance over 200 ms; its start stops the countdown, and
     * its end hides the area and calls slideQuestionIn.
     */
    private void slideQuestionOut(){
        wordLayout.clearAnimation();
        // Both slide animations are built on first use and reused, so the fields that
        // onAnimationStart and onAnimationEnd compare against stay the same objects.
        if(slideOutAnim == null){
            slideOutAnim = new TranslateAnimation(0, -slideDistance, 0, 0);
            slideOutAnim.setDuration(200);
            slideOutAnim.setRepeatCount(0);
            slideOutAnim.setFillAfter(true);
            slideOutAnim.setAnimationListener(this);
        }

        wordLayout.startAnimation(slideOutAnim);
    }

    private TranslateAnimation slideInAnim;

    /**
     * Brings the word area back from slideDistance on the right; its start loads the next question
     * and its end starts the countdown.
     */
    private void slideQuestionIn(){
        if(slideInAnim == null){
            slideInAnim = new TranslateAnimation(slideDistance, 0, 0, 0);
            slideInAnim.setDuration(200);
            slideInAnim.setRepeatCount(0);
            slideInAnim.setFillAfter(true);
            slideInAnim.setAnimationListener(this);
        }

        wordLayout.startAnimation(slideInAnim);
    }

	@Override
	public void onMessage(int what, int arg1, Object obj) {
		switch (what) {
		case MSG_COUNTDOWN://开始倒计时
			// One tick shows the time, reveals the opponent at their second, ends the question on
			// timeout, and otherwise counts down and posts the next tick a second later.
			timeView.setText(remainSeconds + "s");//显示时间
            // The time turns red from 5 seconds down and stays dark grey above that.
            if(remainSeconds < 6){//显示6到0秒之间时间颜色为警告色
                timeView.setTextColor(0xffff0000);
            }else{
                timeView.setTextColor(0xff333333);
            }

			// Example: an opponentSeconds of 4 is revealed on the tick that shows 11s. If the
			// player has answered by then, the question ends here and no further tick is posted.
			if(opponentSeconds == ANSWER_TIME_SECONDS - remainSeconds) {//对手UI显示进度
				rivalCorrectView.setVisibility(View.VISIBLE);
				rivalCorrectView.setBackgroundResource(opponentPass == 1 ? R.drawable.ic_task_right : R.drawable.ic_task_wrong);
                if(answered){//已经回答
                    sendScoreUpdate();
                    sendMessage(MSG_NEXT_QUESTION, 0, 0, 800);//下一题
                    return;
                }
			}

			// Reached when the display shows 0s: the player's result is recorded as wrong, no
			// further tick is posted and the next question follows after 800 ms.
			if(remainSeconds == 0){//时间已到，我没有作答，判错
                setOptionsEnabled(false);
                myPass = 0;
                myCorrectView.setVisibility(View.VISIBLE);
                myCorrectView.setBackgroundResource(R.drawable.ic_task_wrong);
                playSound(wrongSoundId);
                recordAnswer();
                sendScoreUpdate();
                sendMessage(MSG_NEXT_QUESTION, 0, 0, 800);//下一题
                return;
            }

			remainSeconds --;
			sendMessage(MSG_COUNTDOWN, 0, 0, 1000);
			break;
		case MSG_NEXT_QUESTION://答题结束，开始下一题
            // Drops any pending bar steps; 10 steps of 30 ms take 300 ms, which fits inside the
            // 800 ms delay before this message.
            removeMessages(MSG_PROGRESS);

            int count = (sentences != null ? sentences.size() : 0);
            // questionIndex is advanced before the slide, so pickOptions at the slide-in start
            // shows the new question.
            int index = ++questionIndex;
            if(index < count){//答题未结束
				slideQuestionOut();
            }else{//所有题目结束
                // After the last question the word area fades out and the header slides away; the
                // end of the fade-out opens the result page.
                wordLayout.clearAnimation();
                headerView.clearAnimation();
                wordLayout.startAnimation(fadeOutAnim);
                headerView.startAnimation(headerSlideOut);
            }
			break;
		case MSG_PROGRESS://进度变化
			// Each step moves the bar by one and posts the next step until remainTicks reaches 0.
			if(remainTicks > 0 ){
				if(arg1 == 0){//进度增加
					progressValue ++;
				}else if(arg1 == 1){//进度减少
					progressValue --;
				}
				progressBar.setProgress(progressValue);
				sendMessage(MSG_PROGRESS, arg1, 0, 30);
				remainTicks --;
			}
			break;

		default:
			super.onMessage(what, arg1, obj);
			break;
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Animations are matched by hashCode against the fields that hold them; the header slides
		// match no branch.
		if(slideOutAnim != null && animation.hashCode() == slideOutAnim.hashCode()){
            wordLayout.clearAnimation();
            // The area stays GONE between the two slides, and slideInAnim's start makes it visible
            // again.
            wordLayout.setVisibility(View.GONE);
			hideOptionSelections();
			slideQuestionIn();
            return;
		}
		
		if(slideInAnim != null && animation.hashCode() == slideInAnim.hashCode()){//第二题及以上答案显示
			// Audio questions start playing on their own once the word area is in place.
			if(wordMode == 1){
                setPlaying(!playing, true);//自动播放音频
			}
			setOptionsEnabled(true);
            wordLayout.clearAnimation();
			// Starts this question's countdown with the opponent's stored time.
			applyOpponentAnswer(currentSentence.id);
            return;
		}
		
		if(fadeInAnim != null && animation.hashCode() == fadeInAnim.hashCode()){//第一题答案显示
            if(questionIndex == 0){
                if(wordMode == 1){//第一题自动播放
                    setPlaying(!playing, true);
                }
            }
            // Starts the first question's countdown, as slideInAnim's end does for later
            // questions.
            applyOpponentAnswer(currentSentence.id);
			return;
		}

        if(fadeOutAnim != null && animation.hashCode() == fadeOutAnim.hashCode()){//跳转到结果页
            // The player's answers go to PKResultFragment with the opponent user and the homework
            // as JSON and the fight id as it is; this page is closed first.
            String resultJson = JsonWrapper.toJsonString(answerRecords);
            log("resultJson >>>" + resultJson);
            close(true);
            //跳转到结果页面
            new PageHost.IntentBuilder(this, new PKResultFragment()).
                    put("data", resultJson).
                    put("otherUrl", JsonWrapper.toJsonString(matchRival.opponentUser)).
                    put("fightId", matchRival.fightId).
                    put("homeWork", JsonWrapper.toJsonString(homework)).start();
            return;
        }

	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Stops the countdown as soon as a question starts sliding out.
		if(slideOutAnim != null && animation.hashCode() == slideOutAnim.hashCode()){//切换题目时，停止显示倒计时
            removeMessages(MSG_COUNTDOWN);
            return;
		}
		
		if(slideInAnim != null && animation.hashCode() == slideInAnim.hashCode()){//第二题及以上答案显示
            // pickOptions runs at the start of the slide, so the new pictures and word are already
            // in place while the area moves in; the marks are hidden and answered is cleared for
            // the new question.
            pickOptions();
            wordLayout.setVisibility(View.VISIBLE);
            myCorrectView.setVisibility(View.GONE);
            rivalCorrectView.setVisibility(View.GONE);
            answered = false;
            return;
		}
	}

	@Override
	public boolean canGoBack() {
		return true;
	}

	@Override
	public void onDestroy() {
		// Stops the question voice, clears the ring, and releases the sound pool and the
		// background player; bgMediaPlayer becomes null, so the music callbacks and prepareBgMusic
		// do nothing afterwards.
		super.onDestroy();
		voicePlayer = null;
		progressHelper.clear();
		MediaPlayerManager.stopSilently(true);
		if(soundPool != null){
			soundPool.release();
		}
		if(bgMediaPlayer != null){
		    bgMediaPlayer.stop();
            bgMediaPlayer.release();
            bgMediaPlayer = null;
        }
	}
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Starting again on completion makes the background track loop.
        if(bgMediaPlayer != null){
            bgMediaPlayer.start();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if(bgMediaPlayer != null){
            // Playback starts at 0.6, the level setPlaying restores after lowering it.
            bgMediaPlayer.start();
            bgMediaPlayer.setVolume(0.6f, 0.6f);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The track is set up again on each resume: prepareBgMusic resets the player and prepares
        // it asynchronously, and onPrepared then starts it.
        prepareBgMusic();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Only a playing player is paused; the next resume prepares the track from the start
        // instead of resuming it.
        if(bgMediaPlayer != null && bgMediaPlayer.isPlaying()){
            bgMediaPlayer.pause();
        }
    }
    
    private void prepareBgMusic(){
        if(bgMediaPlayer == null){
            return;
        }
        // reset returns the player to its idle state so setDataSource can be called again on a
        // later resume.
        bgMediaPlayer.reset();

        try{
            AssetFileDescriptor afd = getContext().getResources().openRawResourceFd(R.raw.grow_bg);
            if(afd == null){
                return;
            }
            // The raw resource is read through its file descriptor with offset and length, and the
            // descriptor is closed once the source is set; errors are swallowed, so the page runs
            // without music.
            bgMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            bgMediaPlayer.prepareAsync();
        }catch(Exception e){

        }
    }



}
