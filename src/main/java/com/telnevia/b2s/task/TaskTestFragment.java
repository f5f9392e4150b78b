/*
 * Runs a picture-choice vocabulary quiz: the word entries (type 1) are taken from SentenceManager
 * and shuffled into `order`, and each question shows four distinct pictures, one of which is
 * always the current word. The prompt is chosen at random as either the English text or a play
 * button for its audio. A picture tap records a pass/fail entry in `answers`, shows a feedback
 * overlay and stars, then posts MSG_NEXT_QUESTION after 800 ms. onMessage either slides the card
 * out and back in, where the slide-in start moves to the next shuffled word, or closes and opens
 * TaskResultFragment. `index`, `order`, `optionIds`, `playing` and `mode` are shared across these
 * steps, so their order of updates matters.
 */
package com.telnevia.b2s.task;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.SentenceBean;
import com.telnevia.b2s.bean.task.TaskBeans;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.MessageCallback;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.home.store.TaskCache;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.HintPopupView;
import com.telnevia.b2s.view.KeyWordTextView;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.telnevia.b2s.view.ProgressTimer;
import com.telnevia.b2s.view.RoundProgressBar;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.store.ConfigStore.PrefsStore;

/**
 * 作业-测试
 */
public class TaskTestFragment extends BaseTitleFragment implements MessageCallback {
    
    /**
     * Message codes are offsets from 4500, passed through sendMessage to onMessage.
     */
    public static final int MSG_RESERVED = 4500; // 保留消息
    /**
     * obj carries the star view to animate; onMessage starts scaleAnim on it.
     */
    public static final int MSG_SHOW_STAR_ANIM = MSG_RESERVED + 1; 
    /**
     * Also used as the dialog id, so the same value must be given to showDialog and dismissDialog.
     */
    public static final int MSG_EXIT_DIALOG = MSG_RESERVED + 2; // 弹出对话框
    /**
     * arg1 0 means slide to the next question and arg1 1 means finish and open the result page.
     */
    public static final int MSG_NEXT_QUESTION = MSG_RESERVED + 3; // 启动下一个选项

    /**
     * Preference keys under the "tasktest" group; each tip is shown only while its key is still
     * false.
     */
    public static final String PLAY_TIP = "playTip";
    public static final String EN_TIP = "enTip";
    
    private static final String STAT_TAG = "作业_测试";
    /**
     * May be null when the cache has no entry; only its category is read, to pick the title label.
     */
    private TaskBeans.TaskBean taskBean;
    
    /**
     * Card that is slid out and back in between questions.
     */
    private RelativeLayout wordLayout; // 单词
    /**
     * Overlay that is sized and moved on top of whichever picture was tapped.
     */
    private RelativeLayout feedbackLayer;
    private RelativeLayout playLayout; // 播放
    // 图片
    private RecycleImageView picView1;
    private RecycleImageView picView2;
    private RecycleImageView picView3;
    private RecycleImageView picView4;
    // 选中图标
    private ImageView selectIcon;
    private ImageView starView1;
    private ImageView starView2;
    private ImageView starView3;
    private ImageView playIcon;
    private RoundProgressBar playProgress;
    private LinearLayout picContainer;
    private KeyWordTextView enText;
    
    private String taskId;
    private SentenceManager taskManager;
    private JSONArray answers;
    private MediaPlayer player;
    
    private DisplayImageOptions imageOptions;
    
    private TranslateAnimation slideOutAnim=null; 
    private TranslateAnimation slideInAnim=null; 
    private ScaleAnimation scaleAnim;
    
    private ArrayList<SentenceBean> sentences;
    private int[] order; // 随机顺序
    
    private ClickThrottle clickLimiter = new ClickThrottle();
    private ProgressTimer progressTimer = new ProgressTimer(); 
    
    /**
     * Each entry is an index into `sentences`; slot i is shown by picture i+1 and matched against
     * the current index when tapped.
     */
    private int[] optionIds = new int[4];
    /**
     * Grows by 3 per correct answer and is passed to the result page.
     */
    private int starCount = 0;
    
