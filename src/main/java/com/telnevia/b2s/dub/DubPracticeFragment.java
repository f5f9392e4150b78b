/*
 * Runs a sentence-by-sentence dubbing practice screen for the dub whose id arrives in the
 * arguments. Dub detail is loaded from a disk cache in dataDir and then refreshed from the server.
 * loadDubData checks that the sentence package (sentence.json, dict.dic, audio.aac) matches
 * detailBean.lastUpdateTime and downloads it through DownloadTask when it does not; loadSentences
 * then builds the list. For each sentence the original segment plays from audio.aac,
 * SpeechRecorder records into "<index>.aac", and ScoreCallback stores the adjusted grade in
 * sentenceScoreList. Once every sentence is scored, the footer button merges the recordings and
 * either opens a preview (enterType 0) or submits them and shows a result view that plays
 * merge.aac (enterType 1). Player callbacks tell sources apart by key: "l" plus an index for an
 * original line, "r" plus an index for the user's recording, "video" for the video stream and
 * "aac" for the merged result.
 */
package com.telnevia.b2s.dub;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.ShareLink;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.dub.DubDetailBean;
import com.telnevia.b2s.bean.game.GameSuccessBean;
import com.telnevia.b2s.bean.task.TaskDubBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.DicFileHelper;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.net.HttpRequest.HttpProgressListener;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.util.ScoreAdjuster;
import com.telnevia.b2s.util.ShareHelper;
import com.telnevia.b2s.util.RecordMerger;
import com.telnevia.b2s.util.TimeFormatter;
import com.telnevia.b2s.view.KeyWordTextView;
import com.telnevia.b2s.view.PollingProgressTask.ProgressBarTask;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import z.cache.DiskCache;
import app.download.DownloadManager;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;
import app.frame.SpeechRecorder;
import app.frame.ViewHelper.ViewUtil;
import app.player.PlaybackState;
import app.player.PlayerConstants.PlaybackListener;
import org.telrofen.TextParser;
import org.telrofen.AsrUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The fragment is itself the click, HTTP, upload-progress, seek-bar and player listener, so every
 * callback below runs on this one instance and shares its fields.
 */
