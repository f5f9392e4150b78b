/*
 * Runs the one-to-many class screen. It inflates its layout once, binds the views, and asks the
 * server for the course member list. The response sets the pass score, the dictionary URL and the
 * star counts, then enters the room. Messages from the talk controller arrive in handleMessage and
 * cover video, teacher state, read-aloud questions, member lists, mic state and star updates.
 * Delayed local messages arrive in onMessage. A read-aloud attempt runs from a question message,
 * through a record status message and SpeechRecorder scoring, to one star per page with a Lottie
 * star animation. Teacher video enlargement and teaching material resizing are done by reparenting
 * views and animating layout params.
 */
package com.telnevia.b2s.course;

import android.support.annotation.Nullable;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieImageAsset;
import com.alibaba.fastjson.JSONObject;
import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.MultiAct;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.ClassMemberBean;
import com.telnevia.b2s.bean.classbean.ClassMsg;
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
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.util.ToastUtil;
import app.frame.ViewHelper.ViewUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.telnevia.b2s.view.RightView;
import com.telnevia.b2s.view.RippleLayoutView;
import com.telnevia.b2s.view.RoundProgressBar;
import com.telnevia.b2s.view.StrokeTextView;
import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.Room;
import com.telnevia.talkcore.common.TalkConstants;
import com.telnevia.talkcore.core.RecordStateNotifier;
import com.telnevia.talkcore.core.TalkController;
import com.gardenor.afast.utils.NetUtil;

import app.download.DownloadCallbacks;
import app.download.DownloadManager;
import app.download.DownloadTask;
import app.ext.frame.NotifyCenter;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.SpeechRecorder;
import app.frame.ViewHelper;
import app.frame.ViewHelper.DensityUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import z.io.AssetCopier;
import app.util.BlurHelper;

import org.telrofen.TextParser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

/**
 * 一对多课程主界面
 */

