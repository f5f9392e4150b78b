/*
 * Lists the example sentences of one homework word, and in each row lets the learner play the
 * reference audio, record themselves reading the sentence with SpeechRecorder, and replay that
 * recording. Data enters through setWordBean, which exposes the word's sentence list to getView;
 * getView then rebinds a WordSentenceHolder per row through updateItem. The holders share the
 * adapter's playMode, playRecordState, curItemIndex and stopIndex, and read them on every rebind
 * to decide whether their own playback or recording must stop. A tap first calls pauseOthers,
 * which writes those fields and rebinds all rows, and only 100 ms later runs the row's own play or
 * record toggle. When a recording is scored, the result callback plays a grade sound, re-enables
 * the replay button and replays the new recording.
 */
package com.telnevia.b2s.homework;

import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.classbean.CLassTaskResultBean;
import com.telnevia.b2s.bean.teacherhomework.HomeworkWordListBean;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.KeyWordTextView;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.telnevia.b2s.view.ProgressTimer;
import com.gardenor.afast.utils.NetUtil;
import com.telnevia.b2s.util.ToastUtil;

import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.SpeechRecorder;
import app.frame.ViewHelper.ViewUtil;
import z.store.ConfigStore.PrefsStore;
import org.telrofen.TextParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class TeaHomeworkWordExampleAdapter extends BaseAdapter {

    /** 播放模式 */
    public static final int MODE_PLAY	= 1;
    /** 录音模式 */
    public static final int MODE_RECORD	= 2;

    /**
     * Values for playRecordState; updateItem only acts on them while playMode is MODE_RECORD.
     */
    public static final int STATE_PLAY_SENTENCE = 1;
    public static final int STATE_RECORD_SENTENCE = 2;
    private PageHost host;
    private HomeworkWordListBean.HomeworkWordBean wordBean;

    /**
     * Taken by reference from the word bean, and stays null until setWordBean receives a non-null
     * bean, so getCount reports 0 until then.
     */
    private ArrayList<HomeworkWordListBean.HomeworkSentenceBean> sentenceList = null;
    /** 当前的选择项Index */
    private int curItemIndex = -1;
    private String classId;
    private int playMode;
    /**
     * Set only through setPlayRecordState, which also clears curItemIndex and sets stopIndex in
     * the same call.
     */
    private int playRecordState;
    /**
     * -1 means no stop request; with STATE_RECORD_SENTENCE, any other value makes every rebound
     * row stop its sentence playback, recording and replay.
     */
    private int stopIndex;
    /**
     * Chooses behaviour per row: 3 or more hides the record button, exactly 2 stores recordings in
     * the upload directory, and 2 or more may fall back to the sentence's userRecord path for
     * replay.
     */
    private int taskType;

    public TeaHomeworkWordExampleAdapter(PageHost host,String classId , int taskType) {
        super();
        this.host = host;
        this.classId = classId;
        this.taskType = taskType;
    }

    /**
     * A null bean keeps the previous list but still triggers a rebind.
     */
    public void setWordBean(HomeworkWordListBean.HomeworkWordBean wordBean) {
        if (wordBean != null) {
            this.wordBean = wordBean;
            sentenceList = this.wordBean.sentenceList;
        }
        notifyDataSetChanged();
    }

    public void setPlayState(int state) {
        setPlayRecordState(state,-1);
    }

    /**
     * Clearing curItemIndex to -1 disables the "another row was tapped" check in updateItem until
     * a row calls pauseOthers again.
     */
    public void setPlayRecordState(int state,int index) {
        log("setPlayRecordState >>> state=" + state + ", stopIndex=" + index);

        curItemIndex = -1;
        stopIndex = index;
        playRecordState = state;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (sentenceList == null ? 0 : sentenceList.size());
    }

    @Override
    public Object getItem(int position) {
        // Only the upper bound is checked here; a negative position still goes to ArrayList.get.
        return (sentenceList == null || position >= sentenceList.size() ? null : sentenceList.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WordSentenceHolder holder = null;
        View view = convertView;

        // A recycled view keeps its holder through the tag set in bindViews, so the holder's
        // playing and recording flags carry over to the new position.
        if (null == view) {
            view = View.inflate(parent.getContext(), R.layout.item_homework_word_sentence, null);
            holder = new WordSentenceHolder();
            holder.bindViews(view);
        } else
            holder = (WordSentenceHolder) view.getTag();

        holder.updateItem(position);
        return view;
    }

    /**
     * Does not request a rebind; the new mode is read the next time rows are bound.
     */
    public void setPlayMode(int mode) {
        playMode = mode;
    }

    private void log(String str) {
        if (host != null)
            host.log("TeaHomeworkWordExampleAdapter " + str);
    }


    /**
     * Per-row controller: it owns the row's views, the sentence shown, the recording file and the
     * flags for sentence playback, recording and replay.
     */
    private class WordSentenceHolder implements View.OnClickListener {
        /** 单词例句 */
        public View itemView;

        /** 例句Index */
        private int curIndex;
        private HomeworkWordListBean.HomeworkSentenceBean sentence;
        private String exampleText;
        private String[] words;
        private String[] wordPhonetics;

        private CustomTextView exampleTextView;
        private KeyWordTextView wordEnText;
        private CustomTextView wordCnText;
        private CustomTextView userRecordText;

        protected TextView recordText;
        protected ImageView playIcon;
        protected ImageView recordIcon;
        protected RelativeLayout playLayout;
        protected RelativeLayout recordLayout;
        protected RelativeLayout userRecordLayout;
        private LottieAnimationView userRecordAnim;

        /** 录音文件  */
        private File audioFile;
        private File userRecordFile;

        /**
         * Cleared when playback is cancelled and reset when it ends normally.
         */
        protected ProgressTimer voiceAnim = new ProgressTimer();

        /**
         * -1 is the "no score yet" marker that checkScoreLevel and playGradeSound test for.
         */
        protected double score = -1d;
        protected boolean autoPlayPending = false;
        protected boolean sentencePlaying = false;
        protected boolean recording = false;
        protected boolean userRecordPlaying = false;

        protected MediaPlayer sentencePlayer;
        protected MediaPlayer userRecordPlayer;

        /**
         * On finish, the row is switched off with bCancel false, so voiceAnim is reset rather than
         * cleared; a non-zero errCode also shows a network error toast.
         */
        protected MediaPlayerManager.PlayerCallback sentenceCallback = new MediaPlayerManager.PlayerCallback() {
            /** 开始播放 */
            @Override
            public void onStarted(MediaPlayer mp, Object extra) {
                if (sentencePlayer != null) {
                    startPlayer(sentencePlayer, null);
                }
            }

            /** 播放结束 */
            @Override
            public void onFinished(Object extra, int errCode) {
                if (errCode != 0) {
                    ToastUtil.show("播放错误，请检查网络后重新尝试");
                }
                ctrlSentencePlay(false, false);
            }
        };

        protected MediaPlayerManager.PlayerCallback userRecordCallback = new MediaPlayerManager.PlayerCallback() {
            /** 开始播放 */
            @Override
            public void onStarted(MediaPlayer mp, Object extra) {
                setUserRecordAnim(true);
                if (userRecordPlayer != null) {
                    startPlayer(userRecordPlayer, null);
                }
            }

            @Override
            public void onFinished(Object extra, int errCode) {
                setUserRecordAnim(false);
                ctrlUserRecordPlay(false, false);
                if (autoPlayPending) {
                    autoPlayPending = false;
                    return;
                }
            }
        };

        /**
         * recordFail of -1 sends event 2702 in place of the grade sound. Either way, the replay
         * button is refreshed because the new file may now exist, the replay of the recording is
         * posted, and message 18204 is sent with -1, as when a second tap stops recording.
         */
        protected SpeechRecorder.RecordCallback recordCallback = new SpeechRecorder.RecordCallback() {
            @Override
            public void onResult(int recordFail, double score, String[] words, int[] scores) {
                log("总分数 >>> " + score + ",recordFail=" + recordFail);
                WordSentenceHolder.this.score = score;
                if (recordFail != -1) {
                    playGradeSound();
                } else {
                    host.sendEvent(2702, 0, null);
                }

                refreshRecordButton();
                if (itemView != null) {
                    itemView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toggleUserRecordPlay();
                        }
                    }, 0l);
                }
                host.sendMessage(18204,-1,0,0);

            }

            @Override
            public void onVolume(double db) {
            }

            @Override
            public void onStateChanged(boolean stoped) {

            }

        };

        /**
         * The tag lets getView find this holder again on reuse; the replay layout's listener set
         * here is later removed or restored by setPlayRecordEnabled.
         */
        public void bindViews(View root) {
            root.setTag(this);
            itemView = root;

            exampleTextView = (CustomTextView) root.findViewById(R.id.mTvExample);
            wordEnText = (KeyWordTextView) root.findViewById(R.id.mTvWordEn);
            wordCnText = (CustomTextView) root.findViewById(R.id.mTvWordCn);

            playIcon = (ImageView)root.findViewById(R.id.mIvPlay);
            recordIcon = (ImageView) root.findViewById(R.id.mIvRec);
            playLayout = (RelativeLayout) root.findViewById(R.id.mRlPLay);
            recordLayout = (RelativeLayout) root.findViewById(R.id.mRlRec);
            userRecordLayout = (RelativeLayout) root.findViewById(R.id.mRlBkPlay);

            recordText =  root.findViewById(R.id.mTvRecord);
            userRecordText =  root.findViewById(R.id.mTvBkPlay);
            userRecordAnim = root.findViewById(R.id.mLottieView);

            playLayout.setOnClickListener(this);
            recordLayout.setOnClickListener(this);
            userRecordLayout.setOnClickListener(this);

            // Three ARGB colours handed to the key-word view for its score display.
            wordEnText.setScoreColors(0xff25b525,
                    0xff333333,
                    0xffff5e5e
            );
        }

        /**
         * refreshRecordButton must follow the sentence assignment because the file name comes from
         * sentence.id, and splitSentenceWords must run before setText because it fills
         * exampleText. A null entry returns early and leaves the previous row content.
         */
        public void updateItem(int index) {
            log("update >>> mCurIndex=" + index);

            sentence = sentenceList.get(index);
            curIndex = index;

            if (sentence == null) return;

            refreshRecordButton();
            splitSentenceWords();

            if (taskType >= 3) {
                recordLayout.setVisibility(View.GONE);
            } else {
                recordLayout.setVisibility(View.VISIBLE);
            }

            exampleTextView.setText("例句" + (index + 1) + ":");
            wordEnText.setText(exampleText);
            wordCnText.setText(sentence.translation);

            // In MODE_PLAY every rebound row stops everything with cancel. In MODE_RECORD only
            // rows other than the tapped one stop, or all rows stop when a stopIndex was given.
            if (playMode == MODE_PLAY) {
                stopAll(1);
            } else if (playMode == MODE_RECORD) {
                // Example: tapping row 2 sets curItemIndex to 2, so rebinding rows 0 and 1 calls
                // stopAll, while row 2 keeps playing.
                if (playRecordState == STATE_PLAY_SENTENCE && curItemIndex != -1 && curItemIndex != index) {
                    stopAll(2);
                }
                if (playRecordState == STATE_RECORD_SENTENCE && stopIndex != -1) {
                    ctrlSentencePlay(false,true);
                    // Stops rather than cancels the recording, unlike stopAll.
                    ctrlRecord(false,false);
                    ctrlUserRecordPlay(false,true);
                }
            }
        }

        private void stopAll(int typeIndex) {
            log("stopAll >>> mCurItemIndex=" + curItemIndex + ", mCurIndex=" + curIndex + ", type=" + typeIndex);
            ctrlSentencePlay(false,true);
            ctrlRecord(false,true);
            ctrlUserRecordPlay(false,true);
        }

        /**
         * Each branch first calls pauseOthers, then runs the row's action 100 ms later on the
         * view's queue, after the shared fields are written and a rebind is requested.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mRlBkPlay://试听播放器
                    pauseOthers();
                    userRecordLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toggleUserRecordPlay();
                        }
                    },100);

                    break;
                case R.id.mRlPLay: // 播放样例
                    pauseOthers();
                    playLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            togglePlaySentence();
                        }
                    },100);

                    break;
                case R.id.mRlRec:
                    // When the permission helper returns true, the tap is dropped and nothing is
                    // paused or recorded.
                    if (PermissionUtil.checkFragmentPermissions(host, new int[]{
                                    18910,
                                    18936}
                            ))
                        return;

                    pauseOthers();
                    ctrlSentencePlay(false, true);
                    ctrlUserRecordPlay(false, true);

                    recordLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The first tap sends 18204 with the row index and text and starts
                            // recording. A tap while recording sends 18204 with -1 and stops
                            // normally, so the result callback still scores it.
                            if (!recording) {
                                host.sendMessage(18204,curIndex,exampleText,0);
                                ctrlRecord(!recording, false);
                            }else{
                                host.sendMessage(18204,-1,0,0);
                                ctrlRecord(false, false);
                            }
                        }
                    },100);

                    break;
                default:
                    break;
            }

        }


        /**
         * Marks this row as the active one for the rebind it triggers. With no host, nothing
         * changes and no rebind happens.
         */
        private void pauseOthers() {
            if (host == null) return;
            playMode = MODE_RECORD;
            curItemIndex = curIndex;
            stopIndex = -1;

            host.sendMessage(18207,1, null,0);
            notifyDataSetChanged();
        }

        /**
         * Recording is cancelled and replay stopped before sentence playback is flipped, so one
         * row never runs two of them at once.
         */
        public void togglePlaySentence() {
            ctrlRecord(false, true);
            ctrlUserRecordPlay(false, true);

            ctrlSentencePlay(!sentencePlaying, true);
        }

        /**
         * autoPlayPending is set here and cleared by the replay callback's onFinished.
         */
        protected void toggleUserRecordPlay() {
            autoPlayPending = true;

            ctrlSentencePlay(false, true);
            ctrlRecord(false, true);
            ctrlUserRecordPlay(!userRecordPlaying, true);

        }

        /**
         * Turning on plays sentence.record from the start and swaps in the animated icon. Turning
         * off drops the player reference, stops playback through MediaPlayerManager and restores
         * the static icon.
         */
        protected void ctrlSentencePlay(boolean bOn, boolean bCancel) {
            ViewUtil.stopAnimation(playIcon);
            if (bOn) {
                if (!NetUtil.checkNet(host.getActivity())) {
                    ToastUtil.show("请检查网络");
                }
                // 播放样例
                int animId = R.drawable.animation_list_homework_voice;
                ViewUtil.applyMode(playIcon, animId);
                sentencePlaying = true;
                sentencePlayer = MediaPlayerManager.playFromStart(itemView.getContext(), sentence.record, sentenceCallback,null);
            } else {
                sentencePlayer = null;
                if (bCancel)
                    voiceAnim.clear();
                else
                    voiceAnim.reset();
                MediaPlayerManager.stopSilently(true);
                sentencePlaying = false;
                playIcon.setImageResource(R.drawable.ic_homework_voice2);
            }
        }

        /** 控制录音的开始结束 */
        protected void ctrlRecord(boolean bOn, boolean bCancel) {
            // Makes repeated stop requests harmless: with recording already false, stopAll does
            // not touch SpeechRecorder.
            if (bOn == recording)
                return;

            if (bOn) {
                host.log("开始录音  " + recording);
                startRecord();
                recording = true;
            } else {
                host.log("结束录音  " + recording);
                //结束录音
                if (bCancel)
                    SpeechRecorder.cancel();
                else
                    SpeechRecorder.stop();
                recording = false;
            }
        }

        private void startRecord(){
            if (sentence == null || TextUtils.isEmpty(sentence.sentence)) {
                log("record sentence >> " + (sentence == null ? null : sentence.translation));
                return;
            }
            TextParser textParser = new TextParser();
            float totlaTime = 0;
            int wordLength = 0;

            // Words are normally split by updateItem; this re-splits only if that has not
            // happened.
            if(words == null || wordPhonetics == null){
                splitSentenceWords();
            }
            // 按单词长度估算录音时长
            for(int i = 0; i < words.length; i++){
                // The phonetic label's length is used when present, otherwise the word's; words of
                // 3 characters or fewer count a flat 0.5.
                if(wordPhonetics[i] == null){
                    wordLength = words[i].length();
                }else{
                    wordLength = wordPhonetics[i].length();
                }
                if(wordLength > 3){
                    totlaTime += 0.16667f * wordLength;
                }else{
                    totlaTime += 0.5f;
                }
            }

            prepareAudioFile();
            SpeechRecorder.start(audioFile.getAbsolutePath(),(int)(totlaTime + 3f),100, recordCallback);
        }

        /**
         * Keeps the existing file object while its name still matches the sentence id. Otherwise
         * the directory is the upload directory when taskType is 2, and the class homework
         * directory for any other value.
         */
        public void prepareAudioFile() {
            if (audioFile != null && audioFile.getName().equals(getAudioFileName())) return;

            String audioName = getAudioFileName();

            if (taskType == 2) {
                File audioCacheDir = StoragePaths.getHomeworkWordUploadDir();
                audioFile = new File(audioCacheDir, audioName);
            } else {
                File audioCacheDir = StoragePaths.getHomeworkFile(classId);
                audioFile = new File(audioCacheDir, audioName);
            }
        }

        /**
         * Rebuilt on every call, unlike prepareAudioFile. For taskType 2, a file missing from the
         * upload directory falls back to the same name in the class homework directory.
         */
        public void prepareUserRecordFile() {
            String audioName = getAudioFileName();

            if (taskType == 2) {
                File audioCacheDir = StoragePaths.getHomeworkWordUploadDir();
                userRecordFile = new File(audioCacheDir, audioName);

                if(!userRecordFile.exists()){
                    audioCacheDir = StoragePaths.getHomeworkFile(classId);
                    userRecordFile = new File(audioCacheDir, audioName);
                }
            } else {
                File audioCacheDir = StoragePaths.getHomeworkFile(classId);
                userRecordFile = new File(audioCacheDir, audioName);
            }
        }

        /**
         * Example: sentence id 42 gives "42.aac". Both the recording and the replay use this name,
         * so they resolve to the same file.
         */
        public String getAudioFileName() {
            return sentence.id + "" + ".aac";
        }

        //试听播放器播放之前的相关处理
        protected void ctrlUserRecordPlay(boolean bOn, boolean bCancel) {
            log("ctrlBackPlay >> mCurIndex=" + curIndex + ", bOn=" + bOn + ", bCancel=" + bCancel);
            if (itemView == null) return;
            if (bOn) {
                String audioFilePath = null;
                if (taskType >= 2) {
                    if (userRecordFile != null && userRecordFile.exists()) {
                        audioFilePath = userRecordFile.getAbsolutePath();
                    } else if (sentence != null) {
                        audioFilePath = sentence.userRecord;
                    }
                } else {
                    audioFilePath = userRecordFile.getAbsolutePath();
                }
                log("ctrlBackPlay >>> " + audioFilePath);
                userRecordPlayer = MediaPlayerManager.playFromStart(itemView.getContext(), audioFilePath, userRecordCallback, null);
                userRecordPlaying = true;
            } else {
                if (bCancel)
                    voiceAnim.clear();
                else
                    voiceAnim.reset();

                setUserRecordAnim(false);
                MediaPlayerManager.stopSilently(true);
                userRecordPlaying = false;
            }
        }

        /**
         * The animation and the "play back" text swap visibility, so only one of them shows at a
         * time.
         */
        private void setUserRecordAnim(boolean isPlay) {
            log("setUserRecordAnim >>> mCurIndex=" + curIndex + ", isPlay=" + isPlay);
            if (isPlay) {
                userRecordAnim.playAnimation();
                userRecordAnim.setVisibility(View.VISIBLE);
                userRecordText.setVisibility(View.INVISIBLE);
            } else {
                userRecordAnim.pauseAnimation();
                userRecordAnim.setVisibility(View.INVISIBLE);
                userRecordText.setVisibility(View.VISIBLE);
            }
        }

        protected void startPlayer(MediaPlayer player, ProgressBar playerSeekBar) {
            if (playerSeekBar == null) return;
            try {
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        protected void setPlayIcon(boolean isPlay) {
            if (sentencePlaying == isPlay) return;
            if (isPlay) {
                playIcon.setImageResource(R.drawable.ic_classtask_pause);
            } else {
                playIcon.setImageResource(R.drawable.ic_classtask_play);
            }

        }

        protected void setUserRecordPlaying(boolean isPlay) {
            if (userRecordPlaying == isPlay) return;
            if (isPlay) {
                userRecordPlaying = true;
            } else {
                userRecordPlaying = false;
            }

        }

        /**
         * While recording, the text replaces the record icon; each view is null-checked before
         * use.
         */
        protected void setRecordIconVisible(boolean bRecording) {
            if (bRecording) {
                if (recordText != null) {
                    recordText.setVisibility(View.VISIBLE);
                }
                if (recordIcon != null) {
                    recordIcon.setVisibility(View.GONE);
                }
            } else {
                if (recordText != null) {
                    recordText.setVisibility(View.INVISIBLE);
                }
                if (recordIcon != null) {
                    recordIcon.setVisibility(View.VISIBLE);
                }
            }

        }

        /**
         * Hides the bar 100 ms later, and only if it is visible at the time of the call.
         */
        protected void hideProgressDelayed(final ProgressBar bar) {
            if (bar == null) return;
            if (bar.getVisibility() == View.VISIBLE) {
                bar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bar.setVisibility(View.INVISIBLE);
                    }
                }, 100);
            }
        }

        /**
         * For taskType 2 or more, replay is enabled when either a local file exists or the
         * sentence carries a userRecord value. Below 2, replay needs a non-empty local file.
         */
        protected void refreshRecordButton() {
            prepareUserRecordFile();

            File recordFile = userRecordFile;
            if(taskType >= 2){
                if((recordFile == null || !recordFile.exists())
                        && (sentence == null || TextUtils.isEmpty(sentence.userRecord))){
                    setPlayRecordEnabled(false);
                }else{
                    setPlayRecordEnabled(true);
                }
            }else{
                if(recordFile == null){
                    return;
                }
                if(recordFile.exists() && recordFile.length() > 0){
                    setPlayRecordEnabled(true);
                }else{
                    setPlayRecordEnabled(false);
                }
            }
        }

        /**
         * Disabling removes the click listener entirely and greys the text and background;
         * enabling reattaches this holder.
         */
        private void setPlayRecordEnabled(boolean enabled) {
            if (enabled) {
                userRecordLayout.setOnClickListener(this);
            } else {
                userRecordLayout.setOnClickListener(null);
            }

            userRecordText.setTextColor(userRecordText.getResources().getColor(enabled?R.color.white:R.color.gray_b1b1b1));
            userRecordLayout.setBackgroundResource(enabled?R.drawable.selector_homework_play_record:R.drawable.bg_homework_word_play_record_gray);
        }

        private void splitSentenceWords() {
            TextParser textParser = new TextParser();
            StringBuilder sb = new StringBuilder();
            textParser.parse(sentence.sentence);
            words = textParser.getWords();
            wordPhonetics = textParser.getAltLabels();
            for (int i = 0; i < words.length; i++) {
                sb.append(words[i]);
                sb.append(' ');
            }
            exampleText = sb.toString();
        }


        /**
         * Example: word id 7 at row 1 reads key "7_item_1" from the "classtask_word" store. A
         * parse result of null leaves score and the display unchanged.
         */
        public void loadScore() {
            String key = wordBean.id + "_item_" + curIndex;
            String recordJson = PrefsStore.getString("classtask_word", key);
            CLassTaskResultBean scoreBean = JsonWrapper.fromJson(recordJson, CLassTaskResultBean.class);
            if (scoreBean != null) {
                score = scoreBean.total;
                showScore(scoreBean.scores);
            }
        }

        /**
         * Needs the arrays from splitSentenceWords, so it only shows correctly after the row has
         * been bound.
         */
        public void showScore(int[] scores) {
            wordEnText.setTextData(words, wordPhonetics);
            wordEnText.setScore(scores);
            wordEnText.showKeywords(false);
        }

        protected void checkScoreLevel() {
            if (score == -1d) return;

            if (score > 80) {
            } else if (score > 55) {
            } else if (score == 55) {
            }

        }

        /**
         * Example: 90 picks perfect or excellent at random, 75 gives great, and 60 gives good.
         * Below 50, resId stays 0 and is still passed on.
         */
        private void playGradeSound() {
            if (score == -1d) return;
            int resId = 0;
            if (score > 84) {
                if (new Random().nextInt(2) == 0) {
                    resId = R.raw.task_perfect;
                } else {
                    resId = R.raw.task_excellent;
                }
            } else if (score > 69) {
                resId = R.raw.task_great;
            } else if (score > 49) {
                resId = R.raw.task_good;
            }
            playRawSound(resId);
        }

        /**
         * Does nothing once the holder has no bound view.
         */
        public void playRawSound(int resId) {
            if (itemView != null) {
                MediaPlayerManager.playResource(itemView.getContext(), resId);
            }
        }

    }

}
