/*
 * Runs a spoken-word homework page. It fetches the homework's word list, shows one swipeable page
 * per word, and lets the student play the reference audio, record their own reading, replay it and
 * submit. initData reads the homework from the "data" argument, clears leftover upload files and
 * requests the list; onHttpOK then builds one WordPageItem per word, and WordPagerAdapter binds
 * each item as its page appears. Recordings are .aac files named by word or sentence id. They are
 * stored in the homework's directory, or in a separate upload directory when the status is
 * committed, and submitting zips one of these directories and posts it. The status from the server
 * decides which controls appear and where recordings go.
 */
package com.telnevia.b2s.teahomework;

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

import com.airbnb.lottie.LottieAnimationView;
import com.telnevia.b2s.R;
import com.telnevia.b2s.homework.TeaHomeworkWordExampleAdapter;
import com.telnevia.b2s.bean.classbean.CLassTaskResultBean;
import com.telnevia.b2s.bean.classbean.ClassTaskComplete;
import com.telnevia.b2s.bean.teacherhomework.HomeworkBean;
import com.telnevia.b2s.bean.teacherhomework.HomeworkWordListBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.KeyWordTextView;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.telnevia.b2s.view.ProgressTimer;
import com.telnevia.b2s.view.RecordView;
import com.telnevia.b2s.view.RippleLayoutView;
import com.telnevia.b2s.view.ViewPagerEx;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.SpeechRecorder;
import app.frame.ViewHelper.ViewUtil;
import z.store.ConfigStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import org.telrofen.TextParser;
import com.gardenor.afast.utils.FileUtils;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.utils.ZipUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * 口语练习作业页
 */
public class HomeworkWordFragment extends BaseTitleFragment implements ViewPager.OnPageChangeListener, ListConstants, HttpRequest.HttpCallback, ApiCodes {

    // 页面组件
    private ViewPagerEx mVp;
    private ImageView mIvLeft;
    private ImageView mIvRight;
    private ImageView mIvReply;
    private CustomTextView mTvTitle;
    private CustomTextView mTvRecordText;

    private RelativeLayout mRlRecord;

    /**
     * Built in setupPages with 10dp padding on each side and handed to every page's picture view;
     * null until the word list has loaded.
     */
    protected DisplayImageOptions imageTransform;

    public ProgressBar mPb;
    private View mViewError;
    private ImageView mIvErrorBg;

    private TextView tv_error_content1;
    private TextView tv_error_content2;
    private RelativeLayout mRlRecordItem;
    private RippleLayoutView mRlRecAnim;

    // 其他变量
    private HomeworkBean homework;
    private HomeworkWordListBean wordListBean;
    /**
     * The server's voiceList, index-aligned with itemList: page n shows wordList.get(n) through
     * itemList.get(n).
     */
    public ArrayList<HomeworkWordListBean.HomeworkWordBean> wordList;
    private WordPagerAdapter pagerAdapter;
    private ClassTaskComplete completeBean;

    /**
     * Index of the selected page. onPageSelected updates it only after pausing the old page, so
     * pauseCurrentItem and refreshCurrentItem still reach the page being left.
     */
    private int currentIndex;

    private HomeworkWordListBean.HomeworkWordBean currentWord;
    /**
     * Set in onPause and cleared in onResume; bindItem reads it to stop any recording or playback
     * on a page bound while the fragment is paused.
     */
    private boolean paused;
    /**
     * One WordPageItem per word, created in setupPages. Items stay in this list when their pages
     * are destroyed, so a page keeps its files and flags when the student swipes back to it.
     */
    private ArrayList<WordPageItem> itemList = new ArrayList<>();
    /**
     * Homework status from the server, or STATUS_CAN_RECORD until the list loads. The code
     * compares it with the STATUS_* constants, and comparisons with >= rely on their order 1 < 2 <
     * 3 < 4.
     */
    private int status = STATUS_CAN_RECORD;
    protected static String PREVIEW_TITLE = "预习题";

    /**
     * These codes are used as HTTP request codes, message codes and dialog ids; each value is
     * distinct so that one switch can tell them apart.
     */
    public static final int REQUEST_PREPARE = 18200;
    public static final int REQUEST_RECORD_START = 18201;
    public static final int REQUEST_EXIT_DIALOG = 18202;
    public static final int REQUEST_LOAD_WORDS = 18203;
    public static final int REQUEST_RECORD = 18204;
    public static final int REQUEST_CONFIRM_DIALOG = 18205;
    public static final int REQUEST_SUBMIT = 18206;
    public static final int REQUEST_STOP_PLAYBACK = 18207;
    public static final int REQUEST_CLEAR_CACHE = 18208;
    public static final int REQUEST_SCROLL_PLAY = 18209;
    public static final int REQUEST_GUIDE_DONE = 18210;
    /**
     * True once the guide has been seen, either from the stored preference or from
     * REQUEST_GUIDE_DONE. Pages autoplay only while it is true.
     */
    private boolean guideShown;
    /**
     * Preference group under which loadScore finds cached results, keyed by homework id + "_" +
     * word id.
     */
    public static final String CLASSTASK_WORD_CACHE_KEY = "classtask_word";

    public static final int STATUS_CAN_RECORD = 1;
    public static final int STATUS_COMMITED = 2;
    public static final int STATUS_SUBMITED = 3;
    public static final int STATUS_REVIEWED = 4;