public class MultiClassFragment extends PageHost implements ListConstants, HttpRequest.HttpCallback, ApiCodes,
        MediaPlayerManager.PlayerCallback, TalkConstants, Observer {

    /**
     * Prefix that reportEvent puts on every line it forwards to talkCore.log.
     */
    public static final String TAG = "n";


    private TextView teaNameText;
    private RelativeLayout remoteVideoLayout;
    private FrameLayout selfVideoContainer;
    private TextView selfNameText;
    private TextView selfStarText;
    private TextView memberBuyText;

    private RelativeLayout recRootLayout;

    public static final int MSG_RECORD_START_ACTION = 0x3B60;

    /**
     * onMessage handles this id as a no-op, alongside 10201.
     */
    public static final int MSG_RECORD_RESULT = 0x3B61;

    /**
     * Result type that sends showRecordResult back to the hand prompt animation, so the student
     * reads again. Any other value, such as the 0 set when a star is awarded, takes the finish
     * branch and refreshes the star count.
     */
    public static final int TYPE_SPEECH = 0x01;

    public static final int TYPE_SENTENCE = 0x02;

    public static final int MAX_RECORD_COUNT = 3;

    /**
     * Cleared by initRemoteVideo when the video surfaces are first created.
     */
    private boolean pendingRefresh = false;
    /**
     * 语音识别动画
     */
    private RippleLayoutView recAnimView;
    /**
     * 语音识别区域
     */
    private RelativeLayout recLayout;
    private RoundProgressBar recordProgress;
    private ImageView recIcon;
    private StrokeTextView recordText;
    private RightView rightView;
    private ImageView handsDotIcon;
    private ImageView handsIcon;
    private LinearLayout teaStateLayout;
    private ImageView teaStateIcon;
    private ImageView teaBgImage;
    private CustomTextView teaStateText;
    private RelativeLayout audioTypeLayout;
    private RelativeLayout teacherVideoLayout;
    private ImageView enlargeCloseIcon;
    private LottieAnimationView starAnimView;


    private TalkController talkCore;
    private ClassInfo classInfo;
    private ClassMsg classMsg;
    private MultiAct activity;

    /**
     * 语音识别
     */
    private boolean recording = false;
    /**
     * Last array received with message 1302. Element 0 is a marker, where -1 means the star is
     * saved locally, and the remaining elements are user ids.
     */
    private long[] userIds = null;
    /**
     * Posted from the background Lottie loader once star.json has been parsed, or has failed to
     * parse. Handled in onMessage on the handler thread.
     */
    private static final int MSG_LOTTIE_READY = 15208;
    /**
     * Posted with a delay after a zoom click or after entering the room. Runs
     * adjustTeachMaterialLayout.
     */
    private static final int MSG_LAYOUT_ADJUST = 15209;

    // --------------------------------------------------------------------------
    private RecordStateNotifier recordHelper;
    /**
     * Holds the best-scoring attempt for the current page. It is replaced only when a new score is
     * at least the stored page best.
     */
    private File recordFile;
    /**
     * Every new attempt is written here first. onResult then either renames it over recordFile or
     * deletes it.
     */
    private File tempRecordFile;
    /**
     * Set to 1 by onResult. showRecordResult does nothing unless it is 1, and resetRecordState or
     * a new page sets it back to 0.
     */
    private int recordState = 0; // 0: 未完成, 1: 录音完成


    /**
     * Set from the obj of message 3003. startSentenceRecord does nothing when it is empty. A null
     * value also stops the star award branch in onResult.
     */
    private String sentence = null; // 当前跟读的句子
    /**
     * 及格分数线
     */
    private int passScore = 50;
    /**
     * Set from the dic field of the member list response. downloadDicFile returns early while it
     * is empty.
     */
    private String dicUrl = null; // dic 下载地址

    private ImageView handButton;
    private LinearLayout selfMicLayout;
    private ImageView teaMicMuteIcon;
    private ImageView selfMicMuteIcon;
    private View lineView;
    // --------------------------------------------------------------------------

    private RelativeLayout teachMaterialLayout;

    private RelativeLayout teachMaterialPadLayout;


    /**
     * Pages that already earned a star. Set.add returns false for a page already present, which
     * limits the award to one star per page until resetRecordState clears the set.
     */
    private HashSet<Integer> starredPages = new HashSet<Integer>();

    /**
     * 记录当前课程页
     */
    private int currentPage;
    /**
     * Number of scored attempts on the current page. It resets on a new page, and the third
     * attempt ends retries even on a failing score.
     */
    private int recordCount = 0; // 录音次数

    private int recordResultType = TYPE_SPEECH; // 录音结果状态, 0 表示获得星星
    /**
     * Best score per page. A page with no entry counts as 0, so the first non-negative score on a
     * page is always kept.
     */
    private HashMap<Integer, Double> pageScores = new HashMap<>(); // 每页最高分
    private long serverTime = 0;
    /**
     * serverTime is in milliseconds and serverTimeBase is the uptime when it was received. Both
     * are handed to the activity's setTime together.
     */
    private long serverTimeBase = 0; // 获取服务器时间时的 uptime, 用于计算服务器时间

    private BlurHelper blurHelper;

    /**
     * Width and height unit for a 16:9 material area in zoom mode. A value of 0 means not computed
     * yet, and adjustTeachMaterialLayout computes it once.
     */
    private int maxMultipleTeachMaterial;
    /**
     * Same 16:9 unit for the non-zoom layout, also computed once while it is 0.
     */
    private int minMultipleTeachMaterial;
    private int teachMaterialMarginTop;
    /**
     * Margin computed together with minMultipleTeachMaterial. It is used as the right margin when
     * zoomed and as the top margin when not zoomed.
     */
    private int teachMaterialMarginLeft;
    private TextView handingTimerText;


    /**
     * The root view is inflated only on the first call and reused afterwards. Views and data are
     * wired only on a fresh creation. When a saved state exists, the layout is returned without
     * being bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(com.telnevia.b2s.R.layout.frag_multi, null);

            if (savedInstanceState == null) {
                initViews();
                initData();
            }
        }
        return rootView;
    }

    private RelativeLayout memberLayout;

    /**
     * Binds every view field by id and then lets the activity set up its own views. It must run
     * before initData, which uses handButton and starAnimView.
     */
    private void initViews() {
        teaNameText = (TextView) findView(com.telnevia.b2s.R.id.mTeaTvName);
        remoteVideoLayout = (RelativeLayout) findView(com.telnevia.b2s.R.id.rl_remote_video);
        selfVideoContainer = (FrameLayout) findView(com.telnevia.b2s.R.id.mFlSelf);
        selfNameText = (TextView) findView(com.telnevia.b2s.R.id.mTvName);
        selfStarText = (TextView) findView(com.telnevia.b2s.R.id.mTvSelfStar);
        memberBuyText = (TextView) findView(com.telnevia.b2s.R.id.mTvMemBuy);

        recRootLayout = (RelativeLayout) findView(com.telnevia.b2s.R.id.mRlRecRoot);

        recAnimView = (RippleLayoutView) findView(com.telnevia.b2s.R.id.mRlRecAnim);
        recLayout = (RelativeLayout) findView(com.telnevia.b2s.R.id.mRlRec);

        recordProgress = (RoundProgressBar) findView(com.telnevia.b2s.R.id.mPbRec);

        recIcon = (ImageView) findView(com.telnevia.b2s.R.id.mIvRec);
        recordText = (StrokeTextView) findView(com.telnevia.b2s.R.id.mTvRecord);
        rightView = (RightView) findView(com.telnevia.b2s.R.id.mRightView);
        handsDotIcon = (ImageView) findView(com.telnevia.b2s.R.id.mIvHandsDot);
        handsIcon = (ImageView) findView(com.telnevia.b2s.R.id.mIvHands);
        teaStateLayout = (LinearLayout) findView(com.telnevia.b2s.R.id.mLlTeaState);
        teaStateIcon = (ImageView) findView(com.telnevia.b2s.R.id.mIvTeaState);
        teaBgImage = (ImageView) findView(com.telnevia.b2s.R.id.mIvTeaBg);
        teaStateText = (CustomTextView) findView(com.telnevia.b2s.R.id.mTvTeaState);
        audioTypeLayout = (RelativeLayout) findView(com.telnevia.b2s.R.id.mRlAudioType);
        teacherVideoLayout = (RelativeLayout) findView(com.telnevia.b2s.R.id.mRlTeacherVideo);
        videoGroupLayout = (RelativeLayout) findView(com.telnevia.b2s.R.id.mRlVideoGroup);
        enlargeCloseIcon = (ImageView) findView(com.telnevia.b2s.R.id.mIvEnlargeClose);
        starAnimView = (LottieAnimationView) rootView.findViewById(com.telnevia.b2s.R.id.mLottieView);

        lineView = findView(com.telnevia.b2s.R.id.mLine);
        teachMaterialLayout = (RelativeLayout) findView(com.telnevia.b2s.R.id.mRlTeachMaterial);
        teachMaterialPadLayout = (RelativeLayout) findView(com.telnevia.b2s.R.id.mRlTeachMaterialContainerPad);
        memberLayout = (RelativeLayout) findView(com.telnevia.b2s.R.id.mRlMember);

        handButton = (ImageView) findView(com.telnevia.b2s.R.id.mIvHand);
        selfMicLayout = (LinearLayout) findView(R.id.mLlSelfMic);
        teaMicMuteIcon = (ImageView) findView(R.id.mIvTeaMicMute);
        selfMicMuteIcon = (ImageView) findView(R.id.mIvSelfMicMute);
        handingTimerText = (TextView) findView(R.id.mTvHandingTimer);

        ((MultiAct) getActivity()).initView();
    }

    private RelativeLayout videoGroupLayout;

    /**
     * Order matters here. recordHelper needs the handler; classMsg must come from the activity
     * before requestCourseInfo reads its courseId; talkCore must exist before the click handlers
     * and messages use it.
     */
    private void initData() {
        initPage();
        handButton.setOnClickListener(this);

        // The delegate loads animation images from the copied files directory rather than from
        // assets. It is set before any composition is attached.
        starAnimView.setImageAssetDelegate(new LottieImageDelegate());
        starAnimView.setScaleType(ImageView.ScaleType.CENTER);
        starAnimView.setScale(0.5f);
        starAnimView.loop(false);

        // The notifier reports recording status to this fragment's handler as MSG_RECORD_STATUS.
        // handleMessage opens the record panel when arg1 is 1.
        recordHelper = new RecordStateNotifier(handler, MSG_RECORD_STATUS);

        activity = (MultiAct) getActivity();
        {
            classMsg = activity.mCm;
        }

        talkCore = TalkController.getInstance();
        // The same ClassInfo object that the controller updates. Mic state, teacher info and
        // student levels are read from it and written to it.
        classInfo = talkCore.classInfo;

        talkCore.init(rootView.getContext());
        requestCourseInfo();

        selfNameText.setText(PrefKeys.UserSession.getCurrentUser().nickName);

        // Network change events arrive in update(). onDestroy removes this observer.
        NotifyCenter.addObserver("network_changed", this);

        // The VIP prompt is shown only when the server supplied a non-empty jump URL. The same URL
        // is opened when mTvMemBuy is clicked.
        if (classMsg != null && classMsg.mInfo != null
                && classMsg.mInfo.stuInClass != null
                && !TextUtils.isEmpty(classMsg.mInfo.stuInClass.jumpUrl)) {
            memberBuyText.setText(classMsg.mInfo.stuInClass.copy);
            memberBuyText.setVisibility(View.VISIBLE);
        }

        // mRlSelfVideo 不一定显示
        ViewUtil.setVisibility(rootView, com.telnevia.b2s.R.id.mRlSelfVideo,
                classMsg.mInfo.showSelfVideo == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Set when removeSelfVideo detaches the local surface. A later video-ready message (270002)
     * puts it back through addSelfVideo.
     */
    private boolean selfVideoHidden; // 自己的视频是否已移除

    /**
     * 初始化老师及自己的视频窗口.
     */
    public void onVideoReady(int arg1) {
        // Surfaces are created only on the first call, because initRemoteVideo checks whether
        // remoteSurface already exists.
        initRemoteVideo(arg1);

    }

    private long lastRecordTime;

    /**
     * Inflates the error dialog content once and reuses it on later calls. It returns quietly
     * before the view exists.
     */
    public void showNetErrorDialog() {
        if (rootView == null) return;

        if (netErrorDialogView == null) {
            netErrorDialogView = View.inflate(rootView.getContext(), R.layout.dialog_down_error, null);
            ViewUtil.setText(netErrorDialogView, R.id.mTvTitle, "温馨提示");
            ViewUtil.setText(netErrorDialogView, R.id.mTvDesc, "连接失败,请检查你的网络");
        }

        log("showNetErrorDlg 弹框");
        // MSG_NET_ERROR_DIALOG serves as the dialog id. The final true and the style are passed
        // through to showDialog.
        showDialog(MSG_NET_ERROR_DIALOG, netErrorDialogView, true, R.style.NormalDialog);
    }

    private View netErrorDialogView;

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view id. Ids not listed are ignored.
        int vid = v.getId();
        switch (vid) {
            // Logs out through the activity. Any exception from logout is printed and swallowed,
            // so the click never crashes the screen.
            case com.telnevia.b2s.R.id.btn_down_error:
                reportEvent("onClick：", "btn_down_error");
                if (getActivity() == null) {
                    return;
                }
                try {
                    ((MultiAct) getActivity()).logout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Zoom toggle. activity.isZoom is read here, and the material resize is posted 200 ms
            // later. When zoomed, the VIP prompt is hidden and the ripple view loses its 130 dp
            // right margin, which is the same width as the video windows.
            case com.telnevia.b2s.R.id.mIvZoom:
                sendMessage(MSG_LAYOUT_ADJUST, 0, null, 200);
                if (activity != null) {
                    LayoutParams lp = (LayoutParams) recAnimView.getLayoutParams();
                    if (activity.isZoom) {
                        if (memberBuyText.getVisibility() == View.VISIBLE) {
                            memberBuyText.setVisibility(View.INVISIBLE);
                        }
                        lp.rightMargin = DensityUtil.dpToPx(0);
                    } else {
                        if (memberBuyText.getVisibility() == View.INVISIBLE) {
                            memberBuyText.setVisibility(View.VISIBLE);
                        }
                        lp.rightMargin = DensityUtil.dpToPx(130);
                    }
                    recAnimView.setLayoutParams(lp);
                }
                // Asks for a new layout pass so the material area is measured again before the
                // delayed adjustment reads its size.
                teachMaterialLayout.requestLayout();
                break;


            // Raise hand. No network or no class info means nothing happens. This branch changes
            // no views itself. The button and mic views change in onMicStateChanged when message
            // 1208 reports a new mic state.
            case com.telnevia.b2s.R.id.mIvHand:
                reportEvent("onClick", "mIvHand 举手");
                if (!NetUtil.checkNet(v.getContext())) {
                    ToastUtil.show(Integer.valueOf(R.string.net_exception));
                    return;
                }
                if (classMsg == null || classMsg.mInfo == null || talkCore == null)
                    return;


                talkCore.toggleMic();
                break;

            case com.telnevia.b2s.R.id.mTvMemBuy:
                log("点击我也要成为VIP");
                // The empty string is used when no jump URL exists, so the page is opened with an
                // empty url.
                String vipUrl = "";
                if (classMsg.mInfo.stuInClass != null && !TextUtils.isEmpty(classMsg.mInfo.stuInClass.jumpUrl)) {
                    vipUrl = classMsg.mInfo.stuInClass.jumpUrl;
                }
                // Opens SecondAct with request code 5100 and the extras flags and from.
                new IntentBuilder(getContext(), SecondAct.class, 5100)
                        .put("url", vipUrl)
                        .put("flags", 18)
                        .put("from", 42)
                        .start();

                break;

            // Record button. When idle, it re-applies the notifier config, and recording begins
            // when the notifier reports status 1. While recording, it stops through
            // setRecording(false, false), which cancels the recorder instead of stopping it.
            case com.telnevia.b2s.R.id.mRlRec:
                if (!recording) {
                    Logger2.onEvent("课中打分", "重读");

                    recordHelper.applyConfig(talkCore);

                } else {
                    setRecording(false, false);
                }
                break;

            // Tapping the video group or the close icon both toggle teacher enlargement. Only the
            // logged text differs.
            case com.telnevia.b2s.R.id.mRlVideoGroup:
            case com.telnevia.b2s.R.id.mIvEnlargeClose:
                reportEvent("onClick：",
                        vid == com.telnevia.b2s.R.id.mIvEnlargeClose ? "mIvEnlargeClose 关闭操作老师视频" : "mRlVideoGroup 操作老师视频");
                toggleEnlargeTeacher();
                break;
        }
    }

    private boolean teacherEnlarged; // 老师视频是否放大
    private LottieComposition lottieComposition;

    /**
     * Does nothing unless the course allows a larger teacher video. Shrinking is always allowed.
     * Enlarging also needs the teacher in class. Each toggle is recorded as a TeacherVideo event,
     * with isEnlarge 1 or 0, before the views change.
     */
    private void toggleEnlargeTeacher() {
        if (classMsg == null || classMsg.mInfo == null || !classMsg.mInfo.largerTeacherVideo) {
            return; // 未开启放大老师视频
        }

        if (teacherEnlarged || classMsg.mTeacherInClass) {
            teacherEnlarged = !teacherEnlarged;
            if (activity == null) {
                activity = (MultiAct) getActivity();
            }
            if (activity != null && activity.mH5Record != null) {
                JsonWrapper args = new JsonWrapper();
                args.put("isEnlarge", teacherEnlarged ? 1 : 0);
                activity.mH5Record.recordEvent(6, "TeacherVideo", args);
            }
            if (teacherEnlarged) {
                enlargeTeacherVideo();
            } else {
                shrinkTeacherVideo();
            }
        } else {
            // 未放大且老师不在教室，不处理
            log("关闭状态,老师也没进来,不能放大老师视频 >>> ");
        }

    }

    // 放大老师视频
    private void enlargeTeacherVideo() {
        // Size is cached before reparenting, so the small window's measured size is kept as the
        // original. Example with 260x194: 260*10/13*4 = 800 wide and 194*10/13*4 = 596 high,
        // because integer division truncates 1940/13 to 149. The window is then centered with
        // margins of half the screen minus half its size.
        View remoVideo = remoteVideoLayout;
        cacheVideoSize();

        if (remoVideo == null) return;

        // Opaque grey behind the enlarged video. shrinkTeacherVideo sets it back to transparent.
        remoVideo.setBackgroundColor(0xffeeeeee);

        // Moves the video container into the full-screen teacher overlay.
        ViewUtil.attachView(remoVideo, teacherVideoLayout, null);
        LayoutParams remoteVideoLP = (LayoutParams) remoVideo.getLayoutParams();
        remoteVideoLP.height = remoteVideoSize[1] * 10 / 13 * 4;
        remoteVideoLP.width = remoteVideoSize[0] * 10 / 13 * 4;
        remoteVideoLP.leftMargin = DensityUtil.screenWidth / 2 - remoteVideoLP.width / 2;
        remoteVideoLP.topMargin = DensityUtil.screenHeight / 2 - remoteVideoLP.height / 2;
        remoVideo.setLayoutParams(remoteVideoLP);

        // The close icon is pinned to the video's top edge and its right side by referring to the
        // video's view id.
        LayoutParams closeIconLP = (LayoutParams) enlargeCloseIcon.getLayoutParams();
        closeIconLP.addRule(RelativeLayout.ALIGN_TOP, remoVideo.getId());
        closeIconLP.addRule(RelativeLayout.RIGHT_OF, remoVideo.getId());
        enlargeCloseIcon.setLayoutParams(closeIconLP);
        enlargeCloseIcon.setVisibility(View.VISIBLE);

        teacherVideoLayout.setVisibility(View.VISIBLE);
    }

    // 缩小老师视频
    private void shrinkTeacherVideo() {
        // Hides the overlay first, then moves the video back into the group with zero margins and
        // the size cached before enlargement.
        enlargeCloseIcon.setVisibility(View.GONE);
        teacherVideoLayout.setVisibility(View.GONE);

        View remoVideo = remoteVideoLayout;
        if (remoVideo == null) return;

        cacheVideoSize();

        remoVideo.setBackgroundColor(rootView.getResources().getColor(android.R.color.transparent));
        ViewUtil.attachView(remoVideo, videoGroupLayout, null);

        LayoutParams remoteVideoLP = (LayoutParams) remoVideo.getLayoutParams();
        remoteVideoLP.leftMargin = 0;
        remoteVideoLP.topMargin = 0;
        remoteVideoLP.width = remoteVideoSize[0];
        remoteVideoLP.height = remoteVideoSize[1];
    }

    private SurfaceView remoteSurface; // 老师的视频窗口

    private SurfaceView selfSurface; // 自己的视频窗口

    /**
     * Measured size of the teacher window before any enlargement. It is captured only while width
     * is 0, so an unmeasured layout, which reports 0, is retried on the next call.
     */
    private int[] remoteVideoSize = new int[2]; // 老师视频窗口原始尺寸

    private int[] lastVideoSize = new int[2];

    /**
     * Records the teacher window size once, on the first call that finds a measured width.
     */
    private void cacheVideoSize() {
        if (remoteVideoSize[0] == 0) {
            remoteVideoSize[0] = remoteVideoLayout.getMeasuredWidth();
            remoteVideoSize[1] = remoteVideoLayout.getMeasuredHeight();
        }
    }

    // 初始化老师及自己的视频窗口.
    private void initRemoteVideo(int arg1) {
        // remoteSurface doubles as the guard, so the teacher and self surfaces are created once.
        // removeSelfVideo clears only selfSurface.
        if (remoteSurface == null) {
            setPendingRefresh(false);
            initTeacherVideo();
            initSelfVideo();
        }
    }

    /**
     * Takes the remote surface from the controller, rounds it with 6 dp corners for a 130x97 dp
     * box, and adds it to the teacher container.
     */
    private void initTeacherVideo() {
        remoteSurface = talkCore.getRemoteSurface();

        int width = DensityUtil.dpToPx(130);
        int height = DensityUtil.dpToPx(97);
        int radius = DensityUtil.dpToPx(6);
        ViewUtil.setRoundCorner(remoteSurface, radius, width, height);

        remoteVideoLayout.addView(remoteSurface);
    }

    /**
     * Same rounding as the teacher surface. addSelfVideo calls it again to recreate the local
     * surface after removeSelfVideo.
     */
    private void initSelfVideo() {
        selfSurface = talkCore.getLocalSurface();

        int width = DensityUtil.dpToPx(130);
        int height = DensityUtil.dpToPx(97);
        int radius = DensityUtil.dpToPx(6);
        ViewUtil.setRoundCorner(selfSurface, radius, width, height);

        selfVideoContainer.addView(selfSurface);
    }

    private void setRemoteVideoStatus(String arg2) {
        // Shows the teacher's stream, identified by its uid as a string, on the existing remote
        // surface.
        talkCore.showVideo(true, arg2, remoteSurface);
    }

    public void requestCourseInfo() {
        // Loading is shown before the guard. hideLoading is called in onHttpOK case 1 and in
        // onHttpError.
        showLoading(true);
        if (classMsg == null || classMsg.mInfo == null || TextUtils.isEmpty(classMsg.mInfo.courseId)) {
            return;
        }

        // Request code 1 is the value onHttpError checks in its case 1. onHttpOK's case 1 parses
        // the member list response.
        HttpRequest request = new HttpRequest().setUrl(ApiUrls.LIST_MEMBERSHIP_URL)
                .setRequestCode(1).setCallback(this);

        request.addParam("courseId", classMsg.mInfo.courseId)
                .addParam("courseType", classMsg.mInfo.courseType)
                .addParam("appointId", classMsg.mInfo.appointId);
        request.send(this);
    }

    /**
     * Posted a third of the expected recording time after start, to change the label to "点击完成".
     */
    public static final int MSG_RECORD_OPEN = 15203;

    /**
     * What RecordStateNotifier sends. handleMessage clears the hand prompt and, on arg1 1, shows
     * the panel and toggles recording.
     */
    public static final int MSG_RECORD_STATUS = 15204;

    /**
     * Hides the record panel in two steps through onMessage.
     */
    public static final int MSG_RECORD_FINISH = 15205;

    public static final int MSG_RECORD_STOP = 15206;

    /**
     * Dialog id for the network error dialog.
     */
    public static final int MSG_NET_ERROR_DIALOG = 15207;

    /**
     * Class states. The same values 0 to 4 appear as literals in updateClassStatus. STATE_CAMERA
     * is compared in message 10003.
     */
    public static final int STATE_IDLE = 0;

    public static final int STATE_TEACHER_ABSENT = 1;

    public static final int STATE_CAMERA = 2;

    public static final int STATE_MATERIAL = 3;

    public static final int STATE_FINISHED = 4;

    /**
     * Starts recording when idle. Otherwise it stops with cancel instead of stop.
     */
    private void toggleRecord() {
        if (false == recording) {
            setRecording(!recording, false);
        } else {
            setRecording(false, false);
        }
    }

    /**
     * arg4 asks to record and arg5 marks a finished attempt. The progress bar is reset and shown
     * or hidden even when the state does not change. Only a real change goes on to start or stop.
     * A stop after a result uses SpeechRecorder.stop, and a user cancel uses
     * SpeechRecorder.cancel.
     */
    protected void setRecording(boolean arg4, boolean arg5) {
        showRecordProgress(arg4);
        if (arg4 == recording) {
            return;
        }

        if (arg4) {
            recAnimView.startRipples();
            recordText.setText("跟老师读");
            log("开始录音  " + recording);

            recording = true;
            startSentenceRecord();
        } else {
            recAnimView.stopRipples();
            // After at least one scored attempt the label invites one more reading. Before any, it
            // offers a re-read.
            recordText.setText(recordCount > 0 ? "点击再读1次吧" : "点击重读");
            log("结束录音  " + recording);

            if (arg5) {
                SpeechRecorder.stop();
            } else {
                SpeechRecorder.cancel();
            }
            recording = false;
        }
    }

    /**
     * Resets progress to 0, then shows the bar only when recording starts.
     */
    protected void showRecordProgress(boolean arg3) {
        if (recordProgress != null) recordProgress.setProgress(0);

        if (arg3) {
            if (recordProgress != null) recordProgress.setVisibility(View.VISIBLE);
        } else {
            if (recordProgress != null) recordProgress.setVisibility(View.GONE);
        }
    }


    private void startSentenceRecord() {
        if (!TextUtils.isEmpty(sentence)) {
            TextParser parser = new TextParser();
            parser.parse(sentence);
            String[] sourceText = parser.getWords();
            String[] slots = parser.getAltLabels();
            // 根据跟读文本估算录音时长
            float totalTime = 0.0f;
            for (int i = 0; i < sourceText.length; i++) {
                int textLength = slots[i] == null ? sourceText[i].length() : slots[i].length();
                if (textLength > 3) {
                    // 长度>3 的单词 按每个字母约 1/6 秒
                    totalTime += textLength * 0.16667f;
                } else {
                    // 短单词 固定 0.5 秒
                    totalTime += 0.5f;
                }
            }
            totalTime += 3.0f;
            float progressMax = 1000 * totalTime;
            sendMessage(MSG_RECORD_OPEN, 0, null, (int) (progressMax / 3.0f));
            recordProgress.setMax((int) progressMax);
            // Names are unique per course, textbook and page, so each page keeps its own best
            // recording and temporary attempt.
            String filename = "class_record_" + classMsg.mInfo.courseId + "_" + classMsg.mInfo.textbookId + "_"
                    + currentPage + ".aac";
            recordFile = new File(StoragePaths.getAcAudioPath(), filename);

            String tempFilename = "class_record_" + classMsg.mInfo.courseId + "_" + classMsg.mInfo.textbookId + "_"
                    + currentPage + "_temp.aac";
            tempRecordFile = new File(StoragePaths.getAcAudioPath(), tempFilename);

            // The duration is passed as whole seconds, truncated from the estimate. Results come
            // back through recordCallback on the temporary file.
            SpeechRecorder.start(sourceText, slots, recordCallback, tempRecordFile.getAbsolutePath(), (int) totalTime,
                    100);
        } else {
            log("record sentence >> " + sentence);
            return;
        }
    }


    /**
     * 上传分数
     */
    private void uploadScore(float ms, double score) {
        // Builds a fastjson record of the course, page, sentence, score and duration in seconds
        // (ms / 1000 as a float). It is queued through SyncManager with the kept recording and a
        // track key of courseId#page.
        JSONObject obj = new JSONObject();
        obj.put("courseId", classMsg.mInfo.courseId);
        obj.put("textbookId", classMsg.mInfo.textbookId);
        obj.put("audioTime", ms / 1000);
        obj.put("page", currentPage);
        obj.put("sentence", sentence);
        obj.put("score", score);

        String track = classMsg.mInfo.courseId + "#" + currentPage;
        SyncManager.saveOrUpdateRecord(null, 18, -2, 0, 0, obj.toString(), recordFile.getAbsolutePath(), track);
    }

    /**
     * 录音完成后的界面展示
     */
    private void showRecordResult() {
        // Only a completed attempt (recordState 1) is shown. A check mark animation plays, and
        // when it ends TYPE_SPEECH returns to the read-again prompt. Any other type posts the
        // panel close and refreshes the star display. Both paths then stop recording with stop.
        if (recordState == 1) {
            recordProgress.setVisibility(View.GONE);
            recordText.setText("完成");
            recIcon.setVisibility(View.GONE);
            rightView.setVisibility(View.VISIBLE);
            rightView.startAnimation(new RightView.AnimationEndListener() {
                @Override
                public void onAnimationFinished() {
                    if (recordResultType == TYPE_SPEECH) {
                        startRecordAnimation();
                    } else {
                        sendMessage(MSG_RECORD_FINISH, 0, null, 100);
                        refreshStarCount();
                    }
                    setRecording(false, true);
                }
            });
        }
    }

    /**
     * 开始录音动画
     */
    private void startRecordAnimation() {
        // Prompt animation: the dot blinks between alpha 1 and 0.2 every 200 ms, and the hand
        // slides 15 dp back and forth, both repeating. handleMessage clears both on the next
        // record status.
        recIcon.setVisibility(View.VISIBLE);
        rightView.setVisibility(View.GONE);
        handsIcon.setVisibility(View.VISIBLE);
        handsDotIcon.setVisibility(View.VISIBLE);
        AlphaAnimation alpha = AnimUtil.alpha(null, 1, 0.2f);
        alpha.setDuration(200);
        alpha.setRepeatCount(Integer.MAX_VALUE);
        alpha.setRepeatMode(Animation.REVERSE);
        handsDotIcon.startAnimation(alpha);
        TranslateAnimation translate = AnimUtil.translate(null, 0, DensityUtil.dpToPx(15), 0, 0, 200, false,
                Integer.MAX_VALUE);
        translate.setRepeatMode(Animation.REVERSE);
        handsIcon.startAnimation(translate);
    }

    // 语音识别回调
    protected SpeechRecorder.RecordCallback recordCallback = new SpeechRecorder.RecordCallback() {

        @Override
        public void onSpeech(boolean started) {
            if (started)
                log("onSpeech >>> ");
        }

        @Override
        public void onProgress(int ms) {
            // ms is elapsed recording time. It matches the bar max, which startSentenceRecord set
            // in milliseconds.
            super.onProgress(ms);
            log("ms >>> " + ms);
            if (recordProgress != null) {
                if (recordProgress.getVisibility() != View.VISIBLE)
                    recordProgress.setVisibility(View.VISIBLE);
                recordProgress.setProgress(ms);
            }

        }

        @Override
        public void onVolume(double volume) {

        }

        @Override
        public void onResult(int ms, double total, String[] result, int[] score) {

            log("总分数 >>> total=" + total + ", ms=" + ms);

            recordCount++;
            recordState = 1;
            if (ms >= -1) {
                Logger2.onEvent("课中打分", "录音完成");
                Logger2.onEvent("录音分数", total + "");
                double lastScore = pageScores.get(currentPage) == null ? 0 : pageScores.get(currentPage);
                // An equal score also replaces the kept file. The best score is saved, and the
                // upload sent, only when the temporary file exists.
                if (total >= lastScore) {
                    // 本次分数为最高分
                    if (tempRecordFile.exists()) {
                        if (recordFile.exists()) {
                            StoragePaths.deleteDir(recordFile);
                        }
                        tempRecordFile.renameTo(recordFile);
                        uploadScore(ms, total);
                        pageScores.put(currentPage, total);
                    }
                } else {
                    // 非最高分，删除录音文件
                    StoragePaths.deleteDir(tempRecordFile);
                }
                // Retry while the score is below the pass mark and fewer than 3 attempts were
                // made. Example with pass 50: scores 30 then 40 retry, and a third score of 20
                // still reaches the star branch because recordCount is 3.
                if (!(total >= passScore) && recordCount < 3) {
                    // 未及格且不足3次 继续跟读
                    recordResultType = TYPE_SPEECH;
                    showRecordResult();
                } else {
                    Logger2.onEvent("课中打分", "获得星星");
                    if (recordProgress != null) {
                        recordProgress.setProgress(recordProgress.getMax());
                    }
                    // 每页只记一次星星
                    if (sentence != null && starredPages.add(currentPage)) {
                        // The star is saved locally as fields joined by "=", ending in a count of
                        // 1. The own level is also raised in memory, so refreshStarCount shows it
                        // at once.
                        SyncManager.recordClassStar(classInfo.mUserId + "=" + classMsg.mInfo.courseId + "=" + classMsg.mInfo.courseType + "=" + classMsg.mInfo.textbookId + "=" + classMsg.mInfo.roomId + "=" + 1);
                        Room.RoomStudent self = classInfo.mId2StuNew.get(classInfo.mUserId);
                        if (self != null) self.level = self.level + 1;
                        recordResultType = 0;
                        showRecordResult();
                    } else {
                        sendMessage(MSG_RECORD_FINISH, 0, null, 100);
                        setRecording(false, true);
                    }
                }
            } else {
                log("录音失败 >>>");
                setRecording(false, true);
            }
            if (recordHelper != null) recordHelper.unregister();
        }
    };


    @Override
    public boolean handleMessage(Message msg) {
        int messageId = msg.what;
        switch (messageId) {
            // The hand prompt is stopped on every status. Only arg1 1 opens the panel and toggles,
            // so a second 1 while recording ends the attempt with cancel.
            case MSG_RECORD_STATUS:
                log("IA_Record_Status" + msg.arg1);
                handsIcon.clearAnimation();
                handsDotIcon.clearAnimation();
                handsIcon.setVisibility(View.GONE);
                handsDotIcon.setVisibility(View.GONE);
                if (msg.arg1 == 1) {
                    recRootLayout.setVisibility(View.VISIBLE);
                    toggleRecord();
                }
                break;


            case 270002:
                // Creates the video surfaces on first delivery and, if the self video was removed,
                // adds it back.
                onVideoReady(msg.arg2);
                if (selfVideoHidden) {
                    addSelfVideo();
                }
                break;

            case 270009: // 网络卡顿
                showToast("您的网络状态较差,可能出现卡顿");
                break;

            case 10003: { // 老师视频状态
                // arg2 1 means the video opens. An open while the teacher is out of class exits
                // the case before the visibility update.
                boolean open = (msg.arg2 == 1);
                if (open) {
                    if (!classMsg.mTeacherInClass) {
                        break;
                    }
                    // The teacher stream is started for any state except STATE_CAMERA, and only
                    // when the controller holds a valid teacher.
                    if ((msg.arg1 != STATE_CAMERA) && talkCore.classInfo.teaIsValid()) {
                        setRemoteVideoStatus(String.valueOf(talkCore.classInfo.mTea.uid));
                    }
                }

                if (remoteVideoLayout != null) {
                    remoteVideoLayout.setVisibility(classMsg.mTeacherInClass ? View.VISIBLE : View.INVISIBLE);
                }
            }
            break;

            // 录音题型，重置录音界面
            case 3003: {
                // arg1 0 closes the read-aloud question and resets everything. arg1 1 arms the
                // notifier and loads a new page and sentence. A repeat for the same page with a
                // sentence already set returns false, so counts and scores are kept.
                if (msg.arg1 == 0) {
                    recRootLayout.setVisibility(View.GONE);
                    resetRecordState();
                } else if (msg.arg1 == 1) {
                    Logger2.onEvent("课中打分", "开启");
                    recordHelper.applyConfig(talkCore);
                    if (msg.arg2 == currentPage && sentence != null) {
                        // 重复同一页 不处理
                        log("发送录音题型  重复action >>>");
                        return false;
                    }
                    currentPage = msg.arg2;
                    recordCount = 0;
                    recordState = 0;
                    sentence = (String) msg.obj;
                }
            }
            break;

            case 1300: {// 成员列表更新
                // arg1 0 carries the whole member list. It is read under a lock on the list. The
                // member flagged isHidden supplies the teacher name.
                if (msg.arg1 == 0) { // 更新所有

                    ArrayList<Room.RoomMember> mMembers = (ArrayList<Room.RoomMember>) msg.obj;
                    synchronized (mMembers) {
                        // 查找老师
                        for (Room.RoomMember member : mMembers) {
                            if (member.isHidden) {
                                teaNameText.setText(member.nick);
                            }
                        }
                        // 更新自己星级
                        int star = 0;
                        // Copies the displayed star count back into the own student level. A
                        // non-numeric or empty text is caught and leaves the level unchanged.
                        String str = selfStarText.getText().toString();
                        try {
                            star = Integer.parseInt(str);
                            if (star > 0) {
                                Room.RoomStudent mem = classInfo.mId2StuNew.get(classInfo.mUserId);
                                if (mem != null) {
                                    mem.level = star;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // 刷新界面
                        if (handButton.isSelected() || !handButton.isEnabled()) {
                            handButton.setImageResource(R.drawable.selector_course_handing2);
                            handButton.setSelected(false);
                            handButton.setEnabled(true);
                        }

                    }
                } else if (msg.arg1 == 1) { // 更新单个

                    Room.RoomMember mem = (Room.RoomMember) msg.obj;
                    if (mem.isHidden) { // 老师
                        teaNameText.setText(mem.nick);
                    }
                } else if (msg.arg1 != 2) {
                    int arg1 = msg.arg1;
                }

                if (pendingRefresh) {
                    setPendingRefresh(pendingRefresh);
                }
            }
            break;

            // Received and consumed with no action.
            case 1303:
            case 15110: {
                break;
            }

            case 1208: { // 麦克风状态变化
                // Acts only when the new mic state differs from the stored one. onMicStateChanged
                // stores the new value at its end.
                if (talkCore.classInfo.mMicState != talkCore.classInfo.mMicNew) {
                    onMicStateChanged(talkCore.classInfo.mMicNew);
                }
                break;
            }

            case 1210:
            case 1211: { // 上下麦
                ((MultiAct) getActivity()).updateSayState();
                break;
            }

            case 1302: { // 通知更新星级
                // Searches from index 1 for the own user id. When found and the marker at index 0
                // is -1, a star with count arg2 is saved locally before the display refresh.
                // Example: [-1, 7, 42] with own id 42 saves and refreshes. [5, 42] only refreshes.
                userIds = (long[]) msg.obj;
                if (userIds != null && userIds.length > 1) {
                    for (int i = 1; i < userIds.length; i++) {

                        if (userIds[i] == classInfo.mUserId) { // 找到自己
                            if (userIds[0] == -1) {
                                SyncManager.recordClassStar(classInfo.mUserId + "=" + classMsg.mInfo.courseId + "=" + classMsg.mInfo.courseType + "=" + classMsg.mInfo.textbookId + "=" + classMsg.mInfo.roomId + "=" + msg.arg2);
                            }
                            refreshStarCount(); // 保存完星级后更新星级
                            // false is returned once the own id is found. Other ids in the array
                            // are not examined.
                            return false;
                        }
                    }
                }
                break;
            }

            case 15109: {
                onEnterRoom();
                break;
            }

            default:
                super.handleMessage(msg);
                break;
        }
        // true for every case that finishes inside the switch. The repeated-page and own-star
        // cases return false earlier.
        return true;
    }


    @Override
    public void onMessage(int messageId, int arg2, Object arg3) {
        switch (messageId) {
            // Delayed message posted by startSentenceRecord.
            case MSG_RECORD_OPEN: // 点击完成
                recordText.setText("点击完成");
                break;

            case MSG_RECORD_FINISH: {
                // The first delivery (0) posts itself again with 1 after 100 ms, and the second
                // hides the record panel. The panel therefore closes about 200 ms after the first
                // post.
                if (arg2 == 0) {
                    sendMessage(MSG_RECORD_FINISH, 1, null, 100);
                } else {
                    recRootLayout.setVisibility(View.GONE);
                }
                break;
            }

            case 10201:
            case MSG_RECORD_RESULT:
                break;

            // Forwards the string payload to the activity's sendMsg. 15108 does the same.
            case 1000: {
                ((MultiAct) getActivity()).sendMsg((String) arg3);
                break;
            }
            case 15108: {
                ((MultiAct) getActivity()).sendMsg((String) arg3);
                break;
            }

            case MSG_LOTTIE_READY:
                // A freshly parsed composition is attached once and the field is cleared. If
                // parsing failed, the view plays whatever composition it already holds, together
                // with the star sound.
                if (lottieComposition != null) {
                    starAnimView.cancelAnimation();
                    starAnimView.setComposition(lottieComposition);
                    lottieComposition = null;
                }
                MediaPlayerManager.playResource(DensityUtil.context, R.raw.star_recevie, this);
                starAnimView.playAnimation();
                break;

            case MSG_LAYOUT_ADJUST:
                // The finally block shows the pad and member layouts even when the adjustment
                // throws.
                try {
                    adjustTeachMaterialLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (teachMaterialPadLayout != null) {
                        teachMaterialPadLayout.setVisibility(View.VISIBLE);
                        memberLayout.setVisibility(View.VISIBLE);
                    }
                }
                break;

            default:
                super.onMessage(messageId, arg2, arg3);
        }
    }


    /**
     * Sizes the material area as 16:9 using cached units. Zoom uses the larger screen-based unit.
     * Non-zoom uses the space left of the divider line and the pad height. All units and margins
     * are computed once while they are 0, then reused.
     */
    private void adjustTeachMaterialLayout() {
        if (teachMaterialLayout == null || teachMaterialPadLayout == null || lineView == null)
            return;

        LayoutParams lp = (LayoutParams) teachMaterialLayout.getLayoutParams();

        int newWidth = 0;
        int newHeight = 0;
        int rightMargin = 0;
        int topMargin = 0;

        if (maxMultipleTeachMaterial == 0) {
            int maxW = DensityUtil.screenWidth;
            int maxH = DensityUtil.screenHeight;
            int tempW = rootView.getMeasuredWidth();
            int tempH = rootView.getMeasuredHeight();

            log("maxW=" + maxW + ", maxH=" + maxH + ", tempW=" + tempW + ", tempH=" + tempH);

            // Takes the larger of the screen size and the measured root size, so an unmeasured
            // root (0) falls back to the screen.
            maxW = maxW > tempW ? maxW : tempW;
            maxH = maxH > tempH ? maxH : tempH;

            // The unit is the smaller of width/16 and height/9, so 16:9 fits both ways. Example at
            // 1920x1200: 120 and 133 give 120, a 1920x1080 area and a top margin of 120.
            int maxwd = maxW / 16;
            int maxhd = maxH / 9;
            if (maxwd < maxhd) {
                maxMultipleTeachMaterial = maxwd;
            } else {
                maxMultipleTeachMaterial = maxhd;
            }
            teachMaterialMarginTop = maxH - maxMultipleTeachMaterial * 9;
            // A leftover larger than a quarter of the height is capped at height/12.
            if (teachMaterialMarginTop > (maxH / 4)) {
                teachMaterialMarginTop = maxH / 12;
            }
            log("maxW=" + maxW + ", maxH=" + maxH + ", mTeachMaterialMargTop=" + teachMaterialMarginTop + ", maxwd=" +
                    maxwd +
                    "， maxhd=" + maxhd);

            // The top margin is applied only when first computed, and the animation does not touch
            // it.
            lp.topMargin = teachMaterialMarginTop;
        }

        if (minMultipleTeachMaterial == 0) {
            int screenW = DensityUtil.screenWidth;
            int tempW = rootView.getMeasuredWidth();
            screenW = screenW > tempW ? screenW : tempW;
            // The width excludes the divider line's right margin, and the height is the pad's
            // measured height.
            int min_width = screenW - ((LayoutParams) lineView.getLayoutParams()).rightMargin;
            int min_height = teachMaterialPadLayout.getMeasuredHeight();

            int wd = min_width / 16;
            int hd = min_height / 9;

            log("w=" + min_width + ", h=" + min_height + ", wd=" + wd + ", hd=" + hd);
            if (wd < hd) {
                minMultipleTeachMaterial = wd;
            } else {
                minMultipleTeachMaterial = hd;
            }
            // Centers the area in the width left after the 130 dp video column. Example: screen
            // 1920, unit 77, 130 dp = 260 px gives (1920 - 1232 - 260) / 2 = 214.
            teachMaterialMarginLeft = (screenW - minMultipleTeachMaterial * 16 - DensityUtil.dpToPx(130)) / 2;
        }

        if (activity != null) {
            if (activity.isZoom) {
                // Zoomed: full-size area, with the member panel's top margin animated from
                // teachMaterialMarginTop to 0.
                newHeight = maxMultipleTeachMaterial * 9;
                newWidth = maxMultipleTeachMaterial * 16;
                rightMargin = teachMaterialMarginLeft;
                topMargin = 0;
                animateMemberMargin(teachMaterialMarginTop, 0f);
            } else {
                // 最小缩放比例，成员区平铺， 位置在中间
                newHeight = minMultipleTeachMaterial * 9;
                // Non-zoom: smaller area, member panel moved down by teachMaterialMarginTop and
                // set to the area's height.
                newWidth = minMultipleTeachMaterial * 16;

                rightMargin = 0;
                topMargin = teachMaterialMarginLeft;
                animateMemberMargin(0f, teachMaterialMarginTop);
                ((LayoutParams) memberLayout.getLayoutParams()).height = newHeight;
            }
        }

        log("mMaxMultipleTeachMaterial=" + maxMultipleTeachMaterial + ", mMinMultipleTeachMaterial=" + minMultipleTeachMaterial + ", mTeachMaterialMarginLeft=" +
                teachMaterialMarginLeft);


        // Animates from the current layout params, which are mutated in place, to the new size.
        animateMaterialLayout(lp.width, newWidth, lp.height, newHeight, rightMargin, topMargin, lp);
    }


    // 宽、高及左边距从旧值过渡到新值
    private void animateMaterialLayout(float oldW, float newW, float oldH,
                                       float newH, float rightMargin, float topMargin, final LayoutParams params) {
        // Runs three 150 ms animators on the same params. The third goes from the rightMargin
        // argument to the topMargin argument and writes leftMargin. When zoomed, the left margin
        // therefore moves from teachMaterialMarginLeft to 0, and otherwise from 0 to
        // teachMaterialMarginLeft.
        log("oldW=" +
                oldW + ", newW=" + newW + ", oldH=" + oldH + ", newH=" + newH);

        ValueAnimator animatorW = ValueAnimator.ofFloat(oldW, newW);
        ValueAnimator animatorH = ValueAnimator.ofFloat(oldH, newH);
        ValueAnimator animatorMargin = ValueAnimator.ofFloat(rightMargin, topMargin);

        animatorW.setDuration(150);
        animatorH.setDuration(150);
        animatorMargin.setDuration(150);

        animatorW.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float x = (Float) animation.getAnimatedValue();
                params.width = (int) x;
                teachMaterialLayout.setLayoutParams(params);
            }
        });

        animatorH.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float x = (Float) animation.getAnimatedValue();
                params.height = (int) x;
                teachMaterialLayout.setLayoutParams(params);
            }
        });

        animatorMargin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float x = (Float) animation.getAnimatedValue();
                params.leftMargin = (int) x;
                teachMaterialLayout.setLayoutParams(params);
            }
        });

        animatorW.start();
        animatorH.start();
        animatorMargin.start();
    }

    public void animateMemberMargin(float old, float newN) {
        // Animates the member panel's top margin over 150 ms, in step with the material animation.
        final LayoutParams params = (LayoutParams) memberLayout.getLayoutParams();

        ValueAnimator animatorTopMargin = ValueAnimator.ofFloat(old, newN);
        animatorTopMargin.setDuration(150);
        animatorTopMargin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float x = (Float) animation.getAnimatedValue();
                params.topMargin = (int) x;
                memberLayout.setLayoutParams(params);
            }
        });

        animatorTopMargin.start();
    }


    /**
     * Clears all per-question state, including starredPages, so stars can be earned again on later
     * questions. It also unregisters the notifier and cancels any recording.
     */
    private void resetRecordState() {
        recordCount = 0;
        recordState = 0;
        sentence = null;
        recIcon.setVisibility(View.VISIBLE);
        rightView.setVisibility(View.GONE);
        starredPages.clear();
        if (recordHelper != null) recordHelper.unregister();
        setRecording(false, false);
    }

    private void setPendingRefresh(boolean flag) {
        pendingRefresh = flag;
    }


    @Override
    public void onDestroy() {
        // Stops the recorder and unregisters the notifier and network observer that were set up in
        // initData.
        super.onDestroy();
        SpeechRecorder.stop();
        if (recordHelper != null) recordHelper.unregister();
        NotifyCenter.removeObserver("network_changed", this);
    }


    /**
     * Starts the background star animation load and shows the own level from ClassInfo. The text
     * is unchanged when the own student is missing.
     */
    private void refreshStarCount() {
        loadLottieAssets();
        Room.RoomStudent mem = classInfo.mId2StuNew.get(classInfo.mUserId);
        if (mem != null) {
            selfStarText.setText("" + mem.level);
        }
    }


    @Override
    public void update(Observable observable, Object data) {
        // Expects an int array with at least two entries. Status 0 in the second entry shows a
        // disconnect toast, and other values are ignored.
        if (data != null && data instanceof int[]) {
            int[] codes = (int[]) data;
            if (codes.length < 2) return;
            int id = codes[0];
            switch (codes[1]) {
                case 0:
                    // 网络断开
                    showToast("网络断开了，请检查网络");
                    break;
            }
        }
    }

    @Override
    public void onHttpError(int arg1, int arg2, String arg3, Throwable arg4) {
        // Loading is always hidden. Codes 1 and 2 show the server message or a default text, then
        // the error dialog.
        hideLoading();
        switch (arg1) {
            case 1: {
                showToast(TextUtils.isEmpty(arg3) ? "网络连接失败" : arg3);
                showNetErrorDialog();
            }
            break;
            case 2: {
                showToast(TextUtils.isEmpty(arg3) ? "获取老师信息失败" : arg3);
                showNetErrorDialog();
            }
            break;
        }
    }

    @Override
    public boolean onHttpOK(String arg1, BaseResponse arg2) {
        switch (arg2.code) {
            case 1: { // 成员列表
                hideLoading();
                // The server time, taken in seconds with -1 as the fallback, is converted to
                // milliseconds and paired with the current uptime, so the activity can derive
                // server time from elapsed uptime.
                serverTime = arg2.getLong(-1, "data", "serverTime");
                serverTime *= 1000;
                serverTimeBase = SystemClock.uptimeMillis();
                ((MultiAct) getActivity()).setTime(serverTime, serverTimeBase);
                ClassMemberBean bean = arg2.getBean(ClassMemberBean.class, "data");
                if (bean != null && bean.list != null) {
                    // Only a list-bearing response sets the pass score and dictionary URL. The own
                    // entry sets the star text, the cached level and the avatar.
                    passScore = bean.point;
                    dicUrl = bean.dic;
                    for (ClassMemberBean.Student stu : bean.list) {
                        if (stu.userId == classInfo.mUserId) {
                            selfStarText.setText(stu.star + "");
                            if (classInfo.mId2StuNew.get(stu.userId) != null) {
                                classInfo.mId2StuNew.get(stu.userId).level = stu.star;
                            }
                            ((MultiAct) getActivity()).setSelfPhoto(stu.avatar);
                        }
                    }
                }
                // The room is entered even when the bean or its list is missing.
                onEnterRoom();
                break;
            }
            case 2: {
                // Stores the teacher id in both ClassInfo and the class message. false is returned
                // for every code.
                classInfo.mTea.uid = arg2.getLong(0, "data", "teacherId");
                classMsg.mInfo.teacherId = classInfo.mTea.uid;
                break;
            }
        }
        return false;
    }

    /**
     * Lets the activity load room data, schedules the material resize 500 ms later so views can be
     * measured first, and rounds the H5 view's corners by 6 dp.
     */
    private void onEnterRoom() {
        ((MultiAct) getActivity()).initEnterData();
        sendMessage(MSG_LAYOUT_ADJUST, 0, null, 500);
        ViewUtil.setRoundCorner(talkCore.getH5Controller().getView(), DensityUtil.dpToPx(6));
    }


    /**
     * Download callback for the dictionary file. On success it loads the file from the same path
     * that downloadDicFile chose as the target.
     */
    public class DicDownloadTask extends DownloadCallbacks.CommitFileCallback implements ViewHelper {

        @Override
        public boolean onPostDownload(DownloadTask task, boolean fileExists) {
            super.onPostDownload(task, fileExists);

            // A missing file is reported as failure (false), and no dictionary is loaded.
            if (!fileExists) {
                log("Dic下载失败 >>>");
                return false;
            } else {
                log("Dic下载成功 >>>");
            }

            if (classMsg != null && classMsg.mInfo != null) {
                File dirFile = StoragePaths.getHundredClassFile(classMsg.mInfo.courseId);
                File dicFile = new File(dirFile, classMsg.mInfo.courseId + DicFileHelper.getSuffix(3));

                SpeechRecorder.getInstance().loadDictionary(dicFile.getAbsolutePath());
            } else {
                log("mCm == null || mCm.mInfo == null >>>");
                return false;
            }
            return true;
        }
    }

    /**
     * Downloads the course dictionary into the course folder, keyed by courseId. Nothing happens
     * without a URL or class info.
     */
    private void downloadDicFile() {
        if (TextUtils.isEmpty(dicUrl)) {
            return;
        }
        if (classMsg == null || classMsg.mInfo == null) {
            return;
        }
        final File dirFile = StoragePaths.getHundredClassFile(classMsg.mInfo.courseId);
        File dicFile = new File(dirFile, classMsg.mInfo.courseId + DicFileHelper.getSuffix(3));

        DownloadManager.startDownload(
                classMsg.mInfo.courseId, dicUrl, dicFile, new DicDownloadTask());
    }


    /**
     * Delegates with updateLocalState false.
     */
    public void setState(int curStatus) {
        updateClassStatus(curStatus, false);
    }

    /**
     * 更新课堂状态显示
     */
    public void updateClassStatus(int curStatus, boolean updateLocalState) {
        // Shows the teacher state panel with text and icon for not started, teacher absent and
        // finished. State 1 hides both panels, and state 3 shows the audio panel with the teacher
        // picture. Unknown values change nothing.
        switch (curStatus) {
            case 0: // 还没开课
                teaStateLayout.setVisibility(View.VISIBLE);
                teaStateText.setText("未到上课时间");
                teaStateIcon.setImageResource(com.telnevia.b2s.R.drawable.ic_multi_clock);
                audioTypeLayout.setVisibility(View.INVISIBLE);
                break;
            case 1: // 上课中
                teaStateLayout.setVisibility(View.INVISIBLE);
                audioTypeLayout.setVisibility(View.INVISIBLE);
                break;
            case 2: // 老师未进入课堂
                teaStateLayout.setVisibility(View.VISIBLE);
                teaStateText.setText("老师不在教室");
                teaStateIcon.setImageResource(com.telnevia.b2s.R.drawable.ic_multi_camera);
                audioTypeLayout.setVisibility(View.INVISIBLE);
                break;
            case 3: // 显示老师头像
                // Created before the image load, because the listener's complete callback uses it.
                if (blurHelper == null) {
                    blurHelper = new BlurHelper();
                }
                if (classMsg != null && classMsg.mInfo != null && classMsg.mInfo.teacherList != null && classMsg.mInfo.teacherList.size() > 0) {
                    ImageLoader.getInstance().loadImage(classMsg.mInfo.teacherList.get(0).teaPic, imageLoadListener);
                }
                teaStateLayout.setVisibility(View.INVISIBLE);
                audioTypeLayout.setVisibility(View.VISIBLE);
                break;
            case 4: // 下课
                teaStateLayout.setVisibility(View.VISIBLE);
                teaStateText.setText("课程已结束");
                teaStateIcon.setImageResource(com.telnevia.b2s.R.drawable.ic_multi_clock);
                audioTypeLayout.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a centered default picture while loading, then a blurred copy of the teacher photo
     * cropped to fill. Both callbacks return once the root view is gone, and blur errors are
     * printed and ignored.
     */
    private SimpleImageLoadingListener imageLoadListener = new SimpleImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            if (rootView == null) return;
            teaBgImage.setImageResource(com.telnevia.b2s.R.drawable.ic_multi_teacher_def);
            teaBgImage.setScaleType(ImageView.ScaleType.CENTER);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (rootView == null) return;
            try {
                blurHelper.blur(loadedImage, teaBgImage, 0, 0.2f);
            } catch (Exception e) {
                e.printStackTrace();
            }
            teaBgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    };

    /**
     * Runs off the main thread. Animation images are copied from assets to the files directory
     * only when the images folder is missing, then star.json is parsed synchronously.
     * MSG_LOTTIE_READY is posted whether or not parsing succeeded.
     */
    public void loadLottieAssets() {
        SpeechRecorder.runAsync(new Runnable() {
            @Override
            public void run() {
                if (rootView == null) return;
                File lottieDir = getLottieDir();
                File imageDir = new File(lottieDir, IMAGES_DIR);
                if (!imageDir.exists()) {
                    copyLottieImages(imageDir);
                } else {
                    log("动画素材已存在 >> ");
                }
                try {
                    InputStream json = DensityUtil.context.getAssets().open(LOTTIE_DIR + "/" + STAR_JSON_NAME);
                    // Written on the background thread and read and cleared on the handler thread
                    // in onMessage.
                    lottieComposition = LottieComposition.Factory.fromInputStreamSync(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendMessage(MSG_LOTTIE_READY, 0, null, 0);
            }
        });
    }

    private void copyLottieImages(File destDir) {
        // Copies the asset images folder to the files directory. Failure is only logged, so
        // fetchBitmap may then find no file.
        boolean success = AssetCopier.copyDir(LOTTIE_DIR + "/" + IMAGES_DIR, destDir);
        if (success) {
            log("动画素材初始化完成 >> ");
        } else {
            log("动画素材初始化失败 >> ");
        }
    }

    /**
     * Name of the asset folder. It is also used as the matching subfolder under the app files
     * directory.
     */
    private static final String LOTTIE_DIR = "lottie_class_star1";
    private static final String STAR_JSON_NAME = "star.json";
    private static final String IMAGES_DIR = "images";

    private static File getLottieDir() {
        return new File(DensityUtil.context.getFilesDir(), LOTTIE_DIR);
    }


    /**
     * Resolves each animation image by its file name inside the copied images folder.
     * BitmapFactory.decodeFile returns null for a missing or unreadable file.
     */
    private class LottieImageDelegate implements ImageAssetDelegate {

        @Nullable
        @Override
        public Bitmap fetchBitmap(LottieImageAsset asset) {
            String imgName = asset.getFileName();
            File destDir = new File(getLottieDir(), IMAGES_DIR);
            File img = new File(destDir, imgName);
            return BitmapFactory.decodeFile(img.getAbsolutePath());
        }
    }

    /**
     * Detaches and drops the local surface. selfVideoHidden makes the next video-ready message
     * recreate it.
     */
    public void removeSelfVideo() {
        selfVideoHidden = true;
        selfVideoContainer.removeView(selfSurface);
        selfSurface = null;
    }

    /**
     * Shows the activity's default self photo and recreates the local surface in the same
     * container.
     */
    public void addSelfVideo() {
        selfVideoHidden = false;
        if (activity != null)
            activity.setSelfDefPhoto(View.VISIBLE);
        initSelfVideo();
    }


    // 麦克风状态: 2 上麦, 1 举手, 其它 取消举手
    protected void onMicStateChanged(int newMicState) {
        // Every branch compares against the previous state before the last line stores the new
        // one. That line must stay last. State 2 shows the self mic and disables the hand button,
        // even when permission is missing. The mic is switched on only when the previous state was
        // not 2.
        if (newMicState == 2) {
            if (rootView != null && !PermissionUtil.isGranted(rootView.getContext(), PermissionUtil.AUDIO_PERMISSIONS)) {
                showToast("您的麦克风未开启，请去设置中打开麦克风权限");
            } else if (talkCore.classInfo.mMicState != 2) {
                talkCore.setMicEnabled(true);
                ToastUtil.show("您已上麦，请发言");
                log("您已上麦，请发言回调成功");
            }
            selfMicLayout.setVisibility(View.VISIBLE);
            selfMicMuteIcon.setVisibility(View.INVISIBLE);
            handButton.setEnabled(false);
        } else if (newMicState == 1) {
            log("举手回调成功");
            // Raising a hand from the on-mic state turns the mic off. From any other state it only
            // selects the button.
            if (talkCore.classInfo.mMicState != 1) {
                if (talkCore.classInfo.mMicState == 2) {
                    talkCore.setMicEnabled(false);
                }
            }
            handButton.setSelected(true);
        } else {
            Logger2.onEvent(OpenClassFragment.className, "取消举手");
            log("取消举手回调成功");
            // Cancelling turns the mic off only when coming from state 2, then restores the idle
            // hand button and the mute icon.
            if (talkCore.classInfo.mMicState != 0) {
                if (talkCore.classInfo.mMicState == 2) {
                    talkCore.setMicEnabled(false);
                }
            }
            selfMicLayout.setVisibility(View.INVISIBLE);
            selfMicMuteIcon.setVisibility(View.VISIBLE);
            handButton.setEnabled(true);
            handButton.setSelected(false);
        }
        talkCore.classInfo.mMicState = newMicState;
    }


    /**
     * Player callback for the star sound played in MSG_LOTTIE_READY. Nothing is done on start.
     */
    @Override
    public void onStarted(MediaPlayer player, Object extra) {

    }

    /**
     * Nothing is done when the star sound finishes.
     */
    @Override
    public void onFinished(Object extra, int duration) {

    }

    /**
     * Logs the content locally every time. It is forwarded to the controller log, with TAG and the
     * title, only once talkCore has been set in initData.
     */
    private void reportEvent(String title, String content) {
        log(content);
        if (talkCore == null) return;
        talkCore.log(TAG + " " + title + content);
    }
}
