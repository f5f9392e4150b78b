/*
 * Shows the sentences of a class task, one pager page each, where the learner plays a sentence's
 * prompt audio, records their own reading for scoring and replays that recording. The task arrives
 * as JSON in the fragment arguments. initData builds one SentenceItem per sentence before the
 * adapter exists, and the adapter only binds and attaches each item's prebuilt view. Items share
 * the fragment's currentPage, paused and firstLoad state. Delayed REQ_SENTENCE_RECORD messages go
 * back through onMessage, which acts only if the posting item is still current. Scores are cached
 * in ConfigStore per course and sentence so they reappear when a page is rebound.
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
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.KeyWordTextView;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.telnevia.b2s.view.MediaPlayerManager.PlayerCallback;
import com.telnevia.b2s.view.ProgressTimer;
import com.telnevia.b2s.view.RoundProgressBar;
import com.telnevia.b2s.view.ViewPagerEx;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import z.store.ConfigStore;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.SpeechRecorder;
import app.frame.SpeechRecorder.RecordCallback;
import app.frame.ViewHelper;

public class ClassTaskSentenceFragment extends BaseTitleFragment implements ViewPager.OnPageChangeListener, ListConstants {

    protected static String LOG_TAG = "预习题";

    /**
     * Prefs group for cached sentence results; entries are keyed "courseId_sentenceId", written in
     * recordCallback.onResult and read in restoreScore.
     */
    public static final String CACHE_KEY_SENTENCE = "classtask_sentence";
    /**
     * 句子预习题请求codes
     */
    public static final int REQ_SENTENCE_BASE = 15600;
    /**
     * Message code handled in onMessage, where arg1 selects the action; REQ_SENTENCE_EXIT is the
     * dialog id shared by showExitDialog and dismissDialog.
     */
    public static final int REQ_SENTENCE_RECORD = 15601;
    public static final int REQ_SENTENCE_EXIT = 15602;

    /**
     * 视图
     */
    private ViewPagerEx viewPager;
    private CustomTextView pageText;
    private ImageView leftArrow;
    private ImageView rightArrow;

    /**
     * 适配器
     */
    private SentencePagerAdapter adapter;
    /**
     * Holds one item per sentence at the same index as sentences, so items.get(currentPage) is the
     * visible page's controller.
     */
    private List<SentenceItem> items = new ArrayList<SentenceItem>();

    /**
     * 属性
     */
    private int currentPage;
    /**
     * Set in onPause and cleared in onResume; bind checks it to stop media on pages instantiated
     * while paused.
     */
    private boolean paused;
    /**
     * Lets the prompt auto-play only once, for the first bind of the current page.
     */
    private boolean firstLoad = true;
    /**
     * Item that posted the pending record toggle; onMessage drops the message if another item is
     * current by then.
     */
    private SentenceItem recordMsgItem;
    /**
     * Item that posted the pending playback after a score, compared in onMessage the same way.
     */
    private SentenceItem playbackMsgItem;
    protected com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

    //class Task Data
    public ArrayList<ClassTaskBean.PreSentences> sentences;
    private ClassTaskBean taskBean;
    private ClassTaskComplete completeInfo;
    /**
     * Kept in step with currentPage by initData and onPageSelected.
     */
    private ClassTaskBean.PreSentences currentSentence;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is reused when the fragment's view is recreated, so views and data are
        // set up only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_classtask_sentence, null);
            setTitles(null, "句子", null);
            initViews();
            initData();
        }
        return rootView;
    }

    private void initViews() {
        viewPager = (ViewPagerEx) findView(R.id.mVp);
        pageText = (CustomTextView) findView(R.id.mTvPage);
        leftArrow = (ImageView) findView(R.id.mIvLeft);
        rightArrow = (ImageView) findView(R.id.mIvRight);
        // The pager starts at page 0, so there is no previous page to go to.
        leftArrow.setVisibility(View.INVISIBLE);
        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);
    }

    private void initData() {
        Bundle args = getArguments();
        if (args != null) {
            taskBean = JsonWrapper.fromJson(args.getString("data"), ClassTaskBean.class);
        }
        // A missing or unparsable task closes the fragment before any item or adapter is created.
        if (taskBean == null) {
            close(false);
            return;
        }
        sentences = taskBean.preSentences;
        if (sentences == null || sentences.size() == 0) {
            close(false);
            return;
        }
        // Each SentenceItem inflates its own view in its constructor, so three sentences give
        // three views held for the fragment's lifetime; the list must be filled before the adapter
        // reads its size.
        for (int i = 0; i < sentences.size(); i++) {
            SentenceItem sentenceItem = new SentenceItem();
            items.add(sentenceItem);
        }
        pageText.setText((currentPage + 1) + "/" + sentences.size());
        
        currentSentence = sentences.get(0);
        // 10 dp converted to pixels and used as padding on all four sides of the image display
        // options.
        int defPadding = DensityUtil.dpToPx(10f);
        displayOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_classtask_default, defPadding, defPadding,
                defPadding, defPadding);
        adapter = new SentencePagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        adapter.refresh();
        // onPageSelected does not fire for the starting page, so the last-page check runs here;
        // with a single sentence, page 0 is the last one and event 15603 is posted at once unless
        // the task is complete.
        maybeShowFinishDialog(0);
        pageText.setText((1) + "/" + sentences.size());
    }

    @Override
    public void onMessage(int whatToUpdate, int arg1, Object arg2) {
        // Every other message code is left to the base fragment.
        if (whatToUpdate != REQ_SENTENCE_RECORD) {
            super.onMessage(whatToUpdate, arg1, arg2);
            return;
        }
        // A delayed message is dropped when the item that posted it is no longer current. arg1 0
        // toggles recording; it is posted 300 ms after a tap. arg1 1
        // refreshes the layer and plays the recording back; it is posted 1000 ms after a scored
        // result.
        SentenceItem item = items.get(currentPage);
        if (item != (arg1 == 0 ? recordMsgItem : playbackMsgItem)) {
            return;
        }
        if (arg1 == 0) {
            // onClick only posts this when the item is not recording, so the toggle normally
            // starts recording; passing false means a later stop uses SpeechRecorder.stop rather
            // than cancel.
            item.setRecording(!item.recording,false);
        } else if (arg1 == 1) {
            // The recording now exists, so refreshLayer hides the mask before playback starts.
            item.refreshLayer();
            item.setRecordPlaying(true, false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The title's left button follows the same rule as the back key: exit dialog while the
            // task is unfinished, otherwise close.
            case R.id.left:
                if (!isTaskComplete()) {
                    showExitDialog();
                } else {
                    close(true);
                }
                break;
            case R.id.mBtnOk:
                Logger2.onEvent(LOG_TAG, "努力完成");
                close(true);
                break;
            case R.id.mBtnCancel:
                Logger2.onEvent(LOG_TAG, "确定离开");
                dismissDialog(REQ_SENTENCE_EXIT);
                break;
            case R.id.mIvLeft:
            case R.id.mIvRight:
                // Arrow taps are forwarded to the current item, which turns them into goToPage
                // calls.
                items.get(currentPage).onClick(view);
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    protected void showExitDialog() {
        if (rootView == null) {
            return;
        }
        // rootView supplies the Context, which is why the method returns early without it.
        View exitView = View.inflate(rootView.getContext(), R.layout.dialog_classtask_exit, null);
        showDialog(REQ_SENTENCE_EXIT, exitView, false, R.style.NormalDialog);
    }

    /**
     * Reads the completion JSON from prefs on every call under "class_task_complete" plus
     * classTaskCourseId, and replaces completeInfo as a side effect; a missing record or a false
     * isSentenceComplete gives false.
     */
    private boolean isTaskComplete() {
        String completeStr = ConfigStore.PrefsStore.getString("class_task_complete", "class_task_complete" + taskBean.classTaskCourseId);
        completeInfo = JsonWrapper.fromJson(completeStr, ClassTaskComplete.class);
        return completeInfo != null && completeInfo.isSentenceComplete;
    }

    @Override
    public boolean onBackPressed() {
        if (!isTaskComplete()) {
            showExitDialog();
            // Returning true consumes the back key so the exit dialog replaces leaving.
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        // Must run before currentPage changes, because stopCurrentItem stops media on
        // items.get(currentPage), the page being left.
        stopCurrentItem();
        currentPage = position;
        currentSentence = sentences.get(position);
        pageText.setText((currentPage + 1) + "/" + sentences.size());
        // 最后一页滑动的时候弹窗
        maybeShowFinishDialog(position);
        // Arrow
        if (position == 0) {
            leftArrow.setVisibility(View.INVISIBLE);
        }
        if (position == items.size() - 1) {
            rightArrow.setVisibility(View.INVISIBLE);
        }
        if (position != 0) {
            leftArrow.setVisibility(View.VISIBLE);
        }
        if (position != items.size() - 1) {
            rightArrow.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Posts event 15603 with arg1 3 when the last page is reached, unless the completion record
     * already marks sentences complete.
     */
    private void maybeShowFinishDialog(int pos) {
        if (isTaskComplete())
            return;
        if (pos == sentences.size() - 1) {
            sendEvent(15603, 3, null);
        }
    }

    /**
     * Out-of-range targets are ignored, so the right arrow on the last page does nothing;
     * setCurrentItem then triggers onPageSelected.
     */
    private void goToPage(int pos) {
        if (pos < 0 || pos >= items.size()) {
            return;
        }
        viewPager.setCurrentItem(pos);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Posts event 19001 each time the fragment resumes.
        sendEvent(19001, 0, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // Passing true to every setter cancels an ongoing recording instead of stopping it and
        // clears the progress timer.
        stopCurrentItem();
    }

    public void stopCurrentItem() {
        // 没有句子时不存在当前项
        if (currentPage >= items.size()) {
            return;
        }
        SentenceItem item = items.get(currentPage);
        if (item != null) {
            item.setRecording(false, true);
            item.setRecordPlaying(false, true);
            item.setPromptPlaying(false, true);
        }
    }

    /**
     * Controller for one page: owns its inflated view, prompt and recording players, the audio
     * file for this sentence and the cached score, and runs play, record and replay as toggles
     * that stop each other first.
     */
    public class SentenceItem implements View.OnClickListener {

        public View itemView;

        // 控件
        private KeyWordTextView wordView;
        private CustomTextView cnView;

        protected ImageView scoreIcon; // 小图标
        protected RecycleImageView picView; // 图片

        protected RelativeLayout root; // 滑动的前面的父类
        protected RelativeLayout recLayer; // 录音布局
        protected RelativeLayout bkPlayLayer; // 回放布局
        protected TextView recordText; // 录音的提示
        protected RoundProgressBar playBar; // 播放按钮的圆形进度条
        protected RoundProgressBar recBar; // 录音的圆形进度条
        protected RoundProgressBar bkPlayBar; // 回放的圆形进度条
        protected ImageView playBtn; // 播放
        protected ImageView recBtn; // 录音
        protected ImageView bkPlayBtn; // 回放按钮
        protected RecycleImageView photoView; // 个人照片

        private View layerView; // 遮罩层

        protected ClassTaskBean.PreSentences sentence;
        private File audioFile;
        private String[] words, altLabels;

        /**
         * A single timer drives whichever round bar is active, prompt or replay.
         */
        protected ProgressTimer progressTimer = new ProgressTimer();
        protected MediaPlayer promptPlayer, recordPlayer;
        /**
         * -1 means no score yet, which updateScoreIcon and playScoreSound treat as nothing to show
         * or play.
         */
        protected double totalScore = -1;
        
        protected boolean bkPlayPending = false;
        protected boolean playing = false;
        protected boolean recording = false;
        protected boolean bkPlaying = false;

        public SentenceItem() {
            itemView = View.inflate(getContext(), R.layout.item_classtask_sentence, null);
            wordView = (KeyWordTextView) itemView.findViewById(R.id.mTvWordEn);
            cnView = (CustomTextView) itemView.findViewById(R.id.mTvWordCn);
            // 小图标
            scoreIcon = (ImageView) itemView.findViewById(R.id.mIvScore);

            // 图片
            picView = (RecycleImageView) itemView.findViewById(R.id.mIvPic);
            playBtn = (ImageView) itemView.findViewById(R.id.mIvPlay);
            recBtn = (ImageView) itemView.findViewById(R.id.mIvRec);
            bkPlayBtn = (ImageView) itemView.findViewById(R.id.mIvBkPlay);
            photoView = (RecycleImageView) itemView.findViewById(R.id.mIvPhoto);
            recLayer = (RelativeLayout) itemView.findViewById(R.id.mRlRec);
            bkPlayLayer = (RelativeLayout) itemView.findViewById(R.id.mRlBkPlay);
            recordText = (TextView) itemView.findViewById(R.id.mTvRecord);
            playBar = (RoundProgressBar) itemView.findViewById(R.id.mPbPlay);
            recBar = (RoundProgressBar) itemView.findViewById(R.id.mPbRec);
            bkPlayBar = (RoundProgressBar) itemView.findViewById(R.id.mPbBkPlay);
            layerView = itemView.findViewById(R.id.mVLayer);

            
            // Clicks on the three containers come back to this item's onClick.
            ViewHelper.ViewUtil.setClickListener(itemView, R.id.mRlPLay, this);
            ViewHelper.ViewUtil.setClickListener(itemView, R.id.mRlRec, this);
            ViewHelper.ViewUtil.setClickListener(itemView, R.id.mRlBkPlay, this);

            wordView.setScoreColors(0xff25b525, 0xff333333, 0xffff5e5e);
           
        }

        /**
         * Runs from instantiateItem every time the page is created again, so mask, text and score
         * are rebuilt each time; a null sentence leaves the view as it was.
         */
        public void bind(int position) {

            sentence = sentences.get(position);
            if (sentence == null)
                return;

            // refreshLayer uses sentence through prepareAudioFile, so it must follow the
            // assignment above.
            refreshLayer();

            // splitSentence fills words and displayText, which setText and showScores (via
            // restoreScore) read.
            splitSentence();
            wordView.setText(displayText);
            cnView.setText(sentence.sentenceZh);

            restoreScore();
            updateScoreIcon();

            if (paused) {
                setRecording(false, true);
                setRecordPlaying(false, true);
                setPromptPlaying(false, true);
            }
           
            if(firstLoad && currentPage == position){
                firstLoad = false;
                playPrompt();
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.mIvLeft:
                    goToPage(currentPage - 1);
                    break;
                case R.id.mIvRight:
                    goToPage(currentPage + 1);
                    break;
                case R.id.mRlPLay:
                    Logger2.onEvent(LOG_TAG,"播放");
                    playPrompt();
                    break;
                case R.id.mRlRec:
                    // When PermissionUtil.checkFragmentPermissions returns true for request codes
                    // 18910 and 18935, the tap is dropped without recording.
                    if(PermissionUtil.checkFragmentPermissions(ClassTaskSentenceFragment.this, new int[]{18910, 18935})){
                        return;
                    }
                    // Prompt and replay are stopped first so the microphone does not pick up audio
                    // from this item.
                    setPromptPlaying(false, true);
                    setRecordPlaying(false, true);
                    if (!recording) {
                        recordMsgItem = SentenceItem.this;
                        // Recording starts 300 ms later through onMessage, not directly in this
                        // handler.
                        sendMessage(REQ_SENTENCE_RECORD, 0, 0, 300);
                    } else {
                        // A tap while recording stops through SpeechRecorder.stop, not cancel.
                        setRecording(false, false);
                    }
                    break;
                case R.id.mRlBkPlay:
                    // Marked on tap and cleared again in recordPlayCallback.onFinished.
                    bkPlayPending = true;
                    replayRecording();
                    break;
            }
        }

        /**
         * Acts as a toggle: a second tap while playing stops the prompt; either way recording and
         * replay are stopped first.
         */
        public void playPrompt() {
            setRecording(false, true);
            setRecordPlaying(false, true);
            setPromptPlaying(!playing, true);
        }
        
        protected void replayRecording(){
            setPromptPlaying(false, true);
            setRecording(false, true);
            setRecordPlaying(!bkPlaying, true);
        }
        
        /**
         * updatePlayIcon runs before playing changes because it compares against the old state.
         */
        protected void setPromptPlaying(boolean onOff, boolean immediate) {
            if (rootView == null)
                return;
            // 改变播放的图标
            updatePlayIcon(onOff);

            if (onOff) {
                // A missing network only shows a toast; playback is still attempted.
                if (!NetUtil.checkNet(getActivity())) {
                    showToast("请检查网络");
                }
                playing = true;

                promptPlayer = MediaPlayerManager.playFromStart(rootView.getContext(), sentence.sentenceSound, promptCallback,
                        null);

            } else {
                promptPlayer = null;
                // immediate selects progressTimer.clear(), otherwise reset(); the same choice is
                // made in setRecordPlaying.
                if (immediate)
                    progressTimer.clear();
                else
                    progressTimer.reset();
                MediaPlayerManager.stopSilently(true);
                playing = false;
            }
        }

        /**
         * The timer is started with the player's duration just before playback so the bar tracks
         * it; any exception is printed and playback is skipped.
         */
        protected void playWithBar(MediaPlayer player, ProgressBar bar) {
            if (bar == null)
                return;
            try {
                final int duration = player.getDuration();
                progressTimer.start(bar, duration);
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected PlayerCallback promptCallback = new PlayerCallback() {
            @Override
            public void onStarted(MediaPlayer player, Object context) {
                // Does nothing once setPromptPlaying(false) has nulled promptPlayer.
                if (promptPlayer != null) {
                    playWithBar(promptPlayer, playBar);
                }
            }

            @Override
            public void onFinished(Object context, int errorCode) {
                // A non-zero errorCode shows a toast, but either way the prompt state is reset
                // through the non-immediate path.
                if (errorCode != 0) {
                    showToast("播放错误，请检查网络后重新尝试");
                }
                setPromptPlaying(false, false);
            }
        };

        protected void updatePlayIcon(boolean onOff) {
            // Already showing that state, so nothing changes; on stop the bar is hidden 100 ms
            // later.
            if (playing == onOff)
                return;
            if (onOff) {
                playBtn.setImageResource(R.drawable.ic_classtask_pause);
            } else {
                playBtn.setImageResource(R.drawable.ic_classtask_play);
                hideBarLater(playBar);
            }

        }

        protected RecordCallback recordCallback = new RecordCallback() {

            @Override
            public void onVolume(double progress) {
                // Volume only moves recBar while recording.
                if (recording && recBar != null) {
                    recBar.setProgress((int) progress);
                }
            }

            /**
             * 录音回调 录音成功时存储录音的总分 缓存bean
             */
            @Override
            public void onResult(int recordFail, double result, String[] arg2, int[] scores) {
                log("总分数 >>> " + result + ",recordFail=" + recordFail);
                // Any recordFail other than -1 counts as a usable result.
                if (recordFail != -1) {
                    totalScore = result;
                    // 缓存起来
                    CLassTaskResultBean resultBean = new CLassTaskResultBean();
                    resultBean.total = result;
                    resultBean.scores = scores;
                    // The key joins courseId and sentenceId, so course 12, sentence 5 is stored as
                    // "12_5".
                    ConfigStore.PrefsStore.putString(CACHE_KEY_SENTENCE, taskBean.courseId + "_" + sentence.sentenceId, JsonWrapper.toJsonString(resultBean));

                    showScores(scores);
                    updateScoreIcon();
                    playScoreSound();
                    // 延迟后播放录音回放
                    playbackMsgItem = SentenceItem.this;
                    // Replay starts 1000 ms later through onMessage, after the score sound has
                    // begun.
                    sendMessage(REQ_SENTENCE_RECORD, 1, 0, 1000);
                } else {
                    // 录音失败
                    sendEvent(2702, 0, null);
                }
                // Runs for success and failure alike; if recording is still true it cancels the
                // recorder, and in every case it resets the record views.
                setRecording(false, true);
            }

            @Override
            public void onStateChanged(boolean arg0) {
            }
        };

        protected void setRecording(boolean onOff, boolean immeditely) {
            // Views are updated before the equality check so they are re-synced even when the
            // state is unchanged.
            updateRecordViews(onOff);
            if (onOff == recording)
                return;

            if (onOff) {
                // start 录音
                log("开始录音  " + recording);
                startRecording();
                recording = true;
            } else {
                // stop 录音
                log("结束录音  " + recording);
                // immediate cancels the recorder; otherwise stop is used.
                if (immeditely) {
                    SpeechRecorder.cancel();
                } else {
                    SpeechRecorder.stop();
                }
                recording = false;
            }
        }

        /**
         * An empty or missing English sentence logs and returns without starting the recorder.
         */
        private void startRecording() {
            if (sentence == null || TextUtils.isEmpty(sentence.sentenceEn)) {
                log("record sentence >> " + (sentence == null ? null : sentence.sentenceEn));
                return;
            }

            org.telrofen.TextParser parser = new org.telrofen.TextParser();
            float total = 0, weight;
            int length;
            if (words == null || altLabels == null) {
                splitSentence();
            }

            for (int i = 0; i < words.length; i++) {
                String str = altLabels[i] == null ? words[i] : altLabels[i];
                length = str.length();
                weight = length > 3 ? 0.16667f * length : 0.5f;
                total += weight;
            }
            prepareAudioFile();
            SpeechRecorder.start(words, altLabels, recordCallback, audioFile.getAbsolutePath(), (int) (total + 3), 100);
        }

        /**
         * The file is fixed once per item as courseId_sentence_sentenceId.aac under
         * StoragePaths.getClassTaskFile(courseId); course 12, sentence 5 gives
         * "12_sentence_5.aac".
         */
        public void prepareAudioFile() {
            if (audioFile != null) {
                return;
            }
            String fName = taskBean.courseId + "_" + "sentence_" + sentence.sentenceId + ".aac";
            audioFile = new File(StoragePaths.getClassTaskFile(taskBean.courseId), fName);
        }

        /**
         * isRight acts as the immediate flag: true clears the timer, false resets it.
         */
        protected void setRecordPlaying(boolean onOff, boolean isRight) {
            if (rootView == null)
                return;
            // updateBkPlayIcon also sets bkPlaying, so it must run before the branch, which sets
            // it again.
            updateBkPlayIcon(onOff);
            if (onOff) {
                recordPlayer = MediaPlayerManager.playFromStart(rootView.getContext(), audioFile.getAbsolutePath(),
                        recordPlayCallback, null);
                bkPlaying = true;
            } else {
                if (isRight)
                    progressTimer.clear();
                else
                    progressTimer.reset();
                MediaPlayerManager.stopSilently(true);
                bkPlaying = false;
            }
        }

        /**
         * While recording, the hint text and volume bar show in place of the record button.
         */
        protected void updateRecordViews(boolean onOff) {
            if (onOff) {
                if (recordText != null)
                    recordText.setVisibility(View.VISIBLE);
                if (recBtn != null)
                    recBtn.setVisibility(View.GONE);
                if (recBar != null)
                    recBar.setVisibility(View.VISIBLE);
            } else {
                if (recordText != null)
                    recordText.setVisibility(View.INVISIBLE);
                if (recBtn != null)
                    recBtn.setVisibility(View.VISIBLE);
                if (recBar != null)
                    recBar.setVisibility(View.GONE);
            }

        }

        protected PlayerCallback recordPlayCallback = new PlayerCallback() {

            @Override
            public void onStarted(MediaPlayer player, Object context) {
                if (recordPlayer != null) {
                    playWithBar(recordPlayer, bkPlayBar);
                }
            }

            @Override
            public void onFinished(Object context, int errorCode) {
                // A finished replay goes through the non-immediate stop and clears the pending
                // flag.
                setRecordPlaying(false, false);
                if (bkPlayPending) {
                    bkPlayPending = false;
                }
            }
        };

        protected void updateBkPlayIcon(boolean onOff) {
            // Returns when the state is unchanged, so the icon and bar are only touched on a real
            // change.
            if (bkPlaying == onOff) {
                return;
            }
            if (onOff) {
                if (bkPlayBtn != null)
                    bkPlayBtn.setImageResource(R.drawable.ic_classtask_pause);
                bkPlaying = true;
            } else {
                if (bkPlayBtn != null)
                    bkPlayBtn.setImageResource(R.drawable.ic_classtask_backplay);
                hideBarLater(bkPlayBar);
                bkPlaying = false;
            }

        }

        protected void hideBarLater(final ProgressBar bar) {
            if (bar == null) {
                return;
            }
            int visibility = bar.getVisibility();
            // Only a visible bar is scheduled; hiding it 100 ms later uses INVISIBLE, so the
            // layout keeps its space.
            if (visibility == View.VISIBLE) {

                bar.postDelayed(new Runnable() {
                    public void run() {
                        bar.setVisibility(View.INVISIBLE);
                    }
                }, 100);
            }
        }

        protected void refreshLayer(){
            prepareAudioFile();
            final File file = audioFile;
            if(file == null){
                return;
            }
            // The mask stays up until a non-empty recording exists for this sentence; a
            // zero-length file counts as no recording.
            if (file.exists() && file.length() > 0) {
                layerView.setVisibility(View.GONE);
            } else {
                layerView.setVisibility(View.VISIBLE);
            }
        }
        public void restoreScore() {
            String result = ConfigStore.PrefsStore.getString(CACHE_KEY_SENTENCE, taskBean.courseId + "_" + sentence.sentenceId);
            CLassTaskResultBean resultBean = JsonWrapper.fromJson(result, CLassTaskResultBean.class);
            // A missing or unparsable cache entry leaves totalScore and the word view unchanged.
            if(resultBean!=null){
                totalScore = resultBean.total;
                showScores(resultBean.scores);
            }
        }

        private String displayText;

        private void splitSentence() {
            org.telrofen.TextParser parser = new org.telrofen.TextParser();
            StringBuilder display = new StringBuilder();
            parser.parse(sentence.sentenceEn);
            words = parser.getWords();
            altLabels = parser.getAltLabels();

            for (int i = 0; i < words.length; i++) {
                display.append(words[i]);
                display.append(' ');
            }
            displayText = display.toString();
        }

        public void showScores(int[] scores) {
            // Word data is set before the scores so setScore applies to the current words.
            wordView.setTextData(words, altLabels);
            wordView.setScore(scores);
            wordView.showKeywords(false);
        }

        protected void updateScoreIcon() {
            if (totalScore == -1) {
                return;
            }
            int resId;
            // Boundaries are exclusive: 81 gets perfect, exactly 80 gets great, and 55 or below
            // gets good.
            if (totalScore > 80) {
                resId = R.drawable.ic_classtask_icon_perfect;
            } else if (totalScore > 55) {
                resId = R.drawable.ic_classtask_icon_great;
            } else {
                resId = R.drawable.ic_classtask_icon_good;
            }
            scoreIcon.setImageResource(resId);
        }

        private void playScoreSound() {
            if (totalScore == -1)
                return;
            int sound;
            // Above 84 one of two sounds is chosen at random; 70 to 84 plays task_great; 69 or
            // below plays task_good.
            if (totalScore > 84) {
                int rand = new Random().nextInt(2);
                sound = rand == 0 ? R.raw.task_perfect : R.raw.task_excellent;
            } else if (totalScore > 69) {
                sound = R.raw.task_great;
            } else if (totalScore > 49) {
                sound = R.raw.task_good;
            } else {
                sound = R.raw.task_good;
            }
            MediaPlayerManager.playResource(getActivity(), sound);
        }
    }

    /**
     * Items are built ahead of time, so instantiateItem only rebinds and attaches the item's view;
     * destroyItem removes the view but keeps the SentenceItem, and the view itself is the page
     * key.
     */
    private class SentencePagerAdapter extends PagerAdapter {

        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            SentenceItem sentenceItem = items.get(position);
            sentenceItem.bind(position);
            container.addView(sentenceItem.itemView);

            return sentenceItem.itemView;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object item) {
            View itemView = (View) item;
            container.removeView(itemView);
        }

        @Override
        public boolean isViewFromObject(View view, Object item) {
            return view == item;
        }
    }
}