    /**
     * Computed on the first tap only; its top edge converts screen coordinates into the overlay's
     * window coordinates.
     */
    private Rect windowRect;
    
    /**
     * Number of questions answered so far, which is also the position in `order` of the current
     * question.
     */
    private int index = 0; // 顺序
    private int wrongCount = 0;
    
    /**
     * Compared with the requested state in updatePlayButton before it is updated, so the icon only
     * changes on a real toggle.
     */
    private boolean playing = false;
    /**
     * 0 shows the English text and 1 shows the audio button; it is drawn again for every question.
     */
    private int mode = 0;
    /**
     * Overwritten in initData before any slide animation is built.
     */
    private int slideDistance = 500;
    
    /**
     * Links MediaPlayerManager playback to this page: start drives the round progress bar, finish
     * resets the button and timer.
     */
    private MediaPlayerManager.PlayerCallback playListener = new MediaPlayerManager.PlayerCallback() {
		
		@Override
		public void onStarted(MediaPlayer mp, Object data) {
			 // 自动播放也显示进度
			if (player != null) {
				// Progress is only shown when `player` has already been assigned from the play
				// call.
				startPlayback(player, playProgress);
			}
			
		}
		
		@Override
		public void onFinished(Object data, int error) {
			// true clears the timer so the next play starts the progress from zero.
			setPlaying(false, true);
		}
	};
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is built once; when the view is requested again the existing tree is returned
        // without re-initialising.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_task_test, null);
            setPageName("作业-课后作业页面");
            initViews();
            initData();
            setBackground(R.drawable.bg_main_test);
        }
        return rootView;
    }
	
    private void initViews() {
    	feedbackLayer = (RelativeLayout) findView(R.id.mRlLary);
        wordLayout = (RelativeLayout) findView(R.id.mRlWord);
        playLayout = (RelativeLayout) findView(R.id.mRlPLay);
        picView1 = (RecycleImageView) findView(R.id.mIvPic1);
        picView2 = (RecycleImageView) findView(R.id.mIvPic2);
        picView3 = (RecycleImageView) findView(R.id.mIvPic3);
        picView4 = (RecycleImageView) findView(R.id.mIvPic4);
        selectIcon = (ImageView) findView(R.id.mIvSelect);
        starView1 = (ImageView) findView(R.id.mIvStar1);
        starView2 = (ImageView) findView(R.id.mIvStar2);
        starView3 = (ImageView) findView(R.id.mIvStar3);
        playIcon = (ImageView) findView(R.id.mIvPlay);
        playProgress = (RoundProgressBar) findView(R.id.mPbPlay);
        picContainer = (LinearLayout) findView(R.id.mLlPic1);
        enText = (KeyWordTextView) findView(R.id.mTvEn);
    }
    
	private void initData() {
        Bundle bundles = getArguments();
        // Missing arguments, an empty id, an invalid task, or fewer than four usable words each
        // close the page before any question is shown.
        if (bundles == null) {
            close(false);
            return;
        }
        taskId = bundles.getString("");
        if (TextUtils.isEmpty(taskId)) {
            close(false);
            return;
        } else if (SentenceManager.isInvalidTask(taskId)) {
            log("SentenceMgr.invalidAndRecoverFail(mTaskID) >>> Error" );
            close(false);
            return;
        }
        
        taskBean = TaskCache.getTask(taskId);
        
        // Example: a 1080 px wide screen gives 1080 / 2 * 1.8 = 972 px; the integer division
        // happens first, so 1081 gives the same 972.
        slideDistance = screen.screenWidth;
        adjustPicSize();
        // The same 20 dp value is passed for all four sides of the image options.
        int round = screen.dpToPx(20.0F);
        
        // 1.8是单词框的缩放比例
        slideDistance = (int) (slideDistance / 2 * 1.8);
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default, round, round, round, round);
        
        taskManager = SentenceManager.getInstance();
        taskManager.setMode("test");
        // At least four entries are required overall and, after filtering, at least four words,
        // because chooseOptions draws four distinct indices.
        if (taskManager.getCount() < 4) { // 选项不够
            close(false);
            return;
        }
        
        prepareQuestions();
        if (sentences.size() < 4) { // 单词选项不够
            close(false);
            return;
        }
        chooseOptions();
    }
	
    private void showGuide() {
    	if (!PrefsStore.getBoolean("task_test_guide", "guide")) {
    		ViewStub stub = (ViewStub) findView(R.id.mVSGuide);
    		stub.inflate();
    		PrefsStore.putBoolean("task_test_guide", "guide", true);
    	}
	}
    
    /**
     * Makes every picture square by setting its width to the container's height; the 200 ms delay
     * lets the container be measured first, since its measured height is 0 before layout.
     */
    private void adjustPicSize() {
        // 延迟后按容器高度设置图片宽度
        picContainer.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                int height = picContainer.getMeasuredHeight();
                LinearLayout.LayoutParams para1 = (LinearLayout.LayoutParams) picView1.getLayoutParams();
                para1.width = height;
                picView1.setLayoutParams(para1);
                
                LinearLayout.LayoutParams para2 = (LinearLayout.LayoutParams) picView2.getLayoutParams();
                para2.width = height;
                picView2.setLayoutParams(para2);
                
                LinearLayout.LayoutParams para3 = (LinearLayout.LayoutParams) picView3.getLayoutParams();
                para3.width = height;
                picView3.setLayoutParams(para3);
                
                LinearLayout.LayoutParams para4 = (LinearLayout.LayoutParams) picView4.getLayoutParams();
                para4.width = height;
                picView4.setLayoutParams(para4);
            }
        }, 200);
    }
    
    /**
     * 准备题目
     */
    private void prepareQuestions() {
        // 选出所有单词
        if (sentences == null) {
            // The word list is filtered only once; later calls reuse it.
            sentences = new ArrayList<SentenceBean>();
            ArrayList<SentenceBean> beans = taskManager.getSentences();
            for (int i = 0; i < beans.size(); i++) {
                SentenceBean bean = beans.get(i);
                if (bean.type == 1) { // 单词
                    sentences.add(bean);
                }
            }
        }
        
        // Slots start at -1 because Java fills new int arrays with 0, which contains() would
        // mistake for an already used index 0.
        order = new int[sentences.size()];
        for (int i = 0; i < order.length; i++) {
            order[i]= -1;
        }
        
        Random random = new Random();
        // Rejection sampling builds a permutation: each slot redraws until it finds an unused
        // index, e.g. 5 words give some ordering of 0..4. It terminates because the array length
        // equals the word count.
        for (int i = 0; i < order.length; i++) {
            int r = -1;
            while (true) {
                r = random.nextInt(sentences.size());
                if (!contains(order, r)) break;
            }
            order[i] = r;
            log("随机题目 >> " + sentences.size() + "  " + r);
        }
        
        // 设置当前题目
        if (sentences.size() < 4) return; // 单词选项不够
        // At this point index is 0, so the first shuffled word becomes current.
        taskManager.setCurrentIndex(order[index]);
    }
    
    /**
     * 选择选项
     */
    private void chooseOptions() {
        // Resetting to -1 keeps contains() from treating a leftover or default 0 as taken.
        optionIds = null;
        optionIds = new int[] {-1,-1,-1,-1};
        // 随机生成4个不同的数据
        Random random = new Random();
        int id = taskManager.getCurrentIndex();
        boolean result = false;
        // Draws four distinct indices; this needs at least four words, otherwise the inner loop
        // could never find an unused value.
        for (int i = 0; i < optionIds.length; i++) {
            int r = -1;
            while (true) {
                //随机设置文字和图片的顺序
                r = random.nextInt(sentences.size());
                if (!contains(optionIds, r)) break;
            }
            optionIds[i] = r;
            log("随机数据选出4个不重复的题目 >> " + sentences.size() + "  " + r);
            if (!result) { // 答案是否已经包含了
                result = id == r;
            }
        }
        
        // 确保正确答案在选项中
        if (!result) {
            int r = random.nextInt(4);
            optionIds[r] = id;
        }
        
        loadQuestion();
    }
    
    private boolean contains(int array[], int r) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == r) return true;
        }
        return false;
    }
    
    /**
     * 显示题目
     */
    private void loadQuestion() {
        // Any exception, such as a bad index or path, skips the remaining pictures but the
        // question text and audio still load.
        try {
            // 加载4张照片
            String url = "file://" + StoragePaths.getTaskSubFile(taskId, sentences.get(optionIds[0]).pic);
            picView1.init(url, imageOptions);
            
            url = "file://" + StoragePaths.getTaskSubFile(taskId, sentences.get(optionIds[1]).pic);
            picView2.init(url, imageOptions);
            
            url = "file://" + StoragePaths.getTaskSubFile(taskId, sentences.get(optionIds[2]).pic);
            picView3.init(url, imageOptions);
            
            url = "file://" + StoragePaths.getTaskSubFile(taskId, sentences.get(optionIds[3]).pic);
            picView4.init(url, imageOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (taskManager == null) return;
        SentenceManager.QuestionItem questionItem = taskManager.getQuestion();
        taskManager.setCurrentIndex(taskManager.getCurrentIndex());
        
        // 0文字，1音频
        mode = new Random().nextInt(2);
        if (mode == 0) { // 显示文字
            if (questionItem != null) {
                // 设置英文
                enText.setTextData(questionItem.texts, questionItem.subTexts);
            }
            // Keyword highlighting is turned off so the text alone is the prompt.
            enText.showKeywords(false);
            // 显示文字
            ViewUtil.setVisibility(rootView, R.id.mTvEn, View.VISIBLE);
            // INVISIBLE rather than GONE keeps the layout from shifting between modes.
            ViewUtil.setVisibility(rootView, R.id.mRlPLay, View.INVISIBLE);
        } else if (mode == 1) { // 显示音频
            // 显示音频
            ViewUtil.setVisibility(rootView, R.id.mTvEn, View.INVISIBLE);
            ViewUtil.setVisibility(rootView, R.id.mRlPLay, View.VISIBLE);
            
            // 第一题自动播放
            if (index == 0) {
                setPlaying(!playing, true);
            }
        }
        
        String typeName = "测试";
        if (taskBean != null) {
        	typeName = taskBean.category == 2 ? "测试" : "课后练习";
        }
        // index is already incremented by the time later questions load, so index + 1 is the
        // 1-based number, e.g. "(1/10)" for the first of ten.
        setTitle((Object) (typeName + "(" + (index + 1) + "/" + sentences.size() + ")"));
        showTipGuide((RelativeLayout) rootView);
    }
    
    @Override
    public void onClick(View v) {
        // Taps arriving too quickly after the previous one are dropped for every button on the
        // page.
        if (clickLimiter.isFastClick()) return;
        int vid = v.getId();
        if (vid == R.id.left) { // 退出
            Logger2.onEvent(STAT_TAG, "返回");
            // 两个按钮的
            showDialog(MSG_EXIT_DIALOG, R.layout.dialog_double_button);
        } else if (vid == R.id.mBtnOk) { // 确定离开
            Logger2.onEvent(STAT_TAG + "没有完成离开", "确认离开");
            close(true);
        } else if (vid == R.id.mBtnCancel) { // 取消
            Logger2.onEvent(STAT_TAG + "没有完成离开","完成");
            dismissDialog(MSG_EXIT_DIALOG);
        } else if (vid == R.id.mRlGuide) {
        	// 隐藏引导
        	ViewUtil.setVisibility(rootView, R.id.mRlGuide, View.GONE);
        } else if (vid == R.id.mIvPic1) {
            onOptionSelected(picView1, 0);
        } else if (vid == R.id.mIvPic2) {
            onOptionSelected(picView2, 1);
        } else if (vid == R.id.mIvPic3) {
            onOptionSelected(picView3, 2);
        } else if (vid == R.id.mIvPic4) {
            onOptionSelected(picView4, 3);
        } else if (vid == R.id.mRlPLay) { // 点击播放
        	hideTip();
        	Logger2.onEvent(STAT_TAG, "播放音频");
        	setPlaying(!playing, true);
        } else {
            super.onClick(v);
        }
    }
    
    /**
     * Removing the listeners blocks further answers while feedback is shown; showListener restores
     * them after the next card slides in.
     */
    public void setPicClickable(boolean enable) {
    	if (enable) {
			picView1.setOnClickListener(this);
			picView2.setOnClickListener(this);
			picView3.setOnClickListener(this);
			picView4.setOnClickListener(this);
    	} else {
    		picView1.setOnClickListener(null);
			picView2.setOnClickListener(null);
			picView3.setOnClickListener(null);
			picView4.setOnClickListener(null);
    	}
    }
    
    /**
     * 播放或者暂停
     * 
     * @param start true播放，false停止
     */
    private void setPlaying(boolean start, boolean clearProgress) {
        if (rootView == null) return;
        // Must run before `playing` is updated, because updatePlayButton compares the request with
        // the old state.
        updatePlayButton(start);
        if (start) {
            playing = true;
            if (taskManager == null) return;
            // `playing` is already true even if taskManager is null and nothing is played.
            player = MediaPlayerManager.play(rootView.getContext(), taskManager.getSentenceAudioPath(), playListener, 2);
        } else {
            player = null;
            // true resets the progress to zero; false keeps the elapsed progress, as used when an
            // answer interrupts playback.
            if (clearProgress) {
            	progressTimer.reset();
            } else {
            	progressTimer.detachElapsed();
            }
            MediaPlayerManager.stop(true); // 停止播放(全部)
            playing = false;
        }
    }
    
    private void updatePlayButton(boolean playerStart) {
        if (playing == playerStart) {
            return;
        }
        if (playerStart) { 
        	playIcon.setImageResource(R.drawable.ic_task_pause_big);
        } else { 
        	playIcon.setImageResource(R.drawable.ic_task_play_big);
            // When stopping, the progress bar is hidden 100 ms later.
            hideProgressAfterDelay(playProgress);
        }
    }
    
    private void startPlayback(MediaPlayer player, ProgressBar pb) {
        try {
            // The progress bar is timed to the clip duration before playback begins; errors such
            // as a player in a bad state are caught and only printed.
            int time = player.getDuration();
            progressTimer.start(pb, time);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void hideProgressAfterDelay(final ProgressBar bar) {
        // Nothing is posted when the bar is already hidden.
        if (bar.getVisibility() == View.VISIBLE) {
            final ProgressBar pb = bar;
            bar.postDelayed(new Runnable() {

                @Override
                public void run() {
                    pb.setVisibility(View.INVISIBLE);
                }
            }, 100);
        }
    }
    
    private void showDialog(int msgType, int layout) {
        if (rootView == null) return;
        log("显示Dialog >>> " + msgType);
        View view = android.view.View.inflate(rootView.getContext(), layout, null);
        // The same confirmation text is used for every dialog shown through this method.
        ViewUtil.setText(view, R.id.mTvContent, "课后练习还没有完成哦!\n确定要离开吗？");
        showDialog(msgType, view, false, R.style.NormalDialog);
    }
    
    private void onOptionSelected(View imageView, final int position) {
    	hideTip();
        Logger2.onEvent(STAT_TAG, "选项点击");
        // After the last answer index equals the word count, so any further taps are ignored.
        if (sentences == null || sentences.size() <= index) {
            return;
        }
        
        // Stops audio but keeps the progress so the bar does not jump back to zero during
        // feedback.
        setPlaying(false, false);
        // 及时停止
        setPicClickable(false);
        
        // Measured once: the overlay is 4 dp smaller than the picture in each dimension, matching
        // a 2 dp border on each side, and all pictures share that size.
        if (windowRect == null) {
        	windowRect = new Rect();  
        	getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect);
        	System.out.println("top:" + windowRect.top + " ; left: " + windowRect.left);
        	
        	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)feedbackLayer.getLayoutParams();
        	lp.height = imageView.getMeasuredHeight() - screen.dpToPx(4.0F); // 边框宽度一共是4
        	lp.width = imageView.getMeasuredWidth() - screen.dpToPx(4.0F); // 同上
        	feedbackLayer.setLayoutParams(lp);
        }
        feedbackLayer.setVisibility(View.VISIBLE);
        
        int[] location = new int[2];
        imageView.getLocationOnScreen(location);
        int leftMargin = location[0];
        int topMargin = location[1];
        
        // setX/setY are used on newer SDKs; older ones fall back to margins. Both subtract the
        // window top because getLocationOnScreen includes the area above the window.
        if (Build.VERSION.SDK_INT > 11) {
        	feedbackLayer.setX(leftMargin + screen.dpToPx(2.0F) ); // 边框宽度一共是4
            feedbackLayer.setY(topMargin + screen.dpToPx(2.0F) - windowRect.top); // 边框宽度一共是4
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)feedbackLayer.getLayoutParams();
            lp.leftMargin = leftMargin + screen.dpToPx(2.0F);
            lp.topMargin = topMargin + screen.dpToPx(2.0F) - windowRect.top;
            feedbackLayer.setLayoutParams(lp);            
        }
        
        String answerId = null;
        if (taskManager != null) {
			answerId = taskManager.getCurrent().id;
        }
        // Correct when the tapped slot holds the current word's index in `sentences`.
        if (optionIds[position] == taskManager.getCurrentIndex()) { // 答对了
            addStar();
            
            recordAnswer(answerId, 1);
            
            int sound = R.raw.task_good;
            int r = new Random().nextInt(4);
            switch (r) {
            case 0:
                sound = R.raw.task_good;
                break;
            case 1:
                sound = R.raw.task_great;
                break;
            case 2:
                sound = R.raw.task_perfect;
                break;
            case 3:
                sound = R.raw.task_excellent;
                break;
            default:
                break;
            }
            MediaPlayerManager.playResource(getActivity(), sound);
            // Created before the star messages are posted, because onMessage starts scaleAnim on
            // each star.
            if (scaleAnim == null) {
            	initScaleAnimation();
            }
            selectIcon.setImageResource(R.drawable.ic_task_right);
            setStarImages(3, starView1, starView2, starView3);
            // Delays of 0, 100 and 200 ms make the three stars pop one after another.
            sendMessage(MSG_SHOW_STAR_ANIM, 0, starView1, 0);
            sendMessage(MSG_SHOW_STAR_ANIM, 0, starView2, 100);
            sendMessage(MSG_SHOW_STAR_ANIM, 0, starView3, 200);
        } else {
            recordAnswer(answerId, 0);
            wrongCount++;
            selectIcon.setImageResource(R.drawable.ic_task_wrong);
            setStarImages(0, starView1, starView2, starView3);
            MediaPlayerManager.playResource(getActivity(), R.raw.task_wrong);
        }
        
        // Incremented before the check, so answering the 10th of 10 words gives index 10 and posts
        // the finish message.
        index++;
        if (sentences.size() > index) { // 下一题
            sendMessage(MSG_NEXT_QUESTION, 0, 0, 800);
        } else {
            sendMessage(MSG_NEXT_QUESTION, 1, 0, 800);
        }
    }
    
    /**
     * 答对一题加3颗星
     */
    public void addStar() {
        starCount += 3;
    }

    /**
     * 记录测试答案
     * 
     */
    public void recordAnswer(String wordId, int isCorrect) {
        // Each answer appends an object {"id": word id, "pass": 1 or 0}; if put fails the object
        // is still appended as far as it was built.
        if (answers == null) answers = new JSONArray();
        JSONObject o = new JSONObject();
        try {
            o.put("id", wordId);
            o.put("pass", isCorrect);
        } catch (Exception e) {
            e.printStackTrace();
        }
        answers.put(o);
        log("测试报告数据 >>> " + answers.toString());
    }
    
    /**
     * 按返回弹出对话框
     */
    @Override
	public boolean onBackPressed() {
		// 两个按钮的
		showDialog(MSG_EXIT_DIALOG, R.layout.dialog_double_button);
		// Returning true consumes Back, so leaving always goes through the confirmation dialog.
		return true;
	}

	@Override
    public void onMessage(int messageType, int arg1, Object obj) {
        if (messageType == MSG_SHOW_STAR_ANIM) {
            if (obj instanceof View) {
                ((View) obj).startAnimation(scaleAnim);
            }
        } else if (messageType == MSG_NEXT_QUESTION) {
            if (arg1 == 0) { // 下一题
            	slideOutCard();  
            } else if (arg1 == 1) { // 输出结果
                close(true);
                // Grade: fewer than 2 wrong gives 2, more than size − 2 wrong gives 0, otherwise
                // 1. Example with 10 words: 0–1 wrong → 2, 2–8 → 1, 9–10 → 0.
                int result = 1;
            	if (wrongCount < 2) { // 全部正确
                    result = 2;
	            } else if (wrongCount > (sentences.size() - 2)) { // 基本全错
	                result = 0;
	            }
                new IntentBuilder(this, new TaskResultFragment())
						.put("id", taskId)
						.put("answers", answers.toString())
						.put("star", starCount)
						.put("result", result)
						.start();
                log("完成测试，跳转到结果页面 >>> " + "星星数=" + starCount);
            }
        } else {
            super.onMessage(messageType, arg1, obj);
        }
    }
    
    private void initScaleAnimation() {
    	if (scaleAnim == null) {
	    	// Type 1 is Animation.RELATIVE_TO_SELF, so each star shrinks from 110% to 100% around
	    	// its own centre in 200 ms.
	    	scaleAnim = new ScaleAnimation(1.1F, 1.0F, 1.1F, 1.0F, 1, 0.5F, 1, 0.5F);
	        scaleAnim.setDuration(200);
	        scaleAnim.setFillAfter(false);
    	}
    }  

	/** 
	 * 滑动卡片向左消失 
	 */ 
	private void slideOutCard(){ 
		// Built lazily, so slideDistance is fixed at its value on the first slide.
		wordLayout.clearAnimation();
		if (slideOutAnim == null) {
			slideOutAnim = new TranslateAnimation(0.0f, -slideDistance, 0.0f, 0.0f); 
			slideOutAnim.setDuration(200); 
			slideOutAnim.setRepeatCount(0);
			// fillAfter keeps the card off-screen until hideListener clears the animation and
			// hides it.
			slideOutAnim.setFillAfter(true); 
			slideOutAnim.setAnimationListener(hideListener);
		}
		wordLayout.startAnimation(slideOutAnim); 
	}
	
    private void slideInCard() { 
        if (slideInAnim == null) {
            // Enters from the right by the same distance the old card left to the left.
            slideInAnim = new TranslateAnimation(slideDistance, 0.0f, 0.0f, 0.0f); 
            slideInAnim.setDuration(200); 
            slideInAnim.setRepeatCount(0); //不重复
            slideInAnim.setFillAfter(true); 
            slideInAnim.setAnimationListener(showListener);
        }
        wordLayout.startAnimation(slideInAnim); 
    }
    
    Animation.AnimationListener hideListener =
            new Animation.AnimationListener(){ 
                public void onAnimationEnd(Animation arg0) { 
                	wordLayout.clearAnimation();
                    wordLayout.setVisibility(View.GONE); //当卡片消失时隐藏卡片
                    feedbackLayer.setVisibility(View.GONE); 
                    // Chained from the end of the slide-out so the new question only appears after
                    // the old card has gone.
                    slideInCard();  // 必须等前一个消失后在显示
                } 
                public void onAnimationRepeat(Animation arg0) {} 
                public void onAnimationStart(Animation arg0) {} 
            }; 

    Animation.AnimationListener showListener =
            new Animation.AnimationListener(){ 
                public void onAnimationEnd(Animation arg0) { 
                    // `playing` was set to false when the answer was tapped, so this toggle starts
                    // the new word's audio.
                    if (mode == 1) { // 如果是音频测试
                    	setPlaying(!playing, true);
                    }
                    setPicClickable(true);
                	wordLayout.clearAnimation();
                } 
                public void onAnimationRepeat(Animation arg0) {} 
                public void onAnimationStart(Animation arg0) {
                    // index was already advanced in onOptionSelected, so this selects the next
                    // shuffled word before new options and pictures are loaded.
                    taskManager.setCurrentIndex(order[index]);
                    chooseOptions();
                    //再次启动动画前先把背景设置好
                    setStarImages(0, starView1, starView2, starView3);
                    wordLayout.setVisibility(View.VISIBLE); 
                } 
            }; 
    
    /**
     * 3 shows filled stars; any other value shows empty ones.
     */
    private void setStarImages(int size, ImageView s1, ImageView s2, ImageView s3) {
        if (size == 3) {
            s1.setImageResource(R.drawable.ic_task_start_small2);
            s2.setImageResource(R.drawable.ic_task_start_big2);
            s3.setImageResource(R.drawable.ic_task_start_small2);
        } else {
            s1.setImageResource(R.drawable.ic_task_start_small_null2);
            s2.setImageResource(R.drawable.ic_task_start_big_null2);
            s3.setImageResource(R.drawable.ic_task_start_small_null2);
        }
    }
    
    //===========================================
    // 提示相关
    //===========================================
    public HintPopupView tipView = null;
    
    private void showTipGuide(final RelativeLayout root) {
        // The tip view is created once, added hidden, and first shown after 300 ms; later
        // questions show it immediately.
        if (tipView == null) {
        	tipView = new HintPopupView(getActivity());
        	tipView.setVisibility(View.INVISIBLE); // 立即隐藏
        	root.addView(tipView);
        	root.postDelayed(new Runnable() {
                @Override
                public void run() {
                	showTip();
                }
            }, 300);
        } else {
        	showTip();
        }
    }
    
    public void showTip() {
		// 两者都满足时显示单词提示
		int currentTipType = -1;
		if (!isTipShown(PLAY_TIP) && playLayout.getVisibility() == View.VISIBLE) {
			currentTipType = 0;
		}
		if (!isTipShown(EN_TIP) && enText.getVisibility() == View.VISIBLE) {
			currentTipType = 1;
		}
		
		View target = null;
		String content = null;
		switch (currentTipType) {
			case 0: 
				target = playLayout;
				content = "根据发音找出答案";
				// Each tip is marked as shown at once, so it appears only while its stored flag is
				// still false.
				setTipShown(PLAY_TIP, true);
				break;
			case 1:
				target = enText;
				content = "根据单词找出答案";
				setTipShown(EN_TIP, true);
				break;
			default: break;
		}
		tipView.show(content, target, true);
	}
	
	public boolean isTipShown(String key) {
		// Both tip flags live in the "tasktest" preference group.
		return PrefsStore.getBoolean("tasktest", key);
	}

	public void setTipShown(String key, boolean isTipShown) {
		PrefsStore.putBoolean("tasktest", key, isTipShown);
	}
    
	private void hideTip() {
	    // Called on picture and play taps; does nothing before the tip view exists.
	    if (tipView != null) {
	        tipView.setVisibility(View.INVISIBLE);
	    }
	}
}