    /**
     * Set by showReply when the server sends a teacher reply, which suppresses autoplay in
     * setupPages and bindItem; REQUEST_RECORD_DONE clears it.
     */
    private boolean replied;
    /**
     * Holds -1 when the record panel belongs to the word itself. Any other value is the arg1 of a
     * REQUEST_RECORD message, passed back to the page adapter when the panel's close or record
     * icon is tapped.
     */
    private int currentState = -1;
    public static final int REQUEST_RECORD_DONE = 18211;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is reused, so views and data are set up once per fragment instance rather
        // than on every view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_tea_homework_word, null);
            initViews();
            initData();
        }

        return rootView;
    }

    // 获取任务视图
    private void initViews() {
        mTvTitle = (CustomTextView) findView(R.id.mTvTitle);
        mVp = (ViewPagerEx) findView(R.id.mVp);
        mIvLeft = (ImageView) findView(R.id.mIvLeft);
        mIvRight = (ImageView) findView(R.id.mIvRight);
        mPb = (ProgressBar) findView(R.id.mPb);

        mRlRecord = (RelativeLayout) findView(R.id.mRlRecord);
        mTvRecordText = (CustomTextView) findView(R.id.mTvRecordText);
        mRlRecordItem = (RelativeLayout) findView(R.id.mRlRecordItem);
        mRlRecAnim = (RippleLayoutView) findView(R.id.mRlRecAnim);
        mIvReply = (ImageView) findView(R.id.mIvReply);

        mViewError = findView(R.id.view_error);
        mIvErrorBg = mViewError.findViewById(R.id.iv_error_bg);
        tv_error_content1 = mViewError.findViewById(R.id.tv_error_content1);
        tv_error_content2 = mViewError.findViewById(R.id.tv_error_content2);

        // Hidden at start because the first page has no previous page.
        mIvLeft.setVisibility(View.INVISIBLE);
        mIvLeft.setOnClickListener(this);
        mIvRight.setOnClickListener(this);
        mViewError.setOnClickListener(this);
    }

    private void initData() {
        // The homework arrives as JSON under "data"; a missing bundle or unparsable JSON leaves
        // homework null and closes the page.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String data = bundle.getString("data");
            homework = JsonWrapper.fromJson(data, HomeworkBean.class);
        }
        if (homework == null) {
            close(false);
            return;
        }

        // Registers four codes; onMessage handles scroll-play, guide-done and record-done, and any
        // other code goes to super.onMessage.
        registerEvent(REQUEST_CLEAR_CACHE);
        registerEvent(REQUEST_SCROLL_PLAY);
        registerEvent(REQUEST_GUIDE_DONE);
        registerEvent(REQUEST_RECORD_DONE);
        // Removes any zip or upload directory left from an earlier session, so an unsent
        // re-recording never survives reopening the page.
        clearCache();

        mTvTitle.setText("口语练习");
        pagerAdapter = new WordPagerAdapter();
        mVp.setAdapter(pagerAdapter);
        mVp.addOnPageChangeListener(this);

        // The guide fragment is started after the request is sent, so the list can load while the
        // guide is open.
        loadWordList(true);

        // 显示指引
        guideShown = ConfigStore.PrefsStore.getBoolean("homework_guide", "homework_guide");
        // The guide opens once, laid over the page (which binds its words beneath it). The
        // "homework_guide" preference records that it has been seen.
        if (!guideShown) {
            startFragment(new TeaHomeworkGuideFragment(), 3);
        }
    }

    private void loadWordList(boolean isShowLoading) {
        // When offline, no request is made; the error view is shown instead, and tapping it calls
        // this method again.
        if (!NetUtil.checkNet(rootView.getContext())) {
            showError(R.drawable.bg_net_error, "网络异常，请检查你的网络状况", "点击重试");
            showToast("网络异常，请检查你的网络状况");
            return;
        }

        if (isShowLoading)
            showLoading(true);

        // The reply comes back through onHttpOK or onHttpError with REQUEST_LOAD_WORDS.
        new HttpRequest().setCallback(this).setRequestCode(REQUEST_LOAD_WORDS).addParam("id", homework.id)
                .setUrl(ApiUrls.HOMEWORK_DEST_VOICE_URL).send((Object) HomeworkWordFragment.this);
    }

    // 上传录音数据
    private void uploadRecords(File zipFile) {
        if (!NetUtil.checkNet(rootView.getContext())) {
            showToast("网络异常，请检查你的网络状况");
            return;
        }
        // A missing zip, as left by a failed zipRecords, is not sent.
        if (!zipFile.exists()) {
            showToast("上传失败，请重新尝试");
            return;
        }

        showLoading(true);
        HttpRequest http = new HttpRequest().setCallback(this);
        http.setRequestCode(REQUEST_SUBMIT).addParam("id", homework.id)
                .setUrl(ApiUrls.HOMEWORK_DEST_VOICE_SUBMIT_URL);
        // If attaching the file throws, the error is only printed and the request is still sent.
        try {
            http.getParams().putFile("file", zipFile);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // 请求发送
        http.send((Object) HomeworkWordFragment.this);
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse response) {
        hideLoading();

        // Dispatches on response.code, compared with the request codes set on each request.
        switch (response.code) {
            case REQUEST_LOAD_WORDS:
                // Reads the bean from the response's "data" node; the status is copied only when
                // parsing succeeded, otherwise the earlier status is kept.
                wordListBean = response.getBean(HomeworkWordListBean.class, new String[]{"data"});
                if (wordListBean != null) {
                    status = wordListBean.status;
                }
                mViewError.setVisibility(View.GONE);

                // 加载数据
                wordList = wordListBean == null ? null : wordListBean.voiceList;
                // A null bean, a null list or an empty list all count as a load failure. The error
                // text is the url argument, or a generic load-failure message when url is empty.
                if (wordListBean == null || wordList == null || wordList.size() == 0) {
                    showError(R.drawable.bg_net_error, TextUtils.isEmpty(url) ? "数据加载异常" : url, "点击重试");
                    return false;
                }

                // 批改消息
                showReply();
                // Runs after showReply so that replied is already set when setupPages decides
                // whether to autoplay.
                setupPages();
                break;

            // After a successful upload, the upload directory's files are copied into the homework
            // directory so later replays find them locally. Two app events are then sent and the
            // page closes without the exit check.
            case REQUEST_SUBMIT:
                // 复制
                copyRecordsToLocal();
                sendEvent(17602, 0, null);
                sendEvent(15501, 0, null);
                showToast("提交成功");
                close(false);
                break;

            default:
                break;
        }
        return false;
    }

    @Override
    public void onHttpError(int requestCode, int errorCode, String message, Throwable e) {
        hideLoading();

        switch (requestCode) {
            case REQUEST_LOAD_WORDS:
                // A failed load shows the message from the error, or a default. For error code
                // 10002 the retry line is left blank.
                showError(R.drawable.bg_net_error, TextUtils.isEmpty(message) ? "数据加载异常" : message, errorCode == 10002 ? "" : "点击重试");
                break;

            case REQUEST_SUBMIT:
                showToast(TextUtils.isEmpty(message) ? "上传失败，请重新尝试" : message);
                break;

            default:
                break;
        }
    }

    /**
     * Reuses one error view for both network and data failures; tapping it reloads the list.
     */
    private void showError(int resId, String text1, String text2) {
        mViewError.setVisibility(View.VISIBLE);
        mIvErrorBg.setImageResource(resId);
        tv_error_content1.setText(text1);
        tv_error_content2.setText(text2);
    }

    /**
     * Requires a non-empty wordList, which onHttpOK checks first, because wordList.get(0) would
     * throw otherwise.
     */
    private void setupPages() {
        // 构建页面
        int size = wordList == null ? 0 : wordList.size();
        // Items are created here rather than in the adapter, and each one captures the current
        // status in its list adapter, so status must already be set.
        for (int i = 0; i < size; i++) {
            WordPageItem newItem = new WordPageItem();
            itemList.add(newItem);
        }
        // The first page is the one shown initially.
        currentWord = wordList.get(0);

        // 设置图片显示选项
        int padding = DensityUtil.dpToPx(10.0F);
        // Passes the same 10dp padding for all four sides.
        imageTransform = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_classtask_default,
                padding, padding, padding, padding);

        // 刷新
        pagerAdapter.refresh();

        // 引导已完成
        if (guideShown && !replied) {
            // Autoplays the first page only when the guide has been seen and no teacher reply is
            // being shown.
            sendMessage(REQUEST_SCROLL_PLAY, 0, null, 300);
        }

        // The bar counts pages: with 5 words the max is 5 and progress starts at 1, matching the
        // title "1/5".
        mPb.setVisibility(View.VISIBLE);
        mPb.setMax(size);
        mPb.setProgress(1);
        mTvTitle.setText("口语练习 " + "1" + "/" + wordList.size());
    }

    // 显示点评信息
    private void showReply() {
        // Opens the reply page with the reply as JSON and reveals the reply icon; the mIvReply
        // click case calls this again.
        if (wordListBean.reply != null) {
            replied = true;
            new PageHost.IntentBuilder(this, new HomeworkReplyFragment())
                    .put("data", JsonWrapper.toJsonString(wordListBean.reply)).start();
            mIvReply.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMessage(int code, int arg1, Object obj) {
        // Handles messages posted by this fragment, by its page adapters and by the guide; any
        // unknown code goes to super.onMessage.
        switch (code) {
            case REQUEST_STOP_PLAYBACK:
                pauseCurrentItem();
                break;

            case REQUEST_SCROLL_PLAY:
                playCurrentItem();
                break;

            case REQUEST_GUIDE_DONE:
                guideShown = true;
                break;

            // A sentence recording from the page adapter: arg1 -1 closes the panel, and any other
            // value opens it with obj as the hint at text size 17. arg1 is kept in currentState
            // for onClick.
            case REQUEST_RECORD:
                // 录音按钮
                if (arg1 == -1) {
                    showRecordPanel(false);
                } else {
                    showRecordHint((String) obj, 17);
                    showRecordPanel(true);
                }
                currentState = arg1;
                break;
            // Ends the suppression set by showReply, so later page binds and scrolls can autoplay
            // again.
            case REQUEST_RECORD_DONE:
                replied = false;
                break;
            default:
                super.onMessage(code, arg1, obj);
                break;
        }
    }

    // 开关录音：0 切换录音，1 录音完成
    private void handleRecordAction(int state) {
        // State 0 toggles the word recording and shows the panel to match. State 1 ends a
        // recording by hiding the panel, refreshing the replay button and playing back the new
        // file.
        WordPageItem item = itemList.get(currentIndex);
        if (item == null)
            return;
        switch (state) {
            case 0:
                // setRecording(..., false) means that stopping here uses SpeechRecorder.stop
                // rather than cancel.
                item.setRecording(!item.recording, false);
                showRecordPanel(item.recording);
                break;

            case 1:
                // 录音完成
                showRecordPanel(false);
                // Refreshing first finds the newly written file, so setBackPlaying has a
                // userRecordFile to play.
                item.updatePlayButtons();
                item.setBackPlaying(true, false);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Handles clicks on the fragment's own views and on the exit and confirm dialog buttons;
        // the page items have their own onClick.
        switch (v.getId()) {
            case R.id.mIvRecordClose:
            case R.id.mIvRecordIcon:
                // If a sentence recording opened the panel, the tap goes back to that page's list
                // adapter with state 2. Otherwise the tap toggles the word recording.
                if (currentState != -1) {
                    WordPageItem page = itemList.get(currentIndex);
                    if (page == null)
                        return;
                    if (page.adapter == null)
                        return;
                    page.adapter.setPlayRecordState(2, currentState);
                } else {
                    handleRecordAction(0);
                }
                // Reset in both branches, so the next panel is treated as a word recording unless
                // a new REQUEST_RECORD sets it.
                currentState = -1;
                break;

            case R.id.left:
                // Unsaved or unsent recordings trigger the exit dialog; otherwise the page closes
                // at once.
                if (!canExit()) {
                    showExitDialog();
                } else {
                    close(true);
                }
                break;

            case R.id.mIvLeft:
                goToPage(currentIndex - 1);
                break;

            case R.id.mIvRight:
                goToPage(currentIndex + 1);
                break;

            case R.id.mBtnCancel:
                Logger2.onEvent(PREVIEW_TITLE, "努力完成");
                dismissDialog(REQUEST_EXIT_DIALOG);
                break;

            case R.id.mBtnOk:
                Logger2.onEvent(PREVIEW_TITLE, "确定离开");
                // Leaving while committed discards the upload directory, which holds re-recordings
                // that were never sent.
                if (status == STATUS_COMMITED) {
                    StoragePaths.deleteDir(StoragePaths.getHomeworkWordUploadDir());
                }
                close(true);
                break;

            case R.id.mBtnHomeworkConfirmOK:
                // Zips the upload directory and posts it; nothing is sent when that directory is
                // empty.
                zipAndUpload();
                dismissDialog(REQUEST_CONFIRM_DIALOG);
                break;

            case R.id.mBtnHomeworkConfirmCancel:
                dismissDialog(REQUEST_CONFIRM_DIALOG);
                break;

            case R.id.view_error:
                // Tapping the error view retries the load with the loading indicator.
                loadWordList(true);
                break;

            case R.id.mIvReply:
                showReply();
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Returns null before any items exist, so callers can run before the list has loaded.
     */
    private WordPageItem currentItem() {
        if (itemList == null || itemList.size() == 0)
            return null;
        return itemList.get(currentIndex);
    }

    // 播放当前页原音
    private void playCurrentItem() {
        // Once submitted, pages never autoplay the reference audio. Unlike bindItem, this path
        // does not check replied.
        if (wordListBean.status >= STATUS_SUBMITED)
            return;
        WordPageItem item = currentItem();
        if (item != null)
            item.setVoicePlaying(true, false);
    }

    // 单词页
    public class WordPageItem implements View.OnClickListener {
        // 页面组件
        private String wordsText;
        private KeyWordTextView mTvWordEn;
        private CustomTextView mTvWordPronunciation;
        private LottieAnimationView lottieAnimationView;
        private CustomTextView mTvWordCn;
        private RecycleImageView mIvPic;
        private ImageView mIvPlay;
        private ImageView mIvRec;
        private RelativeLayout mRlPLay;
        private RelativeLayout mRlRec;
        private RelativeLayout mRlBkPlay;
        private TextView mTvRecord;
        private CustomTextView mTvBkPlay;
        private ImageView mIvLeft;
        private ImageView mIvRight;
        private CustomButton mBtnConfirm;

        private TeaHomeworkWordExampleAdapter adapter;
        private View itemView;
        private ListView mLvWord;
        /**
         * Its clear or reset is chosen by the stop flag when playback ends.
         */
        protected ProgressTimer ratingView = new ProgressTimer();
        private HomeworkWordListBean.HomeworkWordBean currentWord;
        /**
         * Set from the MediaPlayerManager calls: playerBack from the reference-audio call,
         * playerMain from the own-recording call. Each is checked by its listener's onStarted.
         */
        protected MediaPlayer playerMain, playerBack;
        /**
         * A score of -1 means none has been loaded; loadScore sets it from the cached result.
         */
        protected double score = -1;

        /**
         * Set before a replay started from the replay button, and cleared by backListener when
         * that replay finishes.
         */
        protected boolean autoPlay = false;
        private View mViewSpace;
        private RelativeLayout mRlRecord;

        /**
         * One flag per mode. The toggle methods switch off the other two modes before flipping
         * one, so normally only one is true.
         */
        protected boolean voicePlaying = false, recording = false, backPlaying = false;
        private int index;
        /**
         * recordFile is where a new recording is written. userRecordFile is where playback looks,
         * which when committed may be the older copy in the homework directory.
         */
        private File cacheFile;
        private File recordFile;
        private File userRecordFile;
        /**
         * Filled by splitWords from the word text; pronunciations[i] is the alternative label for
         * words[i], or null.
         */
        private String[] words;
        private String[] pronunciations;
        private RecordView mRv;

        /**
         * Builds the page view: a ListView whose header holds the word, picture and play, record
         * and replay buttons, and whose footer holds the arrows and the submit button.
         */
        public WordPageItem() {
            itemView = View.inflate(getContext(), R.layout.item_homework_word, null);
            mLvWord = itemView.findViewById(R.id.mLvWord);
            // The list adapter receives the status as it stands now; a later status change does
            // not reach it.
            adapter = new TeaHomeworkWordExampleAdapter(HomeworkWordFragment.this, homework.id, status);

            View head = View.inflate(getContext(), R.layout.item_homework_word_head, null);
            View foot = View.inflate(getContext(), R.layout.item_homework_word_foot, null);
            // 获取组件
            mTvWordEn = head.findViewById(R.id.mTvWordEn);
            mTvWordPronunciation = head.findViewById(R.id.mTvWordPronunciation);
            lottieAnimationView = head.findViewById(R.id.mLottieView);
            mTvWordCn = head.findViewById(R.id.mTvWordCn);
            mIvPic = head.findViewById(R.id.mIvPic);
            mIvPlay = head.findViewById(R.id.mIvPlay);
            mIvRec = head.findViewById(R.id.mIvRec);
            mRlPLay = head.findViewById(R.id.mRlPLay);
            mRlRec = head.findViewById(R.id.mRlRec);
            mRlBkPlay = head.findViewById(R.id.mRlBkPlay);
            mTvRecord = head.findViewById(R.id.mTvRecord);
            mTvBkPlay = head.findViewById(R.id.mTvBkPlay);

            // header and footer
            mLvWord.addHeaderView(head);
            mIvLeft = foot.findViewById(R.id.mIvLeft);
            mIvRight = foot.findViewById(R.id.mIvRight);
            mBtnConfirm = foot.findViewById(R.id.mBtnConfirm);
            mViewSpace = foot.findViewById(R.id.mViewSpace);
            // The footer has its own arrows, separate from the fragment's, and this item handles
            // their clicks.
            mLvWord.addFooterView(foot);

            mLvWord.setAdapter(adapter);
            mIvLeft.setOnClickListener(this);
            mIvRight.setOnClickListener(this);
            mBtnConfirm.setOnClickListener(this);
            mRlPLay.setOnClickListener(this);
            mRlRec.setOnClickListener(this);
            mRlBkPlay.setOnClickListener(this);
        }

        // 数据指定
        public void bindItem(int position) {
            // Called every time the pager instantiates this page, so all visible state is set
            // again from the word and the current status.
            currentWord = wordList.get(position);
            index = position;
            if (currentWord == null)
                return;

            // updatePlayButtons runs before splitWords and also sets userRecordFile, which
            // setBackPlaying needs.
            updateButtons(position);
            updatePlayButtons();
            splitWords();

            // Once submitted or reviewed, recording is no longer offered.
            if (status >= STATUS_SUBMITED) {
                mRlRec.setVisibility(View.GONE);
            } else {
                mRlRec.setVisibility(View.VISIBLE);
            }

            adapter.setWordBean(currentWord);
            mTvWordEn.setText(currentWord.word);
            // Shows the attributes and translation on one line separated by a space, for example
            // "n. apple".
            mTvWordCn.setText(currentWord.attributes + " " + currentWord.translation);
            mTvWordPronunciation.setText(currentWord.pronunciation);

            // 图片配置
            if (TextUtils.isEmpty(currentWord.avatar)) {
                // With no picture URL the picture view is removed from the layout rather than left
                // blank.
                mIvPic.setVisibility(View.GONE);
            } else {
                mIvPic.setVisibility(View.VISIBLE);
                mIvPic.init(currentWord.avatar, imageTransform);
            }

            // 若是暂停中，停止已有动画
            if (paused) {
                // Each call passes stop=true so that it cancels rather than finishes.
                setRecording(false, true);
                setBackPlaying(false, true);
                setVoicePlaying(false, true);
            }

            // Every bind resets the list adapter's play state to 1.
            adapter.setPlayState(1);

            // 指引阶段选中才播放
            if (guideShown && currentIndex == position && !replied
                    && wordListBean.status < STATUS_SUBMITED) {
                // The reference audio autoplays only on the selected page, after the guide, with
                // no reply showing and before submission.
                togglePlay();
            }
        }

        /**
         * Sets the footer for the page position. With 3 pages: page 0 shows only the right arrow;
         * page 1 shows both arrows; page 2 shows the left arrow, the spacer and the submit button,
         * unless the status is submitted or later.
         */
        public void updateButtons(int position) {
            int size = itemList.size();
            // A single page is both first and last, so only the submit button can appear.
            if (size == 0 || size == 1) {
                mIvLeft.setVisibility(View.GONE);
                mIvRight.setVisibility(View.GONE);
                mViewSpace.setVisibility(View.GONE);

                if (status >= STATUS_SUBMITED) {
                    mBtnConfirm.setVisibility(View.GONE);
                } else {
                    mBtnConfirm.setVisibility(View.VISIBLE);
                }
            } else {
                // The three position checks are not exclusive in form, but with two or more items
                // a position cannot be both 0 and the last index.
                if (position == 0) {
                    mIvLeft.setVisibility(View.GONE);
                    mViewSpace.setVisibility(View.GONE);
                    mIvRight.setVisibility(View.VISIBLE);
                    mBtnConfirm.setVisibility(View.GONE);
                }

                if (position == itemList.size() - 1) {
                    mIvLeft.setVisibility(View.VISIBLE);
                    mViewSpace.setVisibility(View.VISIBLE);
                    mIvRight.setVisibility(View.GONE);

                    // 未上传显示录音提交按钮
                    if (status >= STATUS_SUBMITED) {
                        mBtnConfirm.setVisibility(View.GONE);
                    } else {
                        mBtnConfirm.setVisibility(View.VISIBLE);
                    }
                }

                if (position != 0 && position != itemList.size() - 1) {
                    mIvLeft.setVisibility(View.VISIBLE);
                    mViewSpace.setVisibility(View.VISIBLE);
                    mIvRight.setVisibility(View.VISIBLE);
                    mBtnConfirm.setVisibility(View.GONE);
                }
            }
        }

        // 各按钮
        @Override
        public void onClick(View v) {
            // Page footer and header buttons. Playback and recording actions first reset the list
            // adapter, then start 100 ms later through postDelayed.
            switch (v.getId()) {
                case R.id.mIvLeft:
                    goToPage(currentIndex - 1);
                    break;

                case R.id.mIvRight:
                    goToPage(currentIndex + 1);
                    break;

                // When committed, only re-recorded files are sent, after confirmation. Otherwise
                // submitRecords requires every word and sentence to be recorded.
                case R.id.mBtnConfirm:
                    if (status == STATUS_COMMITED) {
                        if (isUploadEmpty()) {
                            showToast("没有要提交的新录音~");
                        } else {
                            showConfirmDialog();
                        }
                    } else {
                        submitRecords();
                    }
                    break;

                // Marks the replay as started from the button before toggling, so backListener can
                // tell it apart when it finishes.
                case R.id.mRlBkPlay:
                    resetListState();
                    mRlBkPlay.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            autoPlay = true;
                            togglePlayback();
                        }
                    }, 100);
                    break;

                case R.id.mRlPLay:
                    resetListState();
                    Logger2.onEvent(PREVIEW_TITLE, "播放");
                    mRlPLay.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            togglePlay();
                        }
                    }, 100);

                    break;

                case R.id.mRlRec:
                    // 权限检测
                    if (PermissionUtil.checkFragmentPermissions(HomeworkWordFragment.this,
                            new int[]{18910, 18936})) {
                        // When checkFragmentPermissions returns true the click ends here, without
                        // a recording.
                        return;
                    }

                    // The hint shows the word text at size 22; sentence recordings use size 17.
                    resetListState();
                    showRecordHint(currentWord.word, 22);
                    mRlRec.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toggleRecording();
                        }
                    }, 100);
                    break;

                default:
                    break;
            }
        }

        /**
         * Puts the list adapter into play mode 1 and redraws it, so list rows reflect the header
         * action that follows.
         */
        private void resetListState() {
            if (adapter != null) {
                adapter.setPlayMode(1);
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Both playbacks are stopped with stop=true before recording. A new recording goes through
         * handleRecordAction so that the panel opens.
         */
        private void toggleRecording() {
            setVoicePlaying(false, true);
            setBackPlaying(false, true);

            if (!recording) {
                handleRecordAction(0);
            } else {
                setRecording(false, false);
            }
        }

        // 播放切换
        public void togglePlay() {
            setRecording(false, true);
            setBackPlaying(false, true);
            setVoicePlaying(!voicePlaying, true);
        }

        // 回放录音切换
        protected void togglePlayback() {
            // The mirror of togglePlay for the student's own recording.
            setVoicePlaying(false, true);
            setRecording(false, true);
            setBackPlaying(!backPlaying, true);
        }

        // 原音播放切换
        protected void setVoicePlaying(boolean isPlaying, boolean stop) {
            // 页面和事件检查
            if (rootView == null)
                return;
            // Runs on both paths, so the play icon never keeps animating from an earlier playback.
            ViewUtil.stopAnimation(mIvPlay);

            if (isPlaying) {
                // Offline is only reported; playback is still attempted.
                if (!NetUtil.checkNet(getActivity())) {
                    showToast("请检查网络");
                }
                // 动画显示
                ViewUtil.applyMode(mIvPlay, R.drawable.animation_list_homework_voice);
                voicePlaying = isPlaying;
                // Plays the word's record field through voiceListener, whose onFinished resets
                // this flag.
                playerBack = MediaPlayerManager.playFromStart(rootView.getContext(),
                        currentWord.record, voiceListener, null);
            } else {
                // The stop flag picks between clearing the rating view (an interrupt) and
                // resetting it (a natural end or error from voiceListener).
                playerBack = null;
                if (stop) {
                    ratingView.clear();
                } else {
                    ratingView.reset();
                }
                // 停止播放
                MediaPlayerManager.stopSilently(true);
                voicePlaying = isPlaying;
                mIvPlay.setImageResource(R.drawable.ic_homework_voice2);
            }
        }

        protected void setRecording(boolean isRecord, boolean stop) {
            // Repeated calls with the same state do nothing, so the recorder is never started
            // twice or stopped when it is idle.
            if (isRecord == recording)
                return;
            if (isRecord) {
                setTitleText("开始录音  " + recording);
                startRecording();
                recording = isRecord;
            } else {
                setTitleText("结束录音  " + recording);
                // stop=true cancels the recording (page change, pause, mode switch); false stops
                // it and keeps the result, as the toggle path does.
                if (stop)
                    SpeechRecorder.cancel();
                else
                    SpeechRecorder.stop();
                recording = isRecord;
            }
        }

        private void startRecording() {
            // An empty word starts no recording.
            if (currentWord == null || TextUtils.isEmpty(currentWord.word)) {
                setTitleText("record sentence >> " + currentWord.word);
                return;
            }

            TextParser parser = new TextParser();
            float scoreTime = 0;

            // Words are split again if bindItem has not yet done so.
            if (words == null || pronunciations == null) {
                splitWords();
            }

            // 按单词长度估算最长录音时间
            for (int i = 0; i < words.length; i++) {
                // Estimates the length per token: pronunciations must be at least as long as
                // words, and a null label falls back to the word.
                String word = pronunciations[i] == null ? words[i] : pronunciations[i];
                int length = word.length();
                if (length > 3) {
                    scoreTime += 0.16667f * length;
                } else {
                    scoreTime += 0.5f;
                }
            }

            // 录音文件准备
            prepareRecordFile();

            // Adds 3 to the estimate. "apple pie" gives 5 × 0.16667 ≈ 0.83 for apple, plus 0.5 for
            // pie (3 letters or fewer), about 1.33 in all; 1.33 + 3 casts to 4, passed as
            // max_length.
            int max_length = (int) (scoreTime + 3);
            // The result arrives in recordCallback.onResult.
            SpeechRecorder.start(recordFile.getAbsolutePath(), max_length, 100, recordCallback);
        }

        public void prepareRecordFile() {
            // The path is fixed by the first call for this item and reused by every later
            // recording on the page.
            if (recordFile != null)
                return;
            File dir = StoragePaths.getHomeworkFile(homework.id);
            // When committed, new recordings go to the upload directory, so only re-recorded words
            // are zipped by zipAndUpload.
            File storageDir = status == STATUS_COMMITED ? StoragePaths.getHomeworkWordUploadDir() : dir;
            String fileName = getRecordFileName();
            recordFile = new File(storageDir, fileName);
            setTitleText("getCurRecord work >>>" + recordFile.getAbsolutePath());
        }

        public void prepareUserRecordFile() {
            String fileName = getRecordFileName();
            // When committed, a fresh re-recording in the upload directory wins; otherwise the
            // copy in the homework directory is used.
            if (status == STATUS_COMMITED) {
                File uploadDir = StoragePaths.getHomeworkWordUploadDir();
                userRecordFile = new File(uploadDir, fileName);
                if (!userRecordFile.exists()) {
                    File dir = StoragePaths.getHomeworkFile(homework.id);
                    userRecordFile = new File(dir, fileName);
                }
            } else {
                File dir = StoragePaths.getHomeworkFile(homework.id);
                userRecordFile = new File(dir, fileName);
            }
            setTitleText("getCurRecord work >>>" + userRecordFile.getAbsolutePath());
        }

        public String getRecordFileName() {
            // The same <word id>.aac name that allRecorded checks for.
            return currentWord.id + ".aac";
        }

        // 回放听自己录音切换
        protected void setBackPlaying(boolean isPlaying, boolean isSlient) {
            // 页面和事件检测
            if (rootView == null)
                return;

            // Chooses the file to play. Before commit it is always the local file; from commit on
            // it is the local file if present, otherwise the word's userRecord from the server.
            if (isPlaying) {
                String filePath = null;
                if (status >= STATUS_COMMITED) {
                    // 回放识别本地录音或者网络录音
                    if (userRecordFile != null && userRecordFile.exists()) {
                        filePath = userRecordFile.getAbsolutePath();
                    } else if (currentWord != null) {
                        filePath = currentWord.userRecord;
                    }
                } else {
                    // Needs userRecordFile to be set already, which bindItem does through
                    // updatePlayButtons.
                    filePath = userRecordFile.getAbsolutePath();
                }

                setTitleText("ctrlBackPlay >>> " + filePath);
                playerMain = MediaPlayerManager.playFromStart(rootView.getContext(), filePath,
                        backListener, null);
                backPlaying = isPlaying;
            } else {
                if (isSlient) {
                    ratingView.clear();
                } else {
                    ratingView.reset();
                }

                MediaPlayerManager.stopSilently(true);
                setProgressVisible(false);
                backPlaying = isPlaying;
            }
        }

        /**
         * While a replay runs, the Lottie animation takes the place of the replay label.
         */
        private void setProgressVisible(boolean b) {
            if (b) {
                lottieAnimationView.playAnimation();
                lottieAnimationView.setVisibility(View.VISIBLE);
                mTvBkPlay.setVisibility(View.INVISIBLE);
            } else {
                lottieAnimationView.pauseAnimation();
                lottieAnimationView.setVisibility(View.INVISIBLE);
                mTvBkPlay.setVisibility(View.VISIBLE);
            }
        }

        // 播放器操作
        protected MediaPlayerManager.PlayerCallback voiceListener = new MediaPlayerManager.PlayerCallback() {
            @Override
            public void onStarted(MediaPlayer player, Object _ignored) {
                // Starts the player only when playerBack has been set.
                if (playerBack != null)
                    startPlayer(playerBack, null);
            }

            @Override
            public void onFinished(Object _ignored, int code) {
                // A non-zero finish code is shown as a playback error; either way the play state
                // is reset with stop=false.
                if (code != 0) {
                    showToast("播放错误，请检查网络后重新尝试");
                }

                setVoicePlaying(false, false);
            }
        };

        protected MediaPlayerManager.PlayerCallback backListener = new MediaPlayerManager.PlayerCallback() {
            @Override
            public void onStarted(MediaPlayer player, Object _ignored) {
                // Starts the player only when playerMain has been set.
                if (playerMain != null)
                    startPlayer(playerMain, null);

                setProgressVisible(true);
            }

            @Override
            public void onFinished(Object _ignroed, int code) {
                setProgressVisible(false);
                // A replay that ends on its own resets the rating view rather than clearing it.
                setBackPlaying(false, false);
                if (autoPlay) {
                    autoPlay = false;
                    return;
                }

            }
        };

        /**
         * Starts the player only when a progress bar is given; a start failure is printed and
         * ignored.
         */
        protected void startPlayer(MediaPlayer player, ProgressBar progressBar) {
            if (progressBar == null)
                return;
            try {
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 结束后图标切换
        protected void setPlayIcon(boolean isPlaying) {
            // Nothing changes when voicePlaying already equals the requested state.
            if (voicePlaying == isPlaying)
                return;

            if (isPlaying)
                mIvPlay.setImageResource(R.drawable.ic_classtask_pause);
            else
                mIvPlay.setImageResource(R.drawable.ic_classtask_play);
        }

        // 录音标志
        protected void setRecordFlag(boolean isPlaying) {
            // Only the backPlaying flag changes; no view is touched.
            if (backPlaying == isPlaying)
                return;

            if (isPlaying)
                backPlaying = true;
            else
                backPlaying = false;
        }

        // 录音结束
        protected SpeechRecorder.RecordCallback recordCallback = new SpeechRecorder.RecordCallback() {
            @Override
            public void onVolume(double v) {

            }

            // 录音评分返回
            @Override
            public void onResult(int recordFail, double total, String[] words, int[] scores) {
                // The score and fail value are written to the title text.
                setTitleText("总分数 >>> " + total + ",recordFail=" + recordFail);

                // Any recordFail other than -1 is treated as a finished recording: the panel
                // closes and the new file plays. A value of -1 sends event 2702 instead.
                if (recordFail != -1) {
                    handleRecordAction(1);
                } else {
                    sendEvent(2702, 0, null);
                }

                // 切换按钮
                setRecording(false, true);
            }

            @Override
            public void onStateChanged(boolean b) {
            }

        };

        // 录音结束后显示标签或录音标志
        protected void setRecordLabel(boolean isScored) {
            // A scored word shows the record label in place of the record icon; the null checks
            // allow calls before those views exist.
            if (isScored) {
                if (mTvRecord != null) {
                    mTvRecord.setVisibility(View.VISIBLE);
                }
                if (mIvRec != null) {
                    mIvRec.setVisibility(View.GONE);
                }
            } else {
                if (mTvRecord != null) {
                    mTvRecord.setVisibility(View.INVISIBLE);
                }
                if (mIvRec != null) {
                    mIvRec.setVisibility(View.VISIBLE);
                }
            }
        }

        // 进度条隐藏
        protected void hideAfterDelay(final ProgressBar progressBar) {
            // Hides the bar 100 ms later, and only if it is visible right now.
            if (progressBar == null)
                return;
            if (progressBar.getVisibility() == View.VISIBLE) {
                final ProgressBar bar = progressBar;
                progressBar.postDelayed(new Runnable() {
                    public void run() {
                        bar.setVisibility(View.INVISIBLE);
                    }
                }, 100);
            }
        }

        // 回听自己的录音是否可选
        protected void updatePlayButtons() {
            // 获取回听录音
            prepareUserRecordFile();
            File userRecord = userRecordFile;

            // From commit on, a local file or a server userRecord URL is enough to enable replay.
            if (status >= STATUS_COMMITED) {
                if (userRecord != null && userRecord.exists()
                        || currentWord != null && !TextUtils.isEmpty(currentWord.userRecord)) {
                    setBackEnabled(true);
                } else {
                    setBackEnabled(false);
                }
            } else {
                // Before commit, a local file must exist and be non-empty; a 0-byte file leaves
                // replay disabled.
                if (userRecord == null)
                    return;
                if (userRecord.exists() && userRecord.length() > 0)
                    setBackEnabled(true);
                else
                    setBackEnabled(false);
            }
        }

        // 设置回听是否可用
        private void setBackEnabled(boolean b) {
            // Disabling removes the click listener and greys out the button, so the replay case in
            // onClick cannot fire.
            if (b) {
                mRlBkPlay.setOnClickListener(this);
            } else {
                mRlBkPlay.setOnClickListener(null);
            }
            mTvBkPlay.setTextColor(mTvBkPlay.getResources().
                    getColor(b ? R.color.white : R.color.gray_b1b1b1));
            mRlBkPlay.setBackgroundResource(b ? R.drawable.selector_homework_play_record :
                    R.drawable.bg_homework_word_play_record_gray);
        }

        // 读取成绩
        public void loadScore() {
            // Reads the cached result for this homework and word; with none stored, score stays -1
            // and no scores are shown.
            String json = ConfigStore.PrefsStore.getString(CLASSTASK_WORD_CACHE_KEY, homework.id
                    + "_" + currentWord.id);
            CLassTaskResultBean resultBean = JsonWrapper.fromJson(json,
                    CLassTaskResultBean.class);
            if (resultBean != null) {
                score = resultBean.total;
                showScores(resultBean.scores);
            }
        }

        // 分割单词
        private void splitWords() {
            TextParser parser = new TextParser();
            StringBuilder builder = new StringBuilder();

            // TextParser splits the word into tokens and alternative labels, which the recording
            // estimate and showScores use.
            parser.parse(currentWord.word);
            words = parser.getWords();
            pronunciations = parser.getAltLabels();
            for (int i = 0; i < words.length; i++) {
                builder.append(words[i]);
                builder.append(' ');
            }

            // Joins the tokens with a trailing space: tokens "good" and "morning" give "good
            // morning ".
            wordsText = builder.toString();
        }

        // 单词评分
        public void showScores(int[] results) {
            // Needs splitWords to have run so that words and pronunciations match the displayed
            // word.
            mTvWordEn.setTextData(words, pronunciations);
            mTvWordEn.setScore(results);
            mTvWordEn.showKeywords(false);
        }

        // 评级
        protected void showRating() {
            // Returns at once while no score has been loaded.
            if (score == -1.0)
                return;
            if (score > 80) {
            } else if (score > 55f) {

            } else if (score == 55f) {

            } else {

            }
        }

        // 评分音效
        private void playScoreSound() {
            // No sound plays until a score exists.
            if (score == -1)
                return;
            int resId;

            // Above 84 picks one of two sounds at random; above 69 up to 84 plays great; every
            // score of 69 or less plays good.
            if (score > 84f) {
                resId = new Random().nextInt(2) == 0 ? R.raw.task_perfect : R.raw.task_excellent;
            } else if (score > 69f) {
                resId = R.raw.task_great;
            } else if (score > 49f) {
                resId = R.raw.task_good;
            } else if (score == 49f) {
                resId = R.raw.task_good;
            } else {
                resId = R.raw.task_good;
            }

            MediaPlayerManager.playResource(getActivity(), resId);
        }


    }

    // 页面切换适配
    private class WordPagerAdapter extends PagerAdapter {
        /**
         * Called once after setupPages fills itemList, so the pager picks up the new count.
         */
        public void refresh() {
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Reuses the prebuilt item and binds it again; the item's view is what the pager
            // tracks.
            WordPageItem item = itemList.get(position);
            item.bindItem(position);
            container.addView(item.itemView);
            return item.itemView;
        }

        @Override
        public int getCount() {
            // Zero until setupPages runs, so the pager shows nothing before the list loads.
            return itemList == null ? 0 : itemList.size();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Only the view is detached; the WordPageItem stays in itemList.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the item's view itself, so identity is the match.
            return view == o;
        }
    }

    private void goToPage(int position) {
        // Out-of-range targets are ignored, so moving left from page 0 or right from the last page
        // does nothing.
        if (position >= 0 && position < itemList.size()) {
            mVp.setCurrentItem(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Runs before currentIndex changes, so the page being left stops recording and playback
        // and has its list reset.
        pauseCurrentItem();
        refreshCurrentItem();
        mTvTitle.setText("口语练习 " + (position + 1) + "/" + wordList.size());
        // Index and word are updated after the title, before the progress bar.
        currentIndex = position;
        currentWord = wordList.get(position);

        int progress = position + 1;
        // Progress counts from 1: selecting index 2 shows 3.
        mPb.setProgress(progress);

        // Unlike setupPages, this path does not check guideShown or replied; playCurrentItem
        // checks only the status.
        sendMessage(REQUEST_SCROLL_PLAY, 0, null, 300);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared so that later binds do not stop page activity.
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set before pausing so that any page bound while paused also stops its audio and
        // recording.
        paused = true;
        pauseCurrentItem();
    }

    public void pauseCurrentItem() {
        // Cancels rather than finishes a recording and clears the rating views; nothing happens
        // before items exist.
        WordPageItem item = currentItem();
        if (item != null) {
            item.setRecording(false, true);
            item.setBackPlaying(false, true);
            item.setVoicePlaying(false, true);
        }
    }

    public void refreshCurrentItem() {
        // Resets the list adapter of the page being left.
        WordPageItem item = currentItem();
        if (item != null)
            item.resetListState();
    }

    private void showRecordPanel(boolean show) {
        // Showing animates mRlRecordItem between a 240dp offset and 0 and starts the ripples;
        // hiding stops them.
        if (show) {
            AnimUtil.translateY(mRlRecordItem, DensityUtil.dpToPx(240.0F), 0.0F);
            mRlRecord.setVisibility(View.VISIBLE);
            mRlRecAnim.startRipples();
        } else {
            mRlRecord.setVisibility(View.GONE);
            mRlRecAnim.stopRipples();
            showRecordHint("", 17);
        }
    }

    private void showRecordHint(String wordText, int size) {
        // Empty text leaves the label unchanged.
        if (mTvRecordText == null || TextUtils.isEmpty(wordText))
            return;
        mTvRecordText.setText(wordText);
        mTvRecordText.setTextSize(size);
    }

    // 清除上传缓存
    private void clearCache() {
        // Removes the zip in the root directory and the whole upload directory.
        File zipFile = new File(StoragePaths.getRootDir(), homework.id + ".zip");
        File uploadDir = StoragePaths.getHomeworkWordUploadDir();
        StoragePaths.deleteDir(zipFile);
        StoragePaths.deleteDir(uploadDir);
    }

    // 打包后提交
    private void submitRecords() {
        // Nothing is zipped until every word and sentence has a recording in the homework
        // directory.
        if (!allRecorded()) {
            showToast("请完成所有录音，再尝试提交");
            return;
        }

        // This path zips the full homework directory into a zip in the homework directory.
        File zipFile = new File(StoragePaths.getHomeworkDir(), homework.id + ".zip");
        File srcDir = StoragePaths.getHomeworkFile(homework.id);

        zipRecords(zipFile, srcDir);
        uploadRecords(zipFile);
    }

    private boolean isRecordEmpty() {
        File srcDir = StoragePaths.getHomeworkFile(homework.id);
        // A missing or empty homework directory means there is nothing to lose, so canExit allows
        // leaving.
        if (srcDir == null || !srcDir.exists() || srcDir.listFiles().length == 0)
            return true;
        return false;
    }

    private void zipAndUpload() {

        File zipFile = new File(StoragePaths.getRootDir(), homework.id + ".zip");
        File uploadDir = StoragePaths.getHomeworkWordUploadDir();

        // Only a non-empty upload directory is zipped and sent; otherwise nothing happens.
        if (uploadDir != null && uploadDir.exists() &&
                uploadDir.listFiles().length != 0) {
            zipRecords(zipFile, uploadDir);
            uploadRecords(zipFile);
        }
    }

    private boolean isUploadEmpty() {
        File uploadDir = StoragePaths.getHomeworkWordUploadDir();
        // A null listFiles result also counts as empty.
        if (uploadDir == null || !uploadDir.exists() || uploadDir.listFiles() == null ||
                uploadDir.listFiles().length == 0) {
            return true;
        }
        return false;
    }

    // 复制此次录音到本地记录
    private void copyRecordsToLocal() {
        File uploadDir = StoragePaths.getHomeworkWordUploadDir();
        // The count comes from one listing, and each file is copied by name into the homework
        // directory, replacing the older recording.
        int length = uploadDir == null || uploadDir.listFiles() == null
                ? 0 : uploadDir.listFiles().length;
        File dir = StoragePaths.getHomeworkFile(homework.id);

        // The homework directory is created if needed so the copies have somewhere to go.
        if (!dir.exists())
            dir.mkdirs();
        for (int i = 0; i < length; i++) {
            File file = uploadDir.listFiles()[i];
            FileUtils.copyFile(file, new File(dir, file.getName()));
        }

    }

    // 文件压缩
    private void zipRecords(File zipFile, File storageDir) {

        // 清空旧压缩文件
        if (zipFile.exists())
            StoragePaths.deleteDir(zipFile);

        // Deleting the old zip first makes the existence check below report this attempt; a failed
        // zip is deleted so that uploadRecords refuses to send it.
        try {
            ZipUtil.zip(zipFile, storageDir, storageDir.list());
        } catch (Exception e) {
            e.printStackTrace();
            StoragePaths.deleteDir(zipFile);
        }

        // The result goes only to the title text; callers learn of a failure through the missing
        // file.
        if (zipFile.exists()) {
            setTitleText("压缩成功 >>>");
        } else {
            setTitleText("压缩失败 >>>");
        }
    }

    // 检测所有录音
    private boolean allRecorded() {
        // An empty or missing list counts as complete.
        if (wordList == null || wordList.size() == 0)
            return true;

        String homeworkID = homework.id;

        // 单词录音
        for (int i = 0; i < wordList.size(); i++) {
            HomeworkWordListBean.HomeworkWordBean word = wordList.get(i);
            if (word == null)
                continue;

            // Each word needs <word id>.aac in the homework directory, and each of its sentences
            // needs <sentence id>.aac. Null entries are skipped, and the first missing file
            // returns false.
            String fileName = word.id + ".aac";
            File recordFile = new File(StoragePaths.getHomeworkFile(homeworkID), fileName);
            if (!recordFile.exists()) {
                setTitleText("checkAllRecord >>> example i=" + i);
                return false;
            }

            // 范句录音
            int length2 = word.sentenceList == null ? 0 : word.sentenceList.size();
            for (int j = 0; j < length2; j++) {
                HomeworkWordListBean.HomeworkSentenceBean sentence = word.sentenceList.get(j);
                if (sentence == null)
                    continue;
                fileName = sentence.id + ".aac";
                recordFile = new File(StoragePaths.getHomeworkFile(homeworkID), fileName);

                if (!recordFile.exists()) {
                    setTitleText("checkAllRecord >>> example i=" + i + ", j=" + j);
                    return false;
                }
            }
        }

        return true;
    }

    // 退出确认对话框
    protected void showExitDialog() {
        // Does nothing without a view; the dialog's buttons come back to onClick as mBtnCancel and
        // mBtnOk.
        if (rootView == null)
            return;
        View dialogView = View.inflate(rootView.getContext(), R.layout.dialog_homework_work_exit, null);
        showDialog(REQUEST_EXIT_DIALOG, dialogView, false, R.style.NormalDialog);
    }

    protected void showConfirmDialog() {
        if (rootView == null)
            return;
        View dialogView = View.inflate(rootView.getContext(), R.layout.dialog_homework_confirm, null);

        // Confirm and cancel are wired to this fragment's onClick; OK zips and uploads the
        // re-recordings.
        ViewUtil.setClickListener(dialogView, R.id.mBtnHomeworkConfirmCancel, this);
        ViewUtil.setClickListener(dialogView, R.id.mBtnHomeworkConfirmOK, this);

        showDialog(REQUEST_CONFIRM_DIALOG, dialogView, false, R.style.NormalDialog);
    }

    private boolean canExit() {
        // Committed work can be left freely only with no unsent re-recordings; new work only with
        // no recordings at all. Submitted, reviewed or other statuses can always be left.
        if (status == STATUS_COMMITED) {
            if (isUploadEmpty()) {
                return true;
            } else {
                return false;
            }
        } else if (status == STATUS_CAN_RECORD) {
            if (isRecordEmpty()) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press while the exit dialog is shown.
        if (!canExit()) {
            showExitDialog();
            return true;
        } else {
            return super.onBackPressed();
        }
    }


}
