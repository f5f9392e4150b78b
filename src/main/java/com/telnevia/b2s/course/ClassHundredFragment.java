/*
 * Runs one classroom screen: teacher and own video, a member list, a resizable teaching-material
 * panel, sentence read-aloud scoring and star rewards. Room events arrive as handler messages.
 * handleMessage attaches or detaches video surfaces, tracks mic state and volume bars, and opens
 * or closes the recording prompt, while onMessage handles the delayed messages the fragment posts
 * to itself. A prompt stores the page and sentence, RecordStateNotifier posts MSG_RECORD_STATUS,
 * and toggleRecord starts SpeechRecorder; recordListener.onResult keeps the best take per page,
 * uploads it and decides whether a star is earned. A star plays a fade-in, then a pop or scale
 * animation, then a curved flight driven by PointEvaluator and onAnimationUpdate. The course-info
 * response supplies the pass score and dictionary URL and triggers room setup and the dictionary
 * download.
 */
package com.telnevia.b2s.course;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.MultiVideoAct;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.ClassMemberBean;
import com.telnevia.b2s.bean.CourseBeans;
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
import com.telnevia.b2s.util.ToastUtil;
import app.frame.ViewHelper.ViewUtil;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.telnevia.b2s.view.RightView;
import com.telnevia.b2s.view.RippleLayoutView;
import com.telnevia.b2s.view.RoundProgressBar;
import com.telnevia.b2s.view.StrokeTextView;
import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.TalkConstants;
import com.telnevia.talkcore.common.Room;
import com.telnevia.talkcore.core.RecordStateNotifier;
import com.telnevia.talkcore.core.TalkController;
import com.gardenor.afast.utils.NetUtil;

import app.adapter.CompositeAdapter;
import app.adapter.DrawableGroup;
import app.download.DownloadCallbacks;
import app.download.DownloadManager;
import app.download.DownloadTask;
import app.drawable.ColorBarDrawable;
import app.ext.frame.NotifyCenter;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.SpeechRecorder;
import app.frame.ViewHelper;

import org.telrofen.TextParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

public class ClassHundredFragment extends PageHost implements ValueAnimator.AnimatorUpdateListener, Animation.AnimationListener, ListConstants, HttpRequest.HttpCallback, ApiCodes, MediaPlayerManager.PlayerCallback, TalkConstants, Observer {

    /**
     * TYPE_SINGLE and TYPE_DOUBLE double as HTTP request codes, which onHttpError matches as 1 and
     * 2, and TYPE_TRIPLE picks the dictionary file suffix, so changing a value changes request
     * matching or the dictionary path.
     */
    public static final int TYPE_SINGLE = 1, TYPE_DOUBLE = 2, TYPE_TRIPLE = 3;
    /**
     * Codes for messages the fragment posts to itself through sendMessage; onMessage dispatches
     * them by value, so they must not collide with the numeric codes it already matches.
     */
    private static final int MSG_SHOW_TEACH_MATERIAL = 10107;
    /**
     * MSG_RECORD_STATUS is given to RecordStateNotifier in initData; its posts come back through
     * handleMessage rather than onMessage.
     */
    public static final int MSG_RECORD_STATUS = 10104, MSG_STAR_SHOW = 10101;
    public static final int MSG_RECORD_TIMER = 10103, MSG_HAND_TIP_HIDE = 10106;
    public static final int MSG_RECEIVE_STAR = 10105, MSG_SPEECH_START = 10100;

    private ImageView handImage;
    private ListView memberListView;
    private View starIcon, animStarTwo, memberBgView;
    private TextView teacherNameText, selfNameText, selfStarText, fullStarText, memberBuyText, receiveTipsText, handTipsText;
    private FrameLayout selfVideoContainer;
    private ImageView recordIcon, handsIcon, handsDotIcon, selfMicMuteIcon;
    private RelativeLayout recordLayout, remoteVideoLayout, teachMaterialLayout, teachMaterialContainer, recordRoot;
    private RelativeLayout memberLayout;
    private RoundProgressBar recordProgress;
    private SurfaceView remoteVideoView, teaVideoView;
    private View starAnimView, animBag, starLayout, receiveTipsIcon;
    private ClassInfo classInfo;
    private MultiVideoAct hostActivity;

    private RippleLayoutView recordRipple;
    private StrokeTextView recordText;
    private RightView rightView;
    private View handTipsLayout, lineView, starEndView;
    private ProgressBar teaVolumeBar, selfVolumeBar;
    private LinearLayout teaMicLayout, selfMicLayout;
    private ImageView teaMicMuteIcon;
    /**
     * Filled by the star-award message. Index 0 is a flag, where -1 also records the star through
     * SyncManager, and the later entries are the user ids that should see the star animation.
     */
    private long[] speakerUserIds = null; // 发言人的Id们

    private boolean memberListShown = false;
    private TalkController talkEngine;
    private ClassMsg classMsg;
    private CompositeAdapter memberAdapter;
    private ClassMemberAdapter2 rosterItems; // user items
    private ClassMemberTitleAdapter studentProvider;
    private DrawableGroup spacerItem;
    private long lastActionTime;

    /**
     * True from a started recording until its stop or cancel; setRecordState compares each request
     * against it, so a second start or stop does nothing.
     */
    private boolean isRecording = false;
    /**
     * Center of the first star flight's start view, captured once and never refreshed; every
     * flight ends by laying animStarTwo back out around this point.
     */
    float startX = 0, startY = 0;
    private int recordStatus = 0; // 0初始化, 1已录音
    private RecordStateNotifier recordController;
    /**
     * Sentence for the current page. Null means no prompt is active: startRecordSentence then
     * returns without recording, onResult cannot award a star, and a prompt for the same page is
     * not treated as a repeat.
     */
    private String sentenceText = null;
    /**
     * passScore stays 50 until the course-info response replaces it with data.point; pageIndex
     * comes from the prompt message's arg2.
     */
    private int passScore = 50, pageIndex;
    /**
     * Each new take is written to tempAudioFile; it replaces audioFile only when its score is at
     * least the page's best so far.
     */
    private File audioFile, tempAudioFile;
    private String dicUrl = null;
    /**
     * Pages that already earned a recording star. Only resetRecordState clears it, so a later
     * prompt for the same page cannot award another star.
     */
    private HashSet<Integer> awardedPages = new HashSet<Integer>();
    /**
     * Reset to 0 by each new page prompt; the third scored attempt earns the star whatever the
     * score.
     */
    private int recordCount = 0; // 打分次数
    /**
     * 0 after a star is awarded and 1 after a failed attempt; read when the check-mark animation
     * ends to choose between the star animation and the hands hint.
     */
    private int nextRecordMode = 1;