public class DubPracticeFragment extends BaseTitleFragment implements ListConstants, HttpCallback, HttpProgressListener, ApiCodes,
        SeekBar.OnSeekBarChangeListener, PlaybackListener {

    /**
     * Static and reassigned in initViews according to UserBean.isOutSideSystem, so the latest
     * fragment's choice applies to every instance.
     */
    public static String statsPageName = "统计_配音作业录音页";
    public static String statsResultPageName = "统计_配音冒险闯关结果页";

    /**
     * Public request codes; the private codes below reuse the same values, so a handler matching a
     * public constant also matches the private request with that value.
     */
    public static final int REQ_START = 0x1af4;
    public static final int REQ_DETAIL = 0x1af5;
    public static final int REQ_SHARE_LOG = 0x1af6;

    public static final int REQ_REPLAY = 0x1af7;

    /**
     * Equal to REQ_DETAIL, so the response to requestDubDetail is handled by the REQ_DETAIL cases
     * in onHttpOK and onHttpError.
     */
    private final static int REQ_DETAIL_LOCAL = 0x1af5;// 一次请求
    private final static int REQ_SUBMIT = 0x1af6;// 二次请求

    private final static int REQ_SHARE = 0x1af7;// 三次请求

    /**
     * Argument keys for the video size and title that initViews reads to size the surface and fill
     * the result title.
     */
    public final static String EXTRA_VIDEO_WIDTH = "vw";
    public final static String EXTRA_VIDEO_HEIGHT = "vh";
    public final static String EXTRA_TITLE = "DubTite";

    private ListView listView;
    private View loadingView, loadingLayout, netErrorView;
    private TextView errorText, totalTimeText, curTimeText;
    private View progressLayout, footerView;
    /** 播放提示、上传view */
    private View tipsView, uploadSuccessView, uploadView, shareLayout, pauseButton, videoIcon, aScoreLayout, tipsOutsideView;

    private View dialogView, playButton, scoreLayout, playSelfButton, itemView, maskView;

    private FrameLayout videoContainer;
    private SurfaceView surfaceView;

    /** 预览/提交按钮 */
    private TextView scanButton;

    /** 上传进度 */
    private TextView uploadProgressText;

    private DubDetailBean detailBean;

    private TextView aScoreText, titleText, scoreText;
    private SeekBar seekBar;
    private RecycleImageView photoView;
    /**
     * Per-dub cache directory from StoragePaths.getTaskCacheFile(dubId), holding the package
     * files, the ".nomedia" timestamp, the "DubData" cache, the per-sentence "<index>.aac"
     * recordings and "merge.aac".
     */
    private File dataDir;
    /**
     * videoReady holds the value returned by player.playVideo in loadDubData; recording is true
     * from a record tap until resetRecording runs.
     */
    private boolean videoReady, recording;
    private MediaPlayerController player;
    /**
     * Index of the selected sentence. It also names that sentence's recording file and its player
     * key, for example "2.aac" and "r2".
     */
    private int currentIndex = 0;
    private TaskDubBean currentSentence;
    /**
     * sentenceScores is the comma-joined score string and totalScore the integer average, both set
     * by computeScores; maxRecordMs is the current sentence length in milliseconds, at which
     * ScoreCallback stops the recorder.
     */
    private String videoUrl, suipianId, dubId, sentenceScores, title;
    private int totalScore, maxRecordMs;
    /**
     * Reused for every sentence in setupAdapter; each parse call replaces the data returned by its
     * getters, so they are read right after parsing.
     */
    private TextParser tokenizer = new TextParser();
    /** 句子列表 */
    private ArrayList<TaskDubBean> sentences;
    private ScoreCallback recognitionCallback;
    private SentenceAdapter sentenceAdapter;
    private SentenceHolder currentHolder;
    private PlaybackState playerState = new PlaybackState();

    /**
     * Display text per sentence, used by rows that do not show word scores.
     */
    private ArrayList<String> sentenceTexts = new ArrayList<String>();

    private ScoreAdjuster scorer;

    /**
     * Parallel per-sentence arrays indexed like sentences: the grade (-1 means not recorded), the
     * per-word values from the recognizer, and the alt labels and words produced by TextParser.
     */
    private int[] sentenceScoreList;
    private int[][] sentenceScoreArrays;
    private String[][] sentenceTokens, sentenceTags;
    private GameSuccessBean gameResult;

    /**
     * 0 selects the preview flow and 1 the game flow; the upload, result and share views are bound
     * only when it is 1, and the methods that show them depend on that.
     */
    private int enterType = 0;

    /**
     * Set by event 18990; it switches the error text to the storage-permission message and
     * suppresses the generic download toast in DownloadTask.onFailed.
     */
    private boolean downloadError = false;

    /**
     * Taken from detailBean.paySwitch == 1; for unpaid dubs it decides whether bindScoreView shows
     * the look-score button.
     */
    private boolean paySwitchOn = true;


    /**
     * True while the result view is up. It changes the back behaviour, surface taps, onResume
     * playback, and whether onDestroy sends event 7403.
     */
    private boolean resultShown = false;
    /**
     * Set only after the share-report request succeeds, so later shares skip the report.
     */
    private boolean shareRecorded = false;

    public RecordMerger sharePreview;

    /**
     * Set when recording starts; event 6901 uses them to time the row's progress animation.
     */
    private long recordStartTime, lastFrameTime;
    private ProgressBar recordProgress, downloadProgress, uploadProgress;


    /**
     * rootView is kept across view re-creation, so views are bound and initialised only on the
     * first call and later calls return the same tree.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            Logger2.onEvent(statsPageName, "页面进入");
            rootView = inflater.inflate(R.layout.frag_video_dub, null);
            bindViews();
            initViews();
        }
        return rootView;
    }

    /**
     * Must run after bindViews because it uses the bound list, seek bar, container and surface.
     * The steps run in order: stats names, scorer, events, arguments, the shared control row, the
     * footer, surface sizing, the player, the cached detail, then the network request.
     */
    private void initViews() {
        // 参数检查
        final Bundle args = getArguments();
        if (args == null) {
            close(true);
            return;
        }

        if (UserBean.isOutSideSystem()) {
            statsPageName = "Interest_dubbin_share_O";
            statsResultPageName = "Interest_dubbin_share_O";
        } else {
            statsPageName = "Interest_dubbin_share";
            statsResultPageName = "Interest_dubbin_share";
        }

        // The adjuster is reset on every sentence switch and is applied to each recognizer result
        // in ScoreCallback.onResult.
        scorer = new ScoreAdjuster(this);
        // Handled in onEvent: 5104 marks the dub paid, 19001 and 20001 reload data, and 18990 sets
        // downloadError and reloads.
        registerEvent(5104);
        registerEvent(19001);
        registerEvent(20001);
        registerEvent(18990);

        // dataDir is derived from dubId here, before the disk cache and the package files are read
        // from it.
        dubId = args.getString("id");
        enterType = args.getInt("enterType");
        dataDir = StoragePaths.getTaskCacheFile(dubId);

        title = args.getString(EXTRA_TITLE);

        int videoHeight = args.getInt(EXTRA_VIDEO_HEIGHT);
        int videoWidth = args.getInt(EXTRA_VIDEO_WIDTH);

        // 配音view
        itemView = View.inflate(rootView.getContext(), R.layout.item_task_dub_exe, null);
        recognitionCallback = new ScoreCallback();
        ViewUtil.setClickListener(itemView, R.id.mIvPlay, this);
        ViewUtil.setClickListener(itemView, R.id.mRlRecord, this);
        ViewUtil.setClickListener(itemView, R.id.mIvPlaySelf, this);
        ViewUtil.setClickListener(itemView, R.id.mRlScore, this);
        ViewUtil.setClickListener(itemView, R.id.mTvLookScore, this);

        playButton = itemView.findViewById(R.id.mIvPlay);
        playSelfButton = itemView.findViewById(R.id.mIvPlaySelf);
        photoView = (RecycleImageView) itemView.findViewById(R.id.mIvPhoto);
        maskView = itemView.findViewById(R.id.mViewMask);
        recordProgress = (ProgressBar) itemView.findViewById(R.id.mPbRec);
        scoreView = itemView.findViewById(R.id.mRlScore);
        lookScoreView = itemView.findViewById(R.id.mTvLookScore);
        scoreLayout = itemView.findViewById(R.id.mLlScore);
        scoreText = (TextView) itemView.findViewById(R.id.mTvScore);
        com.nostra13.universalimageloader.core.DisplayImageOptions options = ImageLoaderUtil.buildOptions(R.drawable.bg_nologin_person, R.drawable.bg_nologin_person,
                R.drawable.bg_nologin_person, 300);
        AppUtils.loadAvatar(photoView, PrefKeys.UserSession.getCurrentUser().avatar, options);
        // The list stays hidden until loadSentences has data to show.
        listView.setVisibility(View.GONE);

        // 底部预览按钮
        footerView = View.inflate(rootView.getContext(), R.layout.item_task_dub_footer, null);
        scanButton = (TextView) footerView.findViewById(R.id.mTvScan);
        ViewUtil.setClickListener(footerView, R.id.mTvScan, this);
        // 初始化时不可进行seekbar拖拽
        seekBar.setEnabled(false);

        // Only the game flow binds the upload, result and share views; resetForReplay, showResult
        // and setUploadVisible use these fields and are reached only in this flow.
        if (enterType == 1) {
            suipianId = args.getString("suipianId");
            uploadView = footerView.findViewById(R.id.mRlUpLoad);
            uploadProgressText = (TextView) footerView.findViewById(R.id.mTvUpLoadPro);
            uploadProgress = (ProgressBar) footerView.findViewById(R.id.mPbUpLoad);
            aScoreText = (TextView) findView(R.id.mTvAScore);
            uploadSuccessView = findView(R.id.mRlUpLoadSuccess);
            successTipsView = findView(R.id.mLlSuccessTips);
            shareLayout = findView(R.id.mLl_share);
            tipsView = findView(R.id.mLlTips);
            tipsOutsideView = findView(R.id.mLlTipsOutSide);
            pauseButton = findView(R.id.mIvPause);
            // 显示标题试听配音
            titleText = (TextView) findView(R.id.mTvTitle);
            videoIcon = findView(R.id.mIvVideoIcon);
            aScoreLayout = findView(R.id.mLlAScore);
            // 更换按钮文字
            scanButton.setText("提交");
        }
        // The footer carries the scan/submit button below the last sentence.
        listView.addFooterView(footerView);

        loadingView.setVisibility(View.VISIBLE);

        // 重新适配surfaceView
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        lp.width = screen.screenWidth;
        lp.height = screen.screenWidth * 9 / 16;
        // With the video size missing from the arguments, the surface keeps its layout parameters.
        if (videoWidth != 0 && videoHeight != 0) {
            float containerWScaleH = (float) lp.width / lp.height;
            float scaleW2H = (float) videoWidth / videoHeight;
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
            // Fits the video inside the container at its own aspect ratio. For a 607-high
            // container (ratio 1.779), a 640x480 video passes the test (640 <= 854), so the height
            // stays 607 and the width becomes (int)(607 * 1.333) = 809. A 1920x800 video fails it
            // (1920 > 1423), so the width stays 1080 and the height becomes (int)(1080 / 2.4) =
            // 450.
            if (videoWidth <= videoHeight * containerWScaleH) {
                // 以containerHeight为准，videWidth尽量等比
                flp.height = lp.height;
                flp.width = ((int) (flp.height * scaleW2H));
            } else {
                // 以containerWidth为准, videoHeight尽量等比
                flp.width = lp.width;
                flp.height = ((int) (flp.width / scaleW2H));
            }
        }

        player = new MediaPlayerController();
        player.put(this, this);
        player.bindSurface(surfaceView.getHolder());

        // 加载缓存
        DiskCache cache = new DiskCache(dataDir, "DubData", true);
        cache.open();
        detailBean = cache.get(dubId, DubDetailBean.class);

        // 添加缓存展示
        if (detailBean != null) {
            loadDubData();
        }

        requestDubDetail();
    }

    /** 加载适配器 */
    private void setupAdapter() {
        if (rootView == null || currentIndex >= sentences.size()) {
            return;
        }
        currentSentence = sentences.get(currentIndex);

        sentenceAdapter = new SentenceAdapter();
        listView.setAdapter(sentenceAdapter);

        // Reallocated only when the sentence count changes, so a reload keeps earlier scores.
        boolean keepScores = sentenceScoreList != null && sentenceScoreList.length == sentences.size();
        if (!keepScores) {
            sentenceScoreList = new int[sentences.size()];
            sentenceScoreArrays = new int[sentences.size()][];
        }
        // Tokens and tags are always rebuilt, unlike the score arrays, because they come only from
        // the sentence text.
        sentenceTokens = new String[sentences.size()][];
        sentenceTags = new String[sentences.size()][];

        // 所有字符断词，以方便进行匹配词库统计
        int len = sentences.size();
        for (int i = 0; i < len; i++) {
            tokenizer.parse(sentences.get(i).en);
            String words[] = tokenizer.getAltLabels();

            sentenceTokens[i] = words;
            sentenceTags[i] = tokenizer.getWords();
        }
        // 评分列表，首次默认为-1
        if (!keepScores) {
            Arrays.fill(sentenceScoreList, -1);
        }

        // The recognizer's dictionary has to come from this dub's package before
        // SpeechRecorder.start is called for any sentence.
        SpeechRecorder.getInstance().loadDictionary(new File(dataDir, "dict.dic").getAbsolutePath());
        buildSentenceTexts();
    }

    /** 设置上传界面是否可见 */
    private void setUploadVisible(boolean visible) {
        if (visible) {
            scanButton.setVisibility(View.GONE);
            uploadView.setVisibility(View.VISIBLE);
        } else {
            scanButton.setVisibility(View.VISIBLE);
            uploadView.setVisibility(View.GONE);
        }
    }

    /** 视频重播 */
    private void resetForReplay() {
        resultShown = false;
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(null);
        listView.setVisibility(View.VISIBLE);
        setUploadVisible(false);
        pauseButton.setVisibility(View.GONE);
        uploadSuccessView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.GONE);
        videoIcon.setVisibility(View.GONE);
        currentIndex = 0;
        currentSentence = sentences.get(currentIndex);
        // Every grade goes back to -1, so firstUnscoredIndex, hasAnyScore and the own-recording
        // play button treat all sentences as unrecorded again.
        Arrays.fill(sentenceScoreList, -1);
        Arrays.fill(sentenceScoreArrays, null);
        sentenceAdapter.notifyDataSetChanged();
        listView.setSelection(0);
        scanButton.setBackgroundResource(R.drawable.bg_rectangle_gray_e1e1e1);
        // 播放第一句
        playSegment(false, new File(dataDir, "audio.aac").getAbsolutePath(), "l" + currentIndex,
                (int) (currentSentence.from * 1000), 0, (int) (currentSentence.end * 1000),
                (int) (currentSentence.end - currentSentence.from + 0.5));
        // 3秒后隐藏进度条
        sendMessage(6903, 0, null, 3000);
    }

    /**
     * Each word from getWords is followed by a single space, so every display string ends with a
     * trailing space; a separate parser keeps the shared tokenizer's data out of this pass.
     */
    private void buildSentenceTexts() {
        sentenceTexts.clear();
        TextParser parser = new TextParser();
        for (int i = 0; i < sentences.size(); i++) {
            StringBuilder builder = new StringBuilder();
            parser.parse(sentences.get(i).en);
            String[] words = parser.getWords();
            for (int j = 0; j < words.length; j++) {
                builder.append(words[j]).append(' ');
            }
            sentenceTexts.add(builder.toString());
        }
    }

    /**
     * Fetches the dub detail; the response reaches onHttpOK or onHttpError through the REQ_DETAIL
     * cases.
     */
    private void requestDubDetail() {
        new HttpRequest().setCallback(this).setRequestCode(REQ_DETAIL_LOCAL).setUrl(ApiUrls.DUB_DETAIL_URL).addParam("dubId", dubId).send(this);
    }

    private void bindViews() {
        surfaceView = (SurfaceView) findView(R.id.mSfvPlay);
        listView = (ListView) findView(R.id.mLvRecord);
        downloadProgress = (ProgressBar) findView(R.id.mPbDown);
        loadingView = findView(R.id.mRlLoading);
        errorText = (TextView) findView(R.id.mTvError);
        loadingLayout = findView(R.id.mLlLoading);
        netErrorView = findView(R.id.mRlNetError);
        seekBar = (SeekBar) findView(R.id.mPrg);
        curTimeText = (TextView) findView(R.id.mTvCurTime);
        totalTimeText = (TextView) findView(R.id.mTvTotalTime);
        progressLayout = findView(R.id.mLlPrg);
        videoContainer = (FrameLayout) findView(R.id.mFlContainer);
    }

    /**
     * In result mode the merged audio restarts from the beginning with the video sound on;
     * otherwise the current sentence's original line replays. Before any sentences are loaded
     * currentSentence is null, so nothing plays.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (resultShown) {
            player.setVideoSoundOn(true);
            player.playVideoAt(new File(dataDir, "merge.aac").getAbsolutePath(), "aac", 0, 0);
            setPlayingUi(true);
        } else if (currentSentence != null) {
            playSegment(false, new File(dataDir, "audio.aac").getAbsolutePath(), "l" + currentIndex,
                    (int) (currentSentence.from * 1000), 0, (int) (currentSentence.end * 1000),
                    (int) (currentSentence.end - currentSentence.from + 0.5));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        player.pause();
    }

    /**
     * Does nothing once onDestroy has released the player. The flag goes to setVideoSoundOn, and
     * key becomes the URL reported to onStateChanged. Callers pass the sentence end in
     * milliseconds as the stop position: for a sentence from 1.2 s to 3.9 s an original line plays
     * with start 1200 and stop 3900, while an own recording plays with start 0, offset 1200 and
     * stop 3900.
     */
    private void playSegment(boolean seperate, String src, String key, int startMs, int offsetMs, int duration, int bufferSec) {
        if (player == null) {
            return;
        }
        player.setVideoSoundOn(seperate);
        player.playVideoAt(src, key, startMs, offsetMs);
        player.setStopPosition(duration);
    }

    // ================================点击事件================================ //

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.mIvBack:
            // The confirmation dialog appears only when some sentence has a score and the result
            // view is not showing.
            if (hasAnyScore() && !resultShown) {
                showExitDialog(true);
            } else {
                close(false);
            }
            break;
        // Tapping the error text hides it and runs the package check and download again.
        case R.id.mTvError:
            showError(false);
            loadDubData();
            break;
        case R.id.mIvPlay:
            Logger2.onEvent(statsPageName, "item播放视频");
            setTitleText("播放");
            // While recording, play taps are ignored so the player is not restarted under the
            // recorder.
            if (recording) {
                return;
            }

            if (!player.isActive()) {
                showToast("视频正在缓冲中,请稍后");
                return;
            }

            final int pstate = player.getPlayState();
            String name = player.getCurrentUrl();
            // The value from getPlayState is compared with the same state codes as onStateChanged.
            // If the original line is in state 6 or 9, a tap pauses it; otherwise the current
            // sentence plays from its start.
            if (name != null && name.startsWith("l") && (pstate == 6 || pstate == 9)) {
                player.pause();
            } else {
                playSegment(false, new File(dataDir, "audio.aac").getAbsolutePath(), "l" + currentIndex,
                        (int) (currentSentence.from * 1000), 0, (int) (currentSentence.end * 1000),
                        (int) (currentSentence.end - currentSentence.from + 0.5));
            }
            break;
        case R.id.mIvPlaySelf:
            Logger2.onEvent(statsPageName, "item播放自己的录音");
            setTitleText("播自己");
            if (recording) {
                return;
            }
            // Own playback is allowed only after this sentence has a score, that is, after
            // onResult has handled its recording.
            if (sentenceScoreList[currentIndex] == -1) {
                return;
            }
            if (!player.isActive()) {
                showToast("视频正在缓冲中,请稍后");
                return;
            }

            final int pstate1 = player.getPlayState();
            String name1 = player.getCurrentUrl();
            // A tap while the user's recording is playing (state 6 or 9) pauses it instead of
            // restarting it.
            if (name1 != null && name1.startsWith("r") && (pstate1 == 6 || pstate1 == 9)) {
                player.pause();
                return;
            }

            playSegment(true, new File(dataDir, currentIndex + ".aac").getAbsolutePath(), "r" + currentIndex, 0,
                    (int) (currentSentence.from * 1000), (int) (currentSentence.end * 1000),
                    (int) (currentSentence.end - currentSentence.from + 0.5));
            break;
        case R.id.mRlRecord:
            // A true return from the permission check ends the tap here, before anything is logged
            // or started.
            if(PermissionUtil.checkFragmentPermissions(this, new int[]{18910, 18936})) return;
            Logger2.onEvent(statsPageName, "item录音");
            setTitleText("录音:" + player.getPlayState());
            if (!player.isActive()) {
                showToast("视频正在缓冲中,请稍后");
                return;
            }
            // Playback is paused before recording starts.
            player.pause();
            // A second tap while recording changes nothing; recording ends through onProgress or
            // a result.
            if (!recording) {
                recording = true;
                recordStartTime = System.currentTimeMillis();
                lastFrameTime = recordStartTime;
                // Starts the row progress animation at once; onMessage keeps it running every 20
                // ms.
                sendMessage(6901, 0, null, 0);
                // For a sentence from 1.2 s to 3.9 s, maxRecordMs is 2700. The recorder is given
                // (int) (3.9 + 1 - 1.2) = 3 seconds. onProgress stops the recording at
                // maxRecordMs.
                maxRecordMs = (int) ((currentSentence.end - currentSentence.from) * 1000);
                SpeechRecorder.start(sentenceTags[currentIndex], sentenceTokens[currentIndex], recognitionCallback,
                        new File(dataDir, currentIndex + ".aac").getAbsolutePath(),
                        (int) (currentSentence.end + 1.0f - currentSentence.from), 100);

                // Replaces the row's Chinese text with the progress bar and the sentence duration.
                if (currentHolder != null) {
                    currentHolder.showTime(true);
                }
            }
            break;
        case R.id.mRlNetError:
            // Retrying is possible only when no detail has been loaded yet, whether from the cache
            // or from the network.
            if (detailBean == null) {
                netErrorView.setVisibility(View.GONE);
                requestDubDetail();
            }
            break;
        case R.id.mSfvPlay:
            // In practice mode a tap on the video only shows or hides the progress bar.
            if (!resultShown) {
                progressLayout.setVisibility(progressLayout.getVisibility() == View.VISIBLE ? View.GONE
                        : View.VISIBLE);
            } else {
                // In result mode the tap follows playerState: 6 or 9 pauses, 7 or 8 resumes
                // through resume, and 2 restarts merge.aac from the start.
                if (playerState.state == 6 || playerState.state == 9) {
                    Logger2.onEvent(statsResultPageName, "视频暂停");
                    player.pause();
                    setPlayingUi(false);
                } else if (playerState.state == 7 || playerState.state == 8) {
                    Logger2.onEvent(statsResultPageName, "视频播放");
                    player.resume();
                    setPlayingUi(true);
                } else if (playerState.state == 2) {
                    Logger2.onEvent(statsResultPageName, "视频播放");
                    player.setVideoSoundOn(true);
                    player.playVideoAt(new File(dataDir, "merge.aac").getAbsolutePath(), "aac", 0, 0);
                    setPlayingUi(true);
                }
            }
            break;
        case R.id.mTvLookScore:
            // Pauses playback and opens the web page for this dub's scores.
            player.pause();
            new IntentBuilder(this, new WebFragment()).put("dubId", dubId).put("flags", 34)
                    .put("from", 51).start();
            break;
        case R.id.mTvScan:
            // The preview or submit runs only when every sentence has a grade; otherwise the first
            // unscored sentence is selected and its line plays.
            int idx = firstUnscoredIndex();
            if (idx == -1) {
                Logger2.onEvent(statsPageName, "预览配音");
                player.pause();
                if (sharePreview == null) {
                    sharePreview = new RecordMerger(this);
                }
                // Merges the per-sentence recordings in dataDir; submitDub and showResult then
                // read merge.aac from the same directory.
                sharePreview.mergeDubbing(dataDir, dataDir, sentences);
                computeScores();

                if (enterType == 0) {
                    new IntentBuilder(this, new DubPreviewFragment()).put("id", dubId)
                            .put("data", sentenceScores).put("score", totalScore).start();
                } else if (enterType == 1) {
                    // An average below 60 shows the failure result without uploading. For example,
                    // grades 50, 60 and 70 average 60, so they are submitted.
                    if (totalScore < 60) {
                        showResult(false);
                    } else {
                        submitDub();
                    }
                }
            } else {
                Logger2.onEvent(statsPageName, "未完成全部录音");
                selectSentence(idx);
            }
            break;
        // Left dialog button closes the screen; right button only removes the dialog.
        case R.id.mTvDlgLeft:
            Logger2.onEvent(statsPageName, "二次弹框确定");
            close(true);
            break;
        case R.id.mTvDlgRight:
            Logger2.onEvent(statsPageName, "二次弹框取消");
            showExitDialog(false);
            break;
        case R.id.mTvAgain:
            Logger2.onEvent(statsPageName, "再来一次");
            resetForReplay();
            break;
        case R.id.mLlWX:
            Logger2.onEvent(statsResultPageName, "微信分享按钮");
            shareResult(SHARE_MEDIA.WEIXIN);
            break;
        case R.id.mLlWxQ:
            Logger2.onEvent(statsResultPageName, "朋友圈分享按钮");
            shareResult(SHARE_MEDIA.WEIXIN_CIRCLE);
            break;
        case R.id.mLlQQ:
            Logger2.onEvent(statsResultPageName, "QQ分享按钮");
            shareResult(SHARE_MEDIA.QQ);
            break;

        }
    }

    /**
     * Shows the title and progress bar while playing, and the pause icon when paused.
     */
    private void setPlayingUi(boolean isPlaying) {
        if (isPlaying) {
            titleText.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        }
    }

    /** 分数视图 */
    private View scoreView, lookScoreView, successTipsView;

    /**
     * Switches to the result view: the list is hidden, the seek bar starts controlling playback,
     * and the total score appears. Failure shows the retry button and hides the tips and sharing;
     * success shows the tips and the share buttons. merge.aac then plays from the start.
     * gameResult is set only after a successful submit.
     */
    private void showResult(boolean isSuccess) {
        resultShown = true;
        Logger2.onEvent(statsResultPageName, "进入");
        seekBar.setEnabled(true);
        seekBar.setOnSeekBarChangeListener(this);
        listView.setVisibility(View.GONE);
        uploadSuccessView.setVisibility(View.VISIBLE);
        // On failure the score text is set to selected, which marks it as a failure.
        aScoreText.setSelected(!isSuccess);
        aScoreText.setText(totalScore + "");
        progressLayout.setVisibility(View.VISIBLE);
        titleText.setText(title);
        titleText.setVisibility(View.VISIBLE);
        videoIcon.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) aScoreLayout.getLayoutParams();
        if (!isSuccess) {
            param.topMargin = screen.dpToPx(30.0F);
            ViewUtil.setVisibility(aScoreLayout, R.id.mTvAgain, View.VISIBLE);
            successTipsView.setVisibility(View.GONE);
            if (UserBean.isOutSideSystem()) {
                tipsOutsideView.setVisibility(View.GONE);
            } else {
                tipsView.setVisibility(View.GONE);
            }
            shareLayout.setVisibility(View.GONE);
        } else {
            param.topMargin = 0;
            successTipsView.setVisibility(View.VISIBLE);
            if (UserBean.isOutSideSystem()) {
                tipsOutsideView.setVisibility(View.VISIBLE);
                tipsView.setVisibility(View.INVISIBLE);
            } else {
                tipsOutsideView.setVisibility(View.INVISIBLE);
                tipsView.setVisibility(View.VISIBLE);
            }
            shareLayout.setVisibility(View.VISIBLE);
            ViewUtil.setVisibility(aScoreLayout, R.id.mTvAgain, View.GONE);

            // Without a share link every channel is allowed ("1,2,3"). Each button is shown when
            // its digit occurs in the string; for "1,3" the WeChat and QQ buttons show and the
            // Moments button is hidden.
            if (gameResult != null) {
                if (gameResult.shareLink == null) {
                    gameResult.shareLink = new ShareLink();
                    gameResult.shareLink.channel = "1,2,3";
                }
                String channels = gameResult.shareLink.channel;
                if (channels.contains("1")) {
                    ViewUtil.setVisibility(rootView, R.id.mLlWX, View.VISIBLE);
                } else {
                    ViewUtil.setVisibility(rootView, R.id.mLlWX, View.GONE);
                }
                if (channels.contains("2")) {
                    ViewUtil.setVisibility(rootView, R.id.mLlWxQ, View.VISIBLE);
                } else {
                    ViewUtil.setVisibility(rootView, R.id.mLlWxQ, View.GONE);
                }
                if (channels.contains("3")) {
                    ViewUtil.setVisibility(rootView, R.id.mLlQQ, View.VISIBLE);
                } else {
                    ViewUtil.setVisibility(rootView, R.id.mLlQQ, View.GONE);
                }
            }
        }

        player.setVideoSoundOn(true);
        player.playVideoAt(new File(dataDir, "merge.aac").getAbsolutePath(), "aac", 0, 0);
    }


    /**
     * Missing share title and URL are filled in before sharing, with the URL taken from
     * gameResult.shareUrl. The share report is sent on every tap until one report succeeds, and it
     * is sent even when gameResult is null.
     */
    private void shareResult(SHARE_MEDIA type) {
        if (gameResult != null) {
            if (gameResult.shareLink == null) {
                gameResult.shareLink = new ShareLink();
            }
            if (TextUtils.isEmpty(gameResult.shareLink.title)) {
                gameResult.shareLink.title = "我刚刚完成了配音闯关，收集了一个碎片，快来看看吧~";
            }
            if (TextUtils.isEmpty(gameResult.shareLink.url)) {
                gameResult.shareLink.url = gameResult.shareUrl;
            }

            ShareHelper.shareToMedia(this, gameResult.shareLink, type);
        }
        if (!shareRecorded) {
            new HttpRequest().setRequestCode(REQ_SHARE).setCallback(this).addParam("suipianId", suipianId).setUrl(ApiUrls.GAME_SHARE_URL).send(this);
        }
    }

    /**
     * Uploads the score, the per-sentence scores, a timestamp and the merged audio file. Progress
     * arrives in onProgress, the result in onHttpOK or onHttpError, and the footer switches to the
     * upload row until then.
     */
    private void submitDub() {
        if (!NetUtil.checkNet(rootView.getContext())) {
            showToast(R.string.net_connect_exception);
            return;
        }
        setUploadVisible(true);
        HttpRequest httpRequest = new HttpRequest().setCallback(this);
        httpRequest.setUrl(ApiUrls.GAME_UPLOAD_URL).setRequestCode(REQ_SUBMIT).addParam("dubId", dubId).addParam("suipianId", suipianId).addParam("score", totalScore).addParam("sentenceScore", sentenceScores)
                .addParam("_timestamp", SyncManager.nowSeconds()).addParam("audio", new File(dataDir, "merge.aac"));
        httpRequest.send(this);
    }

    /**
     * Order matters: the scorer is reset, any recording is cancelled so its result is not stored,
     * and the shared row is removed from the old child. The list is then rebound, so bindSentence
     * moves the shared row to the new current row and updates currentHolder, and finally the new
     * sentence's original line plays.
     */
    private void selectSentence(int newIndex) {
        scorer.reset();
        // 如果正在录音，停止录音
        if (recording) {
            SpeechRecorder.cancel();
            resetRecording();
        }
        // 找到之前的view重置
        View oldView = listView.getChildAt(currentIndex);
        if (oldView != null) {
            SentenceHolder holder = (SentenceHolder) oldView.getTag();
            if (holder != null) {
                holder.resetProgress();
            }
        }
        currentIndex = newIndex;
        sentenceAdapter.notifyDataSetChanged();
        listView.setSelection(currentIndex);

        currentSentence = sentences.get(currentIndex);

        playSegment(false, new File(dataDir, "audio.aac").getAbsolutePath(), "l" + currentIndex,
                (int) (currentSentence.from * 1000), 0, (int) (currentSentence.end * 1000),
                (int) (currentSentence.end - currentSentence.from + 0.5));
    }

    /**
     * Expects every grade to be set. For grades 80, 65 and 90 it produces "80,65,90" and a total
     * of 235 / 3 = 78 by integer division. With no sentences the string is empty and totalScore
     * keeps its previous value.
     */
    private void computeScores() {
        int score = 0, total = 0;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < sentenceScoreList.length; i++) {
            score = sentenceScoreList[i];
            total += score;
            if (i == sentenceScoreList.length - 1) {
                builder.append(score);
            } else {
                builder.append(score + ",");
            }
        }
        sentenceScores = builder.toString();
        if (sentenceScoreList.length != 0) {
            totalScore = total / (sentenceScoreList.length);
        }
    }

    /**
     * The dialog view is inflated once and then attached over the whole root or detached; the
     * "appear" event is logged for both calls.
     */
    private void showExitDialog(boolean show) {
        Logger2.onEvent(statsPageName, "二次弹框出现");
        if (dialogView == null) {
            dialogView = View.inflate(rootView.getContext(), R.layout.dlg_video_dub, null);
        }
        if (!show) {
            ViewUtil.attachView(dialogView, null, null);
        } else {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            ViewUtil.attachView(dialogView, (ViewGroup) rootView, lp);
        }
    }

    /**
     * Mirrors the back button in onClick: unsaved scores outside the result view open the dialog
     * and consume the press.
     */
    @Override
    public boolean onBackPressed() {
        if (hasAnyScore() && !resultShown) {
            showExitDialog(true);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * Clearing player makes later playSegment and loadSentences calls return early. When the
     * result view was reached, event 7403 carries gameResult, which can be null after a failed
     * attempt.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }

        if (resultShown) {
            sendEvent(7403, 0, gameResult);
        }
    }

    @Override
    public void onMessage(int eventId, int argCode, Object argData) {
        switch (eventId) {
        case 5104:
            // Marking the dub as paid and rebinding the rows makes bindScoreView show the
            // word-level scores.
            detailBean.payStatus = 1;
            sentenceAdapter.notifyDataSetChanged();
            break;
        case 6901:
            // removeEvent before rescheduling keeps only one pending tick.
            removeEvent(6901);
            if (currentHolder.getProgress() < 10000) {
                // The animation is timed on the sentence length. For 2700 ms and 20 ms between
                // ticks, frames = 2700 / 20 = 135 and each tick adds 10000 / 135 = 74. Once 2700
                // ms have passed the bar is filled, and on the next tick the else branch resets it
                // and stops rescheduling.
                int duration = ((int) ((currentSentence.end - currentSentence.from) * 1000));
                long time = System.currentTimeMillis();
                // 20毫秒后再次刷新录音进度
                sendMessage(6901, 0, null, 20);

                if (time - duration >= recordStartTime) {
                    currentHolder.updateProgress(10000);
                    return;
                }
                // Two ticks in the same millisecond would divide by zero below, so such a tick is
                // skipped.
                if (time == lastFrameTime) {
                    return;
                }

                int frames = (int) (duration / (time - lastFrameTime));
                lastFrameTime = time;

                // A gap longer than the whole duration gives zero frames, and that tick adds
                // nothing.
                if (frames == 0) {
                    return;
                }

                int amount = 10000 / frames;
                currentHolder.updateProgress(amount);
            } else {
                currentHolder.updateProgress(0);
                currentHolder.showTime(false);
            }
            break;
        case 19001:
        case 20001:
            loadDubData();
            break;
        case 18990:
            downloadError = true;
            loadDubData();
            break;
        case 0x67:
            // argCode 0 means the share was cancelled and -1 that it failed; any other value
            // counts as success.
            if (argCode == 0) {
                showToast("取消分享");
            } else if (argCode == -1) {
                showToast("分享失败");
            } else {
                AppUtils.showToast("分享成功");

                if (!NetUtil.checkNet(rootView.getContext())) {
                    showToast(R.string.net_connect_exception);
                    return;
                }
            }
            break;
        case 6903:
            // 隐藏进度条
            progressLayout.setVisibility(View.GONE);
            break;
        }
    }

    @Override
    public boolean onStateChanged(String url, int state) {
        setTitleText("onPlayStateChange," + url + "," + state);

        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("l")) {
                if (state == 6) {
                    playButton.setSelected(true);
                } else {
                    playButton.setSelected(false);
                }
            } else if (url.startsWith("r")) {
                if (state == 6) {
                    playSelfButton.setSelected(true);
                } else {
                    playSelfButton.setSelected(false);
                }
            } else if (url.equals("video")) {
                playerState.onStateChanged(url, state);
                if (state == 4) {
                    showError(true);
                } else if (state == 8 && resultShown) {
                    setPlayingUi(false);
                }
            }
        }

        return false;
    }

    @Override
    public boolean onProgressChanged2(String url, int current, int buffed, int total) {
        if ("video".equals(url)) {
            playerState.onProgressChanged2(url, current, buffed, total);
            if (currentSentence == null) {
                return false;
            }

            if (seekBar.getMax() != total) {
                seekBar.setMax(total);
                int val = (total + 500) / 1000;
                TimeFormatter.setSignedDurationText(totalTimeText, val, false);
            }

            if (seekBar.getProgress() != current) {
                seekBar.setProgress(current);
                int val = (current + 500) / 1000;
                TimeFormatter.setSignedDurationText(curTimeText, val, false);
            }
        }
        return false;
    }

    /** 加载视频和句子资源，资源不完整时下载 */
    private void loadDubData() {
        // Clearing videoUrl makes the next block run on every call, so each load restarts the
        // video from detailBean.videoUrl.
        videoUrl = null;

        boolean hasVideo = false, hasJson = false, fileReady = false;

        if (videoUrl == null) {
            hasVideo = true;
            videoReady = player.playVideo(detailBean.videoUrl, "video");
            videoUrl = detailBean.videoUrl;
        }

        if (dataDir.exists()) {
            String lastMd = AsrUtils.readFile(new File(dataDir, ".nomedia").getAbsolutePath(), 64);
            fileReady = new File(dataDir, "sentence.json").exists() && new File(dataDir, "dict.dic").exists()
                    && new File(dataDir, "audio.aac").exists();
            if (!fileReady || TextUtils.isEmpty(lastMd) || !lastMd.equals(detailBean.lastUpdateTime)) {
                hasJson = false;
            } else {
                hasJson = true;
            }
        } else {
            hasJson = false;
        }

        if (hasJson && videoReady) {
            if (hasVideo) {
                loadSentences();
            }
            return;
        }

        // 下载内容
        if (downloadTask == null) {
            downloadTask = new DownloadTask();
        }

        String url = null;
        // A stale package is requested through DicFileHelper; when the package is already current
        // the download share is fixed at 100, so only video buffering is tracked and start is
        // given a null URL.
        if (!hasJson) {
            url = DicFileHelper.downloadDubPackage(dubId, detailBean.packageUrl, detailBean.lastUpdateTime);
        } else {
            downloadTask.progressValue = 100;
        }
        downloadTask.start(url);
        downloadTask.scheduleCheck(0);
    }

    /**
     * Created on the first download and reused by later loads.
     */
    private DownloadTask downloadTask;

    /** 显示错误 */
    private void showError(boolean show) {
        if (show) {
            if (downloadError) {
                errorText.setText("下载失败，需要访问你的存储卡权限才能下载");
            }
            errorText.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHttpError(int reqId, int status, String message, Throwable error) {
        switch (reqId) {
        case REQ_DETAIL:
            if (detailBean == null) {
                netErrorView.setVisibility(View.VISIBLE);
            }
            break;
        case REQ_SUBMIT:
            showToast(TextUtils.isEmpty(message) ? "上传未成功，请重试" : message);
            setUploadVisible(false);
            break;
        }
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse res) {
        switch (res.code) {
        case REQ_SUBMIT:
            gameResult = res.getBean(GameSuccessBean.class, new String[]{"data"});
            showToast("提交成功");
            showResult(true);
            break;
        case REQ_DETAIL:
            detailBean = res.getBean(DubDetailBean.class, new String[]{"data"});
            if (detailBean != null) {
                paySwitchOn = detailBean.paySwitch == 1;

                DiskCache cache = new DiskCache(dataDir, "DubData", true);
                cache.put(dubId, detailBean);
                cache.save();
            }
            if(PermissionUtil.checkFragmentPermissions(this, new int[]{18933})) return false;
            loadDubData();
            break;
        case REQ_SHARE:
            shareRecorded = true;
            break;
        }
        return false;
    }

    @Override
    public void onProgress(int reqId, long cc, long total) {
        if (reqId == REQ_SUBMIT) {
            int progress = (int) (cc * 100 / total);
            uploadProgressText.setText(progress + "%");
            uploadProgress.setProgress(progress);
        }
    }

    /** 下载任务 */
    private class DownloadTask extends ProgressBarTask {

        private int progressValue = 0;

        @Override
        protected boolean updateProgress(int val) {
            if (downloadProgress.getProgress() != val) {
                downloadProgress.setProgress(val);
            }
            return false;
        }

        @Override
        public void run() {
            // progressValue keeps the raw download value, so once it reaches 100 the download
            // manager is no longer asked.
            int p = progressValue;
            if (p < 100) {
                progressValue = p = DownloadManager.getProgress(key);
            }
            final int bp;
            // Buffered share of the video. With the package at 60 and 30000 of 120000 ms buffered,
            // bp is 25 and the shown value is (60 + 25) / 2 = 42.
            if (playerState.buffered > 0 && playerState.duration > 0) {
                bp = playerState.buffered * 100 / playerState.duration;
            } else {
                bp = 0;
            }
            // A -1 from the download manager is passed on unchanged and stops the polling.
            if (p > -1) {
                p = (p + bp) / 2;
            }

            onProgress(p);
            // Polls again every 100 ms until the combined value reaches 100 or turns negative.
            if (p > -1 && p < 100) {
                scheduleCheck(100);
            }
        }

        @Override
        protected void onFailed() {
            setTitleText("下载失败");
            showError(true);

            if (!downloadError) {
                showToast(R.string.download_net_err);
            }

            loadingView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        @Override
        protected void onComplete() {
            setTitleText("下载完成");
            loadSentences();
        }

    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            Logger2.onEvent(statsResultPageName, "进度条拖动");
            player.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /** 加载句子 */
    private void loadSentences() {
        if (player == null) {
            return;
        }

        File jsonFile = new File(dataDir, "sentence.json");
        String json = AsrUtils.readFile(jsonFile.getAbsolutePath(), (int) (jsonFile.length() + 1));

        // 展示适配器
        sentences = JsonWrapper.parseList(json, TaskDubBean.class);
        if (sentences == null || sentences.size() <= 0) {
            return;
        }

        setupAdapter();

        playSegment(false, new File(dataDir, "audio.aac").getAbsolutePath(), "l" + currentIndex,
                (int) (currentSentence.from * 1000), 0, (int) (currentSentence.end * 1000),
                (int) (currentSentence.end - currentSentence.from + 0.5));

        progressLayout.setVisibility(View.VISIBLE);
        sendMessage(6903, 0, null, 3000);
        loadingView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    /** 句子适配器 */
    public class SentenceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return sentences == null ? 0 : sentences.size();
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
            SentenceHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_task_dub, null);
                holder = new SentenceHolder();
                holder.bindViews(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SentenceHolder) convertView.getTag();
            }
            holder.bindSentence(position);
            return convertView;
        }

    }

    /** 句子holder */
    public class SentenceHolder implements View.OnClickListener {

        private KeyWordTextView enText;
        private TextView cnText, sentenceCountText, sentenceIndexText, scoreText, lookScoreText, timeText;
        private RelativeLayout scoreLayout;
        private View rowView, scoreContainer;
        private TaskDubBean sentence;
        private ProgressBar progressBar;
        private int position;

        private void bindViews(View v) {
            this.rowView = v;
            this.enText = (KeyWordTextView) v.findViewById(R.id.mTvEn);
            this.sentenceCountText = (TextView) v.findViewById(R.id.mTvSentensCount);
            this.sentenceIndexText = (TextView) v.findViewById(R.id.mTvSentensIdx);
            this.cnText = (TextView) v.findViewById(R.id.mTvCn);
            this.scoreText = (TextView) v.findViewById(R.id.mTvScore);
            this.lookScoreText = (TextView) v.findViewById(R.id.mTvLookScore);
            this.scoreContainer = v.findViewById(R.id.mLlScore);
            this.progressBar = (ProgressBar) v.findViewById(R.id.mPro);
            this.scoreLayout = (RelativeLayout) v.findViewById(R.id.mRlScore);
            this.timeText = (TextView) v.findViewById(R.id.mTvTime);
            v.setOnClickListener(this);
            this.enText.setScoreColors(-14306011, -13421773, -41378);
        }

        /**
         * Shows the sentence as tagged words coloured by the per-word values; with no values it
         * does nothing.
         */
        public void showScores(int[] scores) {
            if (scores == null) {
                return;
            }
            this.enText.setTextData(sentenceTags[position], null);
            this.enText.setScore(scores);
            this.enText.showKeywords(false);
        }

        /** 绑定句子 */
        private void bindSentence(int position) {
            this.position = position;
            this.sentence = sentences.get(position);
            this.cnText.setText(sentence.cn);
            boolean hasScore = sentenceScoreList[position] > -1;

            if (sentenceScoreList[this.position] != -1 && detailBean.payStatus == 1) {
                enText.setTextData(sentenceTags[this.position], null);
            } else {
                enText.setText(sentenceTexts.get(position));
            }

            if (this.position == currentIndex) {
                sentenceCountText.setText("/" + sentences.size());
                sentenceIndexText.setText(position + 1 + "");
                sentenceCountText.setVisibility(View.VISIBLE);
                sentenceIndexText.setVisibility(View.VISIBLE);

                ViewUtil.attachView(itemView, (ViewGroup) this.rowView, null);
                currentHolder = this;
                rowView.setBackgroundColor(0xffffffff);

                scoreLayout.setVisibility(View.INVISIBLE);
                if (hasScore) {
                    playSelfButton.setBackgroundColor(0x0);
                } else {
                    playSelfButton.setBackgroundResource(R.drawable.bg_circle_gray3);
                }
                scoreView.setVisibility(hasScore ? View.VISIBLE : View.GONE);
                bindScoreView(sentenceScoreList[position], DubPracticeFragment.this.scoreLayout,
                        DubPracticeFragment.this.scoreText, lookScoreView, sentenceScoreArrays[this.position], this);
            } else {
                sentenceCountText.setVisibility(View.GONE);
                sentenceIndexText.setVisibility(View.GONE);
                // A child count of 2 is taken to mean the shared control row is still attached to
                // this recycled row, so it is detached.
                if (((ViewGroup) this.rowView).getChildCount() == 2) {
                    ViewUtil.attachView(itemView, null, null);
                }
                showTime(false);
                rowView.setBackgroundColor(0xfff2f2f2);

                boolean showScore = sentenceScoreList[position] > -1;
                scoreLayout.setVisibility(showScore ? View.VISIBLE : View.INVISIBLE);
                bindScoreView(sentenceScoreList[position], scoreContainer, scoreText, lookScoreText,
                        sentenceScoreArrays[this.position], this);
            }
        }

        /**
         * 0 clears the bar; any other amount adds to it, capped at the maximum. With a maximum of
         * 10000, 9950 plus 74 becomes 10000.
         */
        public void updateProgress(int amount) {
            if (amount == 0) {
                progressBar.setProgress(0);
            } else {
                if (getProgress() + amount > progressBar.getMax()) {
                    progressBar.setProgress(progressBar.getMax());
                } else {
                    progressBar.setProgress(getProgress() + amount);
                }
            }
        }

        public int getProgress() {
            return progressBar.getProgress();
        }

        /** 重置进度 */
        private void resetProgress() {
            ViewUtil.attachView(itemView, null, null);
        }

        /**
         * The duration comes from currentSentence, not this row's sentence: 1.2 s to 3.9 s shows
         * "2.70s".
         */
        private void showTime(boolean show) {
            if (show) {
                progressBar.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.VISIBLE);
                timeText.setText(String.format("%.2fs", currentSentence.end - currentSentence.from));
                cnText.setVisibility(View.GONE);
            } else {
                cnText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                timeText.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            v.getId();
            Logger2.onEvent(statsPageName, "item展开");
            selectSentence(position);
        }

    }

    /**
     * @return 第一个未评分句子的下标，全部已评分返回 -1
     */
    private int firstUnscoredIndex() {
        for (int i = 0; i < sentenceScoreList.length; i++) {
            if (sentenceScoreList[i] == -1) {
                setTitleText("checkAllDone >>> " + i);
                return i;
            }
        }
        return -1;
    }

    /** 是否有任何分数 */
    private boolean hasAnyScore() {
        if (sentenceScoreList == null) {
            return false;
        }
        for (int i = 0; i < sentenceScoreList.length; i++) {
            if (sentenceScoreList[i] != -1) {
                setTitleText("checkAllDone >>> " + i);
                return true;
            }
        }
        return false;
    }

    /** 绑定分数显示 */
    private void bindScoreView(int score, View scoreView, TextView scoreNumberView, View scoreBtn, int[] scores,
            SentenceHolder holder) {
        if (score >= 0) {
            if (detailBean.payStatus == 1) {
                scoreView.setVisibility(View.VISIBLE);
                if (score < 60) {
                    scoreNumberView.setText("");
                    scoreView.setBackgroundResource(R.drawable.icon_dub_bad);
                } else if (score >= 60 && score < 80) {
                    scoreNumberView.setText(score + "");
                    scoreNumberView.setSelected(false);
                    scoreView.setBackgroundResource(R.drawable.icon_dub_yellow);
                } else if (score >= 80) {
                    scoreNumberView.setText(score + "");
                    scoreNumberView.setSelected(true);
                    scoreView.setBackgroundResource(R.drawable.icon_dub_excellent);
                }
                holder.showScores(scores);
                scoreBtn.setVisibility(View.GONE);
            } else {
                scoreView.setVisibility(View.GONE);
                if (paySwitchOn) {
                    scoreBtn.setVisibility(View.VISIBLE);
                } else {
                    scoreBtn.setVisibility(View.GONE);
                }
            }
        }
    }

    /** 重置录音状态，包括View */
    private void resetRecording() {
        recording = false;
        recordProgress.setProgress(0);
        currentHolder.updateProgress(0);
        currentHolder.showTime(false);
        maskView.setVisibility(View.GONE);
    }

    /** 评分回调 */
    public class ScoreCallback extends SpeechRecorder.RecordCallback {

        @Override
        public void onStart() {
            super.onStart();
            maskView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgress(int time) {
            super.onProgress(time);
            // Stops the recorder once the reported time reaches the sentence length, before the
            // longer limit given to SpeechRecorder.start.
            if (time >= maxRecordMs) {
                SpeechRecorder.stop();
            }
        }

        @Override
        public void onVolume(double vol) {
            recordProgress.setProgress((int) vol);
        }

        @Override
        public void onResult(int status, double score, String words[], int values[]) {
            // Every outcome, errors included, first takes the UI out of recording mode.
            resetRecording();

            // -2 means the dictionary could not be used; -1 sends event 2702 instead of storing a
            // score.
            if (status == -2) {
                showToast("Dic资源错误，请返回重新下载资源");
                return;
            }

            if (status == -1) {
                sendEvent(2702, 0, null);
                return;
            }

            // The raw score goes through ScoreAdjuster before it is stored, and the word values
            // are stored next to it for the word-level display.
            int grade = (int) scorer.adjustScores(score, words, values);

            sentenceScoreArrays[currentIndex] = values;
            sentenceScoreList[currentIndex] = grade;

            scoreView.setVisibility(grade >= 0 ? View.VISIBLE : View.GONE);
            playSelfButton.setBackgroundColor(0x0);
            bindScoreView(grade, scoreLayout, scoreText, lookScoreView, sentenceScoreArrays[currentIndex],
                    currentHolder);
            // When this was the last unscored sentence, the footer button turns green, and in the
            // preview flow its text changes.
            if (firstUnscoredIndex() == -1) {
                if (enterType == 0) {
                    scanButton.setText("预览配音作品");
                }
                scanButton.setBackgroundResource(R.drawable.btn_rectangle_green);
            }

            // The new recording plays back at once, with the video running from the sentence
            // start.
            playSegment(true, new File(dataDir, currentIndex + ".aac").getAbsolutePath(), "r" + currentIndex, 0,
                    (int) (currentSentence.from * 1000), (int) (currentSentence.end * 1000),
                    (int) (currentSentence.end - currentSentence.from + 0.5));
        }
    }
}
