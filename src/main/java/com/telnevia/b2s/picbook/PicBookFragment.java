/*
 * Shows a picture book as a pager of downloaded page images followed by one extra page: a
 * vocabulary list for the listening type (0) or a publish and share page for the recording type
 * (1). On creation, initData reads the book JSON from the arguments and checkAndDownload either
 * reuses the unpacked package in bookDir or starts a DownloadTask that polls download progress
 * until loadBook builds the adapter and reads the sentence timings. Each page selection moves
 * curIndex, which selects the matching sentence and record entry. The play, record and
 * record-playback controls all read those, and the playing, recording and bkPlaying flags are kept
 * in step by the ctrl methods. In the recording type, per-page recordings in recDir are merged and
 * uploaded by publish, and the record list is saved to preferences in onDestroy and restored in
 * initData.
 */
package com.telnevia.b2s.picbook;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.ShareLink;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.picbooks.PicBookRecBean;
import com.telnevia.b2s.bean.picbooks.PicBookSignBean;
import com.telnevia.b2s.bean.picbooks.PicBooksInfo;
import com.telnevia.b2s.bean.picbooks.UserPicBookRecBean;
import com.telnevia.b2s.bean.task.TaskDubBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.DicFileHelper;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.util.RecordMerger;
import com.telnevia.b2s.util.ShareHelper;
import com.telnevia.b2s.util.ToastUtil;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.telnevia.b2s.view.PicBooksGestureView;
import com.telnevia.b2s.view.PicBooksViewPager;
import com.telnevia.b2s.view.PollingProgressTask;
import com.telnevia.b2s.view.ProgressTimer;
import com.telnevia.b2s.view.RoundProgressBar;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import z.store.ConfigStore;
import app.download.DownloadManager;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.NetLis;
import app.frame.PageHost;
import app.frame.SpeechRecorder;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.player.PlayerConstants;

import java.io.File;
import java.util.ArrayList;

/**
 * The fragment registers itself as the listener for the pager, the gesture layer, both segment
 * players and its HTTP requests, so page changes, request results and player state changes all
 * arrive here.
 */