    /**
     * Units of a 16:9 grid for the zoomed and normal panel sizes. A value of 0 means not yet
     * computed, so each is computed on first use and then cached.
     */
    private int maxTeachScale, minTeachScale, teachMarginTop;
    private int animStarWidth, animStarHeight; // 星星动画的宽高
    /**
     * Size of the star's destination view, measured on the first flight and reused afterwards.
     */
    private int targetStarWidth, targetStarHeight;
    /**
     * Written by PointEvaluator's constructor and read in onAnimationUpdate to shrink the flying
     * star by distance moved.
     */
    private float animRatioX, animRatioY;
    /**
     * Set in playStarFlyAnim before the evaluator is built, because the evaluator's constructor
     * and onAnimationUpdate read them.
     */
    private Point controlPoint;
    protected Point startPoint, endPoint;

    /**
     * Set by removeSelfVideo; while true, the layout-refresh message adds the local surface back.
     */
    private boolean isVideoPaused;
    /**
     * Best score per page index; a page with no entry counts as 0 when the next take is compared.
     */
    private HashMap<Integer, Double> pageScores = new HashMap<Integer, Double>();

    /**
     * Callbacks for SpeechRecorder.start in startRecordSentence; onProgress drives the ring and
     * onResult settles the attempt.
     */
    protected SpeechRecorder.RecordCallback recordListener = new SpeechRecorder.RecordCallback() {

        @Override
        public void onSpeech(boolean start) {
            if (start) {
                log("onSpeech >>> ");
            }
        }

        @Override
        public void onScore(double score) {

        }

        // Settles one attempt. It counts the attempt, marks recordStatus 1 so showRecordResult
        // proceeds, keeps the better take, then awards a star, closes the prompt or shows the
        // retry hint, and finally unregisters the notifier.
        @Override
        public void onResult(int ms, double total, String[] w, int[] p) {
            log("总分数 >>> total=" + total + ", " + "ms=" + ms);
            // Incremented before the pass check, so on the third attempt the check sees 3.
            recordCount++;
            recordStatus = 1;
            // An ms value of -1 or more is handled as a finished recording; lower values only stop
            // the recording state through setRecordState(false, true).
            if (ms >= -1) {
                Logger2.onEvent("课中打分", "录音完成");
                Logger2.onEvent("录音分数", total + "");

                // Example: a stored best of 60 with a new 72 moves the temp file onto audioFile,
                // uploads and stores 72; a new 55 deletes the temp file and leaves 60. An equal
                // score also replaces the stored take.
                double max = pageScores.get(pageIndex) == null ? 0 : pageScores.get(pageIndex);
                if (total >= max) {
                    // If the temp file was never written, nothing is renamed, uploaded or stored,
                    // but the pass check below still runs.
                    if (tempAudioFile.exists()) {
                        if (audioFile.exists()) {
                            StoragePaths.deleteDir(audioFile);
                        }
                        tempAudioFile.renameTo(audioFile);
                        uploadScore(ms, total);
                        pageScores.put(pageIndex, total);
                    }
                } else {
                    StoragePaths.deleteDir(tempAudioFile);
                }
                // Example with passScore 50: takes of 30 and 40 fail and show the hands hint, and
                // a third take of 20 still passes because recordCount is then 3.
                if (total >= passScore || recordCount >= 3) {
                    // 获得星星
                    Logger2.onEvent("课中打分", "获得星星");
                    if (recordProgress != null) {
                        recordProgress.setProgress(recordProgress.getMax());
                    }
                    // awardedPages.add returns false for a page already rewarded, so a page earns
                    // at most one star until resetRecordState clears the set. In that case the
                    // recording area is closed without a star.
                    if (sentenceText != null && awardedPages.add(pageIndex)) {
                        // Record string: user id, course id, course type, textbook id, room id and
                        // a star count of 1, joined with "=".
                        SyncManager.recordClassStar(classInfo.mUserId + "=" + classMsg.mInfo.courseId + "=" + classMsg.mInfo.courseType
                                + "=" + classMsg.mInfo.textbookId + "=" + classMsg.mInfo.roomId + "=" + 1);
                        // Raises the local level so the star count shown at the end of the flight,
                        // which reads level, includes this star.
                        Room.RoomStudent fans = classInfo.mId2StuNew.get(classInfo.mUserId);
                        if (fans != null) {
                            fans.level++;
                        }
                        nextRecordMode = 0;
                        showRecordResult();
                    } else {
                        // No star for an already rewarded page: the two-step MSG_RECEIVE_STAR
                        // hides the prompt after about 200 ms, and the recording is cancelled.
                        sendMessage(MSG_RECEIVE_STAR, 0, null, 100);
                        setRecordState(false, true);
                    }
                } else {
                    nextRecordMode = 1;
                    showRecordResult();
                }
            } else {
                log("录音失败 >>>");
                setRecordState(false, true);
            }
            // The next recording goes through applyConfig again, from onClick or from a new prompt
            // in handleMessage.
            if (recordController != null) {
                recordController.unregister();
            }
        }

        @Override
        public void onProgress(int ms) {
            super.onProgress(ms);
            log("ms >>> " + ms);
            if (recordProgress != null) {
                if (recordProgress.getVisibility() != View.VISIBLE) {
                    recordProgress.setVisibility(View.VISIBLE);
                }
                recordProgress.setProgress(ms);
            }
        }
    };

    /**
     * Inflates the root once and reuses it. Views are bound and data loaded only when there is no
     * saved state, so a restored instance skips bindViews and initData and leaves those fields
     * null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_class_hundred, null);
            if (savedInstanceState == null) {
                bindViews();
                initData();
            }
        }
        return rootView;
    }

    /**
     * Looks up every view field. It must run before initData, which writes selfNameText and
     * memberBuyText.
     */
    private void bindViews() {
        teachMaterialContainer = (RelativeLayout) findView(R.id.mRlTeachMaterialContainerPad);
        teachMaterialLayout = (RelativeLayout) findView(R.id.mRlTeachMaterial);

        memberLayout = (RelativeLayout) findView(R.id.mRlMember);
        handImage = (ImageView) findView(R.id.mIvHand);

        memberListView = (ListView) findView(R.id.mLvMember);

        // 获得星星动画
        starAnimView = findView(R.id.mRlViewAnimaStar);
        animBag = findView(R.id.mViewAnimBag);

        starLayout = findView(R.id.mRlStar);
        fullStarText = (TextView) findView(R.id.mTvFullStar);
        starEndView = findView(R.id.mViewStarEnd2);
        starIcon = findView(R.id.mIvStar);

        receiveTipsIcon = findView(R.id.mIvReceiveTips);
        receiveTipsText = (TextView) findView(R.id.mTvReceiveTips);

        animStarTwo = findView(R.id.mIvAnimaStar2);

        handTipsText = (TextView) findView(R.id.mTvHandTips);
        handTipsLayout = findView(R.id.mLlHandTips);

        teacherNameText = (TextView) findView(R.id.mTeaTvName);

        remoteVideoLayout = (RelativeLayout) findView(R.id.rl_remote_video);
        selfVideoContainer = (FrameLayout) findView(R.id.mFlSelf);

        selfNameText = (TextView) findView(R.id.mTvName);
        selfStarText = (TextView) findView(R.id.mTvSelfStar);
        memberBuyText = (TextView) findView(R.id.mTvMemBuy);
        memberBgView = findView(R.id.mIvBgMember);

        recordRoot = (RelativeLayout) findView(R.id.mRlRecRoot);
        // 录音相关
        recordRipple = (RippleLayoutView) findView(R.id.mRlRecAnim);

        recordLayout = (RelativeLayout) findView(R.id.mRlRec);
        recordProgress = (RoundProgressBar) findView(R.id.mPbRec);
        recordIcon = (ImageView) findView(R.id.mIvRec);
        recordText = (StrokeTextView) findView(R.id.mTvRecord);

        rightView = (RightView) findView(R.id.mRightView);

        handsDotIcon = (ImageView) findView(R.id.mIvHandsDot);
        handsIcon = (ImageView) findView(R.id.mIvHands);

        lineView = findView(R.id.mLine);

        teaMicLayout = (LinearLayout) findView(R.id.mLlTeaMic);
        selfMicLayout = (LinearLayout) findView(R.id.mLlSelfMic);

        teaMicMuteIcon = (ImageView) findView(R.id.mIvTeaMicMute);
        selfMicMuteIcon = (ImageView) findView(R.id.mIvSelfMicMute);

        teaVolumeBar = (ProgressBar) findView(R.id.mProTeaRemoteVolume);
        selfVolumeBar = (ProgressBar) findView(R.id.mProSelfRemoteVolume);
    }