public class PicBookFragment extends PageHost implements ViewPager.OnPageChangeListener, ListConstants,
        HttpRequest.HttpCallback, HttpRequest.HttpProgressListener, ApiCodes, PlayerConstants.PlaybackListener {
    /**
     * Name of the sentence timing JSON inside bookDir; checkAndDownload requires it to exist and
     * loadBook parses it into sentences.
     */
    public static final String SENTENCE_FILE = "sentence.json";
    /**
     * Suffix of a page's temporary recording, used by applyTempRecord: for page 3 the temporary
     * file is named from "3_temp".
     */
    public static final String TEMP_SUFFIX = "_temp";
    public static final String REC_INFO_KEY = "recinfojson";
    public static final String PICBOOK_INFO_KEY = "picbook_info";
    /**
     * PAGE_FIRST is a real pager position, while PAGE_PREV and PAGE_NEXT are negative sentinels
     * that changePage treats as relative moves; no real position is negative, so they cannot be
     * mistaken for one.
     */
    public static final int PAGE_FIRST = 0;
    public static final int PAGE_PREV = -2;
    public static final int PAGE_NEXT = -3;

    /**
     * This field is static and not final, so the outside-system name set in initViews stays in
     * effect for every later instance in the same process.
     */
    private static String PAGE_NAME = "绘本PDF页";
    /**
     * Key prefixes joined with the page index, for example "play3" for page 3; onStateChanged
     * compares incoming keys with the key for curIndex, so states reported for another page are
     * ignored.
     */
    private static final String PLAY_KEY = "play";
    private static final String BACK_PLAY_KEY = "backPlay";

    private static final long ANIM_DELAY_MS = 100L;
    /**
     * These codes serve as handler message ids (MSG_AUTO_FLIP, MSG_PLAY_TOGGLE), event types
     * (MSG_PUBLISH_DONE, MSG_SHARE_DONE, MSG_LEAVE), dialog ids (DIALOG_BUY, DIALOG_EXIT) and HTTP
     * request codes (REQ_PUBLISH, REQ_SIGN). They share one numeric range, so each value has to
     * stay distinct.
     */
    public static final int MSG_PREPARE = 9200;
    public static final int MSG_AUTO_FLIP = 9201;
    public static final int DIALOG_BUY = 9202;
    public static final int DIALOG_EXIT = 9203;
    public static final int MSG_AUTO_TOGGLE = 9204;
    public static final int REQ_PUBLISH = 9205;
    public static final int MSG_CHECK_NET = 9206;
    public static final int MSG_PUBLISH_DONE = 9207;
    public static final int MSG_PREV_PAGE = 9208;
    public static final int MSG_NEXT_PAGE = 9209;
    public static final int MSG_PLAY_TOGGLE = 9210;
    public static final int MSG_SHARE_DONE = 9211;
    public static final int REQ_SIGN = 9212;//去打卡
    public static final int MSG_LEAVE = 9213;
    /**
     * Statistic kinds passed to SyncManager.recordPicBookCount: a first full listen, a repeat
     * listen, and a share.
     */
    public static final String STAT_LISTEN = "1";
    public static final String STAT_REPEAT = "2";
    public static final String STAT_SHARE = "3";
    public static final String SEC_PICBOOK_KEY = "secPicBook";
    public static final String PICBOOK_DATE_KEY = "picBookDate";
    public static final String PICBOOK_COUNT_KEY = "picBookCount";
    public static final String AUDIO_FILE = "audio.mp3";
    public static final String BG_AUDIO_FILE = "backgroundVideo.mp3";

    /**
     * Page image files in page order, filled by checkPages: images/1.jpg is index 0. setupPages
     * uses their count as pageCount.
     */
    private ArrayList<File> pdfFiles = new ArrayList<File>();

    /**
     * 是否已显示购买对话框
     */
    private boolean buyShown = false;
    /**
     * Set when the play button is pressed during playback, so that the next onAutoFlip only clears
     * it, without turning the page and without switching auto mode off.
     */
    private boolean skipFlag = false;

    /**
     * 是否显示翻译
     */
    private boolean translateOn = true;

    /**
     * Set when the user leaves a page while recording; the recorder's onResult then runs
     * onPageChanged for the new page after the stopped recording has been stored.
     */
    private boolean pendingPlay = false;

    /**
     * 绘本基本信息
     */
    private UserPicBookRecBean userRecord;
    /**
     * Both follow curIndex; they are null on pages that have no sentence, including the extra last
     * page.
     */
    private TaskDubBean curSentence;
    private PicBookRecBean curRecord;
    /**
     * playTask plays segments of the book audio, and bkPlayTask plays the background track
     * alongside the user's own recording.
     */
    private MediaPlayerController playTask;
    private MediaPlayerController bkPlayTask;
    private PicBooksInfo bookInfo;
    /**
     * Share address returned by a successful publish; only the recording type shares it.
     */
    private String shareUrl;
    private String bookId;
    private DisplayImageOptions imgOptions;
    private ShareLink shareLink;

    /**
     * Player returned by MediaPlayerManager.playFromStart for the user's recording; bkPlayListener
     * starts it once the manager reports it has started.
     */
    private MediaPlayer mediaPlayer;
    /**
     * index
     */
    private int curIndex = 0;
    private int pageCount = 0;
    /**
     * 绘本类型  0听  1录
     */
    private int bookType = 0;
    /**
     * 下载状态
     */
    public int downState = -1;
    /**
     * autoPlay is the live auto-flip setting, and autoPlaySaved stores it while the page is paused
     * or while MSG_AUTO_TOGGLE suspends it.
     */
    private boolean autoPlay = false;
    private boolean autoPlaySaved = false;

    /**
     * 播放或录音状态
     */
    private boolean playing = false;
    private boolean recording = false;
    private boolean bkPlaying = false;
    private boolean bkPlayPending = false;
    private boolean endFlag = false;

    /**
     * Length of the last requested segment in whole seconds; onStateChanged multiplies it by 1000
     * to size the progress timer.
     */
    private int durationSec;
    private DownloadTask downloadTask;
    /**
     * ui-view
     */
    private PicBooksViewPager viewPager;
    private ImageView playIcon, recIcon, bkPlayIcon, autoIcon;
    private CustomTextView recordText, pageNumText, translateText, translateBtn;
    private RoundProgressBar playProgress, recProgress, bkPlayProgress;
    private View layerView;
    private PicBooksGestureView gestureView;
    private RelativeLayout playLayout, rlRec, rlBkPlay;
    private View foxPbLayout;
    private View pbBgView;
    private ImageView foxIcon;
    /**
     * Pixels per percent of the download progress background. For a 300 px background it is 3.0,
     * so 40% gives a 120 px bar and scrolls the fox layer by -120.
     */
    private double downScale;
    private ViewGroup downLayout;
    private View wordsView;
    private View endView, loadingLayer;
    private RecycleImageView photoView, endImage;
    private ListView listWords;
    private ImageView loadingImg;
    private CustomButton btnPush, btnShare, btnRePlay;
    private CustomTextView hideText;
    /**
     * 发布完成界面
     */
    private RelativeLayout uploadLayout;
    private CustomTextView uploadPct;
    private ProgressBar uploadBar;
    private ViewStub downStub;
    private ProgressBar downBar;
    private TextView downValue;
    /**
     * data-process
     */
    private com.telnevia.talkcore.core.PdfDocument talkEngine;
    private PageAdapter pageAdapter;
    private ArrayList<PicBooksInfo.WordVacabulary> wordList = new ArrayList<PicBooksInfo.WordVacabulary>();
    private ArrayList<TaskDubBean> sentences;
    /**
     * Image views released by destroyItem are pooled here and reused by instantiateItem. viewMap
     * maps each live position to its view so that a render message can find the right page.
     */
    private ArrayList<RecycleImageView> viewPool = new ArrayList<RecycleImageView>(4);
    private SparseArray<RecycleImageView> viewMap = new SparseArray<RecycleImageView>();
    private File recDir, bookDir;
    /**
     * One entry per sentence, at the same index as sentences and pager pages. It is restored from
     * preferences for the recording type, or filled with empty beans by loadBook when it is empty.
     */
    private ArrayList<PicBookRecBean> recordList = new ArrayList<PicBookRecBean>();
    /**
     * A single timer drives both the playback and the record-playback progress bars, so stopping
     * either one resets or detaches it for both.
     */
    private ProgressTimer progressHelper = new ProgressTimer();
    // 存储权限导致下载失败时的提示标记
    private boolean downErr;

    /**
     * rootView is kept across view recreation, so inflation, view lookup and argument parsing run
     * once per fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_study_picbooks, null);
            initViews();
            initData();
        }
        return rootView;
    }

    // 初始化视图
    private void initViews() {
        if (UserBean.isOutSideSystem()) {
            PAGE_NAME = "pic_PDF_O";
        }
        Logger2.onEvent(PAGE_NAME, "页面进入");
        viewPager = (PicBooksViewPager) findView(R.id.mVp);
        pageNumText = (CustomTextView) findView(R.id.mPageNum);
        playIcon = (ImageView) findView(R.id.mIvPlay);
        recIcon = (ImageView) findView(R.id.mIvRec);
        bkPlayIcon = (ImageView) findView(R.id.mIvBkPlay);
        photoView = (RecycleImageView) findView(R.id.mIvPhoto);
        recordText = (CustomTextView) findView(R.id.mTvRecord);
        playProgress = (RoundProgressBar) findView(R.id.mPbPlay);
        recProgress = (RoundProgressBar) findView(R.id.mPbRec);
        bkPlayProgress = (RoundProgressBar) findView(R.id.mPbBkPlay);
        layerView = findView(R.id.mVLayer);
        playLayout = (RelativeLayout) findView(R.id.mRlPLay);
        rlRec = (RelativeLayout) findView(R.id.mRlRec);
        rlBkPlay = (RelativeLayout) findView(R.id.mRlBkPlay);
        autoIcon = (ImageView) findView(R.id.mTvAuto);
        downBar = (ProgressBar) findView(R.id.mPbDown);
        gestureView = (PicBooksGestureView) findView(R.id.mVBlockLayer);
        loadingLayer = findView(R.id.mVBlockLayer2);
        translateBtn = (CustomTextView) findView(R.id.mTvTranslateBtn);
        translateText = (CustomTextView) findView(R.id.mTvTranslate);
    }

    // 获取传值，并根据type显示两种绘本样式和初始化两种绘本的数据
    private void initData() {
        Bundle b = getArguments();
        // Both the arguments and the inflated root are needed; without them the page closes at
        // once.
        if (b != null && rootView != null) {
            // 获取绘本的信息json：整本绘本的全部信息
            bookInfo = JsonWrapper.fromJson(b.getString("data"), PicBooksInfo.class);
            // Type 0 is the listening book and 1 the recording book; a missing type defaults to
            // listening.
            bookType = b.getInt("type", 0);
            if (bookInfo == null) {
                close(true);
                return;
            }
            setTitle(bookType == 0 ? "听绘本" : "录绘本");
            // These event types are handled in onMessage: 5105 marks the purchase and refreshes,
            // while 20101 and 18990 restart the download.
            registerEvent(5105);
            registerEvent(20101);
            registerEvent(18990);

            gestureView.setListener(this);
//            标记：在词汇页显示的数据获取
            wordList = bookInfo.wordVacabulary;
            bookId = bookInfo.bookId;
            // Both controllers report to this fragment; onStateChanged tells their states apart by
            // the key prefix.
            playTask = new MediaPlayerController();
            playTask.put(this, this);
            bkPlayTask = new MediaPlayerController();
            bkPlayTask.put(this, this);

            viewPager.setListener(this);
            // recDir holds this book's per-page recordings and merge.aac, while bookDir holds the
            // unpacked package (sentence JSON, audio and images).
            recDir = StoragePaths.getPicbookSessionFile(bookInfo.bookId + "");
            bookDir = StoragePaths.getPicbookFile(bookInfo.bookId);

            if (bookType == 1) {
//                设置录音页面上方的显示信息，即头像
                DisplayImageOptions opt = ImageLoaderUtil.buildOptions(R.drawable.icon_none, R.drawable.icon_none,
                        R.drawable.icon_bear_photo, 200);
                AppUtils.loadAvatar(
                        photoView,
                        PrefKeys.UserSession.getCurrentUser().avatar, opt);
//                录绘本不显示中文翻译
                translateBtn.setVisibility(View.GONE);
                translateText.setVisibility(View.GONE);

//                录绘本的添加记录信息
                String recinfoJson = ConfigStore.PrefsStore.getString(REC_INFO_KEY,
                        REC_INFO_KEY + bookId);
                log("上次用户录音打点数据 >>> " + recinfoJson);
                userRecord = JsonWrapper.fromJson(recinfoJson, UserPicBookRecBean.class);
                if (userRecord != null) {
                    // The restored list replaces the empty default, and loadBook fills the list
                    // with new beans only when it is still empty.
                    recordList = userRecord.list;
                }
            }
            // allowMobile is false, so on mobile data startDownload shows the continue prompt
            // rather than downloading at once.
            checkAndDownload(false);
        } else {
            close(true);
        }
    }

    /**
     * Posts a sign-in request for this book after a network check. onHttpOK closes the page and
     * opens the result screen, while onHttpError stops the loading animation and shows the server
     * message or a default one.
     */
    public void sign() {
        if (!NetUtil.checkNet(getActivity())) {
            showToast("网络连接失败，请检查您的网络");
            return;
        }
        AnimUtil.startLoading(loadingImg, null);
        new HttpRequest().setUrl(ApiUrls.PICTURE_BOOK_UPLOAD_LEARN_DAY_URL).setCallback(this).setRequestCode(REQ_SIGN)
            .addParam("bookId", bookInfo.bookId).send((Object) this);
    }

    // 所有的点击事件
    @Override
    public void onClick(View v) {
        // Dispatches clicks from the control bar, the dialogs, the end page, the words page and
        // the download hint by view id; unknown ids go to the host.
        int id = v.getId();
        switch (id) {
            case R.id.mBtnDlgBuy:
                Logger2.onEvent(PAGE_NAME, "付费弹框去拆红包");
                // Clearing buyShown allows showDialog to open the buy dialog again later.
                buyShown = false;
                dismissDialog(DIALOG_BUY);
                if (bookInfo == null) {
                    return;
                }
                new IntentBuilder(getContext(), SecondAct.class, 5100).put("flags", 18).put("url", bookInfo.saleUrl)
                    .put("from", 113).start();
                break;
            case R.id.mBtnCancel:
                // 付费弹框 不退出
                dismissDialog(DIALOG_EXIT);
                dismissDialog(DIALOG_BUY);
                // Only the buy dialog tags its cancel button with an Integer, so only dismissing
                // that dialog resets buyShown.
                if (v.getTag() instanceof Integer) {
                    buyShown = false;
                }
                break;
            case R.id.mBtnOk:
                Logger2.onEvent(PAGE_NAME, "付费弹框再看看");
                close(true);
                break;
            case R.id.mIvBack:// 返回按钮
                Logger2.onEvent(PAGE_NAME, "关闭按钮");
                // On the extra last page the page closes at once; anywhere else the user must
                // confirm in the exit dialog.
                if (isPlayFinished()) {
                    close(true);
                } else {
                    showDialog(DIALOG_EXIT, R.layout.dialog_double_button, 2);
                }
                break;
            case R.id.mRlPLay:// 播放按钮
                Logger2.onEvent(PAGE_NAME, "绘本音频播放");
                // -1 means there is no book info; a state of 1 shows the buy dialog when the user
                // is beyond the second page (curIndex 2 or more).
                int state = getBookState();
                if (state == -1) {
                    return;
                }
                if (state == 1 && curIndex > PAGE_FIRST + 1) {
                    showDialog(DIALOG_BUY, R.layout.dialog_buy, 3);
                } else {
                    if (playing) {
                        // Stopping playback by hand can queue an auto flip, and skipFlag makes
                        // onAutoFlip swallow that one flip.
                        skipFlag = true;
                    }
                    playOrAutoPlay();
                }
                break;
            case R.id.mRlRec:// 录音
                Logger2.onEvent(PAGE_NAME, "录音");
                // 获取麦克风和存储权限
                if (PermissionUtil.checkFragmentPermissions(this, new int[]{18910, 18936})) {
                    return;
                }
                int state2 = getBookState();
                if (state2 == -1) {
                    return;
                }
                if (state2 == 1) {
                    showDialog(DIALOG_BUY, R.layout.dialog_buy, 4);
                } else if (state2 == 0) {
                    // Book audio and record playback are stopped first so the microphone does not
                    // pick them up. setEnd(false) returns the end page to its unpublished state,
                    // because a new recording changes the work.
                    ctrlPlay(false, true);// 停止播放
                    ctrlBkPlay(false, true);
                    if (!recording) {
                        setEnd(false);
                        ctrlRecord(!recording, false);// 开始录音
                    } else {
                        ctrlRecord(false, false);// 停止录音
                    }
                }
                break;
            case R.id.mRlBkPlay:// 播放录音
                Logger2.onEvent(PAGE_NAME, "用户录音");
                int state3 = getBookState();
                if (state3 == -1) {
                    return;
                }
                if (state3 == 1) {
                    showDialog(DIALOG_BUY, R.layout.dialog_buy, 5);
                } else if (state3 == 0) {
                    // bkPlayPending is cleared again in bkPlayListener.onFinished.
                    bkPlayPending = true;
                    startBkPlay();
                }
                break;
            case R.id.mTvAuto:// 自动翻页
                Logger2.onEvent(PAGE_NAME, "自动翻页按钮点击数");
                // Only the mode and the icon change here; no flip is scheduled, so the current
                // page is not cut short.
                setAuto(!autoPlay, false, true);
                String toast = autoPlay ? "自动翻页开启" : "自动翻页关闭";
                showToast(toast);
                if (autoPlay) {
                    if (!playing) {
                    }
                }
                break;
            case R.id.mIvPrePdf:// 上一页
                log("点击PDF上一页");
                changePage(PAGE_PREV);
                break;
            case R.id.mIvNextPdf:// 下一页
                log("点击PDF下一页");
                changePage(PAGE_NEXT);
                break;
            case R.id.mTvTranslateBtn:// 翻译打开或关闭
                Logger2.onEvent(PAGE_NAME, "翻译按钮");
                translateOn = !translateOn;
                translateBtn.setSelected(translateOn);
                translateText.setVisibility(translateOn ? View.VISIBLE : View.GONE);
                break;
            case R.id.mBtnPush:// 绘本录音上传
                Logger2.onEvent(PAGE_NAME, "发布");
                // -1 means every sentence page has its recording. -2, when no sentences are
                // loaded, also reaches the missing-pages toast because it is not -1.
                int idx = findUnrecordedPage();
                if (idx == -1) {
                    log("用户打点数据 >>> " + JsonWrapper.toJsonString(recordList));
                    // saveRecord(true) writes merge.aac and updates userRecord, and publish sends
                    // both, so the order matters.
                    saveRecord(true);
                    publish();
                } else {
                    Logger2.onEvent("统计_配音作业录音页", "未完成全部录音");
                    showToast("有缺少录音的页面，再检查一下哦~");
                }
                break;
            case R.id.mBtnShare://绘本的分享
                Logger2.onEvent(PAGE_NAME, "分享得星星按钮(录绘本完成页)");
                SyncManager.recordPicBookCount(bookId, STAT_SHARE);
                String tile, url;
                // The listening book shares the book's own link, while the recording book shares
                // the work link returned by publish.
                if (bookType == 0) {
                    tile = "超爱！精彩绘本《" + bookInfo.title + "》，一起来读读看~";
                    url = bookInfo.shareUrl;
                } else {
                    tile = "我刚刚录了一个绘本作品，进来送朵小花鼓励一下吧~";
                    url = shareUrl;
                }
                ShareHelper.share(this, shareLink, tile, url);
                break;
            case R.id.mBtnRePlay://绘本再看一次
                Logger2.onEvent(PAGE_NAME, "再听一次");
                // changePage(0) reaches the first page from anywhere: from page 1 through the
                // previous-page branch, otherwise through setCurrentItem(0).
                changePage(PAGE_FIRST);
                break;
            case R.id.mLlDownHint:
                log("点击尝试继续下载");
                ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.GONE);
                // The retry passes allowMobile as true, so a user who taps "continue" on mobile
                // data starts the download.
                checkAndDownload(true);
                break;
            case R.id.rl_sign://打卡按钮
            case R.id.mBtnSign:
                Logger2.onEvent(PAGE_NAME, "打卡按钮");
                sign();
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * 保存并合成录音
     */
    private void saveRecord(boolean merge) {
        // The merge runs before the null checks, with merge choosing whether recordings are
        // combined into merge.aac. The user record is only updated when both lists are non-empty.
        RecordMerger rec = new RecordMerger(this);
        rec.merge(recDir, recDir, recordList, sentences, merge);
        if (recordList == null || sentences == null || recordList.size() == 0 || sentences.size() == 0) {
            return;
        }
        if (userRecord == null) {
            userRecord = new UserPicBookRecBean();
        }
        // totalTime is the end of the record entry at the last sentence index, so recordList must
        // be at least as long as sentences. For 12 sentences it reads recordList.get(11).end.
        userRecord.totalTime = recordList.get(sentences.size() - 1).end;
        userRecord.list = recordList;
    }

    // 绘本录音结束页的按钮状态
    private void setEnd(boolean end) {
        // Marks whether the recording was published and redraws the end page buttons if that page
        // exists.
        endFlag = end;
        if (pageAdapter != null) {
            pageAdapter.refreshEndView();
        }
    }

    // 自动播放
    private void setAutoPlay(boolean play) {
        // Turning on also schedules a flip one second later, and turning off cancels any queued
        // flip.
        setAuto(play, play, true);
    }

    /**
     * view decides whether the auto icon follows the new state, and autoFlip decides whether a
     * flip is queued (message arg1 1, 1000 ms delay). Disabling always removes queued flips.
     */
    private void setAuto(boolean play, boolean autoFlip, boolean view) {
        log("setAuto >>> ");
        autoPlay = play;
        if (view) {
            autoIcon.setSelected(autoPlay);
        }
        if (autoPlay) {
            if (autoFlip) {
                sendMessage(MSG_AUTO_FLIP, 1, null, 1000);
            }
        } else {
            removeMessages(MSG_AUTO_FLIP);
        }
    }

    // 播放
    private void playOrAutoPlay() {
        log("playOrAutoPlay >>>");
        // A queued flip is removed first so that a manual play is not interrupted by a page turn
        // already waiting in the queue.
        removeMessages(MSG_AUTO_FLIP);
        int state = getBookState();
        if (state == -1) {
            return;
        }
        if (state == 1 && curIndex > PAGE_FIRST + 1) {
            setAutoPlay(false);
        } else {
            togglePlay();
        }
    }

    // 判断是否全部播放完毕
    private boolean isPlayFinished() {
        // True only on the extra last page. For a 12-page book it returns false up to index 11 and
        // true at index 12, in both book types.
        if (curIndex < pageCount) {
            return false;
        } else {
            return bookType == 0 ? curIndex >= pageCount : true;
        }
    }

    // 绘本自动播放
    private void onAutoFlip() {
        // Runs for each MSG_AUTO_FLIP. It flips when auto mode is on and no skip is pending;
        // otherwise it consumes a pending skip, or switches auto mode off.
        int state = getBookState();
        /** 自动播放---->停止所有播放，自动下一页 */
        if (autoPlay && state != 1 && !skipFlag) {
            stopAllPlay();
            changePage(PAGE_NEXT);
        } else if (state == 1) {
            showDialog(DIALOG_BUY, R.layout.dialog_buy, 0);
        } else if (skipFlag) {
            skipFlag = false;
        } else {
            setAutoPlay(false);
        }
    }

    // 退出和付费弹框的显示
    private void showDialog(int id, int layoutId, int from) {
        // The buy dialog is guarded by buyShown so repeated triggers do not stack copies; from is
        // only written to the log.
        if (rootView == null)
            return;
        log("显示Dialog=" + id + ",from=" + from + " >>>");
        View v = View.inflate(rootView.getContext(), layoutId, null);
        if (id == DIALOG_EXIT) {
            ViewUtil.setText(v, R.id.mTvContent, Integer.valueOf(R.string.study_picbooks_dlg_content));
        } else if (id == DIALOG_BUY) {
            if (buyShown)
                return;
            Logger2.onEvent(PAGE_NAME, "付费弹框次数");
            buyShown = true;
            ((CustomButton) v.findViewById(R.id.mBtnCancel)).setTag(Integer.valueOf(id));
            ViewUtil.setText(v, R.id.mTvTitle, Integer.valueOf(R.string.study_picbooks_buy_title));
            ViewUtil.setText(v, R.id.mTvContent, Integer.valueOf(R.string.study_picbooks_buy_content));
            ViewUtil.setText(v, R.id.mBtnDlgBuy, Integer.valueOf(R.string.study_picbooks_dlg_mBtnDlgBuy));
        }
        showDialog(id, v, false, R.style.NormalDialog);
    }

    // 查找第一个还没有录音的页，全部已录时返回-1
    private int findUnrecordedPage() {
        if (sentences == null) {
            return -2;
        }
        int size = sentences.size();
        for (int i = 0; i < size; i++) {
            File aacFile = new File(recDir, i + ".aac");
            if (!aacFile.exists()) {
                log("checkAllRecord >>> " + i);
                return i;
            }
        }
        return -1;
    }

    /**
     * 设置录音分享已完成页按钮的显示隐藏
     *
     * @param showIndex
     */
    private void updateBottomLayout(int showIndex) {
        if (showIndex == 0) {// 正在上传
            btnPush.setVisibility(View.GONE);
            uploadLayout.setVisibility(View.VISIBLE);
        } else if (showIndex == 1) {// 上传失败
            btnPush.setVisibility(View.VISIBLE);
            uploadLayout.setVisibility(View.GONE);
        } else if (showIndex == 2) {// 上传成功
            if (bookType == 0) {
                btnRePlay.setVisibility(View.VISIBLE);
            } else {
                btnRePlay.setVisibility(View.GONE);
            }
            btnShare.setVisibility(View.VISIBLE);
            btnPush.setVisibility(View.GONE);
            uploadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Uploads the merged recording and the JSON timing data. loadingLayer blocks the page until
     * onHttpOK or onHttpError hides it, and upload progress arrives in onProgress.
     */
    private void publish() {
        if (bookInfo == null)
            return;
        if (!NetUtil.checkNet(rootView.getContext())) {
            showToast(Integer.valueOf(R.string.net_connect_exception));
            return;
        }
        updateBottomLayout(0);// 显示上传界面
        // 录音上传框
        loadingLayer.setVisibility(View.VISIBLE);
        HttpRequest req = new HttpRequest().setCallback(this);
        String lrcStr = JsonWrapper.toJsonString(userRecord);
        req.setUrl(ApiUrls.PICTURE_BOOK_UPLOAD_AUDIO_URL)
            .setRequestCode(REQ_PUBLISH)// 发布请求
            .addParam("bookId", bookInfo.bookId)// 绘本id
            .addParam("lrcContent", lrcStr)// 音频打点数据
            .addParam("audio", new File(recDir, "merge.aac"));
        req.send((Object) this);
    }

    /**
     * Fails the task only while it has not finished or failed, which is downState from -1 to 99.
     */
    public void cancelDownload() {
        if (downloadTask == null)
            return;
        if (downState >= -1 && downState < 100) {
            downloadTask.onFailed();
        }
    }

    /**
     * 显示下载进度或下载状态提示
     *
     * @param value 进度或状态
     */
    public void updateDownload(int value) {
        // Besides drawing, this stores the value in downState, which cancelDownload and the retry
        // flow read.
        downState = value;
        if (value == -5) {// 下载失败
            ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.VISIBLE);
            // downErr selects the storage-permission message and blanks the retry label.
            if (downErr) {
                ViewUtil.setText(rootView, R.id.mTvDownHint, "下载失败，需要访问你的存储卡权限才能下载");
                ViewUtil.setText(rootView, R.id.mTvDownCon, "");
            } else {
                ViewUtil.setText(rootView, R.id.mTvDownHint, "下载失败，点击尝试重新下载");
                ViewUtil.setText(rootView, R.id.mTvDownCon, "重新下载");
            }
            log("UI PDF 下载失败，点击尝试重新下载");
            if (downLayout != null) {
                downLayout.setVisibility(View.GONE);
            }
        } else if (value == -4) {
            ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.VISIBLE);
        } else if (value == -3) {// 不是wifi环境下是否提示下载
            ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.VISIBLE);
            ViewUtil.setText(rootView, R.id.mTvDownHint, "您当前未使用wifi网络，下载绘本将产生网络流量");
            ViewUtil.setText(rootView, R.id.mTvDownCon, "继续下载");
            log("UI PDF 您当前未使用wifi网络，下载绘本将产生网络流量");
        } else if (value != -2 && value != -1 && value != 0 && value > 0 && value < 100) {// 大于0时显示进度状态
            if (foxPbLayout == null || downLayout.getVisibility() != View.VISIBLE) {
                return;
            }
            downValue.setText(value + "%");
            ViewGroup.LayoutParams mParams = downBar.getLayoutParams();
            // The bar grows and the fox layer shifts left by the same number of pixels, so the fox
            // rides the bar's edge.
            mParams.width = (int) (downScale * value);
            downBar.setLayoutParams(mParams);
            foxPbLayout.scrollTo((int) (-downScale * value), 0);
        }
    }

    // 绘本的下载任务
    private class DownloadTask extends PollingProgressTask.ProgressBarTask {
        private int progress = 0;

        @Override
        protected boolean updateProgress(int progress) {
            if (downBar.getProgress() != progress) {
                downBar.setProgress(progress);
            }
            return false;
        }

        @Override
        public void run() {
            int p = progress;
            // Once progress reaches 100 it is no longer polled, so later runs keep reporting 100.
            if (p < 100) {
                p = DownloadManager.getProgress(key);
                progress = p;
            }
            onProgress(p);
            updateDownload(p);
            // A negative value or 100 ends the polling; any value in 0 to 99 schedules the next
            // check in 100 ms.
            if (p > -1 && p < 100) {
                scheduleCheck(100);
            }
        }

        @Override
        protected void onFailed() {
            log("下载失败");
            downState = -5;
            updateDownload(downState);
            // When the failure came from missing storage permission, the hint text explains it, so
            // the network toast is skipped.
            if (!downErr) {
                showToast(Integer.valueOf(R.string.download_net_err));
            }
        }

        @Override
        protected void onComplete() {
            log("下载完成");
            // A finished download goes straight to building the pages and reading the sentence
            // file.
            loadBook();
        }
    }

    // 页面监听 HttpListener
    @Override
    public void onHttpError(int requestCode, int rc, String msg, Throwable error) {
        // Only the sign and publish requests react to errors. Publishing returns the end page to
        // its unpublished state with the publish button visible.
        switch (requestCode) {
            case REQ_SIGN:
                AnimUtil.stopLoading(loadingImg, null);
                showToast(TextUtils.isEmpty(msg) ? "打卡失败，请重试" : msg);
                break;
            case REQ_PUBLISH:// 发布失败
                setEnd(false);
                loadingLayer.setVisibility(View.GONE);
                showToast(TextUtils.isEmpty(msg) ? "上传未成功，请重试" : msg);
                updateBottomLayout(1);// 显示上传失败界面
                break;
        }
    }

    // 成功发布录音好后得到 分享链接和分享地址
    @Override
    public boolean onHttpOK(String msg, BaseResponse response) {
        // Requests are told apart by response.code, not by the message string.
        switch (response.code) {
            // The page closes before the result screen opens, and the book JSON is passed along
            // with the sign result.
            case REQ_SIGN:
                close(true);
                AnimUtil.stopLoading(loadingImg, null);
                PicBookSignBean signBean = response.getBean(PicBookSignBean.class, new String[]{"data"});
                if (signBean != null) {
                    new IntentBuilder(getContext(), SecondAct.class, 11000).put("data", JsonWrapper.toJsonString(signBean)).put(PICBOOK_INFO_KEY, JsonWrapper.toJsonString(bookInfo)).start();
                }
                break;
            case REQ_PUBLISH:// 发布完成
                // setEnd(true) makes the end page show share instead of publish. shareUrl and
                // shareLink are read here for the share button.
                setEnd(true);
                loadingLayer.setVisibility(View.GONE);// 隐藏框框

                shareUrl = response.getString("data", "shareUrl");
                shareLink = response.getBean(ShareLink.class, new String[]{"data", "shareLink"});
                if (TextUtils.isEmpty(msg)) {
                    showToast("发布成功");
                } else {
                    showToast(msg);
                }
                sendEvent(9101, 0, null);
                updateBottomLayout(2);// 上传成功
                sendEvent(MSG_PUBLISH_DONE, 0, null);

                // isRecording 为 0 时获得一个“绘本”果实
                if (bookInfo.isRecording == 0) {
                    sendEvent(1814, 0, "获得一个“绘本”果实");
                }
                break;
        }
        return false;
    }

    @Override
    public void onProgress(int requestCode, long now, long max) {
        switch (requestCode) {
            case REQ_PUBLISH:
                // Integer percentage of bytes sent; for 512000 of 2048000 bytes it is 25.
                int pct = (int) (now * 100 / max);
                uploadPct.setText(pct + "%");
                uploadBar.setProgress(pct);
                break;
        }
    }

    @Override
    public void onMessage(int type, int arg1, Object arg2) {
        switch (type) {
            case 103: {
                // arg1 0 means cancelled, -1 means failed, and any other value means success.
                if (arg1 == 0) {// 分享取消
                    showToast("取消分享");
                } else if (arg1 == -1) {// 分享失败
                    showToast("分享失败");
                } else {// 分享成功
                    AppUtils.showToast("分享成功");
                    sendEvent(MSG_SHARE_DONE, 0, null);

                    if (bookType == 1) {
                        SyncManager.recordPicBookCount(bookId, STAT_SHARE);
                    }

                    dismissDialog(299);
                }
                break;
            }
            case 5105: {
                // Enables auto mode only for the listening type, then refreshes the page controls.
                if (bookType == 0) {
                    setAutoPlay(true);
                }
                if (bookInfo != null) {
                    bookInfo.is148Buy = 1;
                }
                refreshPageState();
                break;
            }
            case MSG_AUTO_TOGGLE:
                // arg1 0 suspends auto mode and remembers it without touching the icon; any other
                // value restores the remembered setting.
                if (arg1 == 0) {
                    autoPlaySaved = autoPlay;
                    setAuto(false, false, false);
                } else {
                    setAutoPlay(autoPlaySaved);
                }
                break;
            case 18990:
                // downErr changes the failure hint and suppresses the network toast if this
                // download fails again.
                downErr = true;
                startDownload(false, false);
                break;
            case 20101:
                startDownload(false, false);
                break;
            case MSG_PREV_PAGE:
                Logger2.onEvent(PAGE_NAME, "手动翻页次数");
                // Nothing happens on the first page, and any other page moves back one.
                if (curIndex == 0) {
                    return;
                }
                changePage(PAGE_PREV);
                break;
            case MSG_NEXT_PAGE:
                Logger2.onEvent(PAGE_NAME, "手动翻页次数");
                // Only the buy dialog is handled here; the page itself is not changed in this
                // branch.
                int state = getBookState();
                if (state == 1) {
                    showDialog(DIALOG_BUY, R.layout.dialog_buy, 0);
                }
                break;
            case MSG_PLAY_TOGGLE:// 播放 判断是自动播放还是播放
                // The message is queued by onPageChanged and loadBook, so each newly shown page
                // starts its own audio when allowed.
                playOrAutoPlay();
                break;
            default:
                super.onMessage(type, arg1, arg2);
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg == null)
            return false;
        switch (msg.what) {
            case 3:
                break;
            case 11:
                if (talkEngine == null)
                    break;
                // Rebuilds the adapter using the document's page count instead of the image count.
                pageCount = talkEngine.pageCount;
                pageAdapter = new PageAdapter();
                viewPager.setAdapter(pageAdapter);
                viewPager.setOnPageChangeListener(this);
                refreshPageState();
                break;
            case 12: {//加载本地绘本图片
                // Renders are ignored for a different loadedId or a closed document. arg2 is the
                // page position.
                if (talkEngine == null || msg.arg1 != talkEngine.loadedId
                    || !talkEngine.isOpened())
                    break;
                // A render whose view was already recycled (not in viewMap) is dropped.
                RecycleImageView iv = viewMap.get(msg.arg2);
                if (iv != null) {
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    iv.init(String.valueOf(msg.obj), null);
                }
                break;
            }
            case MSG_AUTO_FLIP://自动翻页的启动
                // arg1 shows the origin: 1 from setAuto, 0 from a player state change, 2 from
                // pageListener.
                log("自动翻页 >>> arg1=" + msg.arg1 + " ,arg2=" + msg.arg2);
                onAutoFlip();
                break;
            default:
                super.handleMessage(msg);
                break;
        }
        return true;
    }

    /**
     * 跳转至指定页，PAGE_PREV/PAGE_NEXT 表示上一页/下一页
     *
     * @param position
     */
    public void changePage(int position) {
        log("changePage:" + position);
        if (viewPager.getAdapter() == null) {
            return;
        }
        int currentItem = viewPager.getCurrentItem();
        if (currentItem == position + 1 || position == PAGE_PREV) {
            viewPager.setCurrentItem(currentItem - 1);
        } else if (currentItem == position - 1 || position == PAGE_NEXT) {
            viewPager.setCurrentItem(currentItem + 1);
        } else if (currentItem != position) {
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * 绘本状态：没有绘本信息时为-1，否则为0
     *
     * @return int
     */
    public int getBookState() {
        if (bookInfo == null) {
            return -1;
        }
        return 0;
    }

    /**
     * 对按钮控制的方法
     */
    public void updateControls() {
        // On the extra last page the bar controls are hidden; on image pages they are shown, with
        // the page number also depending on showPdfNum.
        int visible = curIndex < pageCount ? View.VISIBLE : View.GONE;
        pageNumText.setVisibility(bookInfo.showPdfNum == 0 ? View.GONE : visible);
        if (bookType == 0) {
            autoIcon.setVisibility(visible);
        } else {
            autoIcon.setVisibility(View.GONE);
            rlRec.setVisibility(visible);
        }
        playLayout.setVisibility(visible);
        if (bookType == 0) {
            translateBtn.setVisibility(visible);
            // Leaving the image pages always hides the translation, and returning shows it only if
            // the user left translation on.
            if (visible == View.GONE) {
                translateText.setVisibility(View.GONE);
            } else if (translateOn) {
                translateText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true to consume the back press while the exit dialog is shown; on the last page
        // the host handles it normally.
        if (!isPlayFinished()) {
            showDialog(DIALOG_EXIT, R.layout.dialog_double_button, 1);
        } else {
            // 当全部播放时，直接退出页面
            return super.onBackPressed();
        }
        return true;
    }

    /**
     * Provides pageCount image pages plus one extra page. The words and end views are created once
     * and reused, while image views are recycled through viewPool.
     */
    private class PageAdapter extends PagerAdapter {
        /**
         * 创建词汇页
         */
        private View createWordsPage(ViewGroup container) {
            // The list view and loadingImg are only created here, so sign's loading animation uses
            // a view from this page.
            Logger2.onEvent(PAGE_NAME, "绘本阅读完成页");
            if (wordsView == null) {
                wordsView = View.inflate(rootView.getContext(), R.layout.layout_picbooks_words, null);
                listWords = (ListView) wordsView.findViewById(R.id.mLv);
                loadingImg = (ImageView) wordsView.findViewById(R.id.mIvLoading);
                listWords.setAdapter(new WordListAdapter());
            }
            container.addView(wordsView);
            return wordsView;
        }

        /**
         * 创建发布录音界面,分享界面都在这里
         */
        private View createEndPage(ViewGroup container) {
            // shape 2 selects the landscape layout. All views are looked up once, and
            // refreshEndView runs on every attach so the buttons match endFlag.
            Logger2.onEvent(PAGE_NAME, "录绘本完成页");
            if (endView == null) {
                int layoutId = bookInfo.shape == 2 ? R.layout.layout_picbooks_end_landspace
                    : R.layout.layout_picbooks_end;
                // 横版
                endView = View.inflate(rootView.getContext(), layoutId, null);
                btnPush = (CustomButton) endView
                    .findViewById(R.id.mBtnPush);
                btnShare = (CustomButton) endView
                    .findViewById(R.id.mBtnShare);
                hideText = (CustomTextView) endView
                    .findViewById(R.id.mTvHide);
                btnRePlay = (CustomButton) endView
                    .findViewById(R.id.mBtnRePlay);
                uploadLayout = (RelativeLayout) endView
                    .findViewById(R.id.mRlUpLoad);
                uploadPct = (CustomTextView) endView
                    .findViewById(R.id.mTvUpLoadPro);
                uploadBar = (ProgressBar) endView
                    .findViewById(R.id.mPbUpLoad);
                endImage = (RecycleImageView) endView
                    .findViewById(R.id.mIvEnd);
                imgOptions = ImageLoaderUtil
                    .displayOptions(R.drawable.bg_default, 10);
                if (bookInfo != null) {
                    endImage
                        .init(bookInfo.cover,
                            imgOptions);
                }
                btnShare.setText(bookType == 0 ? "分享" : "分享得星星");
            }
            refreshEndView();
            container.addView(endView);
            return endView;
        }

        /**
         * 听绘本和录绘本完成页按钮的控制
         */
        public void refreshEndView() {
            // Before the end page is first created there is nothing to update; createEndPage calls
            // this again when it builds the page.
            if (endView == null) {
                return;
            }
            if (bookType == 0) {
                btnRePlay.setVisibility(View.VISIBLE);
                btnPush.setVisibility(View.GONE);
                btnShare.setVisibility(View.VISIBLE);
            } else {
                // Before publishing, share and the hint are INVISIBLE rather than GONE, so the
                // layout keeps their space.
                if (!endFlag) {//未发布时只显示上传按钮
                    btnPush.setVisibility(View.VISIBLE);
                    btnShare.setVisibility(View.INVISIBLE);
                    btnRePlay.setVisibility(View.GONE);
                    hideText.setVisibility(View.INVISIBLE);
                } else {//发布完成后显示分享按钮和说明
                    btnPush.setVisibility(View.INVISIBLE);
                    btnShare.setVisibility(View.VISIBLE);
                    hideText.setVisibility(View.VISIBLE);
                    btnRePlay.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getCount() {
            int count = bookType == 0 ? pageCount : pageCount;
            // Both book types show pageCount image pages plus one extra page; 12 images give 13
            // pages.
            return count + 1;
        }

        /**
         * 绘本图片页，最后一页为词汇页或录绘本完成页
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            log("instantiateItem >> " + position);

            if (position < pageCount) {
                RecycleImageView imgView;
                // Reuses a pooled view when one exists. Each view is recorded in viewMap under its
                // position so a later render message can reach it.
                if (viewPool.size() > 0) {
                    imgView = viewPool.remove(0);
                } else {
                    imgView = new RecycleImageView(container.getContext());
                    imgView.setBackgroundColor(0);
                }
                viewMap.append(position, imgView);
                String path;
                // 获取当前页的图片文件
                if (position > -1 && position < pdfFiles.size()) {
                    path = pdfFiles.get(position).getAbsolutePath();
                } else {
                    path = null;
                }
                if (path != null) {
                    imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imgView.init("file://" + path, null);
                } else {
                    // 图片没有加载出来时
                    imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imgView.init(null, null);
                }
                container.addView(imgView);
                return imgView;
            } else {
                View page = null;
                // The extra page is the vocabulary list for listening and the publish page for
                // recording.
                if (bookType == 0) {
                    if (position <= pageCount) {
                        page = createWordsPage(container);
                    }
                } else {
                    page = createEndPage(container);
                }
                return page;
            }
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are their own keys, since instantiateItem returns the view itself.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            log("destroyItem >> " + position);
            View view;

            view = (View) object;
            if (view instanceof RecycleImageView) {
                RecycleImageView imgView = (RecycleImageView) object;
                viewPool.add(imgView);
                viewMap.remove(position);
            }
            container.removeView(view);
        }

        /**
         * Binds wordList rows; getItem and getItemId are not used by the row binding.
         */
        public class WordListAdapter extends BaseAdapter {
            @Override
            public int getCount() {
                return wordList == null ? 0 : wordList.size();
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
                // The holder is created once per inflated row and kept as the view's tag, so
                // recycled rows skip findViewById.
                WordViewHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(rootView.getContext(), R.layout.item_picbooks_word, null);
                    holder = new WordViewHolder();
                    convertView.setTag(holder);
                    holder.bindViews(convertView);
                } else {
                    holder = (WordViewHolder) convertView.getTag();
                }
                holder.bindWord(position);
                return convertView;
            }

            public class WordViewHolder {
                private CustomTextView cnText;
                private CustomTextView enText;
                private LinearLayout bgLayout;

                public void bindViews(View itemView) {
                    cnText = (CustomTextView) itemView.findViewById(R.id.mTvCn);
                    enText = (CustomTextView) itemView.findViewById(R.id.mTvEn);
                    bgLayout = (LinearLayout) itemView.findViewById(R.id.mLlBg);
                }

                public void bindWord(int position) {
                    if (wordList == null)
                        return;
                    PicBooksInfo.WordVacabulary word = wordList.get(position);
                    if (word == null)
                        return;
                    cnText.setText(word.zh);
                    enText.setText(word.en);
                    // Even and odd rows alternate between two background colours.
                    int resId = position % 2 == 0 ? R.color.blue_ddf4ff : R.color.blue_f5fcff;
                    bgLayout.setBackgroundResource(resId);
                }
            }
        }
    }

    // 页面切换
    @Override
    public void onPageSelected(int position) {
        // curIndex moves at once. While a recording is active, onPageChanged is deferred: the
        // recording is stopped with a result, and onResult runs onPageChanged after storing ms
        // into curRecord, which still belongs to the old page.
        curIndex = position;
        if (bookType == 0) {
            onPageChanged();
        } else {
            // 切换界面终止录音操作
            if (recording) {
                pendingPlay = true;
                ctrlRecord(false, false);
            } else {
                onPageChanged();
            }
        }
    }

    /**
     * 上下页切换页面时，初始化界面上和控制的显示
     */
    private void onPageChanged() {
        // Clears the deferred flag first, so the onResult path does not repeat this call.
        pendingPlay = false;
        log("onPageSelected >>>  mCurIndex=" + curIndex);
        /** 点到最后一页*/
        if (curIndex == pageCount && bookType == 0) {
            if (bookInfo.isListen == 1) {
                SyncManager.recordPicBookCount(bookId, STAT_REPEAT);//绘本重听，再看一次
            } else {
                bookInfo.isListen = 1;
                SyncManager.recordPicBookCount(bookId, STAT_LISTEN);
            }
        }
        // Sentences, records and pages share one index; page 4 uses sentences.get(4) and
        // recordList.get(4), so recordList must be at least as long as sentences.
        if (sentences != null && sentences.size() > 0 && curIndex < sentences.size()) {
            curSentence = sentences.get(curIndex);
            curRecord = recordList.get(curIndex);
        } else {
            curSentence = null;
            curRecord = null;
        }
        refreshPageState();
        updateSentenceText();
        // refreshPageState has just stopped all audio, so this toggle 100 ms later starts the new
        // page's audio.
        sendMessage(MSG_PLAY_TOGGLE, 0, null, 100);
    }

    // 翻译的显示和内容展示
    private void updateSentenceText() {
        // The recording book never shows translations. A page without a sentence or without
        // Chinese text hides both the button and the text.
        if (bookType == 1)
            return;
        if (curSentence == null) {
            translateText.setVisibility(View.GONE);
            translateBtn.setVisibility(View.GONE);
            return;
        }
        if (TextUtils.isEmpty(curSentence.cn)) {
            translateText.setVisibility(View.GONE);
            translateBtn.setVisibility(View.GONE);
        } else {
            translateBtn.setVisibility(View.VISIBLE);
            if (translateOn) {
                translateText.setVisibility(View.VISIBLE);
            }
            translateText.setText(curSentence.cn);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the saved setting and icon without scheduling a flip; the next flip comes from
        // playback ending.
        autoPlay = autoPlaySaved;
        setAuto(autoPlay, false, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the mode before switching it off, so onResume can restore it, then stops every
        // sound and the recorder.
        autoPlaySaved = autoPlay;
        setAutoPlay(false);
        stopAllPlay();
    }

    /**
     * Recording and record playback are cancelled as user actions before book playback is flipped
     * on or off.
     */
    public void togglePlay() {
        ctrlRecord(false, true);
        ctrlBkPlay(false, true);
        ctrlPlay(!playing, true);
    }

    /**
     * The same pattern for the user's recording: other audio stops, then record playback toggles.
     */
    private void startBkPlay() {
        ctrlPlay(false, true);
        ctrlRecord(false, true);
        ctrlBkPlay(!bkPlaying, true);
    }

    private void stopAllPlay() {
        ctrlPlay(false, true);
        ctrlRecord(false, true);
        ctrlBkPlay(false, true);
    }

    /**
     * setPlayIcon runs before playing changes because it compares against the old flag. On pages
     * without a sentence playing still becomes true, so the icon shows stop and the next toggle
     * turns it back off.
     */
    private void ctrlPlay(boolean play, boolean userTrigger) {
        if (rootView == null) {
            return;
        }
        setPlayIcon(play);
        if (play) {
            playing = true;
            if (curSentence == null) {
                log("ctrlPlay mSelect = null");
                return;
            }
            if (curIndex >= sentences.size()) {
                log("ctrlPlay mCurIndex >= mSentens.size()");
                return;
            }
            // Seconds rounded to nearest; for a sentence from 1.2 to 3.5 s this gives (int)(2.3 +
            // 0.5) = 2, and the segment plays from 1200 ms to 3500 ms.
            int duration = (int) (curSentence.end - curSentence.from + 0.5);
            playSegment(new File(bookDir, AUDIO_FILE).getAbsolutePath(),
                PLAY_KEY + curIndex, (int) (curSentence.from * 1000.0F), (int) (curSentence.end * 1000.0F),
                duration);
        } else {
            // A user stop resets the progress timer, while a stop at the end of playback only
            // detaches its elapsed time.
            if (userTrigger) {
                progressHelper.reset();
            } else {
                progressHelper.detachElapsed();
            }
            if (playTask != null) {
                playTask.stop();
                playTask.release();
            }
            playing = false;
        }
    }

    private void ctrlRecord(boolean record, boolean userTrigger) {
        // The record view follows the request even when the state is unchanged, and only a real
        // change touches the recorder.
        setRecordView(record);
        if (record == recording)
            return;
        if (record) {
            log("开始录音  " + recording);
            if (curSentence == null) {
                log("ctrlRecord mSelect = null");
                return;
            }
            if (curIndex >= sentences.size()) {
                log("ctrlRecord mCurIndex >= mSentens.size()");
                return;
            }
            // The recorder gets the sentence length plus two seconds of leeway; from 1.2 to 3.5 s
            // this gives (int)4.3 = 4 seconds.
            int duration = (int) (curSentence.end - curSentence.from + 2.0F);
            String path = StoragePaths.getAacFileIn(recDir, "" + curIndex).getAbsolutePath();
            SpeechRecorder.start(path, duration, 1000, recordCallback);
            // recording becomes true only after the recorder starts, so the early returns above
            // leave it false.
            recording = true;
        } else {
            log("结束录音  " + recording);
            // The recording's own stop (the record button, a page change) goes through
            // SpeechRecorder.stop, whose result follows; a stop because another action starts
            // (userTrigger) uses SpeechRecorder.cancel, which reports nothing.
            if (userTrigger) {
                SpeechRecorder.cancel();
            } else {
                SpeechRecorder.stop();
            }
            recording = false;
        }
    }

    /**
     * 用户录音播放
     */
    private void ctrlBkPlay(boolean play, boolean userTrigger) {
        if (rootView == null) {
            return;
        }
        setBkPlayIcon(play);
        if (play) {
            bkPlaying = true;
            mediaPlayer = MediaPlayerManager.playFromStart(rootView.getContext(), // 播放录音
                StoragePaths.getAacFileIn(recDir, "" + curIndex).getAbsolutePath(), bkPlayListener,
                null);
            if (curSentence != null) {
                int duration = (int) (curSentence.end - curSentence.from + 0.5);
                playBkSegment(new File(bookDir, BG_AUDIO_FILE).getAbsolutePath(), BACK_PLAY_KEY + curIndex,
                    (int) (curSentence.from * 1000.0F), (int) (curSentence.end * 1000.0F),
                    duration);
            }
        } else {
            // Stopping halts both sources, the segment controller and the media manager, so
            // neither keeps sounding alone.
            if (userTrigger) {
                progressHelper.reset();
            } else {
                progressHelper.detachElapsed();
            }
            if (bkPlayTask != null) {
                bkPlayTask.stop();
                bkPlayTask.release();
            }
            MediaPlayerManager.stopSilently(true);
            bkPlaying = false;
        }
    }

    /**
     * Returns early when the icon already matches the flag, so callers must call it before
     * updating playing.
     */
    private void setPlayIcon(boolean play) {
        if (playing == play)
            return;
        if (play) {
            playIcon.setImageResource(R.drawable.icon_video_stop);
        } else {
            playIcon.setImageResource(R.drawable.ic_task_myplay);
            hideBar(playProgress);
        }
    }

    /**
     * Unlike setPlayIcon, this also sets bkPlaying itself.
     */
    private void setBkPlayIcon(boolean play) {
        if (bkPlaying == play)
            return;
        if (play) {
            bkPlayIcon.setImageResource(R.drawable.icon_video_stop);
            bkPlaying = true;
        } else {
            bkPlayIcon.setImageResource(R.drawable.ic_task_myplay);
            hideBar(bkPlayProgress);
            bkPlaying = false;
        }
    }

    private void setRecordView(boolean b) {// 录音进度Bar的显示
        // While recording, the volume ring and label replace the microphone icon.
        if (b) {
            recordText.setVisibility(View.VISIBLE);
            recIcon.setVisibility(View.GONE);
            recProgress.setVisibility(View.VISIBLE);
        } else {
            recordText.setVisibility(View.INVISIBLE);
            recIcon.setVisibility(View.VISIBLE);
            recProgress.setVisibility(View.GONE);
        }
    }

    // 刷新当前页的控件状态
    private void refreshPageState() {
        // State 1 disables paging and shows the gesture overlay, and any other state enables
        // paging with the overlay hidden.
        int state = getBookState();
        if (state == 1) {
            gestureView.setPagingEnabled(false);
        } else {
            gestureView.setPagingEnabled(true);
        }
        // 页码
        if (pageNumText != null) {
            // The displayed page is 1-based, so curIndex 0 of 12 shows "1 / 12". On the extra page
            // updateControls hides the number.
            pageNumText.setText((curIndex + 1) + " / " + pageCount);
        }
        gestureView.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        // All audio stops on every refresh, so a page change or purchase never leaves the previous
        // page's sound running.
        stopAllPlay();
        updateControls();
        updateBkPlayLayout();
    }

    /**
     * In the recording type, the play-own-recording button appears only when a non-empty recording
     * exists for the current page.
     */
    private void updateBkPlayLayout() {
        if (bookType == 0) {
            layerView.setVisibility(View.GONE);
        } else {
            File aacFile = StoragePaths.getAacFileIn(recDir, "" + curIndex);
            if (aacFile != null && aacFile.exists() && aacFile.length() > 0) {
                rlBkPlay.setVisibility(View.VISIBLE);
                layerView.setVisibility(View.GONE);
            } else {
                rlBkPlay.setVisibility(View.GONE);
                layerView.setVisibility(View.GONE);
            }
        }
    }

    // 绘本音频的播放回调
    private MediaPlayerManager.PlayerCallback pageListener = new MediaPlayerManager.PlayerCallback() {
        @Override
        public void onStarted(MediaPlayer mp, Object bind) {
        }

        @Override
        public void onFinished(Object bind, int state) {
            if (bookType == 0 && autoPlay) {
                removeMessages(MSG_AUTO_FLIP);
                sendMessage(MSG_AUTO_FLIP, 2, null, 0);
            }
            ctrlPlay(false, false);
        }
    };

    /**
     * Starts the user's recording with its progress ring once the manager reports the player
     * started, and resets the controls when it finishes.
     */
    private MediaPlayerManager.PlayerCallback bkPlayListener = new MediaPlayerManager.PlayerCallback() {
        @Override
        public void onStarted(MediaPlayer mp, Object bind) {
            if (mediaPlayer != null) {
                startPlayer(mediaPlayer, bkPlayProgress);
            }
        }

        @Override
        public void onFinished(Object bind, int state) {
            ctrlBkPlay(false, false);

            if (bkPlayPending) {
                bkPlayPending = false;
                return;
            }
        }
    };

    /**
     * 开始显示进度条的动画并播放
     */
    private void startPlayer(MediaPlayer mp, ProgressBar progress) {
        try {
            // The player's duration in milliseconds sizes the progress animation before playback
            // starts. Exceptions from the player are only printed, so the call never throws to the
            // caller.
            int duration = mp.getDuration();
            progressHelper.start(progress, duration);
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides a visible bar after 100 ms instead of at once; a bar that is not visible is left
     * alone.
     */
    private void hideBar(final ProgressBar bar) {
        if (bar.getVisibility() == View.VISIBLE) {
            bar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bar.setVisibility(View.INVISIBLE);
                }
            }, 100L);
        }
    }

    /**
     * Progress is drawn by progressHelper, so per-tick progress reports are not used.
     */
    @Override
    public boolean onProgressChanged2(String used, int progress, int duration, int direction) {
        return false;
    }

    @Override
    public boolean onStateChanged(String key, int mode) {
        log("onPlayStateChange," + key + "," + mode + " ,isPlaying=" + playing
            + " ,isBackPlaying=" + bkPlaying);
        if (TextUtils.isEmpty(key))
            return false;
        if (key.equals(PLAY_KEY + curIndex)) {
            if (mode == 7) {
                if (bookType == 0 && autoPlay) {
                    removeMessages(MSG_AUTO_FLIP);
                    sendMessage(MSG_AUTO_FLIP, 0, null, 0);
                }
                ctrlPlay(false, false);
            } else if (mode == 6) {
                progressHelper.start(playProgress, durationSec * 1000);
            } else if (mode == 8) {
                setPlayIcon(false);
                playing = false;
                if (bookType == 0) {
                    removeMessages(MSG_AUTO_FLIP);
                    sendMessage(MSG_AUTO_FLIP, 0, null, 0);
                }
            }
        } else if (key.equals(BACK_PLAY_KEY + curIndex)) {
            // 用户录音的播放状态不在这里处理
        }
        return false;
    }

    private SpeechRecorder.RecordCallback recordCallback = new SpeechRecorder.RecordCallback() {
        @Override
        public void onVolume(double volume) {
            // Volume is shown on the ring only during recording and is truncated to an int.
            if (recording)
                recProgress.setProgress((int) volume);
        }

        @Override
        public void onError(int err) {
            super.onError(err);
        }

        @Override
        public void onResult(int ms, double store, String[] wordResults,
                           int[] intervals) {
            log("总分数 >>> " + store + ",recordfail=" + ms);
            // An ms of -1 marks a failed recording and is passed on as an app event. Otherwise the
            // length is stored in the page's record and playback of the new recording starts.
            if (ms != -1) {
                log("onStop 录音结束 >>>");
                if (curRecord != null) {
                    curRecord.ms = ms;
                }
                // When the user turned the page during recording, the new page is prepared only
                // now, after the old page's record was written.
                if (pendingPlay) // 切换页面后刷新新页面
                    onPageChanged();
                log("onStop >>>  ms=" + ms);
                updateBkPlayLayout();

                // Starting playback already cancels recording, so the next call only resets the
                // record view, since recording is false by then.
                startBkPlay();
                ctrlRecord(false, true);
            } else {
                sendEvent(2702, 0, null);
            }
        }

        @Override
        public void onStateChanged(boolean state) {
        }
    };

    /**
     * Promotes a page's temporary recording: for curIndex 3 it deletes the file named "3", then
     * renames "3_temp" into its place if that exists.
     */
    private void applyTempRecord() {
        File recFile = StoragePaths.getAacFileIn(recDir, "" + curIndex);
        if (recFile.exists()) {
            recFile.delete();
        }
        File tempFile = StoragePaths.getAacFileIn(recDir, curIndex + TEMP_SUFFIX);
        if (tempFile.exists()) {
            tempFile.renameTo(recFile);
        }
    }

    /**
     * from and to are in milliseconds. setStopAtPosition makes playback end at the sentence end
     * even though the file continues.
     */
    private void playSegment(final String filepath, final String uid, final int from,
                             final int to, int duration) {
        if (playTask == null)
            return;
        durationSec = duration;
        playTask.play(filepath, uid, from, to);
        playTask.setStopAtPosition(to);
    }

    /**
     * Same as playSegment but for the background track on bkPlayTask; it also overwrites
     * durationSec.
     */
    private void playBkSegment(final String filepath, final String uid, final int from,
                               final int to, int duration) {
        if (bkPlayTask == null)
            return;
        durationSec = duration;
        bkPlayTask.play(filepath, uid, from, to);
        bkPlayTask.setStopAtPosition(to);
    }

    private void checkAndDownload(boolean allowMobile) {
        if (rootView == null)
            return;
        // The local package is reused only when all of these hold: the sentence file and audio
        // exist, the value read by AsrUtils.readFile from the .nomedia path is non-empty and equals
        // bookInfo.packageTime, and every page image is present. Otherwise the package is
        // downloaded again.
        if (bookDir.exists()) {
            File nomedia = new File(bookDir, ".nomedia");
            String nomediaValue = org.telrofen.AsrUtils.readFile(nomedia.getAbsolutePath(), 64);
            if (new File(bookDir, SENTENCE_FILE).exists()
                && new File(bookDir, AUDIO_FILE).exists()
                && !TextUtils.isEmpty(nomediaValue)
                && nomediaValue.equals(bookInfo.packageTime) && checkPages()) {
                loadBook();
                return;
            }
        }
        // When permission must first be requested, the method returns here and the download is not
        // started.
        if (PermissionUtil.checkFragmentPermissions(this,
            new int[]{18932})) {
            return;
        }
        startDownload(allowMobile, false);
    }

    private void startDownload(boolean permited, boolean notify) {
        // Wi-Fi downloads at once. Without any network a toast is shown and the state set to -3;
        // on mobile data the download starts only with permited, otherwise the continue prompt
        // appears.
        boolean isWifiNet = NetUtil.isWIFIConnection(rootView
            .getContext());
        if (isWifiNet) {
            startDownloadTask(notify);
        } else {
            int netType = NetLis.getNetType(rootView.getContext());
            if (netType == 0) {
                showToast("请检查您的网络");
                downState = -3;
                updateDownload(downState);
                log(":下载PDF请检查您的网络");
            } else {
                if (permited) {
                    startDownloadTask(notify);
                } else {
                    downState = -3;
                    updateDownload(downState);
                }
            }
        }
    }

    /**
     * 检查绘本图片是否齐全，并收集图片文件
     *
     * @return 图片是否齐全
     */
    public boolean checkPages() {
        if (bookInfo == null)
            return false;
        File imgFolder = new File(bookDir, "images");
        if (pdfFiles.size() != 0) {
            pdfFiles.clear();
        }
        for (int i = 1; i <= bookInfo.pdfPage; i++) {
            File imgFile = new File(imgFolder, i + ".jpg");
            if (!imgFile.exists()) {
                log("checkJPG >>> 第 " + i + " 张图片不存在");
                return false;
            }
            pdfFiles.add(imgFile);
        }
        return true;

    }

    /**
     * downState 0 and the download bar come first. Without md5Check, DicFileHelper starts the
     * package download and returns the key the task polls. With md5Check the task is marked 100
     * and reports completion on its first run.
     */
    private void startDownloadTask(boolean md5Check) {
        downState = 0;
        showDownloadBar();
        // One task is reused across retries, so its progress field carries over between calls.
        if (downloadTask == null) {
            downloadTask = new DownloadTask();
        }
        String url = null;
        if (!md5Check) {
            url = DicFileHelper.downloadPicbookPackage(bookInfo.bookId, bookInfo.packageUrl, bookInfo.packageTime);
        } else {
            downloadTask.progress = 100;
        }
        downloadTask.start(url);
        downloadTask.scheduleCheck(0);
    }

    private void loadBook() {
        // downState 100 also stops cancelDownload from acting. loadBook needs playTask from
        // initData, so it does nothing if called before initData has run.
        downState = 100;
        if (playTask == null)
            return;
        setupPages();
        setupLayout();
        refreshPageState();
        File jsonFile = new File(bookDir, SENTENCE_FILE);
        // Reads the whole file: the limit is its length plus one byte.
        String sentenceJson = org.telrofen.AsrUtils.readFile(jsonFile.getAbsolutePath(),
            (int) (jsonFile.length() + 1L));
        sentences = JsonWrapper.parseList(sentenceJson, TaskDubBean.class);
        if (sentences != null && sentences.size() > 0 && curIndex < sentences.size()) {
            curSentence = sentences.get(curIndex);
            if (recordList == null) {
                recordList = new ArrayList<PicBookRecBean>();
            }
            // A new or empty record list gets one empty bean per sentence; a restored list is kept
            // as it is.
            if (recordList.size() == 0) {
                for (int i = 0; i < sentences.size(); i++) {
                    PicBookRecBean rec = new PicBookRecBean();
                    recordList.add(rec);
                }
            }
            curRecord = recordList.get(curIndex);
        }
        updateSentenceText();
        // The listening book starts with auto mode on but no flip queued, and the recording book
        // starts with it off. Either way the first page's audio is toggled on 200 ms later.
        if (bookType == 0) {
            autoPlaySaved = true;
            setAuto(true, false, true);
        } else {
            autoPlaySaved = false;
            setAutoPlay(false);
        }
        sendMessage(MSG_PLAY_TOGGLE, 0, null, 200);
    }

    /**
     * pageCount comes from the images actually found, so missing images make the pager shorter.
     */
    private void setupPages() {
        checkPages();
        pageCount = pdfFiles.size();
        pageAdapter = new PageAdapter();
        viewPager.setAdapter(pageAdapter);
        viewPager.setOnPageChangeListener(this);
    }

    private void setupLayout() {
        // The recording type shows the record, record-playback and layer views, and the listening
        // type shows the auto icon instead.
        if (bookType == 0) {
            autoIcon.setVisibility(View.VISIBLE);
            rlRec.setVisibility(View.GONE);
            rlBkPlay.setVisibility(View.GONE);
            layerView.setVisibility(View.GONE);
        } else {
            rlRec.setVisibility(View.VISIBLE);
            rlBkPlay.setVisibility(View.VISIBLE);
            layerView.setVisibility(View.VISIBLE);
        }
        if (bookInfo.showPdfNum == 1) {
            pageNumText.setVisibility(View.VISIBLE);
        } else {
            pageNumText.setVisibility(View.GONE);
        }
        // The download progress layout is detached once the book is ready.
        ViewUtil.attachView(downLayout, null, null);
        viewPager.setVisibility(View.VISIBLE);
        playLayout.setVisibility(View.VISIBLE);
        if (bookType == 0) {
            translateText.setVisibility(View.VISIBLE);
            translateBtn.setSelected(translateOn);
        }
    }

    // 显示下载进度条
    private void showDownloadBar() {
        // The stub can inflate only once, so the inflated views are kept and later calls only show
        // them again.
        if (downStub == null) {
            downStub = (ViewStub) findView(R.id.mVsbDown);
            downLayout = (ViewGroup) downStub.inflate();
            downBar = (ProgressBar) downLayout.findViewById(R.id.pb_current_value);
            downValue = (TextView) downLayout.findViewById(R.id.tv_down_value);
            foxPbLayout = downLayout.findViewById(R.id.ll_fox_pb);
            pbBgView = downLayout.findViewById(R.id.rl_pb_bg);
            foxIcon = (ImageView) downLayout.findViewById(R.id.mIvFox);
            ViewUtil.setVisibility(downLayout, R.id.mTvDownHint2, View.INVISIBLE);
            AnimUtil.startFrameAnim(foxIcon);
        }
        downLayout.setVisibility(View.VISIBLE);
        ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.GONE);
        // Posted so it runs after layout, when the background has a measured width; a width of 500
        // px gives a downScale of 5.0.
        downValue.postDelayed(new Runnable() {
            @Override
            public void run() {
                int measuredWidth = pbBgView.getMeasuredWidth();
                downScale = measuredWidth / 100.0;
                foxPbLayout.scrollTo(0, 0);
            }
        }, 0L);
    }

    @Override
    public void showToast(Object msg) {
        ToastUtil.show(msg);
    }

    @Override
    public void onDestroy() {// 录绘本的信息保存到本地
        if (bookType == 1) {
            saveRecord(false);
            if (userRecord != null) {
                String recJson = JsonWrapper.toJsonString(userRecord);
                log("保存用户录音打点数据 >>> " + recJson);
                ConfigStore.PrefsStore.putString(REC_INFO_KEY, REC_INFO_KEY + bookId, recJson);
            }
        } else if (bookType == 0) {
            sendEvent(MSG_LEAVE, 0, null);
        }
        super.onDestroy();
    }

    /**
     * Only onPageSelected carries logic for the pager; the scroll callbacks do nothing.
     */
    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }
}