    /**
     * Order matters. recordController needs the handler, hostActivity must be a MultiVideoAct, and
     * classMsg must be read before requestCourseInfo, which returns early without it. The network
     * observer is removed again in onDestroy.
     */
    private void initData() {
        initPage();

        recordController = new RecordStateNotifier(handler, MSG_RECORD_STATUS);
        hostActivity = (MultiVideoAct) getActivity();
        classMsg = hostActivity.mCm;
        talkEngine = TalkController.getInstance();
        classInfo = talkEngine.classInfo;
        talkEngine.init(rootView.getContext());
        requestCourseInfo();

        memberAdapter = new CompositeAdapter();
        selfNameText.setText(PrefKeys.UserSession.getCurrentUser().nickName);
        NotifyCenter.addObserver("network_changed", this);

        // The member-purchase button appears only when the course supplies a non-empty jump URL.
        if (classMsg != null && classMsg.mInfo != null && classMsg.mInfo.stuInClass != null && !TextUtils.isEmpty(classMsg.mInfo.stuInClass.jumpUrl)) {
            memberBuyText.setText(classMsg.mInfo.stuInClass.copy);
            memberBuyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs from the course-info response. The panel layout is posted 500 ms later;
     * adjustTeachMaterialLayout falls back to measured sizes, which read 0 before the views are
     * laid out.
     */
    private void initRoomState() {
        ((MultiVideoAct) getActivity()).initEnterData();
        sendMessage(MSG_SHOW_TEACH_MATERIAL, 0, null, 500);
        ViewUtil.setRoundCorner(talkEngine.getH5Controller().getView(), DensityUtil.dpToPx(6.0f));
    }

    /**
     * Sets up video and adapters, then rebuilds the member list while keeping the current shown or
     * hidden choice.
     */
    public void refreshState(int state) {
        initVideoLayout(state);
        updateMemberList(memberListShown);
    }

    /**
     * Works only while teaVideoView is null, so surfaces and adapters are created on the first
     * call and later calls leave them unchanged.
     */
    private void initVideoLayout(int state) {
        if (teaVideoView == null) {
            memberListShown = false;
            teaVideoView = talkEngine.getRemoteSurface();

            // 添加本地视频流
            addLocalVideo();
            if (teachMaterialContainer != null) {
                ViewUtil.setRoundCorner(teaVideoView, DensityUtil.dpToPx(6.0f));
                ViewUtil.setRoundCorner(remoteVideoView, DensityUtil.dpToPx(6.0f));
            }

            // Groups are added as roster, title, spacer; updateMemberList then fills the shared id
            // list that these groups serve.
            rosterItems = new ClassMemberAdapter2(talkEngine.classInfo, this);
            spacerItem = new DrawableGroup();
            spacerItem.addDrawable(new ColorBarDrawable().setColorAndHeight(0xffe5e5e5, DensityUtil.dpToPx(1.0f)));

            studentProvider = new ClassMemberTitleAdapter(this, 0);

            memberAdapter.addGroup(rosterItems);
            memberAdapter.addGroup(studentProvider);
            memberAdapter.addGroup(spacerItem);

            memberListView.setAdapter(memberAdapter);
        }

    }

    /**
     * The local camera surface is stored in remoteVideoView; removeSelfVideo detaches that same
     * instance.
     */
    private void addLocalVideo() {
        remoteVideoView = talkEngine.getLocalSurface();
        selfVideoContainer.addView(remoteVideoView);
    }

    private void playTeacherStream(String teacherId) {
        talkEngine.showVideo(true, teacherId, teaVideoView);
    }

    /**
     * Skipped when the course id is missing. The reply reaches onHttpOK, or onHttpError with
     * request code 1.
     */
    public void requestCourseInfo() {
        if (classMsg == null || classMsg.mInfo == null || TextUtils.isEmpty(classMsg.mInfo.courseId)) {
            return;
        }
        HttpRequest request = new HttpRequest().setUrl(ApiUrls.LIST_MEMBERSHIP_URL).setRequestCode(TYPE_SINGLE).setCallback(this);
        request.addParam("courseId", classMsg.mInfo.courseId).addParam("courseType", classMsg.mInfo.courseType).addParam("appointId", classMsg.mInfo.appointId);
        request.send((Object) this);
    }

    /**
     * Handles the hand, record, zoom and member-purchase buttons.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mIvHand:
                if (handTipsLayout.getVisibility() == View.VISIBLE) {
                    handTipsLayout.setVisibility(View.INVISIBLE);
                }
                // The hand tip is hidden before the network check, so it closes even when the
                // toggle is refused.
                if (!NetUtil.checkNet(view.getContext())) {
                    ToastUtil.show(R.string.net_exception);
                    return;
                }
                if (classMsg == null || classMsg.mInfo == null || talkEngine == null) {
                    return;
                }
                talkEngine.toggleMic();

                break;
            // When idle, applyConfig starts the flow that posts MSG_RECORD_STATUS; while
            // recording, the tap stops with success false, so SpeechRecorder.stop is used rather
            // than cancel.
            case R.id.mRlRec:
                if (!isRecording) {
                    Logger2.onEvent("课中打分", "重读");
                    // 进入口语评测
                    recordController.applyConfig(talkEngine);
                } else {
                    setRecordState(false, false);
                }
                break;
            case R.id.mIvZoom:
                // Posts the panel resize 200 ms ahead, then moves the ripple: right margin 0 dp
                // and purchase button hidden when hostActivity.isZoom is true, 130 dp and button
                // shown otherwise.
                sendMessage(MSG_SHOW_TEACH_MATERIAL, 0, null, 200);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recordRipple.getLayoutParams();
                if (hostActivity == null) {
                    return;
                }
                if (hostActivity.isZoom) {
                    if (memberBuyText.getVisibility() == View.VISIBLE) {
                        memberBuyText.setVisibility(View.INVISIBLE);
                    }
                    params.rightMargin = DensityUtil.dpToPx(0.0f);
                } else {
                    if (memberBuyText.getVisibility() == View.INVISIBLE) {
                        memberBuyText.setVisibility(View.VISIBLE);
                    }
                    params.rightMargin = DensityUtil.dpToPx(130.0f);
                }
                recordRipple.setLayoutParams(params);
                break;
            case R.id.mTvMemBuy:
                log("点击我也要成为VIP");
                // Stays empty when the course has no jump URL; SecondAct is opened with that URL
                // and fixed extras either way.
                String jumpUrl = "";
                if (classMsg.mInfo.stuInClass != null && !TextUtils.isEmpty(classMsg.mInfo.stuInClass.jumpUrl)) {
                    jumpUrl = classMsg.mInfo.stuInClass.jumpUrl;
                }
                new PageHost.IntentBuilder(getContext(), SecondAct.class, 5100).put("url", jumpUrl)
                        .put("flags", 18)
                        .put("from", 42).start();
                break;
            default:
                break;
        }
    }

    /**
     * Starts when idle and stops otherwise, both with success false.
     */
    private void toggleRecord() {
        if (!isRecording) {
            setRecordState(!isRecording, false);
        } else {
            setRecordState(false, false);
        }
    }

    /**
     * showRecordProgress runs before the unchanged-state check, so even a repeated request resets
     * the ring. isRecording turns true before startRecordSentence, which may still return early.
     * Stopping with success true cancels the recorder; that is the path onResult takes. Success
     * false stops it instead.
     */
    protected void setRecordState(boolean start, boolean success) {
        showRecordProgress(start);
        if (start == isRecording) { // 当状态未变时，不启动或停止
            return;
        }
        if (start) { // 开始录音
            recordRipple.startRipples();
            recordText.setText("跟老师读");
            log("开始录音  " + isRecording);
            isRecording = true;
            startRecordSentence();
        } else {
            recordRipple.stopRipples();
            // The label depends on whether any attempt has been scored on this page.
            recordText.setText(recordCount > 0 ? "点击再读1次吧" : "点击重读");
            log("结束录音  " + isRecording);
            if (success) {
                SpeechRecorder.cancel(); // 结束录音时，调用cancel方法
            } else {
                SpeechRecorder.stop();
            }
            isRecording = false;
        }
    }

    /**
     * The ring is reset to 0 on every call, both when shown and when hidden.
     */
    protected void showRecordProgress(boolean visible) {
        if (recordProgress != null) {
            recordProgress.setProgress(0);
        }
        if (visible) {
            if (recordProgress != null) {
                recordProgress.setVisibility(View.VISIBLE);
            }
        } else {
            if (recordProgress != null) {
                recordProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 开始录音语句评测
     */
    private void startRecordSentence() {
        if (TextUtils.isEmpty(sentenceText)) {
            log("record sentence >> " + sentenceText);
            return;
        }
        TextParser parser = new TextParser();
        parser.parse(sentenceText);
        String[] words = parser.getWords();
        String[] altLabels = parser.getAltLabels();

        // Time budget in seconds: 0.5 per word of up to 3 letters, 0.16667 per letter for longer
        // words, plus 3. Example: word lengths 1, 4 and 6 give 0.5 + 0.667 + 1.0 + 3 ≈ 5.17 s, so
        // ms = 5166.
        float sc = 0;
        for (int i = 0; i < words.length; i++) {
            // The alternate label's length replaces the word's length whenever the parser supplies
            // one.
            int wordLen = altLabels[i] == null ? words[i].length() : altLabels[i].length();
            sc += wordLen > 3 ? 0.16667f * wordLen : 0.5f;
        }
        sc += 3; // has a little blur
        int ms = (int) (1000 * sc);
        // At one third of the budget, about 1722 ms in the example, MSG_RECORD_TIMER changes the
        // label to the finish prompt.
        sendMessage(MSG_RECORD_TIMER, 0, null, (int) (1000 * sc / 3));

        recordProgress.setMax(ms);

        // Names are built from course, textbook and page, so each page keeps one best take and one
        // temp take, and a new take for the same page overwrites the temp file.
        audioFile = new File(StoragePaths.getAcAudioPath(), ("class_record_" + classMsg.mInfo.courseId + "_" + classMsg.mInfo.textbookId + "_" + pageIndex + ".aac"));
        tempAudioFile = new File(StoragePaths.getAcAudioPath(), ("class_record_" + classMsg.mInfo.courseId + "_" + classMsg.mInfo.textbookId + "_" + pageIndex + "_temp.aac"));
        // The budget is passed as whole seconds, so 5.17 becomes 5.
        SpeechRecorder.start(words, altLabels, recordListener, tempAudioFile.getAbsolutePath(), (int) sc, 100);
    }

    /**
     * 录音评分上传
     */
    private void uploadScore(float duration, double totalScore) {
        JSONObject obj = new JSONObject();
        obj.put("courseId", classMsg.mInfo.courseId);
        obj.put("textbookId", classMsg.mInfo.textbookId);
        obj.put("audioTime", duration / 1000);
        obj.put("page", pageIndex);
        obj.put("sentence", sentenceText);
        obj.put("score", totalScore);
        String audioUrl = classMsg.mInfo.courseId + "#" + pageIndex;
        // 保存评分
        SyncManager.saveOrUpdateRecord(null, 18, -2, 0, 0, obj.toString(), audioFile.getAbsolutePath(), audioUrl);
    }

    /**
     * 显示打分结果
     */
    private void showRecordResult() {
        // Acts only after onResult has set recordStatus to 1. It shows the check mark, then plays
        // the star or hands animation by nextRecordMode and cancels the recording.
        if (recordStatus == 1) {
            recordProgress.setVisibility(View.GONE);
            recordText.setText("完成");
            recordIcon.setVisibility(View.GONE);
            rightView.setVisibility(View.VISIBLE);
            rightView.startAnimation(new RightView.AnimationEndListener() {
                @Override
                public void onAnimationFinished() {
                    if (nextRecordMode == 0) {
                        sendMessage(MSG_RECEIVE_STAR, 0, null, 100);
                        showStarReceiveAnim();
                    } else {
                        showHandsAnimation();
                    }
                    setRecordState(false, true);
                }
            });
        }
    }

    /**
     * The dot blinks and the hand sways 15 dp back and forth, repeating for as long as the
     * animations run. MSG_RECORD_STATUS clears both animations.
     */
    private void showHandsAnimation() {
        recordIcon.setVisibility(View.VISIBLE);
        rightView.setVisibility(View.GONE);
        handsIcon.setVisibility(View.VISIBLE);
        handsDotIcon.setVisibility(View.VISIBLE);
        AlphaAnimation animation = AnimUtil.alpha(null, 1.0f, 0.2f);
        animation.setDuration(200);
        animation.setRepeatCount(Integer.MAX_VALUE);
        animation.setRepeatMode(Animation.REVERSE);
        handsDotIcon.startAnimation(animation);

        TranslateAnimation translateAnimation = AnimUtil.translate(null, 0, DensityUtil.dpToPx(15.0f), 0, 0, 200, false, Integer.MAX_VALUE);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        handsIcon.startAnimation(translateAnimation);
    }

    /**
     * Tags the text with true and posts MSG_HAND_TIP_HIDE, which hides the tip after 5 seconds if
     * it is still visible.
     */
    private void showHandRaiseTip() {
        handTipsText.setText("每次发言前需要举手");
        handTipsText.setTag(true);
        sendMessage(MSG_HAND_TIP_HIDE, 0, null, 5000);
        handTipsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1208: // 麦克状态回调
                // Reacts only when the incoming mic state differs from the stored one; setMicState
                // then stores it.
                if (talkEngine.classInfo.mMicState != talkEngine.classInfo.mMicNew) {
                    setMicState(talkEngine.classInfo.mMicNew);
                }
                break;
            case 1210:
            case 1211:
            case 1303:
            case 10110:
                break;
            case 1300: // 群成员列表
                // arg1 0 carries the whole member list and arg1 1 a single member; a hidden member
                // supplies the teacher's name.
                if (msg.arg1 == 0) { // 全部更新
                    @SuppressWarnings("unchecked")
                    ArrayList<Room.RoomMember> allMembers = (ArrayList<Room.RoomMember>) msg.obj;
                    // 更新老师
                    synchronized (allMembers) {
                        for (Room.RoomMember user : allMembers) {
                            if (user.isHidden) { // 更新老师信息
                                teacherNameText.setText(user.nick);
                            }
                        }
                        // Copies a positive star count shown on screen into the local student's
                        // level. Text that fails to parse is only logged.
                        String star = selfStarText.getText().toString();

                        try {

                            int s = Integer.parseInt(star);
                            if (s > 0) {
                                Room.RoomStudent f = classInfo.mId2StuNew.get(classInfo.mUserId);
                                if (f != null) {
                                    f.level = s;
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A full list update re-enables the hand button and clears its raised-hand
                        // look.
                        if (handImage.isSelected() || !handImage.isEnabled()) {
                            handImage.setImageResource(R.drawable.selector_course_handing2);
                            handImage.setSelected(false);
                            handImage.setEnabled(true);
                        }

                    }
                } else if (msg.arg1 == 1) {
                    final Room.RoomMember user = (Room.RoomMember) msg.obj;
                    if (user.isHidden) { // 更新老师信息
                        teacherNameText.setText(user.nick);
                    }
                }
                if (memberListShown) {
                    updateMemberList(memberListShown);
                }
                break;
            case 1302: // 接收奖励星星
                // Example with own id 42: {-1, 7, 42} records the star and plays the animation,
                // {0, 42} only plays it, and {-1} or {0, 7} does nothing.
                speakerUserIds = (long[]) msg.obj;
                if (speakerUserIds != null && speakerUserIds.length > 1) {
                    for (int i = 1; i < speakerUserIds.length; i++) {
                        if (speakerUserIds[i] == classInfo.mUserId) {
                            if (speakerUserIds[0] == -1) {
                                SyncManager.recordClassStar(classInfo.mUserId + "=" + classMsg.mInfo.courseId + "=" + classMsg.mInfo.courseType + "=" + classMsg.mInfo.textbookId
                                        + "=" + classMsg.mInfo.roomId + "=" + msg.arg2);
                            }
                            showStarReceiveAnim();
                            return false;
                        }
                    }
                }
                break;
            case 3003:

                // arg1 0 closes the prompt and clears all recording state; arg1 1 opens a prompt
                // for page arg2 with the sentence in obj.
                switch (msg.arg1) {
                    case 0:
                        recordRoot.setVisibility(View.GONE);
                        resetRecordState();
                        break;
                    case 1:
                        Logger2.onEvent("课中打分", "开启");
                        recordController.applyConfig(talkEngine);
                        // A repeat prompt for the same page is ignored only while a sentence is
                        // held. awardedPages is not cleared here, so a page that already earned a
                        // star does not award another.
                        if (msg.arg2 == pageIndex && sentenceText != null) {
                            log("发送录音题型 " + " 重复action >>>");
                            return false;
                        }
                        pageIndex = msg.arg2;
                        recordCount = 0;
                        recordStatus = 0;
                        sentenceText = (String) msg.obj;
                        break;
                }
                break;
            case 10003: // 视频状态改变
                // With arg2 1, the teacher surface is attached and the stream played, unless the
                // teacher is not in class or arg1 is 2. Otherwise arg1 0 detaches the surface and
                // hides the teacher's mic indicators.
                if (msg.arg2 == 1) {
                    if (!classMsg.mTeacherInClass || msg.arg1 == 2) {
                        break;
                    }
                    if (teaVideoView != null && remoteVideoLayout != null) {
                        remoteVideoLayout.addView(teaVideoView);
                        teaMicLayout.setVisibility(View.VISIBLE);
                        teaMicMuteIcon.setVisibility(View.INVISIBLE);
                    }
                    if (talkEngine.classInfo.teaIsValid()) {
                        playTeacherStream(String.valueOf(talkEngine.classInfo.mTea.uid));
                    }
                    break;
                }
                if (msg.arg1 == 0 && teaVideoView != null && remoteVideoLayout != null) {
                    remoteVideoLayout.removeView(teaVideoView);
                    teaMicLayout.setVisibility(View.INVISIBLE);
                    teaMicMuteIcon.setVisibility(View.INVISIBLE);
                }
                break;
            case MSG_RECORD_STATUS:
                log("IA_Record_Status" + msg.arg1);
                // The hands hint is cleared on every status; status 1 also shows the prompt and
                // starts recording.
                handsIcon.clearAnimation();
                handsDotIcon.clearAnimation();
                handsIcon.setVisibility(View.GONE);
                handsDotIcon.setVisibility(View.GONE);
                if (msg.arg1 == 1) {
                    recordRoot.setVisibility(View.VISIBLE);
                    toggleRecord();
                }
                break;
            case 10109:
                requestCourseInfo();
                break;
            case 270002:
                int state = msg.arg2;
                refreshState(state);
                // After a refresh, a local video that removeSelfVideo took away is attached again.
                if (isVideoPaused) {
                    addSelfVideo();
                }
                break;
            case 270004:// 音量回调
                if (msg.obj != null) {
                    // A string that cannot be parsed leaves uid at -1.
                    long uid = -1L;
                    try {
                        uid = Long.parseLong((String) msg.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The teacher is checked first, so if the two ids were equal only the
                    // teacher's bar would move.
                    if (classInfo.teaIsValid() && uid == classInfo.mTea.uid) {// 老师
                        teaVolumeBar.setProgress(msg.arg1);
                    } else if (classInfo.mUserId == uid) {// 自己
                        selfVolumeBar.setProgress(msg.arg1);
                    }
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
        return true;
    }

    /**
     * 发送请求拿到老师信息
     */
    private void requestTeacherInfo() {

        HttpRequest request = new HttpRequest().setUrl(ApiUrls.SWITCH_TEACHER_INFO_URL).setRequestCode(TYPE_DOUBLE);
        request.addParam("courseId", classMsg.mInfo.courseId).addParam("courseType", classMsg.mInfo.courseType);
        request.setCallback(this).send((Object) this);
    }

    /**
     * 更新麦克状态
     */
    protected void setMicState(final int micState) {
        if (micState == 2) { // 上麦
            if (talkEngine.classInfo.mMicState != 2) {
                talkEngine.setMicEnabled(true);
                ToastUtil.show("您已上麦，请发言");
                log("您已上麦，请发言回调成功");
            }
            selfMicLayout.setVisibility(View.VISIBLE);
            selfMicMuteIcon.setVisibility(View.INVISIBLE);
            handImage.setEnabled(false);
        } else if (micState == 1) { // 举手
            log("举手回调成功");
            if (talkEngine.classInfo.mMicState != 1) {
                if (talkEngine.classInfo.mMicState == 2) {
                    talkEngine.setMicEnabled(false);
                }
            }
            CourseBeans.CourseBean courseBean = classMsg.mInfo;
            handImage.setSelected(true);
        } else { // 0取消举手
            Logger2.onEvent(OpenClassFragment.className, "取消举手");
            log("取消举手回调成功");
            if (talkEngine.classInfo.mMicState != 0) {
                if (talkEngine.classInfo.mMicState == 2) {
                    talkEngine.setMicEnabled(false);
                }
            }
            selfMicLayout.setVisibility(View.INVISIBLE);
            selfMicMuteIcon.setVisibility(View.VISIBLE);
            handImage.setEnabled(true);
        }
        talkEngine.classInfo.mMicState = micState;
    }

    @Override
    public void onMessage(int w, int p, Object arg3) {
        Room.RoomGroup group;
        switch (w) {
            case MSG_RECORD_TIMER:
                recordText.setText("点击完成");
                break;
            case MSG_RECEIVE_STAR:
                // Two steps of 100 ms each: p 0 reposts with p 1, and p 1 hides the prompt.
                if (p == 0) {
                    sendMessage(MSG_RECEIVE_STAR, 1, null, 100);
                } else {
                    recordRoot.setVisibility(View.GONE);
                }
                break;
            case MSG_SHOW_TEACH_MATERIAL:
                try {
                    // Exceptions from the resize, such as layout params of another type, are only
                    // logged.
                    adjustTeachMaterialLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MSG_STAR_SHOW:
                // Runs 700 ms after the pop animation: it hides the popped star and tip, then
                // starts the flight.
                starAnimView.setVisibility(View.GONE);
                receiveTipsIcon.setVisibility(View.GONE);
                playStarFlyAnim();
                break;
            case MSG_HAND_TIP_HIDE:
                if (handTipsLayout != null && handTipsLayout.getVisibility() == View.VISIBLE) {
                    handTipsLayout.setVisibility(View.INVISIBLE);
                }
                break;
            case 10201:
                group = (Room.RoomGroup) arg3;
                // p 0 means the member rows are rebuilt as well as the header.
                updateMemberList(p == 0);
                break;
            case 1000:
            case 10108:
                ((MultiVideoAct) getActivity()).sendMsg((String) arg3);
                break;

            default:
                super.onMessage(w, p, arg3);
                break;
        }

    }

    /**
     * Sizes the panel on a 16:9 grid. The zoomed size uses the whole screen and the normal size
     * uses the width left of the line view and the container height. Both scales are cached once
     * non-zero.
     */
    private void adjustTeachMaterialLayout() {
        if (teachMaterialLayout == null || teachMaterialContainer == null || lineView == null) {
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) teachMaterialLayout.getLayoutParams();
        if (maxTeachScale == 0) {
            int maxW = DensityUtil.screenWidth;
            int maxH = DensityUtil.screenHeight;
            if (maxW == 0) {
                maxW = rootView.getMeasuredWidth();
            }
            if (maxH == 0) {
                maxH = rootView.getMeasuredHeight();
            }
            // Example 1280x1024: 1280/16 = 80 and 1024/9 = 113, so the scale is 80 and the zoomed
            // panel is 1280x720.
            int wd = maxW / 16;
            int hd = maxH / 9;
            if (wd < hd) {
                maxTeachScale = wd;
            } else {
                maxTeachScale = hd;
            }
            // Leftover height becomes the top margin; above a quarter of the height it drops to a
            // twelfth. Example: 1024 - 720 = 304 > 256, so 1024/12 = 85.
            teachMarginTop = maxH - maxTeachScale * 9;
            if (teachMarginTop > maxH / 4) {
                teachMarginTop = maxH / 12;
            }
            log("maxW=" + maxW + ", maxH=" + maxH + ", mTeachMaterialMargTop=" + teachMarginTop);
            params.topMargin = teachMarginTop;
        }
        if (minTeachScale == 0) {
            int maxW = DensityUtil.screenWidth;
            if (maxW == 0) {
                maxW = rootView.getMeasuredWidth();
            }
            // Example: width 1280 with a 400 px line margin gives 880/16 = 55, and a 600 px
            // container gives 66, so the scale is 55 and the normal panel is 880x495.
            int w = maxW - ((RelativeLayout.LayoutParams) lineView.getLayoutParams()).rightMargin;
            int h = teachMaterialContainer.getMeasuredHeight();
            int wd = w / 16;
            int hd = h / 9;
            log("w=" + w + ", h=" + h + ", wd=" + wd + ", hd=" + hd);
            if (wd < hd) {
                minTeachScale = wd;
            } else {
                minTeachScale = hd;
            }
        }
        float nh = 0, nw = 0;
        if (hostActivity != null) {
            // Zoomed: largest size, and the member panel slides to a top margin of 0. Normal:
            // smallest size, the member panel slides to teachMarginTop and its height matches the
            // panel height. With no host, the target size stays 0.
            if (hostActivity.isZoom) {
                nh = maxTeachScale * 9;
                nw = maxTeachScale * 16;
                animateMemberTopMargin(teachMarginTop, 0);
            } else {
                nh = minTeachScale * 9;
                nw = minTeachScale * 16;
                animateMemberTopMargin(0, teachMarginTop);
                ((RelativeLayout.LayoutParams) memberLayout.getLayoutParams()).height = (int) nh;
            }
        }
        log("mMaxMultipleTeachMaterial=" + maxTeachScale + ", mMinMultipleTeachMaterial=" + minTeachScale);
        // Animates from the current layout size to the target.
        animateTeachMaterialSize(params.width, nw, params.height, nh, params);
        teachMaterialContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Two 150 ms animators share one params object, so each frame writes both the latest width and
     * the latest height.
     */
    private void animateTeachMaterialSize(float fromW, float toW, float fromH, float toH, final RelativeLayout.LayoutParams params) {
        log("oldW=" + fromW + ", newW=" + toW + ", oldH=" + fromH + ", newH=" + toH);
        ValueAnimator anim1 = ValueAnimator.ofFloat(fromW, toW);
        ValueAnimator anim2 = ValueAnimator.ofFloat(fromH, toH);
        anim1.setDuration(150);
        anim2.setDuration(150);
        anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (Float) valueAnimator.getAnimatedValue();
                params.width = (int) val;
                teachMaterialLayout.setLayoutParams(params);
            }
        });
        anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (Float) valueAnimator.getAnimatedValue();
                params.height = (int) val;
                teachMaterialLayout.setLayoutParams(params);
            }
        });
        anim1.start();
        anim2.start();
    }

    /**
     * Slides the member panel's top margin over 150 ms; its other params are left as they are.
     */
    public void animateMemberTopMargin(float fromY, float toY) {
        // member 只做Y方向的动画
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) memberLayout.getLayoutParams();
        ValueAnimator animatorY = ValueAnimator.ofFloat(fromY, toY);
        animatorY.setDuration(150);
        animatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (Float) valueAnimator.getAnimatedValue();
                params.topMargin = (int) val;
                memberLayout.setLayoutParams(params);
            }
        });
        animatorY.start();
    }

    /**
     * 重置录音状态
     */
    private void resetRecordState() {
        recordCount = 0;
        recordStatus = 0;
        sentenceText = null;
        recordIcon.setVisibility(View.VISIBLE);
        rightView.setVisibility(View.GONE);
        awardedPages.clear();
        if (recordController != null) {
            recordController.unregister();
        }
        setRecordState(false, false);
    }

    /**
     * 更新群成员列表
     *
     * @param isRefreshUsers 是否刷新用户列表
     */
    private void updateMemberList(boolean isRefreshUsers) {
        memberListShown = isRefreshUsers;
        ArrayList<Long> ids = memberAdapter.getItemIds();
        ids.clear();

        Room.RoomGroup group = new Room.RoomGroup();
        group.name = "学生列表";
        group.groupId = 1;
        ids.add(spacerItem.getItemId(0)); // Seperator
        ids.add(studentProvider.addItem(group));
        ids.add(spacerItem.getItemId(0));

        if (isRefreshUsers) {
            rosterItems.refreshMembers(ids);
        }
        memberAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SpeechRecorder.cancel();
        if (recordController != null) {
            recordController.unregister();
        }
        NotifyCenter.removeObserver("network_changed", this);
    }

    /**
     * 显示获得星星的动画
     */
    private void showStarReceiveAnim() {
        animBag.setVisibility(View.VISIBLE);
        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
        aa.setDuration(150);
        aa.setFillAfter(true);
        aa.setAnimationListener(this);
        animBag.startAnimation(aa);
        MediaPlayerManager.playResource(DensityUtil.context, R.raw.star_recevie, this);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation instanceof AlphaAnimation) {
            if (recordStatus == 0) {
                // 显示获得的星星
                receiveTipsIcon.setVisibility(View.VISIBLE);
                receiveTipsText.setVisibility(View.GONE);
                AnimationSet animationSet = new AnimationSet(true);
                // Two scales from the center, 0.2 to 1.2 over 400 ms and 1.2 to 1.0 over 200 ms,
                // run together in one set with shared interpolation.
                ScaleAnimation sa = new ScaleAnimation(0.2f, 1.2f, 0.2f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                sa.setDuration(400);
                sa.setFillAfter(true);
                animationSet.addAnimation(sa);
                ScaleAnimation sa1 = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                sa1.setDuration(200);
                sa1.setFillAfter(true);
                animationSet.addAnimation(sa1);
                starAnimView.startAnimation(animationSet);
                animationSet.setAnimationListener(this);
            } else {
                receiveTipsText.setVisibility(View.GONE);
                Rect rect = new Rect();
                recordLayout.getGlobalVisibleRect(rect);
                // Centers come from global rectangles: (100, 200, 300, 400) gives (200, 300).
                int fromX = (rect.right - rect.left) / 2 + rect.left;
                int fromY = (rect.bottom - rect.top) / 2 + rect.top;
                rect.setEmpty();
                starAnimView.getGlobalVisibleRect(rect);
                int toX = (rect.right - rect.left) / 2 + rect.left;
                int toY = (rect.bottom - rect.top) / 2 + rect.top;
                log("坐标 x1=" + fromX + ", y1=" + fromY + ", x2=" + toX + ", y2=" + toY);
                // 位移动画
                TranslateAnimation positionAnim = new TranslateAnimation(toX, fromX - toX, toY, fromY - toY);
                positionAnim.setDuration(0);
                // 从0缩放到原尺寸
                ScaleAnimation scaleAnim = AnimUtil.scale(null, 0, 1f, 1000, false);
                scaleAnim.setDuration(700);
                AnimationSet set = new AnimationSet(false);
                set.addAnimation(scaleAnim); // 加入一个动画
                set.addAnimation(positionAnim);
                set.setAnimationListener(this);
                starAnimView.startAnimation(set);
            }
        } else {
            if (recordStatus == 0) {
                // recordStatus 0 waits 700 ms through MSG_STAR_SHOW before flying; recordStatus 1
                // flies at once.
                sendMessage(MSG_STAR_SHOW, 0, null, 700);
                starAnimView.setVisibility(View.VISIBLE);
            } else if (recordStatus == 1) {
                playStarFlyAnim();
            }
        }

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * This fade-out has no listener, so it does not re-enter onAnimationEnd.
     */
    private void hideStarAnim() {
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
        aa.setDuration(150);
        aa.setFillAfter(true);
        animBag.startAnimation(aa);
        starAnimView.setVisibility(View.INVISIBLE);
    }

    /**
     * 星星飞向目标位置，开始一个属性动画
     * <br>使用时不用传值，内部会根据录音结果取开始位置
     */
    public void playStarFlyAnim() {
        // A recording star starts at the record button and any other star at animStarTwo. The
        // flying view is always animStarTwo.
        View fromView = recordStatus == 0 ? animStarTwo : recordLayout;
        animStarTwo.setVisibility(View.VISIBLE);

        // Flies to the small star icon while the star bar is hidden, otherwise to the bar's end
        // view.
        View view = starLayout.getVisibility() != View.VISIBLE ? starIcon : starEndView;
        // Sizes are read once; a 0 height means not measured yet.
        if (animStarHeight == 0) {
            animStarHeight = animStarTwo.getMeasuredHeight();
            animStarWidth = animStarTwo.getMeasuredWidth();
        }

        if (targetStarHeight == 0) {
            targetStarHeight = view.getMeasuredHeight();
            targetStarWidth = view.getMeasuredWidth();
        }

        Rect rect = new Rect();
        fromView.getGlobalVisibleRect(rect);
        int x1 = (rect.right - rect.left) / 2 + rect.left;
        int y1 = (rect.bottom - rect.top) / 2 + rect.top;
        if (startX == 0) {
            startX = x1;
            startY = y1;
        }
        rect.setEmpty();
        view.getGlobalVisibleRect(rect);
        int x2 = (rect.right - rect.left) / 2 + rect.left;
        int y2 = (rect.bottom - rect.top) / 2 + rect.top;
        startPoint = new Point(x1, y1);
        endPoint = new Point(x2, y2);
        // 被分成三份，设置控制点
        int cpx = x1 + (x2 - x1) / 3;
        int cpy = -1;
        if (y1 > y2) {
            cpy = y2 - 150;
        } else {
            cpy = y1 - 150;
        }
        if (cpy < 80) {
            cpy = 80;
        }
        controlPoint = new Point(cpx, cpy);

        // The evaluator must be built after startPoint is set, because its constructor divides by
        // the distance from startPoint.
        ValueAnimator anim = ValueAnimator.ofObject(new PointEvaluator(controlPoint), startPoint, endPoint);
        anim.addUpdateListener(this);
        anim.setDuration(1000);

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                hideStarAnim();
                // Puts animStarTwo back at the first flight's start, hides it, and shows the local
                // level as the star count.
                animStarTwo.layout((int) startX - animStarWidth / 2, (int) startY - animStarHeight / 2, (int) startX + animStarWidth / 2, (int) startY + animStarHeight / 2);
                animStarTwo.setVisibility(View.INVISIBLE);
                Room.RoomStudent fans = classInfo.mId2StuNew.get(classInfo.mUserId);
                if (fans != null) {
                    fullStarText.setText(fans.level + "");
                    selfStarText.setText(fans.level + "");
                }
            }
        });
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.start();
    }

    @Override
    public void update(Observable observable, Object o) {
        if (o == null || !(o instanceof int[])) {
            return;
        }
        int[] objData = (int[]) o;
        if (objData.length < 2) {
            return;
        }
        int type = objData[0];
        switch (objData[1]) {
            case 0:
                ToastUtil.show("网络断开了，请检查网络");
                break;

            default:
                break;
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        Point point = (Point) valueAnimator.getAnimatedValue();
        Rect rect = new Rect();
        animStarTwo.getGlobalVisibleRect(rect);
        int w = (int) (rect.right - rect.left - animRatioX * (point.x - startPoint.x)) / 2;
        int h = (int) (rect.bottom - rect.top - animRatioY * (point.y - startPoint.y)) / 2;
        // Once the point passes the control point or the half-size drops to the target size, it is
        // held at the target size.
        if (point.x >= controlPoint.x || w <= targetStarWidth) {
            w = targetStarWidth;
        }
        if (point.y <= controlPoint.y || h <= targetStarHeight) {
            h = targetStarHeight;
        }
        animStarTwo.layout(point.x - w, point.y - h, point.x + w, point.y + h);

    }

    /**
     * Supplies points on a quadratic Bézier curve through controlPoint and sets the shrink ratios
     * when it is built.
     */
    public class PointEvaluator implements TypeEvaluator {

        /**
         * Example: star widths 120 and 40 with a control point 200 px right of the start give
         * 80/200 = 0.4, divided by 8 = 0.05.
         */
        public PointEvaluator(Point controlPoint) {
            animRatioX = ((animStarWidth - targetStarWidth) * 1.0f) / (controlPoint.x - startPoint.x);
            animRatioY = ((animStarHeight - targetStarHeight) * 1.0f) / (controlPoint.y - startPoint.y);
            animRatioX = animRatioX / 8;
            animRatioY = animRatioY / 8;
        }

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return bezierPoint(fraction, (Point) startValue, (Point) endValue);
        }

        // 二次贝塞尔曲线上的点
        public Point bezierPoint(float fraction, Point start, Point end) {
            // Example at fraction 0.5 with start (100, 600), control (300, 80), end (700, 50): x =
            // 25 + 150 + 175 = 350 and y = 150 + 40 + 12.5, truncated to 202.
            float inv = 1 - fraction;
            float invSq = inv * inv;
            float mid = 2 * fraction * inv;
            float sq = fraction * fraction;
            int x = (int) (start.x * invSq + controlPoint.x * mid + end.x * sq);
            int y = (int) (invSq * start.y + mid * controlPoint.y + sq * end.y);
            return new Point(x, y);
        }

    }

    @Override
    public void onHttpError(int requestId, int errCode, String errMsg, Throwable err) {
        switch (requestId) {
            case 1:
                showToast(TextUtils.isEmpty(errMsg) ? "网络连接失败" : errMsg);
                break;
            case 2:
                showToast(TextUtils.isEmpty(errMsg) ? "获取老师信息失败" : errMsg);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onHttpOK(String rawData, BaseResponse o) {
        switch (o.code) {
            case 1: { // 获取课程
                ClassMemberBean data = o.getBean(ClassMemberBean.class, new String[]{"data"});
                if (data == null || data.list == null) {
                    break;
                }
                passScore = data.point;
                dicUrl = data.dic;

                initRoomState();
                loadDictionary();
                for (ClassMemberBean.Student student : data.list) {
                    if (student.userId == classInfo.mUserId) {
                        fullStarText.setText(student.star + "");
                        selfStarText.setText(student.star + "");
                        if (classInfo.mId2StuNew.get(student.userId) != null) {
                            classInfo.mId2StuNew.get(student.userId).level = student.star;
                        }
                    }
                }
                break;
            }
            case 2:
                classInfo.mTea.uid = o.getLong(0L, new String[]{"data", "teacherId"});
                classMsg.mInfo.teacherId = classInfo.mTea.uid;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 加载字典
     */
    private void loadDictionary() {
        if (!TextUtils.isEmpty(dicUrl) && classMsg != null && classMsg.mInfo != null) {

            String path = classMsg.mInfo.courseId + DicFileHelper.getSuffix(TYPE_TRIPLE);
            File file = new File(StoragePaths.getHundredClassFile(classMsg.mInfo.courseId), path);
            DownloadManager.startDownload(classMsg.mInfo.courseId, dicUrl, file, new DictDownloadCallback());
        }
    }

    /**
     * After a successful download, loads the file into SpeechRecorder; it returns true only when
     * that load ran.
     */
    public class DictDownloadCallback extends DownloadCallbacks.CommitFileCallback implements ViewHelper {
        @Override
        public boolean onPostDownload(DownloadTask task, boolean success) {
            super.onPostDownload(task, success);
            if (!success) {
                log("Dic下载失败 >>>");
                return false;
            }
            log("Dic下载成功 >>>");
            if (classMsg != null && classMsg.mInfo != null) {
                String path = classMsg.mInfo.courseId + DicFileHelper.getSuffix(TYPE_TRIPLE);
                File file = new File(StoragePaths.getHundredClassFile(classMsg.mInfo.courseId), path);
                SpeechRecorder.getInstance().loadDictionary(file.getAbsolutePath());
                return true;
            } else {
                log("mCm == null || mCm.mInfo == null >>>");
            }
            return false;
        }

    }

    @Override
    public void onStarted(MediaPlayer mp, Object data) {

    }

    @Override
    public void onFinished(Object data, int code) {

    }

    /**
     * Detaches the local surface and marks the video paused, so the next layout refresh adds it
     * back.
     */
    public void removeSelfVideo() {
        isVideoPaused = true;
        selfVideoContainer.removeView(remoteVideoView);
        remoteVideoView = null;
    }

    /**
     * Creates and attaches the local surface again and clears the paused flag.
     */
    public void addSelfVideo() {
        isVideoPaused = false;
        addLocalVideo();
    }
}
