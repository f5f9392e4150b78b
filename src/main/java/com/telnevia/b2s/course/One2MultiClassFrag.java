/*
 * Drives the student side of a one-to-many live class: it fetches the class member list over HTTP,
 * builds a teacher video slot plus student video slots, and reacts to room events that arrive as
 * numbered messages in handleMessage. onHttpOK records server time, converts the response into
 * mStudents and mGroups, may add the current user, and enterClass then puts that user first and
 * hands the list to classInfo; a later 270002 event calls refreshMemberList, which builds the
 * member list adapter and the VideoHolder slots. videoHolders keeps the teacher slot at index 0
 * and is searched by uid whenever camera, microphone, wall-video, presence or star events come in.
 * Timed work such as the hand-raise countdown, class state changes, mute retries, overlay
 * auto-hide and the star message queue is posted with sendMessage and finished in onMessage. Star
 * awards are queued in starMsgQueue and shown one at a time, with a Lottie animation loaded for
 * the user's own individual award.
 */
package com.telnevia.b2s.course;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import android.support.annotation.Nullable;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieImageAsset;
import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.MultiVideoAct;
import com.telnevia.b2s.bean.ClassGroupBean;
import com.telnevia.b2s.bean.ClassMemberBean;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.classbean.ClassMsg;
import com.telnevia.b2s.bean.course.StarMsgBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ToastUtil;
import app.frame.ViewHelper.ViewUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.Room.RoomGroup;
import com.telnevia.talkcore.common.Room.RoomMember;
import com.telnevia.talkcore.common.Room.RoomStudent;
import com.telnevia.talkcore.common.TalkConstants;
import com.telnevia.talkcore.core.TalkController;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

import app.adapter.CompositeAdapter;
import app.adapter.DrawableGroup;
import app.drawable.ColorBarDrawable;
import app.ext.frame.NotifyCenter;
import app.frame.BaseAct;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.SpeechRecorder;
import app.frame.ViewHelper.DensityUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.io.AssetCopier;
import z.store.ConfigStore;

/**
 * 一对多课堂
 */

public class One2MultiClassFrag extends PageHost implements ListConstants, HttpRequest.HttpCallback,
        ApiCodes, MediaPlayerManager.PlayerCallback, TalkConstants, Observer {
    /**
     * Prefix that logPrefixed puts in front of every line it writes to the talk engine log.
     */
    public static final String TAG = "s";
    // 消息
    public static final int MSG_BASE_CODE = 10200;
    /**
     * Handled in onMessage by expanding the member list on the RoomGroup passed as obj, with arg
     * forwarded as the roomTimer of refreshGroupMembers, so only an arg of 0 adds that group's
     * member rows.
     */
    public static final int MSG_PARENT_MEETING_CLOSE = MSG_BASE_CODE + 1;
    /**
     * First posted by setHandTipVisible one second after a hand raise, then re-posted every 100 ms
     * by onMessage while the own hand-raise timer still has seconds left.
     */
    public static final int MSG_COUNTDOWN = MSG_BASE_CODE + 2; // 倒计时
    /**家长会弹窗*/
    public static final int MSG_PARENTS_MEETING_DIALOG = MSG_BASE_CODE + 5;
    /**家长会倒计时*/
    public static final int MSG_PARENTS_MEETING_TICK = MSG_BASE_CODE + 6;
    /**家长会结束*/
    public static final int MSG_PARENTS_MEETING_END = MSG_BASE_CODE + 7;

    /**举手计时*/
    public static final int MSG_HAND_RAISE_TIMER = MSG_BASE_CODE + 11;
    /**
     * Carries a user id as obj; onMessage mutes that user's remote audio and re-posts itself every
     * 500 ms, at most three times, while muteRemoteUser returns non-zero.
     */
    public  static final int MSG_MUTE_USER = MSG_BASE_CODE + 14;
    /**
     * arg is the state handed to setClassState; startCountdown posts it with delays worked out
     * from server time.
     */
    public static final int MSG_CLASS_COUNTDOWN = MSG_BASE_CODE + 15;
    /**
     * Passed to the host activity through commitAction one second after the parent meeting dialog
     * opens.
     */
    public static final int MSG_PARENTS_MEETING_SHOW = MSG_BASE_CODE + 16;

    /**
     * With arg 1 onMessage hides the banner and re-posts with arg 0; with arg 0 it shows the next
     * queued star message.
     */
    public static final int MSG_STAR_MSG_NEXT = MSG_BASE_CODE + 17;
    /**
     * Per-holder message ids are this base plus the holder's holderIndex, e.g. holderIndex 3 gives
     * 10273; onMessage hides any View sent as obj under an id at or above this base. The other
     * fragment codes stay below it, the highest being MSG_BASE_CODE + 19.
     */
    public static final int MSG_ACTION_BASE = 10270;
    // 加星类型 0 单个加星 1 整组加星
    public static final int STAR_TYPE_GROUP = 1;
    /**
     * starType for an award to individual users; only this type loads the Lottie star and plays
     * the own slot's star animation when the current user is a target.
     */
    public static final int STAR_TYPE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;
    public static final int MODE_FOUR = 4;
    /**
     * Triggers updateTeachMaterialLayout in onMessage; posted after entering the class and on
     * every zoom toggle.
     */
    private static final int MSG_LAYOUT_TEACH_MATERIAL = MSG_BASE_CODE+18;
    /**
     * Static flag read when the own surface is clicked: while true each click steps the camera
     * rotation through 0 to 3.
     */
    public static boolean isZoomed = false;
    private boolean hadHandRaised = false;
    private View handTipsLayout;
    private ScrollView videoScrollView;
    private RelativeLayout teachMaterialContainer;
    private RelativeLayout teachMaterialContainerPad;
    /**
     * Measured width and height of the teaching material layout, captured on the first wall-video
     * event; computeVideoPosition scales remote coordinates against it, and zoomVideos zeroes the
     * width so the next wall event measures again at the new size.
     */
    private int[] teachMaterialSize = new int[2];
    /**
     * Measured size of the teacher's surface container, cached once by cacheHolderSize; wall slots
     * and the enlarged teacher video are sized from it.
     */
    private int[] holderSize = new int[2];
    /**
     * Width and height from the teacher holder's layout params, captured in initVideoHolders; used
     * to restore slots when they leave the wall or when zoom is turned off.
     */
    private int[] defaultSize = new int[2];
    private RelativeLayout teachMaterialLayout;
    private View starView;
    private ListView memberListView;
    /**
     * Server clock in milliseconds, taken from the member list response; startCountdown and
     * refreshClassState compare it with the course start and end seconds.
     */
    private long serverTime;
    private MultiVideoAct multiVideoAct;
    /**
     * 1 when the member list response carries groups; selects ClassGroupBean parsing and the
     * grouped member list.
     */
    private int hasGroup;
    /**
     * True when the course uiType is 1; then every student gets a video slot, the own camera stays
     * on and the microphone is opened on 270002.
     */
    private boolean isLessonMode = false;
    // 所有学生
    ArrayList<RoomStudent> mStudents = new ArrayList<>();

    // 所有组
    ArrayList<RoomGroup> mGroups = new ArrayList<>();
    public static final String GUIDE_KEY = "One2Multi_guide";
    private ImageView guideImage;
    // 加入班的学生
    private ArrayList<RoomStudent> joinedStudents = new ArrayList<>();
    /**
     * Payload of the last star event: index 0 is compared with the teacher uid as the sender,
     * indices from 1 are the targets, user ids for individual awards and group ids for group
     * awards.
     */
    private long[] starUserIds = null;
    private TextView handTipsText;
    private View errorView;
    private TextView errorText;
    private ImageView handImage;
    private CompositeAdapter memberAdapter;
    private DrawableGroup drawableGroup;
    private ClassMemberTitleAdapter titleAdapter;
    private ClassMemberAdapter memberRowAdapter;
    /**
     * Ratios computed once in zoomVideos: 0 and 1 are material height and width over root size, 2
     * and 3 their inverses; adjustMargins multiplies wall video margins by them.
     */
    private float[] scaleFactors = new float[4];
    private TextView handTimerText;
    private CustomTextView otherStarMsgText;
    /**
     * Index in videoHolders of the current user's slot; 1 unless lesson mode, where it is the
     * user's position in mStudentsNew plus one because slot 0 is the teacher.
     */
    private int selfPos = 1;
    /**
     * Screen point, filled for group awards, where the star for the user's group starts.
     */
    private int[] starStartPos = new int[2];
    private View starEndView;
    private LottieAnimationView starLottieView;
    private View lineView;
    private RelativeLayout teacherVideoLayout;
    private ImageView teacherVideoCloseImage;
    public TextView teacherTitleText;
    public boolean isViewReady = false;
    public boolean isDataLoaded = false;

    /**
     * Camera-state messages kept because no holder existed yet for their user.
     */
    public ArrayList<Message> pendingMessages = new ArrayList<>();
    /**
     * Pixel unit of the 16:9 grid for the zoomed teaching material, worked out once;
     * minMultipleTeachMaterial is the unzoomed unit.
     */
    private int maxMultipleTeachMaterial;

    private LinearLayout videoLayout;
    private BaseAct baseAct;
    private TalkController talkEngine;
    private ClassInfo classInfo;
    private ClassMsg classMsg;
    private RoomMember teacherRoomMember;
    private int minMultipleTeachMaterial;
    private int teachMaterialMarginTop;
    private int teachMaterialMarginLeft;
    private RelativeLayout memberLayout;
    /**
     * Handed out by bindMember as each holder's holderIndex, so every holder gets its own
     * overlay-hide message id.
     */
    private int holderCounter = 0;
    /**
     * Number of mute retries made for the current MSG_MUTE_USER chain; reset to 0 once a call
     * succeeds or three retries are used.
     */
    private int muteRetryCount = 0;
    /**
     * SystemClock.uptimeMillis at the moment serverTime was read, passed with it to the activity.
     */
    private long serverTimeBase=0;

    /**
     * Set by removeSelfSurface so that the next 270002 event puts the local surface back.
     */
    private boolean isSelfSurfaceRemoved;
    /**
     * Wall-clock time of the last hand raise; the MSG_COUNTDOWN tick shows 5 seconds minus the
     * time since then.
     */
    private long handRaiseStartTime;
    /**
     * FIFO of star messages; showNextStarMsg pops one at a time while isStarMsgShowing keeps a
     * second chain from starting.
     */
    private LinkedList<StarMsgBean> starMsgQueue = new LinkedList<>();
    private boolean isStarMsgShowing = false;
    /**
     * Whether the current star event targets the current user or their group; chooses the path in
     * handleStarResult.
     */
    private boolean isSelfStarred = false;
    private static final String STAR_ANIM_DIR = "lottie_class_star1";
    private static final String IMAGES_DIR = "images";
    private static final String STAR_JSON_FILE = "star.json";
    /**
     * Parsed on a background runner by loadStarAnimation and consumed once, then nulled, when
     * MSG_STAR_ANIM_DELAY runs.
     */
    private LottieComposition starComposition;
    private static final int MSG_STAR_ANIM_DELAY = MSG_BASE_CODE + 19;
    private DisplayImageOptions defaultPhotoBitmap;
    /**
     * Counter for the own-surface rotation click; modulo 4 gives the rotation value passed to the
     * video controller.
     */
    private int selfSurfaceIndex = 0;
    /**
     * arg1 of the last star event, compared with STAR_TYPE_GROUP and STAR_TYPE_NONE.
     */
    private int starType;
    /**
     * Set when the user closes the parent meeting dialog so the pending countdown tick stops;
     * cleared again when the end broadcast is sent.
     */
    private boolean isParentMeetingClosed = false;
    private VideoHolder teacherHolder;
    /**
     * Current teacher video state, flipped on each accepted toggle.
     */
    private boolean isTeacherVideoEnlarged;
    /**
     * Created in enterClass; index 0 is the teacher slot added by initTeacher, later entries are
     * student slots, some added or removed as videos go on and off the wall.
     */
    private ArrayList<VideoHolder> videoHolders;

    /**
     * Inflates the layout only once and reuses rootView afterwards; views and data are set up only
     * when there is no saved state, so a restored fragment skips initViews and initData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView==null) {
            rootView = inflater.inflate(R.layout.frag_one2multi, null);

            if (savedInstanceState == null) {
                initViews();
                initData();
            }
        }
        return rootView;
    }

    private void initViews() {
        teachMaterialContainer = findView(R.id.mRlTeachMaterialContainer);
        teachMaterialContainerPad = findView(R.id.mRlTeachMaterialContainerPad);
        teachMaterialLayout = findView(R.id.mRlTeachMaterial);
        teacherVideoLayout = findView(R.id.mRlTeacherVideo);
        teacherVideoCloseImage = findView(R.id.mIvEnlargeClose);
        videoLayout = findView(R.id.mLlVideo);
        handImage = findView(R.id.mIvHand);
        memberListView = findView(R.id.mLvMember);
        handTimerText = findView(R.id.mTvHandingTimer);
        fullStarText = findView(R.id.mTvFullStar);
        starEndView = findView(R.id.mViewStarEnd2);
        handTipsText = findView(R.id.mTvHandTips);
        handTipsLayout = findView(R.id.mLlHandTips);
        errorView = findView(R.id.view_error);
        errorText = errorView.findViewById(R.id.tv_error_content1);
        guideImage = findView(R.id.mIvGuide);
        videoScrollView = findView(R.id.mSvVideo);
        // Consumes touches while the activity is zoomed, so the video column cannot be scrolled
        // then.
        videoScrollView.setOnTouchListener(new ZoomTouchListener());
        otherStarMsgText = findView(R.id.mTvOtherStarMsg);
        lineView = findView(R.id.mLine);
        memberLayout = findView(R.id.mRlMember);
        starLottieView = rootView.findViewById(R.id.mLottieView);
    }

    /**
     * Needs the host to be a MultiVideoAct; without course info it stops early, leaving the
     * engine, guide and member request untouched.
     */
    private void initData() {
        multiVideoAct = (MultiVideoAct) getActivity();
        classMsg = multiVideoAct.mCm;
        // 课程信息
        if (classMsg == null || classMsg.mInfo==null) {
            return ;
        }
        isLessonMode = classMsg.mInfo.uiType == 1;
        talkEngine = TalkController.getInstance();
        classInfo = talkEngine.classInfo;

        talkEngine.init(rootView.getContext());
        // Lottie looks up image assets through LottieImageLoader, which reads the copies under the
        // app files directory that loadStarAnimation creates.
        starLottieView.setImageAssetDelegate(new LottieImageLoader());
        starLottieView.setScaleType(ImageView.ScaleType.CENTER);
        starLottieView.setScale(0.5f);
        starLottieView.loop(false);
        ViewUtil.setClickListener(rootView, R.id.rl_tea_video, this);
        initGuide();
        // The response of this request drives the rest of set-up through onHttpOK and enterClass.
        requestMemberList();
        talkEngine.log("lessonLabel="+classMsg.mInfo.lessonLabel);
        // Registered here and removed in onDestroy; update receives the network state arrays.
        NotifyCenter.addObserver("network_changed", this);
        memberListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        if (classMsg!=null && talkEngine!=null){
            talkEngine.log("课程信息："+ JsonWrapper.toJsonString(classMsg.mInfo));
        }
    }

    /**
     * Runs after a successful member list response: attaches the H5 courseware view, asks the
     * activity to set up its own data, and reorders the students so the current user is first
     * before storing them and the groups in classInfo.
     */
    private void enterClass() {
        talkEngine.getH5Controller().attach(teachMaterialLayout);
        // The layout step reads measured sizes, so it is posted half a second later instead of run
        // inline.
        sendMessage(MSG_LAYOUT_TEACH_MATERIAL, 0, null, 500);
        ViewUtil.setRoundCorner(talkEngine.getH5Controller().getView(), DensityUtil.dpToPx(6));

        ((MultiVideoAct)getActivity()).initEnterData();
        
        if (videoHolders == null) {
            videoHolders = new ArrayList<>();
        }
        classInfo.setStuGroup(mGroups);
        // 将自己放在第一个
        ArrayList<RoomStudent> roomStudents = new ArrayList<>();
        // Null entries are dropped; e.g. [A, self, B] becomes [self, A, B], the order
        // initVideoHolders follows when creating slots.
        for (int i = 0; i < mStudents.size(); i++) {
            RoomStudent student = mStudents.get(i);
            if (student != null) {
                if (student.userId == classInfo.mUserId) {
                    roomStudents.add(0, student);
                } else {
                    roomStudents.add(student);
                }
            }
        }
        mStudents = roomStudents;
        classInfo.setNewStudentList(mStudents);

    }

    /**
     * Shows the loading state, then posts the member list request with request code 1, which
     * onHttpOK and onHttpError report back.
     */
    public void requestMemberList() {
        showLoading(true);
        if (classMsg == null || classMsg.mInfo == null)
            return;

        HttpRequest http = new HttpRequest().setUrl(ApiUrls.LIST_MEMBERSHIP_URL).setRequestCode(1).setCallback(this);
        http.addParam("courseId", classMsg.mInfo.courseId).
                addParam("courseType", classMsg.mInfo.courseType).
                addParam("appointId", classMsg.mInfo.appointId);
        http.send((Object) this);
    }
    /**
     * True only when both isViewReady and isDataLoaded are set; onHttpOK sets the latter.
     */
    public boolean isReady() {
        return isViewReady && isDataLoaded;
    }

    public void refreshMemberList() {
        initMemberAdapter(mGroups, mStudents);
    }
    /**
     * Shows the guide image in lesson mode only while the stored flag is unset; the flag is
     * written before the image is shown, so later entries skip it.
     */
    private void initGuide() {
        if (guideImage == null)
            return;

        if (classMsg == null || classMsg.mInfo == null)
            return;

        if (classMsg.mInfo.uiType == 1) {
            if (!ConfigStore.PrefsStore.getBoolean(GUIDE_KEY, GUIDE_KEY)) {
                ConfigStore.PrefsStore.putBoolean(GUIDE_KEY, GUIDE_KEY, true);
                guideImage.setOnClickListener(this);
                guideImage.setVisibility(View.VISIBLE);
                guideImage.setImageResource(R.drawable.bg_one2multi_class_guide);
            }
        } else {
            guideImage.setOnClickListener(null);
        }
    }
    /**
     * Builds a fresh CompositeAdapter and picks how many video slots to create, counting the
     * teacher: lesson mode hides the list and uses students plus one, e.g. 4 students give 5;
     * otherwise the list is shown with member rows and count stays 2, teacher and self.
     */
    private void initMemberAdapter(ArrayList<RoomGroup> extraGroups, ArrayList<RoomStudent> students) {
        memberAdapter = new CompositeAdapter();
        int count = 2;
        if (classMsg.mInfo.uiType == 1) {
            count = students == null ? 2:students.size()+1;
            memberListView.setVisibility(View.GONE);
        } else {
            memberListView.setVisibility(View.VISIBLE);
            memberRowAdapter = new ClassMemberAdapter(talkEngine.classInfo, this);
            memberAdapter.addGroup(memberRowAdapter);
            // Grouped room courses add a title adapter and a divider group, then expand the user's
            // own group; the loop keeps the last matching group id, or 0 if the user has none, in
            // which case refreshGroupMembers falls back to the first student's group.
            if (classMsg.mInfo.uiType==2 && hasGroup==1) { // 房间课 的 组成员
                drawableGroup = new DrawableGroup();
                drawableGroup.addDrawable(new ColorBarDrawable().setColorAndHeight(0xFFE5E5E5, DensityUtil.dpToPx(1)));
                titleAdapter = new ClassMemberTitleAdapter(this, 1);
                memberAdapter.addGroup(titleAdapter);
                memberAdapter.addGroup(drawableGroup);

                // 拿到当前组Id
                long groupId = 0;
                for (int i = 0; i < students.size(); i++) {
                    RoomStudent tmanStudent = students.get(i);
                    if (tmanStudent.userId == classInfo.mUserId && tmanStudent.group != null) {
                        groupId = tmanStudent.group.groupId;
                    }
                }

                titleAdapter.setSelectedId(groupId);
                refreshGroupMembers(groupId, 0, true);
            } else {
                refreshGroupMembers(0, 0, false);
            }
            memberListView.setAdapter(memberAdapter);
        }

        // Video slots are created only on the first call; see the guard in initVideoHolders.
        initVideoHolders(count);
    }

    /**
     * Runs once, guarded by defaultPhotoBitmap being set first. Builds the teacher slot from the
     * existing mRlTeaVideo view, records its default size, then creates count minus one student
     * slots; without layout params it stops before any student slot exists.
     */
    private void initVideoHolders(int count) {
        if (defaultPhotoBitmap != null) {
            return ;
        }

        defaultPhotoBitmap = ImageLoaderUtil.displayOptions(R.drawable.account_boy_photo, 300);

        /*************************初始化老师视频布局***************************/
        teacherHolder = new VideoHolder();
        // initTeacher appends this holder to videoHolders, so it has to run before any student
        // slot to keep the teacher at index 0.
        teacherHolder.bindViews((ViewGroup)findView(R.id.mRlTeaVideo), 0);
        teacherHolder.initTeacher();

        // 视频布局默认大小初始化
        if(teacherHolder.rootView !=null&& teacherHolder.rootView.getLayoutParams()!=null) {
            defaultSize[0] = teacherHolder.rootView.getLayoutParams().width;
            defaultSize[1] = teacherHolder.rootView.getLayoutParams().height;
        } else {
            talkEngine.log("One2MultiClassFrag 调用initVideo()方法中的 holder.mVideoRoot == null|| holder.mVideoRoot.getLayoutParams() == null 导致崩溃");
            return;
        }

        if (classMsg.mInfo.uiType == 1) {
            // In lesson mode the count is forced to the current student count plus one, whatever
            // initMemberAdapter passed; selfPos then follows the user's index, e.g. index 2 gives
            // selfPos 3.
            count = count == classInfo.mStudentsNew.size() + 1 ?count:classInfo.mStudentsNew.size() + 1 ;
            RoomStudent self = classInfo.mId2StuNew.get(classInfo.mUserId);
            if (self == null) // 容错
                return;
            selfPos = classInfo.mStudentsNew.indexOf(self) + 1;
        } else {
            selfPos = 1;
        }


        /***************** 初始化视频流**************/
        // 0为老师，跳过处理
        VideoHolder holder;
        // Outside lesson mode every created slot is bound as the user's own; with the count of 2
        // used there that is one slot. In lesson mode each slot maps to mStudentsNew[j - 1], and a
        // missing student stops creating the remaining slots.
        for (int j = 1; j < count; j++) {
            holder = new VideoHolder();
            videoHolders.add(holder);
            if (!isLessonMode) {
                bindSelfHolder(holder);
                continue;
            }

            RoomStudent student = j-1 <classInfo.mStudentsNew.size()? classInfo.mStudentsNew.get(j-1) : null;
            if (student == null) // 容错
                return;

            if (student.userId == classInfo.mUserId) {
                bindSelfHolder(holder);
            } else {
                // Other students are added to the column with their surface and photo hidden;
                // onMemberJoin and updateVideoIcon make them visible later.
                holder.bindViews(null, student.userId);

                // 先添加到列表中，然后将其它成员的surface容器隐藏
                ViewUtil.attachView(holder.rootView, videoLayout,null);
                holder.bindMember(student);
                holder.surfaceContainer.setVisibility(View.INVISIBLE);
                holder.photoImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Puts the local camera surface into a slot, fills name and star count from the session user
     * and the roster, and adds the slot to the video column; the surface gets
     * R.id.self_surface_view so its clicks reach this fragment's onClick.
     */
    private void bindSelfHolder(VideoHolder holder) {
        if (holder == null)
            return;

        holder.bindViews(null, classInfo.mUserId);

        // 设置默认星星
        RoomStudent student = classInfo.mId2StuNew.get(classInfo.mUserId);
        if (student != null) {
            holder.starText.setText("" + student.level);
            fullStarText.setText("" + student.level);
        }

        UserBean user = PrefKeys.UserSession.getCurrentUser();
        holder.nameText.setText(user.nickName);
        holder.surfaceView = talkEngine.getLocalSurface();
        ViewUtil.attachView(holder.surfaceView, holder.surfaceContainer, null);
        holder.surfaceContainer.setVisibility(View.VISIBLE);
        holder.videoIcon.setVisibility(View.GONE);
        holder.statusText.setVisibility(View.GONE);
        // starView points at the star icon of the own slot.
        starView = holder.rootView.findViewById(R.id.mIvStar);
        talkEngine.refreshVideo();
        // The camera is on only in lesson mode; in other modes it is enabled when the video goes
        // on the wall.
        talkEngine.setCameraEnabled(isLessonMode);

        ViewUtil.attachView(holder.rootView, videoLayout, null);
        holder.surfaceView.setId(R.id.self_surface_view);
        holder.surfaceView.setOnClickListener(this);

        holder.resizeSurface();
        holder.setMicUi(isLessonMode);
        holder.starIcon.setImageResource(R.drawable.icon_star_ohter_tree);
        holder.starText.setVisibility(View.VISIBLE);
        holder.starIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Handles clicks from the fragment's views; the holder switches use VideoHolder.onClick
     * instead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
           case R.id.mIvMeetClose: // 家长会关闭
               logPrefixed("onClick：","mIvMeetClose 点击家长会关闭按钮");
               log("点击家长会关闭按钮");
                // The flag stops the next MSG_PARENTS_MEETING_TICK from counting down further.
                isParentMeetingClosed = true;
                removeMessages(MSG_PARENTS_MEETING_DIALOG);
                sendEvent(3801, 0, null);
                break;
            case R.id.mIvEnlargeClose:
                logPrefixed("onClick：","mIvEnlargeClose 关闭操作老师视频");
                toggleTeacherVideo();
                break;
            case R.id.rl_tea_video:
                logPrefixed("onClick：","rl_tea_video 操作老师视频");
                toggleTeacherVideo();
                break;
            case R.id.self_surface_view:
                logPrefixed("onClick：","self_surface_view");
                // Steps through rotations 0, 1, 2, 3 and wraps, one step per click, only while
                // isZoomed is set.
                if (isZoomed){
                    talkEngine.getVideoController().setRotation( selfSurfaceIndex % 4);
                    selfSurfaceIndex++;
                }
                break;
            case R.id.mIvZoom: // 缩放
                logPrefixed("onClick：","mIvZoom 缩放");
                zoomVideos();
                break;
            case R.id.mIvHand: // 举手
                logPrefixed("onClick：","mIvHand 举手");
                // Nothing happens before the member adapter exists.
                if (memberAdapter == null)
                    break;
                if (!NetUtil.checkNet(v.getContext())) {
                    ToastUtil.show(R.string.net_exception);
                    return;
                }
                CourseBeans.CourseBean mInfo = classMsg.mInfo;
                // The user is added to mSays at once so the list shows the raised hand straight
                // away; the 5 s MSG_HAND_RAISE_TIMER removes it again, and the button stays
                // disabled while MSG_COUNTDOWN counts down from one second on.
                talkEngine.sendHandUp(true);
                if (!classInfo.mSays.contains(classInfo.mUserId)) {
                    classInfo.mSays.add(classInfo.mUserId);
                    memberAdapter.notifyDataSetChanged();
                }
                removeMessages(MSG_HAND_RAISE_TIMER, classInfo.mUserId);
                sendMessage(MSG_HAND_RAISE_TIMER, 0, classInfo.mUserId, 5000);
                setHandState(true);
                handTimerText.setText("5s");
                handTimerText.setVisibility(View.VISIBLE);
                handRaiseStartTime = System.currentTimeMillis();
                setHandTipVisible(false);
                break;
            case R.id.mIvGuide:
                logPrefixed("onClick：","mIvGuide 关闭引导图");
                hideGuide();
                break;
            case R.id.view_error:
                logPrefixed("onClick：","view_error 错误刷新");
                setErrorVisible(false);
                requestMemberList();
                break;
            // Any other clicked view just closes the guide image.
            default:
                hideGuide();
                break;
        }
    }
    /**
     * Toggles between zoomed and normal layouts using multiVideoAct.isZoom: it re-lays the
     * courseware, scales margins of wall videos, and shrinks every slot not on the wall to 1 by 1
     * px when zoomed or restores defaultSize when not. A null target ends the loop early, leaving
     * later slots unchanged.
     */
    private void zoomVideos() {
        sendMessage(MSG_LAYOUT_TEACH_MATERIAL, 0, null, 200);
        //  缩放比例初始化
        if (scaleFactors[0] == 0) {
            // Computed once from measured sizes, e.g. material 540 px high in a 1080 px root gives
            // 0.5 at index 0 and 2.0 at index 2.
            scaleFactors[0] = teachMaterialLayout.getMeasuredHeight() * 1.0f / rootView.getMeasuredHeight();
            scaleFactors[1] = teachMaterialLayout.getMeasuredWidth() * 1.0f / rootView.getMeasuredWidth();
            scaleFactors[2] = rootView.getMeasuredHeight() * 1.0f / teachMaterialLayout.getMeasuredHeight();
            scaleFactors[3] = rootView.getMeasuredWidth() * 1.0f / teachMaterialLayout.getMeasuredWidth();
        }

        // Zeroing the width makes the next 1301 event measure the material again at its new size.
        teachMaterialSize[0] = 0;
        if (multiVideoAct == null) {
            return ;
        }

        if (multiVideoAct.isZoom) {
            adjustMargins(true);
            VideoHolder holder;
            int size = videoHolders == null ? 0 : videoHolders.size();
            for (int i = 1; i < size; i++) {
                holder = videoHolders.get(i);
                if (holder.isVideoShowing)
                    continue;

                // The own slot and lesson-mode slots move their inner videoRootView; wall-only
                // slots of other students move their whole root.
                View target = (i==selfPos || isLessonMode)? holder.videoRootView : holder.rootView;
                if (target == null) {
                    return;
                }
                ViewGroup.LayoutParams movingParams = target.getLayoutParams();
                movingParams.width = 1;
                movingParams.height = 1;
            }
        } else {
            adjustMargins(false);
            VideoHolder holder;
            for (int i = 1; i < videoHolders.size(); i++) {
                holder = videoHolders.get(i);
                if (holder.isVideoShowing)
                    continue;

                View target = (i==selfPos || isLessonMode)? holder.videoRootView : holder.rootView;
                if (target == null) {
                    return;
                }
                ViewGroup.LayoutParams movingParams = target.getLayoutParams();
                movingParams.width = defaultSize[0];
                movingParams.height = defaultSize[1];
            }
        }
    }

    /**
     * Works only when the course allows a larger teacher video. Enlarging also needs the teacher
     * to be in class, while an enlarged video can always be shrunk; each change is recorded on the
     * activity's H5 recorder as event 6 with isEnlarge 1 or 0.
     */
    private void toggleTeacherVideo() {
        if (classMsg==null || classMsg.mInfo == null || !classMsg.mInfo.largerTeacherVideo) {
            return ;
        }

        if (isTeacherVideoEnlarged || classMsg.mTeacherInClass) {
            isTeacherVideoEnlarged = !isTeacherVideoEnlarged;
            if (multiVideoAct == null) {
                multiVideoAct = (MultiVideoAct) getActivity();
            }

            if (multiVideoAct!=null && multiVideoAct.mH5Record!=null) {
                JsonWrapper obj = new JsonWrapper();
                obj.put("isEnlarge", isTeacherVideoEnlarged ? 1 : 0);
                multiVideoAct.mH5Record.recordEvent(6, "TeacherVideo", obj);
            }

            if (isTeacherVideoEnlarged) {
                enlargeTeacherVideo();
            } else {
                shrinkTeacherVideo();
            }
        } else {
            log("关闭状态,老师也没进来,不能放大老师视频 >>> ");
        }
    }

    /**
     * Hides the guide and drops its image and click handling so the image no longer takes taps.
     */
    private void hideGuide() {
        if (guideImage == null)
            return;

        if (guideImage.getVisibility() == View.VISIBLE) {
            guideImage.setVisibility(View.GONE);
            guideImage.setImageResource(0);
            guideImage.setOnClickListener(null);
            guideImage.setClickable(false);
        }
    }
    /**
     * Scales left and top margins of slots that are on the wall; the compound assignment truncates
     * to int, e.g. a margin of 125 times 1.5 becomes 187. true uses the root-over-material ratios
     * for the zoomed layout, false the material-over-root ratios.
     */
    private void adjustMargins(boolean isMinimized) {
        if (videoHolders == null)
            return ;
        View movingTarget ;
        for(int i = 1; i < videoHolders.size(); i++) {
            VideoHolder holder = videoHolders.get(i);
            if(!holder.isVideoShowing)
                continue;

            movingTarget = (i==selfPos || isLessonMode)? holder.videoRootView : holder.rootView;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) movingTarget.getLayoutParams();
            params.leftMargin *= isMinimized ? scaleFactors[3] : scaleFactors[1];
            params.topMargin *= isMinimized ? scaleFactors[2] : scaleFactors[0];
        }
    }
    /**
     * Empty; no player callbacks are used here.
     */
    @Override
    public void onStarted(MediaPlayer mp, Object obj) {
    }

    @Override
    public void onFinished(Object what, int extra) {
    }

    /**
     * Shows the parent meeting dialog and starts a tick that shows 2, then 1, one second apart,
     * and sends the end broadcast on the tick with arg 0; the activity is told one second in.
     */
    public void showParentsMeeting(BaseAct baseAct) {
        log("显示家长会倒计时");
        this.baseAct = baseAct;

        View view = showDialog(MSG_PARENTS_MEETING_DIALOG, R.layout.dialog_parents_meeting, null);
        if (view == null)
            return;

        teacherTitleText = view.findViewById(R.id.mTvTitle);
        sendMessage(MSG_PARENTS_MEETING_TICK, 2, 0, 1000);

        if (this.baseAct != null) {
            this.baseAct.commitAction(MSG_PARENTS_MEETING_SHOW, 0, 0, 1000);
        }
    }

    /**
     * Returns null when the root view does not exist yet; a non-empty msg fills R.id.mTvContent
     * before the dialog is shown with the NormalDialog style.
     */
    public View showDialog(int what, int layout, String msg) {
        if (rootView == null) {
            return null;
        }

        log("显示Dialog >>> " + what);
        View view = View.inflate(rootView.getContext(), layout, null);
        if (!TextUtils.isEmpty(msg)) {
            ViewUtil.setText(view, R.id.mTvContent, msg);
        }
        showDialog(what,view,false, R.style.NormalDialog);
        return view;
    }

    /**
     * Only hiding has an effect: it starts the hand-raise countdown ticker one second later.
     */
    private void setHandTipVisible(boolean visible) {
        if (!visible) {
            sendMessage(MSG_COUNTDOWN, 0, null, 1000);
        }
    }

    /**
     * Central handler for room events. Codes below: 1300 presence, 1305 camera, 1304 and 1403
     * audio, 1701 and 1702 mute all, 1302 stars, 270004 and 270006 voice activity, 270002 adapter
     * and surface refresh, 1303 hand raise, 270001 video shown, 1301 wall video, 10109 reload,
     * 270009 weak network. Returns true except on the early return for an individual star to the
     * user.
     */
    @Override
    public boolean handleMessage(Message msg) {
        VideoHolder holder;
        RoomStudent student;
        long uId;
        long[] userIds;
        int count = 0;
        switch (msg.what) {
            // These codes are accepted without any action.
            case 1210:
            case 1211:
            case 10003:
                break;

            case 1300: // 用户列表
                // arg1 0 is the full member list, 1 a member coming online, 2 a member leaving.
                // When classInfo lacks its own student list, the list rows and star counts are
                // rebuilt from mStudentsNew first.
                if (msg.arg1 == 0) { // 用户列表
                    if (!classInfo.mHasStuList) {
                        refreshGroupMembers(0L, 0, false);

                        // 更新学生星星数
                        for (int i = 0; i < classInfo.mStudentsNew.size(); i++) {
                            student = classInfo.mStudentsNew.get(i);
                            if (student.userId == classInfo.mUserId) {
                                // This break leaves only the for loop, so the star refresh stops
                                // at the user's entry when the own slot index is out of range.
                                if (videoHolders == null || selfPos >= videoHolders.size() || selfPos < 0)
                                    break;
                                VideoHolder videoHolder = videoHolders.get(selfPos);
                                videoHolder.starText.setText("" + student.level);
                                fullStarText.setText("" + student.level);
                            } else if(videoHolders!=null && videoHolders.size()>2) {
                                holder = getVideoHolder(student.userId);
                                if (holder != null) {
                                    holder.starText.setText("" + student.level);
                                }
                            }
                        }
                    }

                    // arg2 1 shows the teacher's video and microphone icons.
                    if (msg.arg2 == 1) {
                        // 老师的视频，麦克风图标
                        holder = videoHolders.get(0);
                        if (holder!=null)
                            holder.showMicAndVideoSwitch();
                    }
                    ArrayList<RoomMember> members = (ArrayList<RoomMember>) msg.obj;
                    if (members == null)
                        break;

                    // Holds the list's lock while each member is bound to a slot.
                    synchronized (members) {
                        for (RoomMember member : members) {
                            onMemberJoin(member);
                        }
                    }
                } else if (msg.arg1 == 1) { // 成员上线
                    // A hidden member is the teacher: their join goes through onMemberJoin, the
                    // class state becomes 1 and the teacher slot shows its icons. Any member
                    // coming online who is in the roster gets all rights enabled and their remote
                    // audio unmuted.
                    RoomMember roomMember = (RoomMember) msg.obj;
                    if(!classInfo.mHasStuList && !roomMember.isHidden){
                        refreshGroupMembers(0L, 0, false);
                        holder = getVideoHolder(roomMember.uid);
                        student = classInfo.mId2StuNew.get(roomMember.uid);
                        if (holder!=null){
                            if (student!=null) {
                                holder.photoImage.init(student.avatar, defaultPhotoBitmap);
                            }
                            holder.videoIcon.setVisibility(View.VISIBLE);
                        }
                    } else {
                        onMemberJoin(roomMember);
                        if (roomMember.isHidden){
                            setClassState(1);
                            if (videoHolders.size()>0)
                                videoHolders.get(0).showMicAndVideoSwitch();
                        }
                    }
                    RoomStudent stu = classInfo.mId2StuNew.get(roomMember.uid);
                    if (stu != null) {
                        enableAllRights(stu);
                        talkEngine.muteRemoteUser(stu.userId + "", false);
                    }
                    // bindTeacherOnline runs for whatever slot owns this uid, turning on switch
                    // clicks, surface and mic layout.
                    VideoHolder teaHod = getVideoHolder(roomMember.uid);
                    if (null != teaHod)
                        teaHod.bindTeacherOnline(roomMember);
                } else if (msg.arg1 == 2) { // 成员下线
                    if (msg.obj==null) break;
                    RoomMember member = (RoomMember) msg.obj;
                    if (!classInfo.mHasStuList && !member.isHidden){
                        refreshGroupMembers(0L, 0, false);
                    }
                    // When the teacher leaves, their slot's icons are hidden and every wall video
                    // is released, walking from the end so removals do not shift slots not yet
                    // visited. A leaving student's slot shows the camera icon and an out-of-class
                    // state.
                    if (member.isHidden) { // 老师下线，不销毁老师的视频holder
                        holder = getVideoHolder(member.uid);
                        if (holder!=null)
                            holder.hideMicAndVideoSwitch();
                        //关闭其他视频
                        for(int i = videoHolders.size() - 1; i >= 1; i--) {
                            holder = videoHolders.get(i);
                            if (!holder.isVideoShowing)
                                continue;

                            removeVideoHolderByUid(holder.uid);
                        }
                    } else { // 学生下线，显示不在教室
                        holder = getVideoHolder(member.uid);
                        if (holder!=null){
                            updateVideoIcon(member.uid,false,true);
                            holder.showOffClass();
                        }
                    }
                }

                // Only the room course (uiType 2) shows the member list, so only there it is
                // refreshed.
                if (classMsg.mInfo.uiType==2) {
                    memberAdapter.notifyDataSetChanged();
                }
                break;

            case 1305: // 相机状态
                if (msg == null)
                    break;

                // obj is the user id, arg2 0 means camera on and 1 off. The user's own mIsVideoOn
                // is not changed here; for other users it follows arg2.
                uId = (Long) msg.obj;
                student = classInfo.mId2StuNew.get(uId);
                if (student != null) {
                    if(uId != classInfo.mUserId){
                        student.mIsVideoOn = msg.arg2 == 0;
                    }
                    log("test= MSG_Video_On >>> isVideoOn=" + student.mIsVideoOn + ", uId=" + uId);
                }

                holder = getVideoHolder(uId);
                // Messages for users without a slot yet are parked in pendingMessages.
                if (holder == null) {
                    pendingMessages.add(msg);
                    break;
                }
                if (msg.arg2 == 0) {
                    // For the user, camera on enables the local camera and clears the background;
                    // for others it attaches the remote stream to the slot's surface.
                    if (uId==classInfo.mUserId) {
                        talkEngine.setCameraEnabled(true);
                        holder.setBgVisible(true);
                    } else {
                        if (student != null) {
                            holder.photoImage.init(student.avatar, defaultPhotoBitmap);
                        }
                        talkEngine.showVideo(true, uId+"", holder.surfaceView);
                    }

                    // The condition reduces to lesson mode, the user's own slot, or a slot on the
                    // wall.
                    if (isLessonMode || uId==classInfo.mUserId ||
                            (!isLessonMode && holder.isVideoShowing)) {
                        holder.setTeacherVideoState(true);
                    }
                } else if (msg.arg2 == 1) {
                    if (uId==classInfo.mUserId) {
                        // The user's camera is switched off, with a toast, only when on the wall
                        // or in lesson mode.
                        if (holder.isVideoShowing || isLessonMode) {
                            holder.setBgVisible(false);
                            talkEngine.setCameraEnabled(false);
                            showToast("您的视频已被老师关闭");
                        }
                    } else {
                        holder.photoImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                        talkEngine.showVideo(false, uId+"", null);
                    }

                    if (isLessonMode || uId==classInfo.mUserId ||
                            (!isLessonMode && holder.isVideoShowing)) {
                        holder.setTeacherVideoState(false);
                    }
                }
                if (memberAdapter != null) {
                    memberAdapter.notifyDataSetChanged();
                }
                break;

            case 1304: // 音频状态
                uId = (Long) msg.obj;
                log("AcMgr.MSG_Audio_On >>> uId=" + uId + ", msg.arg2=" + msg.arg2);
                holder = getVideoHolder(uId);
                // arg2 0 means audio on. For the user mic state 2 marks the microphone as open;
                // the first time it opens, the local mic is enabled and a toast shown.
                if (msg.arg2 == 0) {
                    if (classMsg.mInfo != null) {
                        SyncManager.recordLessonAct("talk", classMsg.mInfo.courseId);
                    }

                    // 自己打开了麦克风
                    if (talkEngine.classInfo.mMicState != 2 && uId == classInfo.mUserId) {
                        talkEngine.classInfo.mMicState = 2;
                        talkEngine.setMicEnabled(true);
                        showToast(isLessonMode ? "老师已开启你的声音，可以发言了！" : "您已上麦，请发言");
                        log("您已上麦，请发言回调成功");
                    }

                    // A speaking student moves to the front of mSays and mSayCnt grows, so the
                    // first mSayCnt entries are speakers and the rest raised hands; see
                    // removeSaysUser.
                    student = classInfo.mId2StuNew.get(uId);
                    if (student != null && joinedStudents.contains(student)) {
                        removeSaysUser(uId);
                        classInfo.mSays.add(0, uId);
                        classInfo.mSayCnt++;
                        student.mIsMicOn = true;
                        log("test= MSG_Audio_On>>> isMicOn=" + student.mIsMicOn + ", uId=" + uId);
                    }
                    if (holder != null)
                        holder.setTeacherMicState(true);

                    // Outside lesson mode a student not manually unmuted has remote playback muted
                    // 500 ms later through MSG_MUTE_USER.
                    if(student != null && joinedStudents.contains(student) && !isLessonMode && !student.mIsManualMicOn){
                        sendMessage(MSG_MUTE_USER, 0, uId,500);
                    }
                } else if (msg.arg2 == 1) {
                        onMicOff(uId, holder);
                }
                if (memberAdapter != null)
                    memberAdapter.notifyDataSetChanged();
                break;

            // obj is a user id string; a parse failure leaves 0. Only the teacher's mic state is
            // shown, on when arg1 is 2.
            case 1403:
                uId = 0L;
                try {
                    uId = Long.parseLong((String) msg.obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (uId == classInfo.mTea.uid) {
                    holder = videoHolders.get(0);
                    if (holder != null) {
                        holder.setTeacherMicState(msg.arg1 == 2);
                    }
                }
                break;

            // arg1 1 passes true to setAllMicEnabled, which hands the flag straight to
            // muteRemoteUser for every student and the teacher; any other arg1 passes false. 1702
            // behaves the same.
            case 1701: // 全体禁音和取消全体禁音
                if (msg.arg1 == 1) {
                    setAllMicEnabled(true);
                } else {
                    // 禁音操作
                    setAllMicEnabled(false);
                }
                break;

            case 1702:
                if (msg.arg1 == 1) {
                    setAllMicEnabled(true);
                } else {
                    // 禁音操作
                    setAllMicEnabled(false);
                }
                break;

            case 1302: // 星星
                starUserIds = (long[]) msg.obj;
                // At least one target after the sender is needed.
                if (starUserIds == null || starUserIds.length <= 1)
                    break;

                starType = msg.arg1;
                // Group award: the event counts for the user only if their group id is among the
                // targets. The star start point is then found: in the normal layout from the
                // visible rows of the member list, in the zoomed layout from the centre of
                // starEndView.
                if (starType == STAR_TYPE_GROUP) {
                    student = classInfo.mId2StuNew.get(classInfo.mUserId);
                    if (student != null && student.group != null) {
                        isSelfStarred = false;
                        for (int i = 1; i < starUserIds.length; i++) { // 检查是否是自己所在组加星
                            if (starUserIds[i] == student.group.groupId) {
                                isSelfStarred = true;
                                break;
                            }
                        }

                        if (isSelfStarred) {
                            if (multiVideoAct == null)
                                break;

                            if (!multiVideoAct.isZoom) {
                                int childCount = memberListView.getChildCount();
                                if (childCount <= 0)
                                    break;

                                // The two loops find the first and last visible children that
                                // carry a group; a member row yields its group's index plus one, a
                                // title row the plain index, and -1 from indexOf ends the case.
                                int first, last, groupIndex = 0, firstGroupIndex = 0, lastGroupIndex = 0;
                                for (first = 0; first < childCount; first++) {
                                    if (groupOfChild(first) == null)
                                        continue;

                                    Object tag = memberListView.getChildAt(first).getTag();
                                    if (tag instanceof ClassMemberAdapter.ClassMemberViewHolder) {
                                        RoomStudent teamStu = ((ClassMemberAdapter.ClassMemberViewHolder) tag).member;
                                        firstGroupIndex = classInfo.mGroup.indexOf(teamStu.group) + 1;
                                    } else if (tag instanceof ClassMemberTitleAdapter.ClassMemberTitleViewHolder) {
                                        firstGroupIndex = classInfo.mGroup.
                                                indexOf(((ClassMemberTitleAdapter.ClassMemberTitleViewHolder) tag).group);
                                    }
                                    break;
                                }

                                if (firstGroupIndex < 0)
                                    break;

                                for (last = childCount - 1; last > first; last--) {
                                    if (groupOfChild(last) == null)
                                        continue;

                                    Object tag = memberListView.getChildAt(last).getTag();
                                    if (tag instanceof ClassMemberAdapter.ClassMemberViewHolder) {
                                        RoomStudent teamStu = ((ClassMemberAdapter.ClassMemberViewHolder) tag).member;
                                        lastGroupIndex = classInfo.mGroup.indexOf(teamStu.group) + 1;
                                    } else if (tag instanceof ClassMemberTitleAdapter.ClassMemberTitleViewHolder) {
                                        lastGroupIndex = classInfo.mGroup.
                                                indexOf(((ClassMemberTitleAdapter.ClassMemberTitleViewHolder) tag).group);
                                    }
                                    break;
                                }

                                if (lastGroupIndex < 0)
                                    break;

                                // Own group above the visible rows starts the star at the right
                                // edge level with the list top; below them at the bottom-right
                                // screen corner; inside them at the centre of that group's title
                                // star icon, e.g. a rect of 100..140 by 300..340 gives (120, 320).
                                groupIndex = classInfo.mGroup.indexOf(student.group);

                                // 判断当前屏幕视野，调整动画初始化位置
                                if (groupIndex < firstGroupIndex) {
                                    starStartPos[0] = DensityUtil.screenWidth;
                                    Rect rect = new Rect();
                                    memberListView.getGlobalVisibleRect(rect);
                                    starStartPos[1] = rect.top;
                                } else if (groupIndex > lastGroupIndex) {
                                    starStartPos[0] = DensityUtil.screenWidth;
                                    starStartPos[1] = DensityUtil.screenHeight;
                                } else {
                                    for (int i = 0; i < childCount; i++) {
                                        Object tag = memberListView.getChildAt(i).getTag();
                                        if (tag instanceof ClassMemberTitleAdapter.ClassMemberTitleViewHolder) {
                                            ClassMemberTitleAdapter.ClassMemberTitleViewHolder holder1 =
                                                    (ClassMemberTitleAdapter.ClassMemberTitleViewHolder) tag;
                                            if (holder1.group.groupId == student.group.groupId) {
                                                Rect rect = new Rect();
                                                holder1.starIconView.getGlobalVisibleRect(rect);
                                                starStartPos[0] = (rect.right - rect.left) / 2 + rect.left;
                                                starStartPos[1] = (rect.bottom - rect.top) / 2 + rect.top;
                                            }
                                        }
                                    }
                                }
                            } else {
                                Rect rect = new Rect();
                                starEndView.getGlobalVisibleRect(rect);
                                starStartPos[0] = (rect.right - rect.left) / 2 + rect.left;
                                starStartPos[1] = (rect.bottom - rect.top) / 2 + rect.top;
                            }
                        }
                        // Reached for every group award once the user's group is known; the breaks
                        // above skip it and the rest of the case.
                        handleStarResult();
                    }
                } else {
                    // Individual award: if the user is a target the own animation plays and the
                    // method returns false right away.
                    for (int i = 1; i < starUserIds.length; i++) {
                        if (starUserIds[i] == classInfo.mUserId) { // 对个人，自己动画加星
                            isSelfStarred = true;
                            handleStarResult();
                            return false;
                        }
                    }
                    isSelfStarred = false;
                    // For an award to others, banners and slot animations appear only when the
                    // teacher sent it; otherwise just the counts are refreshed.
                    if (classInfo.teaIsValid() && !isSelfStarred &&
                            starUserIds[0] == classInfo.mTea.uid) { // 不是对自己加星，老师加星要展示 动画
                        handleStarResult();
                    } else {
                        refreshStarCounts(); // 不用播放动画就在这里刷新星星数量
                    }
                }
                break;

            // Voice activity: marks the teacher or a student as speaking and shows arg1 on that
            // slot's volume bar. A bad id stays -1.
            case 270004:
                if (msg.obj != null) {
                    uId = -1;
                    try {
                        uId = Long.parseLong((String) msg.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (classInfo.teaIsValid() && uId == classInfo.mTea.uid)
                        classMsg.mTeaSpeaking = true;
                    else if (!classMsg.mSpeakingStu.contains(uId))
                        classMsg.mSpeakingStu.add(uId);

                    holder = getVideoHolder(uId);
                    if (holder != null) {
                        holder.setVolumeProgress(msg.arg1);
                    }
                }
                break;

            // Voice stopped: obj may be a String or a Long; the speaker is cleared from the
            // teacher flag or from mSpeakingStu.
            case 270006:
                if (msg.obj != null) {
                    uId = -1;
                    if (msg.obj instanceof String)
                        uId = Long.parseLong((String) msg.obj);
                    else if (msg.obj instanceof Long)
                        uId = (Long) msg.obj;

                    if (uId == -1) {
                        log("E_REMOTE_VOICE_NONE >>> uid == -1");
                        break;
                    }

                    if (classInfo.teaIsValid() && uId == classInfo.mTea.uid)
                        classMsg.mTeaSpeaking = false;
                    else if (classMsg.mSpeakingStu.contains(uId))
                        classMsg.mSpeakingStu.remove(Long.valueOf(uId));
                }
                break;

            // Builds the member adapter and, on the first call, the slots; puts back a removed
            // local surface; in lesson mode opens the microphone with state 2.
            case 270002:
                refreshMemberList();
                if (isSelfSurfaceRemoved) {
                    restoreSelfSurface();
                }

                if (isLessonMode) {
                    talkEngine.classInfo.mMicState = 2; // 自动开启麦克风
                    talkEngine.setMicEnabled(true);
                }
                break;

            case 1303:
                uId = (Long) msg.obj;
                if (uId == -1)
                    break;

                // arg1 1 is a raise: the user's mic state becomes 1, another user's raise is
                // cleared after 5 s; arg1 2 is a cancel, closing the user's open mic and resetting
                // the state to 0.
                if (msg.arg1 == 1) { // 允许举手
                    if (classMsg.mInfo != null) {
                        SyncManager.recordLessonAct("offtalk", classMsg.mInfo.courseId);
                    }

                    log("举手回调成功");

                    if (uId==classInfo.mUserId) {
                        talkEngine.classInfo.mMicState = 1;
                    } else {
                        sendMessage(MSG_HAND_RAISE_TIMER, 0, uId, 5000); // 5s后自动关闭别人的举手状态
                    }

                    if (!classInfo.mSays.contains(uId))
                        classInfo.mSays.add(uId);
                } else if (msg.arg1 == 2) { // 取消举手
                    log("取消举手回调成功");

                    if (uId==classInfo.mUserId) {
                        if (talkEngine.classInfo.mMicState != 0 && talkEngine.classInfo.mMicState == 2)
                            talkEngine.setMicEnabled(false);

                        if (!hadHandRaised) {
                            hadHandRaised = true;
                        }

                        talkEngine.classInfo.mMicState = 0;
                    }

                    removeSaysUser(uId);
                }

                if (memberAdapter != null)
                    memberAdapter.notifyDataSetChanged();
                break;

            case 270001:
                String uid = (String) msg.obj;
                uId = -1;
                try {
                    uId = Long.parseLong(uid);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (uId == -1)
                    break;

                if (msg.arg1 == 1) {
                    updateVideoIcon(uId, true, false);
                }
                break;

            // Wall video. obj holds user id, reference width, height, x and y; arg1 90 puts the
            // user's video on the material while the teacher is in class, anything else takes it
            // off.
            case 1301:
                if (teachMaterialSize[0]== 0) {
                    teachMaterialSize[0] = teachMaterialLayout.getMeasuredWidth();
                    teachMaterialSize[1] = teachMaterialLayout.getMeasuredHeight();
                }

                if (videoHolders == null || videoHolders.size() == 0) {
                    talkEngine.log("AcMgr.MSG_Video_UP: mVideoHolder = null || mVideoHolder.size() == 0");
                    break;
                }

                // Needs slot 0, which the size check above ensures.
                cacheHolderSize();
                userIds = (long[]) msg.obj; // userId, Width, Height, X, Y
                if (userIds == null || userIds[0] < 0)
                    break;

                uId = userIds[0];
                student = classInfo.mId2StuNew.get(uId);

                if (msg.arg1 == 90) { // 图像上墙
                    if (!classMsg.mTeacherInClass)
                        break;
                    showMemberVideo(student, userIds);
                } else {
                    removeVideoHolderByUid(uId);
                }
                break;

            // Releases wall videos from the end, stopping at the first slot not on the wall, then
            // reloads the member list.
            case 10109:
                try {
                    if (videoHolders != null) {
                        count = videoHolders.size();
                    }
                    for (int i = count - 1; i >= 1; i--) {
                        holder = videoHolders.get(i);
                        if (holder == null || !holder.isVideoShowing) {
                            break;
                        }
                        releaseHolder(holder, holder.uid);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                requestMemberList();
                break;

            case 270009: // 网络较差
                showToast("您的网络状态较差,可能出现卡顿");
                break;
            default:
                super.handleMessage(msg);
                break;
        }
        // Every case, including those passed to the superclass, reports the message as handled.
        return true;
    }

    /**
     * Calls muteRemoteUser with the given flag for each non-null student and for the teacher when
     * present.
     */
    private void setAllMicEnabled(boolean flag) {
        if (classInfo == null || talkEngine == null)
            return;

        int size = classInfo.mStudentsNew == null ? 0 : classInfo.mStudentsNew.size();
        RoomStudent student;
        for (int i = 0; i < size; i++) {
            student = classInfo.mStudentsNew.get(i);
            if (student == null)
                continue;

            talkEngine.muteRemoteUser(student.userId + "", flag);
        }
        if (classInfo.mTea != null)
            talkEngine.muteRemoteUser(classInfo.mTea.uid + "", flag);
    }

    /**
     * Reads the teacher slot's container once; while the cached width is 0 it measures again.
     */
    private void cacheHolderSize() {
        if (holderSize[0] == 0) {
            holderSize[0] = videoHolders.get(0).surfaceContainer.getMeasuredWidth();
            holderSize[1] = videoHolders.get(0).surfaceContainer.getMeasuredHeight();
        }
    }

    /**
     * The mic-state test passes only for state 2; then the user's own microphone is closed and the
     * state reset. A roster student gets mIsMicOn cleared, is removed from mSays and their slot
     * shows the mic off.
     */
    private void onMicOff(long uId, VideoHolder holder) {
        if (talkEngine.classInfo.mMicState != 0 && talkEngine.classInfo.mMicState == 2) {
            if (uId == classInfo.mUserId) {
                talkEngine.setMicEnabled(false);
                talkEngine.classInfo.mMicState = 0;
            }
        }
        RoomStudent student = classInfo.mId2StuNew.get(uId);
        if (student != null && joinedStudents.contains(student)) {
            student.mIsMicOn = false;
            log("test= MSG_Audio_On>>> isMicOn="+student.mIsMicOn+", uId="+uId);
        }
        removeSaysUser(uId);
        if (holder != null) {
            holder.setTeacherMicState(false);
        }
    }

    /**
     * 设置举手按钮状态
     */
    private void setHandState(boolean open) {
        // Raised: shown selected and not clickable until MSG_COUNTDOWN resets it.
        if (open) {
            handImage.setSelected(true);
            handImage.setEnabled(false);
        } else {
            handImage.setSelected(false);
            handImage.setEnabled(true);
        }
    }

    /**
     * True only when the id matches both the room teacher uid and the course teacher id.
     */
    private boolean isTeacher(long userId) {
        return userId == classInfo.mTea.uid && userId == classMsg.mInfo.teacherId;
    }

    private void removeVideoHolderByUid(long uId) {
        VideoHolder videoHolder = getVideoHolder(uId);
        if (videoHolder == null) return;
        releaseHolder(videoHolder, uId);
    }

    /**
     * 移除视频
     * @param videoHolder
     * @param uId
     */
    private void releaseHolder(VideoHolder videoHolder, long uId) {
        // A remote student's slot outside lesson mode was made for the wall, so it is detached,
        // removed from videoHolders and its stream stopped. The own slot and lesson-mode slots go
        // back to their small layout when their root sits in the video column, or are removed
        // otherwise.
        if (videoHolder.isVideoShowing) {
            if (videoHolder.uid != classInfo.mUserId && !isLessonMode) {
                ViewUtil.attachView(videoHolder.rootView, null, null);
                videoHolders.remove(videoHolder);
                talkEngine.showVideo(false, String.valueOf(videoHolder.uid), null);
            } else {
                // 视频放回小布局显示
                ViewGroup root = videoHolder.rootView;
                talkEngine.setCameraEnabled(isLessonMode);

                if (videoHolder.rootView.getParent() != null &&
                        videoHolder.rootView.getParent() == videoLayout && videoHolder.rootView.getParent() != teachMaterialLayout) {
                    videoHolder.statusText.setVisibility(View.GONE);
                    ViewUtil.attachView(videoHolder.videoRootView, root,null);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoHolder.videoRootView.getLayoutParams();
                    params.leftMargin = 0;
                    params.topMargin = 0;
                    // Restores the default slot size. The switch labels return to 12 from the wall
                    // size of 8.
                    params.height = defaultSize[1];
                    params.width = defaultSize[0];
                    videoHolder.setSwitchTextSize(12);
                } else {
                    ViewUtil.attachView(root, null, null);
                    videoHolders.remove(videoHolder);
                    talkEngine.showVideo(false, String.valueOf(videoHolder.uid), null);
                }
            }
            // Outside lesson mode taking a video down also closes that user's mic and marks their
            // video as on for the next time.
            if (!isLessonMode) {
                onMicOff(uId, videoHolder);
                try {
                    RoomStudent student = classInfo.mId2StuNew.get(uId);
                    if (student != null) {
                        student.mIsVideoOn = true;
                        log("test= videoDown >>> isVideoOn="+student.mIsVideoOn);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Cleared in every case, including slots that were not on the wall.
        videoHolder.isVideoShowing = false;
    }

    /**
     * Puts a student's video on the teaching material at the position given by the event. A user
     * without a slot gets a new one added to the material; a slot already on the wall is just
     * moved; a slot in the column has its inner video moved over and labelled.
     */
    private void showMemberVideo(RoomStudent student, long[] userIds) {
        if (student == null)
            return;

        VideoHolder holder = getVideoHolder(student.userId);
        View movingTarget;
        if (holder == null) {
            holder = new VideoHolder();
            holder.bindViews(null, student.userId);
            videoHolders.add(holder);
            holder.bindMember(student);
            holder.setVideoBgState(student.mIsVideoOn);
            ViewUtil.attachView(holder.rootView, teachMaterialLayout, null);
            movingTarget = holder.rootView;
        } else if (holder.isVideoShowing) { // 刷新video状态
            if (isLessonMode || student.userId == classInfo.mUserId)
                movingTarget = holder.videoRootView;
            else
                movingTarget = holder.rootView;
        } else {
            // For the user's own slot the camera follows lesson mode or the student's video flag.
            if (student.userId == classInfo.mUserId) {
                if (isLessonMode) {
                    talkEngine.setCameraEnabled(true);
                    holder.setBgVisible(true);
                } else {
                    talkEngine.setCameraEnabled(student.mIsVideoOn);
                    holder.setBgVisible(student.mIsVideoOn);
                }
            }
            movingTarget = holder.videoRootView;
            ViewUtil.attachView(movingTarget, teachMaterialLayout, null);
            holder.statusText.setText("正在上墙");
            holder.statusText.setVisibility(View.VISIBLE);
        }

        // Wall labels use text size 8; releaseHolder sets them back to 12.
        holder.setSwitchTextSize(8);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) movingTarget.getLayoutParams();

        int[] xy = computeVideoPosition(userIds);
        params.leftMargin = xy[0];
        params.topMargin = xy[1];
        // Slot size comes from the teacher's small video container (see cacheHolderSize), less 1
        // px height and 2 px width.
        params.height = holderSize[1] - 1;
        params.width = holderSize[0] - 2;
        movingTarget.setLayoutParams(params);

        holder.isVideoShowing = true;
    }

    /**
     * Shows the teacher's surface container over the screen at four times ten-thirteenths of the
     * small size, e.g. 260 px wide becomes 200 then 800, centred: on a 1920 px screen the left
     * margin is 960 - 400 = 560. The close button is pinned to its top right.
     */
    private void enlargeTeacherVideo() {
        if (teacherHolder == null) {
            return;
        }

        cacheHolderSize();

        if (teacherHolder.surfaceView!=null) {
            try {
                // Places the surface window above the app window so the enlarged video draws over
                // the layout.
                teacherHolder.surfaceView.setZOrderOnTop(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        View movingTarget = teacherHolder.surfaceContainer;
        if (movingTarget == null) return;

        ViewUtil.attachView(movingTarget, teacherVideoLayout, null);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) movingTarget.getLayoutParams();

        //放大老师的视频大小
        params.height = (holderSize[1] * 10 / 13) * 4;
        params.width = (holderSize[0] * 10 /13 ) * 4;
        params.leftMargin = DensityUtil.screenWidth / 2 - params.width / 2;
        params.topMargin = DensityUtil.screenHeight / 2 - params.height / 2;
        movingTarget.setLayoutParams(params);

        RelativeLayout.LayoutParams paramsClose = (RelativeLayout.LayoutParams) teacherVideoCloseImage.getLayoutParams();
        paramsClose.addRule(RelativeLayout.ALIGN_TOP, movingTarget.getId());
        paramsClose.addRule(RelativeLayout.RIGHT_OF, movingTarget.getId());
        teacherVideoCloseImage.setLayoutParams(paramsClose);

        teacherVideoCloseImage.setVisibility(View.VISIBLE);
        teacherVideoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the overlay and puts the teacher container back into its own group at offset 0 and the
     * default size.
     */
    private void shrinkTeacherVideo() {
        teacherVideoCloseImage.setVisibility(View.GONE);
        teacherVideoLayout.setVisibility(View.GONE);

        if (teacherHolder == null) {
            return;
        }

        View movingTarget = teacherHolder.surfaceContainer;
        teacherHolder.surfaceView.setZOrderOnTop(false);
        ViewUtil.attachView(movingTarget, teacherHolder.videoGroupLayout, null);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) movingTarget.getLayoutParams();
        params.leftMargin = 0;
        params.topMargin = 0;
        params.height = defaultSize[1];
        params.width = defaultSize[0];
    }

    /**
     * One video slot. rootView is the whole tile and videoRootView the inner video area that can
     * be moved onto the teaching material alone; memberInfo is set for students and teacherInfo
     * holds the room member behind the slot. It also runs the three-step star animation and the
     * camera and mic switch overlay.
     */
    public class VideoHolder implements View.OnClickListener, Animation.AnimationListener {
        public ViewGroup rootView;
        public ViewGroup videoRootView;
        /**
         * True while the slot is shown on the teaching material.
         */
        public boolean isVideoShowing;
        private RelativeLayout wallLayout;
        public FrameLayout surfaceContainer;
        public RelativeLayout videoGroupLayout;
        public SurfaceView surfaceView;

        public RoomStudent memberInfo;
        public RoomMember teacherInfo;
        private LinearLayout micLayout;
        private ProgressBar volumeBar;

        // 点击后显示的开关布局
        public LinearLayout clickBgLayout;
        public CustomTextView videoSwitchText;
        public CustomTextView micSwitchText;
        public ImageView videoSwitchIcon;
        public ImageView micSwitchIcon;
        public ImageView videoBgIcon;
        public ImageView micMuteIcon;

        public TextView starText;
        public ImageView starIcon;
        public ImageView starAnimView;

        public RecycleImageView photoImage;
        public ImageView videoIcon;
        public TextView nameText;
        public TextView statusText;
        private int holderIndex = 0;
        /**
         * -1 until bound; the teacher slot starts at 0 and takes the teacher's uid when they join.
         */
        public long uid = -1;
        private int animStep = 0; // 0 渐现，1 旋转，2 飞行

        /**
         * A null root inflates a new layout_multi_video tile; all child views are looked up from
         * it by id.
         */
        public void bindViews(ViewGroup rootView, long uid) {
            this.uid = uid;
            if (rootView == null) {
                rootView = (ViewGroup) View.inflate(One2MultiClassFrag.this.rootView.getContext(), R.layout.layout_multi_video, null);
            }

            this.rootView = rootView;
            videoRootView = rootView.findViewById(R.id.mRlVideo);
            wallLayout = rootView.findViewById(R.id.mRlIsWall);
            videoGroupLayout = rootView.findViewById(R.id.mRlVideoGroup);
            surfaceContainer = rootView.findViewById(R.id.mFlVideo);
            nameText = rootView.findViewById(R.id.mTvName);
            starText = rootView.findViewById(R.id.mTvStar);
            videoIcon = rootView.findViewById(R.id.mIvVideo);
            photoImage = rootView.findViewById(R.id.mIvPhoto);
            statusText = rootView.findViewById(R.id.mTvVideoSeling);
            clickBgLayout = rootView.findViewById(R.id.mLlClickBg);
            videoSwitchIcon = rootView.findViewById(R.id.mIvVideoSwitch);
            micSwitchIcon = rootView.findViewById(R.id.mIvMicSwitch);
            videoSwitchText = rootView.findViewById(R.id.mTvVideoSwitch);
            micSwitchText = rootView.findViewById(R.id.mTvMicSwitch);
            videoBgIcon = rootView.findViewById(R.id.mIvVideoBg);
            micLayout = rootView.findViewById(R.id.mLlMic);
            micMuteIcon = rootView.findViewById(R.id.mIvMicMute);
            volumeBar = rootView.findViewById(R.id.mProRemoteVolume);

            starIcon = rootView.findViewById(R.id.mIvStar);
            starAnimView = rootView.findViewById(R.id.mIvStarAnim);
        }

        /**
         * teacherInfo takes student.member, the room presence; when present the switches and
         * surface are live, otherwise the surface stays invisible and the star is grey. Each call
         * uses a new holderIndex.
         */
        public void bindMember(RoomStudent student) {
            memberInfo = student;
            teacherInfo = student.member;
            nameText.setText(student.nickname);
            starText.setText("" + student.level);
            starText.setVisibility(View.VISIBLE);
            starIcon.setVisibility(View.VISIBLE);
            photoImage.init(student.avatar, defaultPhotoBitmap);
            videoIcon.setVisibility(View.GONE);

            surfaceView = talkEngine.getRemoteSurface();
            ViewUtil.attachView(surfaceView, surfaceContainer, null);
            holderIndex = holderCounter++;
            talkEngine.showVideo(true, String.valueOf(student.userId), surfaceView);

            surfaceContainer.setVisibility(View.VISIBLE);
            if (teacherInfo != null) {
                setClickListeners(true);
                surfaceView.setVisibility(View.VISIBLE);
                setMicUi(true);
                setStarIcon(true);
            } else {
                surfaceView.setVisibility(View.INVISIBLE);
                setStarIcon(false);
            }
            resizeSurface();
        }

        /**
         * Rounds the surface corners with 6 dp at a 130 by 97 dp size.
         */
        private void resizeSurface() {
            ViewUtil.setRoundCorner(surfaceView,
                    DensityUtil.dpToPx(6), DensityUtil.dpToPx(130), DensityUtil.dpToPx(97));
        }

        /**
         * Adds itself to videoHolders, so it has to be the first holder added; it also starts the
         * class state timers.
         */
        public void initTeacher() {
            ViewGroup.LayoutParams VGLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (classMsg!=null && classMsg.mInfo!=null)
                nameText.setText(classMsg.mInfo.teacherName);
            ViewUtil.setVisibility(rootView,R.id.mIvStar,View.GONE);
            surfaceView = talkEngine.getRemoteSurface();
            ViewUtil.attachView(surfaceView, surfaceContainer, VGLayoutParams);
            videoHolders.add(this);
            startCountdown();
            resizeSurface();
        }

        public void bindTeacher(RoomMember teacher) {
            if (teacher == null)
                return;

            teacherInfo = teacher;
        }

        public void showMicAndVideoSwitch() {
            // 显示视频，麦克风图标
            videoIcon.setVisibility(View.VISIBLE);
            micLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Shows the class state from server time, then hides the surface and mic.
         */
        public void hideMicAndVideoSwitch() {
            refreshClassState();
            surfaceView.setVisibility(View.GONE);
            micMuteIcon.setVisibility(View.INVISIBLE);
            micLayout.setVisibility(View.INVISIBLE);
        }

        public void bindTeacherOnline(RoomMember teacher) {
            bindTeacher(teacher);
            setClickListeners(true);
            surfaceView.setVisibility(View.VISIBLE);
            wallLayout.setVisibility(View.GONE);
            micLayout.setVisibility(View.VISIBLE);
            setStarIcon(true);
        }

        /**
         * A slot on the wall shows the wall background instead of the photo; in all cases the
         * status reads not in class and the switches stop responding.
         */
        public void showOffClass() {
            if (isVideoShowing) {
                videoIcon.setVisibility(View.GONE);
                photoImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                wallLayout.setVisibility(View.VISIBLE);
            } else {
                wallLayout.setVisibility(View.GONE);
            }
            statusText.setText("不在教室");
            statusText.setVisibility(View.VISIBLE);
            surfaceView.setVisibility(View.INVISIBLE);
            micMuteIcon.setVisibility(View.INVISIBLE);
            micLayout.setVisibility(View.INVISIBLE);
            setStarIcon(false);
            setClickListeners(false);
        }


        private void setStarIcon(boolean isOn) {
            starIcon.setImageResource(isOn ? R.drawable.icon_star_ohter_tree: R.drawable.star_gray);
        }

        /**
         * Click handling applies only to slots with a visible room member; it is turned on only
         * for a non-zero uid that is not the user's own.
         */
        public void setClickListeners(boolean flag) {
            if (teacherInfo != null && !teacherInfo.isHidden) {
                if (flag && uid != 0 && classInfo.mUserId != uid) {
                    videoRootView.setOnClickListener(this);
                    videoSwitchIcon.setOnClickListener(this);
                    micSwitchIcon.setOnClickListener(this);
                } else {
                    videoRootView.setOnClickListener(null);
                    videoSwitchIcon.setOnClickListener(null);
                    micSwitchIcon.setOnClickListener(null);
                }
                return;
            }
            log("setOnclick >>> member == null || member.isTeacher, uid="+uid);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (animation instanceof AlphaAnimation) {
                starAnimView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The star runs fade-in and grow (step 0), then rotation, then the fly-away set (step 2);
         * at the end of the last set the star is hidden and the count refreshed.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation instanceof RotateAnimation) { // 旋转完毕，播放飞行动画
                playFlyAnim();
            } else if (animation instanceof AnimationSet) {
                if (animStep == 0) {
                    playRotateAnim();
                } else {
                    hideStarAnim();
                    updateStarText();
                }
            }
        }

        private void hideStarAnim() {
            if (starAnimView == null)
                return ;

            starAnimView.clearAnimation();
            starAnimView.setVisibility(View.GONE);
        }

        private void updateStarText() {
            if (memberInfo == null)
                return;

            log("updateStar 给单个学生加星星 userId="+memberInfo.userId +
                    ", star="+memberInfo.level);
            starText.setText("" + memberInfo.level);
            if (memberInfo.userId == classInfo.mUserId) {
                fullStarText.setText("" + memberInfo.level);
            }
        }

        /**
         * true hides the background overlays so the video shows through; false shows them.
         */
        public void setBgVisible(boolean b) {
            ViewUtil.setVisibility(videoRootView, R.id.mViewBg, b?View.GONE : View.VISIBLE);
            ViewUtil.setVisibility(videoRootView, R.id.mIvWallBg, b?View.GONE : View.VISIBLE);
        }

        /**
         * Switches work only while the teacher allows the device, that is while mIsMicOn or
         * mIsVideoOn is set.
         */
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.mIvMicSwitch) { // 麦克风图标点击
                if (memberInfo==null)
                    return;

                if (!memberInfo.mIsMicOn)
                    return;

                commitClickAction();
                // The manual flag is local: it mutes or unmutes this user's playback and records
                // the change with reportDeviceSwitch type 1.
                memberInfo.mIsManualMicOn = !memberInfo.mIsManualMicOn;
                log("student.isManualMicOn >>>"+memberInfo.mIsManualMicOn);
                micSwitchIcon.setImageResource(memberInfo.mIsManualMicOn ? R.drawable.ic_one2multi_mic_on : R.drawable.ic_one2multi_mic_off);
                setMicUi(memberInfo.mIsManualMicOn);
                talkEngine.muteRemoteUser("" + uid,!memberInfo.mIsManualMicOn);
                reportDeviceSwitch(1,memberInfo.mIsManualMicOn);
            } else if (id == R.id.mIvVideoSwitch) { // 摄像机图标
                if (memberInfo==null)
                    return;

                if (!memberInfo.mIsVideoOn)
                    return;

                commitClickAction();
                memberInfo.mIsManualVideoOn = !memberInfo.mIsManualVideoOn;
                videoSwitchIcon.setImageResource(memberInfo.mIsManualVideoOn ? R.drawable.ic_one2multi_video_on : R.drawable.ic_one2multi_video_off);
                // 手动控制视频需要处理头像的显示
                if (memberInfo.mIsManualVideoOn) {
                    RoomStudent student = classInfo.mId2StuNew.get(uid);
                    if (student != null)
                        photoImage.init(student.avatar, defaultPhotoBitmap);
                } else {
                    photoImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                ViewUtil.setVisibility(videoRootView, R.id.mViewBg, memberInfo.mIsManualVideoOn ? View.GONE: View.VISIBLE);
                ViewUtil.setVisibility(videoRootView, R.id.mIvWallBg, !memberInfo.mIsManualVideoOn? View.VISIBLE: View.GONE);

                if (memberAdapter!=null) {
                    memberAdapter.notifyDataSetChanged();
                }
                reportDeviceSwitch(0, memberInfo.mIsManualVideoOn);
            } else if (id == R.id.mRlVideo) { // 整个覆盖区域
                if (clickBgLayout.getVisibility() == View.VISIBLE) {
                    commitClickAction();
                    return;
                }

                clickBgLayout.setVisibility(View.VISIBLE);
                if (memberInfo==null)
                    return;

                videoSwitchIcon.setImageResource(memberInfo.mIsVideoOn && memberInfo.mIsManualVideoOn ? R.drawable.ic_one2multi_video_on : R.drawable.ic_one2multi_video_off);
                micSwitchIcon.setImageResource(memberInfo.mIsMicOn && memberInfo.mIsManualMicOn? R.drawable.ic_one2multi_mic_on : R.drawable.ic_one2multi_mic_off);
                videoSwitchText.setVisibility(memberInfo.mIsVideoOn ? View.INVISIBLE : View.VISIBLE);
                micSwitchText.setVisibility(!memberInfo.mIsMicOn ? View.VISIBLE : View.INVISIBLE );
                commitClickAction();
            }
        }

        /**
         * Cancels the previous hide and posts a new one two seconds out, e.g. holderIndex 3 uses
         * id 10273; onMessage then hides clickBgLayout.
         */
        private void commitClickAction() {
            int actId = MSG_ACTION_BASE + holderIndex;
            log("commitActionClickBg >>> actId="+actId);
            removeMessages(actId);
            sendMessage(actId, 0, clickBgLayout, 2000);
        }

        public void setTeacherMicState(boolean on) {
            log("老师对麦克风进行操作 >>> uid="+uid+", "+on);
            if (memberInfo != null) {
                memberInfo.mIsMicOn = on;
            }

            setMicUi(on);
        }

        public void setTeacherVideoState(boolean on) {
            log("老师对视频进行操作 >>> uid="+uid+", "+on);

            if (memberInfo == null) return;
            memberInfo.mIsVideoOn = on;
            setVideoBgState(on);
        }

        public void setVideoBgState(boolean isVideoOn) {
            if (memberInfo == null) return;
            ViewUtil.setVisibility(videoRootView, R.id.mViewBg,
                    isVideoOn && memberInfo.mIsManualVideoOn? View.GONE: View.VISIBLE);
            ViewUtil.setVisibility(videoRootView, R.id.mIvWallBg,
                    isVideoOn && memberInfo.mIsManualVideoOn? View.GONE: View.VISIBLE);
        }

        public void setSwitchTextSize(int textSize) {
            videoSwitchText.setTextSize(textSize);
            micSwitchText.setTextSize(textSize);
        }

        public void setVolumeProgress(int value) {
            if (volumeBar == null)
                return;

            volumeBar.setProgress(value);
        }

        /**
         * For student slots the argument is ignored: the mic shows as on only when both the
         * teacher flag and the manual flag are set.
         */
        public void setMicUi(boolean isMicOn) {
            if (memberInfo!=null) {
                isMicOn = memberInfo.mIsMicOn && memberInfo.mIsManualMicOn;
            }
            if (micLayout!=null)
                micLayout.setVisibility(isMicOn ? View.VISIBLE : View.INVISIBLE);
            if (micMuteIcon!=null)
                micMuteIcon.setVisibility(isMicOn ? View.INVISIBLE : View.VISIBLE);
        }

        /**
         * Step 0: fades in and grows from 0.2 to 1.2 around the centre over 400 ms; its end starts
         * the rotation.
         */
        public void playStarAnim() { //播放透明度星星，大的
            animStep = 0;
            AnimationSet animationSet = new AnimationSet(false);

            //透明度
            AlphaAnimation alphaAnimation = AnimUtil.alpha(starAnimView, 0f, 1.0f);
            //放大动画
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.2f, 1.2f, 0.2f, 1.2f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

            animationSet.setFillAfter(true);
            animationSet.setAnimationListener(this);
            animationSet.setDuration(400);
            animationSet.addAnimation(alphaAnimation);
            animationSet.addAnimation(scaleAnimation);
            starAnimView.startAnimation(animationSet); // 开始动画
        }

        /**
         * Step 1: swings between -45 and 45 degrees, 200 ms per pass, repeated 6 times in reverse
         * mode, so 7 passes or 1.4 s; its end starts the fly.
         */
        public void playRotateAnim() { // 小动画旋转
            animStep = 1;
            final RotateAnimation anim = new RotateAnimation(-45, 45,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(200);
            anim.setRepeatCount(6);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setInterpolator(new LinearInterpolator()); // 使用插补器
            anim.setAnimationListener(this);
            starAnimView.startAnimation(anim);
        }

        /**
         * Step 2: fades to 0.1, moves 30 dp right and 125 dp down and shrinks to 0.4 in one set.
         */
        public void playFlyAnim() { // 飞行动画
            animStep = 2;
            //透明度
            AlphaAnimation alphaAnimation = AnimUtil.alpha(starAnimView, 1.0f, 0.1f);
            // 飞行动画
            TranslateAnimation flyAnim = AnimUtil.translate(starAnimView, 0, DensityUtil.dpToPx(30),
                    0, DensityUtil.dpToPx(125), 700,
                    true, 0);

            //缩小动画
            ScaleAnimation scaleAnimation = AnimUtil.scale(starAnimView, 1.0f, 0.4f);

            AnimationSet flyAnimationSet = new AnimationSet(false);
            flyAnimationSet.addAnimation(alphaAnimation);
            flyAnimationSet.addAnimation(flyAnim);
            flyAnimationSet.addAnimation(scaleAnimation);

            flyAnimationSet.setFillAfter(true);
            flyAnimationSet.setAnimationListener(this);

            starAnimView.startAnimation(flyAnimationSet);
        }
    }
    /**
     * Shows the current user's star count; kept in step with the own slot's star text.
     */
    private TextView fullStarText;

    /**
     * Animates the member panel's top margin from start to end in 150 ms.
     */
    public void animateMemberMargin(float start, float end) {
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) memberLayout.getLayoutParams();
        ValueAnimator animator1 = ValueAnimator.ofFloat(start, end);
        animator1.setDuration(150);
        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();
                params.topMargin = (int)value;
                memberLayout.setLayoutParams(params);
            }
        });
        animator1.start();
    }

    /**
     * Rebuilds the member list from mStudentsNew; nothing happens with no students or no adapter.
     * Without autoExpand all students become rows. With it the list is walked group by group,
     * stepping by each group's capacity, adding a divider and title per group and rows only for
     * the chosen group when roomTimer is 0; e.g. capacities 3 and 2 give steps at 0, 3 and 5. It
     * relies on students being stored in group order.
     */
    private void refreshGroupMembers(long groupId, int roomTimer, boolean autoExpand) {
        if (classInfo.mStudentsNew.size() > 0 && memberAdapter != null) {
            joinedStudents.clear();
            joinedStudents.addAll(classInfo.mStudentsNew);
            memberAdapter.clearItems();

            ArrayList<Long> ids = memberAdapter.getItemIds();

            if (!autoExpand) {
                if (memberRowAdapter != null)
                    memberRowAdapter.addItems(ids, joinedStudents, null);
                memberAdapter.notifyDataSetChanged();
                return;
            }

            // 可在外部传入groupId
            if (groupId == 0)
                groupId = joinedStudents.get(0).group.groupId;

            int ceil;

            for (int j = 0; j < joinedStudents.size(); ) {
                RoomStudent student = joinedStudents.get(j);
                ids.add(drawableGroup.getItemId(j));
                ids.add(titleAdapter.addItem(student.group));

                if (student.group == null) {
                    log("error stu.group == null");
                    j++;
                    continue;
                }
                if (roomTimer == 0 && groupId == student.group.groupId) {
                    ceil = student.group.capacity + j;
                    ArrayList<RoomStudent> subList = new ArrayList<>();
                    subList.addAll(joinedStudents.subList(j,ceil));
                    memberRowAdapter.addItems(ids, subList, null);
                }
                j += student.group.capacity;
            }

            memberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fits the courseware to a 16:9 grid. The zoomed unit is the smaller of width/16 and height/9
     * over the larger of screen and root sizes, e.g. 1920 by 1200 gives 120 and 133, so 120, a
     * 1920 by 1080 area and a top margin of 120. The unzoomed unit uses the width left of the line
     * margin and the pad height. Both are computed once.
     */
    private void updateTeachMaterialLayout () {
        if (teachMaterialLayout == null || teachMaterialContainerPad == null || lineView == null)
            return;

        RelativeLayout.LayoutParams paramsTME = (RelativeLayout.LayoutParams) teachMaterialLayout.getLayoutParams();

        if (maxMultipleTeachMaterial == 0) {
            int w = DensityUtil.screenWidth;
            int h = DensityUtil.screenHeight;
            int tempW = rootView.getMeasuredWidth();
            int tempH = rootView.getMeasuredHeight();

            log("maxW="+w+", maxH="+h+", tempW="+tempW+", tempH="+tempH);

            w = w <= tempW ? tempW: w;
            h = h <= tempH ? tempH: h;

            int wd = w / 16;
            int hd = h / 9;
            if (wd < hd) {
                maxMultipleTeachMaterial = wd;
            } else {
                maxMultipleTeachMaterial = hd;
            }

            // A leftover over a quarter of the height is replaced by a twelfth of it.
            teachMaterialMarginTop = h - maxMultipleTeachMaterial * 9;
            teachMaterialMarginTop = teachMaterialMarginTop > h / 4 ? h / 12 : teachMaterialMarginTop;
            log("maxW="+w+", maxH="+h+", mTeachMaterialMargTop="+ teachMaterialMarginTop);
            paramsTME.topMargin = teachMaterialMarginTop;
        }

        if (minMultipleTeachMaterial == 0) {
            int w = DensityUtil.screenWidth;
            w = w <= rootView.getMeasuredWidth() ? rootView.getMeasuredWidth() : w;
            RelativeLayout.LayoutParams paramsTempLine = (RelativeLayout.LayoutParams) lineView.getLayoutParams();
            int lineMargin = paramsTempLine.rightMargin;
            int contentW = w - lineMargin;
            int h = teachMaterialContainerPad.getMeasuredHeight();


            int wd = contentW / 16;
            int hd = h / 9;
            log("w="+contentW+", h="+h+", wd="+wd+", hd="+hd);
            if (wd < hd) {
                minMultipleTeachMaterial = wd;
            } else {
                minMultipleTeachMaterial = hd;
            }

            // Centres the unzoomed material in the width left after a 130 dp video column.
            teachMaterialMarginLeft = (w - minMultipleTeachMaterial * 16 - DensityUtil.dpToPx(130))/2;
        }
        int targetHeight = 0, targetWidth = 0, leftMar = 0, newLeftMar = 0;
        if (multiVideoAct != null) {
            // Zoomed: full grid size, the member panel slides up to 0 and the left margin animates
            // to 0; otherwise back to the unzoomed size and margins.
            if (multiVideoAct.isZoom) {
                targetHeight = maxMultipleTeachMaterial * 9;
                targetWidth = maxMultipleTeachMaterial * 16;
                animateMemberMargin(teachMaterialMarginTop, 0);
                leftMar = teachMaterialMarginLeft;
                newLeftMar = 0;
            } else {
                targetHeight = minMultipleTeachMaterial * 9;
                targetWidth = minMultipleTeachMaterial * 16;
                animateMemberMargin(0,teachMaterialMarginTop);
                ((RelativeLayout.LayoutParams) memberLayout.getLayoutParams()).height = targetHeight;
                newLeftMar = teachMaterialMarginLeft;
            }
        }

        log("mMaxMultipleTeachMaterial="+ maxMultipleTeachMaterial +", mMinMultipleTeachMaterial="+ minMultipleTeachMaterial +", mTeachMaterialMarginLeft="+ teachMaterialMarginLeft);

       animateMaterialLayout(paramsTME.width, targetWidth,
                paramsTME.height, targetHeight, leftMar, newLeftMar, paramsTME);
    }

    /**
     * Three parallel 150 ms animators share one params object, each writing its own field and
     * reapplying the params.
     */
    private void animateMaterialLayout(float oldWidth, float newWidth,
                                       float oldHeight, float newHeight,
                                       float oldLeftMargin, float newLeftMargin,
                                       final RelativeLayout.LayoutParams paramsTME) {
        log("oldW="+oldWidth+", newW="+newWidth+", oldH="+oldHeight+", newH="+newHeight);
        ValueAnimator animator1 = ValueAnimator.ofFloat(oldWidth, newWidth);
        ValueAnimator animator2 = ValueAnimator.ofFloat(oldHeight, newHeight);
        ValueAnimator animator3 = ValueAnimator.ofFloat(oldLeftMargin, newLeftMargin);
        animator1.setDuration(150);
        animator2.setDuration(150);
        animator3.setDuration(150);
        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();
                paramsTME.width = (int)value;
                teachMaterialLayout.setLayoutParams(paramsTME);
            }
        });

        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();
                paramsTME.height = (int)value;
                teachMaterialLayout.setLayoutParams(paramsTME);
            }
        });

        animator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();
                paramsTME.leftMargin = (int)value;
                teachMaterialLayout.setLayoutParams(paramsTME);
            }
        });

        animator1.start();
        animator2.start();
        animator3.start();
    }

    /**
     * Returning true while zoomed consumes the touch.
     */
    private class ZoomTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return multiVideoAct !=null && multiVideoAct.isZoom;
        }
    }

    /**
     * Queues star banners: a group award adds one entry for the first target group; an individual
     * award adds one per target other than the user. A running chain picks up the new entries;
     * otherwise a chain starts in 700 ms. Star counts are refreshed either way.
     */
    private void showStarMsg() {
        StarMsgBean starMsgBean;
        if (starType == STAR_TYPE_GROUP) {
            starMsgBean = new StarMsgBean();
            try {
                starMsgBean.id = starUserIds[1];
            } catch (Exception e) {
                e.printStackTrace();
            }

            starMsgBean.starType = starType;

            starMsgQueue.add(starMsgBean);
        } else {
            for (int i = 1; i < starUserIds.length; i++) {
                if (classInfo.mUserId != starUserIds[i]) {
                    starMsgBean = new StarMsgBean();
                    starMsgBean.id = starUserIds[i];
                    starMsgBean.starType = starType;
                    starMsgQueue.add(starMsgBean);
                }
            }
        }

        if(isStarMsgShowing) {
            refreshStarCounts();
            return;
        }

        isStarMsgShowing = true;
        sendMessage(MSG_STAR_MSG_NEXT, 0, null,700);

        refreshStarCounts();
    }

    /**
     * Shows the next queued message; an empty queue ends the chain and hides the banner. Unknown
     * groups or students are skipped by posting the next step at once. Student awards also play
     * the star on that student's slot.
     */
    private void showNextStarMsg() {
        if(starMsgQueue.size() == 0){
            isStarMsgShowing = false;
            otherStarMsgText.setVisibility(View.INVISIBLE);
            return;
        }
        StarMsgBean msgBean = starMsgQueue.pop();
        if(msgBean != null) {
            RoomStudent student = null;
            if (msgBean.starType == STAR_TYPE_GROUP) {
                RoomGroup group = classInfo.mId2Group.get(msgBean.id);
                if (group == null) {
                    sendMessage(MSG_STAR_MSG_NEXT, 0, null,0);
                    return;
                }
                otherStarMsgText.setText(group.name + "组获得星星奖励");
                otherStarMsgText.setVisibility(View.VISIBLE);
            } else {
                try {
                    student = classInfo.mId2StuNew.get(msgBean.id);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (student == null) {
                    sendMessage(MSG_STAR_MSG_NEXT, 0, null,0);
                    return;
                }
                otherStarMsgText.setText(student.nickname + "同学获得星星奖励");
                otherStarMsgText.setVisibility(View.VISIBLE);
                VideoHolder holder = getVideoHolder(student.userId);
                if (holder != null) {
                    holder.playStarAnim();
                }
            }
            playStarMsgAnim();
        }
    }

    /**
     * The banner rises from 70 dp to 30 dp at full opacity for 600 ms, then fades to half and
     * rises to -40 dp over 300 ms; when the set ends the next step is posted after 200 ms with arg
     * 1.
     */
    private void playStarMsgAnim() {
        ObjectAnimator appearAnim  = ObjectAnimator.ofFloat(otherStarMsgText, "alpha", 1f, 1f);
        ObjectAnimator flyAnim = ObjectAnimator.ofFloat(otherStarMsgText , "translationY", DensityUtil.dpToPx(70), DensityUtil.dpToPx(30));

        ObjectAnimator disappearAnim  = ObjectAnimator.ofFloat(otherStarMsgText, "alpha", 1f, 0.5f);
        ObjectAnimator disappearAnim2 = ObjectAnimator.ofFloat(otherStarMsgText , "translationY", DensityUtil.dpToPx(30), DensityUtil.dpToPx(-40));

        appearAnim.setDuration(600);
        flyAnim.setDuration(600);
        disappearAnim.setDuration(300);
        disappearAnim2.setDuration(300);

        disappearAnim.setStartDelay(600);
        disappearAnim2.setStartDelay(600);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(appearAnim, flyAnim, disappearAnim, disappearAnim2);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                otherStarMsgText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                sendMessage(MSG_STAR_MSG_NEXT, 1, null,200);
            }
        });
        set.start();
    }

    /**
     * For an individual award to the user the Lottie star is loaded and the own slot plays its
     * star; in every case the banners are queued.
     */
    private void handleStarResult() {
        if (isSelfStarred) {
            if (starType == STAR_TYPE_NONE) {
                loadStarAnimation();
                VideoHolder holder = getVideoHolder(classInfo.mUserId);
                if (holder != null)
                holder.playStarAnim();
            }
            showStarMsg();
        } else {
            showStarMsg();
        }
    }

    /**
     * Updates star text on the slots of targets found in the roster, then refreshes the list.
     */
    private void refreshStarCounts() {
        RoomStudent student;
        for (int i = 1; i < starUserIds.length; i++) {
            student = classInfo.mId2StuNew.get(starUserIds[i]);

            if (student != null) { // 更新对应holder的星星数量
                VideoHolder holder = getVideoHolder(student.userId);
                if (holder != null) {
                    holder.starText.setText("" + student.level);
                }
            }
        }
        memberAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the group a visible list child belongs to, from its title or member row tag, or
     * null.
     */
    private RoomGroup groupOfChild(int pos) {
        Object tag = memberListView.getChildAt(pos).getTag();
        if (tag == null) {
            return null;
        }

        if (tag instanceof ClassMemberTitleAdapter.ClassMemberTitleViewHolder)
            return ((ClassMemberTitleAdapter.ClassMemberTitleViewHolder) tag).group;

        if (tag instanceof ClassMemberAdapter.ClassMemberViewHolder) {
            RoomStudent member = ((ClassMemberAdapter.ClassMemberViewHolder)tag).member;
            if (member == null)
                return null;

            return member.group;
        }
        return null;
    }

    /**
     * Ends the parent meeting: clears the closed flag, drops the dialog message and tells the
     * activity once, then forgets it.
     */
    private void sendParentMeetingBroadcast() {
        log("发送家长会广播");
        isParentMeetingClosed = false;
        removeMessages(MSG_PARENTS_MEETING_DIALOG);
        if (baseAct != null) {
            baseAct.commitAction(MSG_PARENTS_MEETING_END, 0, 0, 0);
            baseAct = null;
        }
    }

    /**
     * Handles messages posted by this fragment and its holders.
     */
    @Override
    public void onMessage(int msg, int arg, Object obj) {
        switch (msg) {
            // obj is a string sent on to the activity.
            case 1000:
                ((MultiVideoAct) getActivity()).sendMsg((String) obj);
                break;

            case MSG_PARENT_MEETING_CLOSE:
                // obj has to be a RoomGroup.
                long groupId = ((RoomGroup) obj).groupId;
                refreshGroupMembers(groupId, arg, true);
                break;

            case MSG_COUNTDOWN: {
                // The cast applies before the division, giving whole seconds: 2300 ms elapsed
                // gives 5 - 2 = 3. When it reaches 0 the button resets and the user leaves mSays.
                int sec = 5 - (int) (System.currentTimeMillis() - handRaiseStartTime) / 1000;
                removeMessages(One2MultiClassFrag.MSG_COUNTDOWN);
                if (sec > 0) {
                    handTimerText.setText(sec + "s");
                    sendMessage(One2MultiClassFrag.MSG_COUNTDOWN, 0, null, 100);
                    break;
                }
                handTimerText.setVisibility(View.GONE);
                setHandState(false);
                removeSaysUser(classInfo.mUserId);
                if (memberAdapter != null)
                    memberAdapter.notifyDataSetChanged();
                break;
            }

            case MSG_PARENTS_MEETING_TICK: // 家长会关闭倒计时
                if (isParentMeetingClosed)
                    return;

                // arg counts down: 2 and 1 are shown, 0 sends the end broadcast.
                if (arg == 0) { // 发送广播
                    sendParentMeetingBroadcast();
                    return;
                }
                if (teacherTitleText != null) {
                    teacherTitleText.setText("" + arg);
                    int second = arg - 1;
                    log("家长会倒计时:"+second);
                    sendMessage(MSG_PARENTS_MEETING_TICK, second, 0, 1000);
                }
                break;

            case MSG_HAND_RAISE_TIMER: // 举手倒计时
                // obj is the boxed user id given when the timer was posted.
                removeSaysUser(((Long) obj).longValue());
                memberAdapter.notifyDataSetChanged();
                break;

            case MSG_MUTE_USER:
                if (obj instanceof Long){
                    long uId = (Long) obj;
                    int flag = talkEngine.muteRemoteUser("" + uId, true);
                    log("muteUser >>> uId="+uId+", flag="+flag);
                    // A non-zero result is retried every 500 ms up to 3 times; after success or
                    // the third retry the counter resets.
                    if (flag != 0 && muteRetryCount < 3){
                        muteRetryCount++;
                        sendMessage(MSG_MUTE_USER,0,uId,500);
                        break;
                    }
                    muteRetryCount = 0;
                }
                break;

            case MSG_CLASS_COUNTDOWN:
                setClassState(arg);
                break;

            case MSG_STAR_MSG_NEXT:
                if (arg == 1) {
                    otherStarMsgText.setVisibility(View.INVISIBLE);
                    otherStarMsgText.clearAnimation();
                    sendMessage(MSG_STAR_MSG_NEXT, 0, null, 0);
                    break;
                }
                showNextStarMsg();
                break;

            // The panels are made visible even when the layout step throws.
            case MSG_LAYOUT_TEACH_MATERIAL: // 改变布局适应其他视频
                try {
                    updateTeachMaterialLayout();
                } catch (Exception e){
                    e.printStackTrace();
                } finally {
                    if (teachMaterialContainerPad != null) {
                        teachMaterialContainerPad.setVisibility(View.VISIBLE);
                        memberLayout.setVisibility(View.VISIBLE);
                    }
                }
                break;

            // Sets a newly loaded composition once and plays; with no new composition it replays
            // the current one.
            case MSG_STAR_ANIM_DELAY:
                if (starComposition != null) {
                    starLottieView.cancelAnimation();
                    starLottieView.setComposition(starComposition);
                    starComposition = null;
                }
                starLottieView.playAnimation();
                break;
            default:
                // Hide messages from holders' overlays; see MSG_ACTION_BASE.
                if (msg >= MSG_ACTION_BASE && obj instanceof View) {
                    View view = (View) obj;
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                super.onMessage(msg, arg, obj);
                break;
        }
    }

    /**
     * Sets the teacher slot state from server time only: 4 once the end has passed, 2 inside the
     * course time, 0 before it; e.g. server time 1000 s with start 1200 s gives state 0.
     */
    public void refreshClassState() {
        if (classMsg==null || classMsg.mInfo==null) return;
        int couSec = (int) (serverTime/1000);
        int end = (int) classMsg.mInfo.endTime - couSec;
        int start = (int) classMsg.mInfo.startTime - couSec;

        log("开始倒计时>>> dStartSec =" + start + " ,dEndSec="+end);
        if (end <= 0) {
            setClassState(4);
        } else if (couSec >= classMsg.mInfo.startTime && couSec <= classMsg.mInfo.endTime) {
            setClassState(2);
        } else if (couSec < classMsg.mInfo.startTime) {
            setClassState(0);
        }
    }

    /**
     * Posts the state changes for the course times relative to server time; an already-ended
     * course gets state 4 after one second.
     */
    public void startCountdown() {
        if (classMsg==null || classMsg.mInfo==null) return;
        int couSec = (int) (serverTime/1000);
        int end = (int) classMsg.mInfo.endTime - couSec;
        int start = (int) classMsg.mInfo.startTime - couSec;

        log("开始倒计时>>> dStartSec =" + start + " ,dEndSec="+end);

        // Delays are the seconds until start or end, turned into ms. Example: startTime 600s after
        // serverTime schedules state 2 at 600000 ms. States follow setClassState: 0 not started, 1
        // teacher present, 2 teacher absent, 4 ended.
        if (end > 0) { // 课程还未结束
            if (couSec >= classMsg.mInfo.startTime && couSec <= classMsg.mInfo.endTime) {
                sendMessage(MSG_CLASS_COUNTDOWN, 4, null, end*1000);
                sendMessage(MSG_CLASS_COUNTDOWN, 2, null, start*1000);
            } else if (couSec < classMsg.mInfo.startTime) {
                sendMessage(MSG_CLASS_COUNTDOWN, 0, null, 0);
                sendMessage(MSG_CLASS_COUNTDOWN, 2, null, start*1000);
                sendMessage(MSG_CLASS_COUNTDOWN, 4, null, end*1000);
            }
        } else {
            sendMessage(MSG_CLASS_COUNTDOWN, 4, null, 1000);
        }
    }

    /**
     * Updates only the teacher slot's status text and background; state 3 does nothing and other
     * values are ignored.
     */
    public void setClassState(int state) {
        if (videoHolders == null || videoHolders.size() == 0)
            return;

        VideoHolder holder = videoHolders.get(0);
        if (holder == null)
            return ;

        switch (state) {
            case 0:
                holder.statusText.setVisibility(View.VISIBLE);
                holder.videoBgIcon.setImageResource(R.drawable.ic_multi_clock);
                holder.statusText.setText("未到上课时间");
                break;
            case 1:
                holder.statusText.setVisibility(View.INVISIBLE);
                holder.videoBgIcon.setImageResource(R.drawable.video_bg);
                break;
            case 2:
                holder.statusText.setVisibility(View.VISIBLE);
                holder.videoBgIcon.setImageResource(R.drawable.video_bg);
                holder.statusText.setText("老师不在教室");
                break;
            case 3:
                break;
            case 4:
                holder.videoBgIcon.setImageResource(R.drawable.video_bg);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText("课程已结束");
                break;
        }
    }

    /**
     * On a background runner copies the star images to the files directory the first time, parses
     * star.json from assets, and then always posts MSG_STAR_ANIM_DELAY, even if parsing failed.
     */
    public void loadStarAnimation() {
        SpeechRecorder.runAsync(new Runnable() {
            @Override
            public void run() {
                if (rootView==null)
                    return;

                InputStream in;
                File starDir = getStarAnimDir(); // 星星动画地址
                File imageDir = new File(starDir, IMAGES_DIR); // 图片地址

                if (!imageDir.exists()) {
                    initStarImages(imageDir);
                } else {
                    log("动画素材已存在 >> ");
                }

                try {
                    in = DensityUtil.context.getAssets().open(STAR_ANIM_DIR + "/" + STAR_JSON_FILE);
                    starComposition = LottieComposition.Factory.fromInputStreamSync(in);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendMessage(MSG_STAR_ANIM_DELAY, 0, null,0);
            }
        });
    }

    /**
     * Copies the bundled images into imageDir and logs the result.
     */
    private void initStarImages(File imageDir) {
        boolean flag = AssetCopier.copyDir(STAR_ANIM_DIR + "/" + IMAGES_DIR, imageDir);
        if (flag) {
            log("动画素材初始化完成 >> ");
        } else {
            log("动画素材初始化失败 >> ");
        }
    }

    /**
     * Serves Lottie image assets from the copied files; decodeFile yields null for a missing file.
     */
    private class LottieImageLoader implements ImageAssetDelegate {

        @Override
        @Nullable
        public Bitmap fetchBitmap(LottieImageAsset asset) {
            String fileName = asset.getFileName();
            File imageDir = new File(getStarAnimDir(), IMAGES_DIR);
            File imageFile = new File(imageDir, fileName);
            String filePath = imageFile.getAbsolutePath();
            return BitmapFactory.decodeFile(filePath);
        }
    }

    private static File getStarAnimDir() {
        return new File(DensityUtil.context.getFilesDir(), STAR_ANIM_DIR);
    }

    /**
     * arg is expected as an int array whose second entry is the network state; only 0, no network,
     * shows a toast.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg == null || !(arg instanceof int[]) ) return;
        int[] netArg = (int[]) arg;
        if (netArg.length < 2) return;

        int netState = netArg[0];

        int state = netArg[1];
        switch (state) {
            case 0: // 无网络
                ToastUtil.show("网络断开了，请检查网络");
                break;
        }
    }

    /**
     * Linear search returning the first slot with this uid, or null when there is none or no list.
     */
    public VideoHolder getVideoHolder(long uId)  {
        int holderSize = videoHolders == null?0:videoHolders.size() ;
        for (int i = 0; i < holderSize; i++) {
            VideoHolder holder = videoHolders.get(i);
            if (videoHolders.get(i).uid == uId) {
                return holder;
            }
        }
        return null;
    }

    /**
     * Same lookup as getVideoHolder.
     */
    public VideoHolder findVideoHolder(long uId) {
        if (videoHolders == null || videoHolders.size() == 0)
            return null;

        int size = videoHolders != null && videoHolders.size() != 0 ? videoHolders.size() : 0;
        for (int i = 0; i < size; i++) {
            VideoHolder holder = videoHolders.get(i);
            if (holder.uid == uId) {
                return holder;
            }
        }
        return null;
    }

    /**
     * Detaches the local surface from the own slot and marks it removed; restoreSelfSurface, run
     * on the next 270002 event, puts a new one back.
     */
    public void removeSelfSurface() {
        isSelfSurfaceRemoved = true;
        VideoHolder holder = findVideoHolder(classInfo.mUserId);
        if (holder == null) {
            log("getSelfSurfaceView holder = null >>>");
            return;
        }
        ViewUtil.attachView(holder.surfaceView, null, null);
        holder.surfaceView = null;
    }

    /**
     * Attaches the local surface again and sets the camera to follow lesson mode.
     */
    public void restoreSelfSurface() {
        isSelfSurfaceRemoved = false;
        VideoHolder holder = findVideoHolder(classInfo.mUserId);
        if (holder == null) {
            log("getSelfSurfaceView holder = null >>>");
            return;
        }
        holder.surfaceView = talkEngine.getLocalSurface();
        ViewUtil.attachView(holder.surfaceView, holder.surfaceContainer, null);
        talkEngine.refreshVideo();
        talkEngine.setCameraEnabled(isLessonMode);
    }

    /**
     * Logs the switch as an event, e.g. type 1, open false in uiType 1 gives
     * Turn_off_other_people_microphones_video.
     */
    public void reportDeviceSwitch(int type, boolean open){
        if (classMsg==null || classMsg.mInfo==null) return;
        StringBuilder sb = new StringBuilder();
        String des = "";
        if (type == 0) {
            sb.append(open ? "Turn_on_other_people_cameras" : "Turn_off_other_people_cameras");
            des = open ? "开启他人摄像头":"关闭他人摄像头";
        } else {
            sb.append(open ? "Turn_on_other_people_microphones" : "Turn_off_other_people_microphones");
            des = open ? "开启他人麦克风":"关闭他人麦克风";
        }
        if (classMsg.mInfo.uiType == 1) {
            sb.append("_video");
        } else {
            sb.append("_audio");
        }

        Logger2.onEvent(sb.toString(),des);
    }

    /**
     * Only the member list request (code 1) shows the error page, which retries on tap.
     */
    @Override
    public void onHttpError(int reqType, int errCode, String errorMsg, Throwable e) {
        // 列表失败
        if (reqType == 1) {
            hideLoading();
            // 展示刷新界面
            showToast(TextUtils.isEmpty(errorMsg) ? "获取成员列表失败" : errorMsg);
            setErrorVisible(true);
        }
    }

    /**
     * Handles only code 1: the server time arrives in seconds and is kept in ms with the uptime
     * base, the class timers start, students and groups are parsed by whether hasGroup is 1, the
     * user may be added, and enterClass runs. Returns false.
     */
    @Override
    public boolean onHttpOK(final String url, final BaseResponse res) {
        if (res.code == 1) {
            hideLoading();

            serverTime = res.getLong(-1L, "data", "serverTime");
            serverTime*=1000;
            serverTimeBase = SystemClock.uptimeMillis();
            if (multiVideoAct!=null)
                multiVideoAct.setTime(serverTime,serverTimeBase);

            startCountdown(); // 开始上课倒计时

            mStudents = new ArrayList<>();
            mGroups = new ArrayList<>();
            hasGroup = res.getInt(0, "data", "hasGroup");
            if (hasGroup == 1) {
                ClassGroupBean groupBean = res.getBean(ClassGroupBean.class, "data");
                groupBean.convertData(mStudents, mGroups);
            } else {
                ClassMemberBean bean = res.getBean(ClassMemberBean.class, "data");
                bean.convertData(mStudents);
            }

            if (res!=null && res.root!=null) {
                logPrefixed("接口返回成员列表信息：",res.root.toString());
            }

            addSelfToList(classMsg.mInfo.lessonLabel);

            isDataLoaded = true;
            enterClass();
        }
        return false;
    }

    /**
     * Lesson label 36 adds nothing. Otherwise, if the session user is missing from mStudents, they
     * are added with 0 stars: at the end with a placeholder group in grouped room mode, at the
     * front in lesson mode, and not at all in other modes. A uid that cannot be parsed becomes 0
     * and a bad actId a status of -1.
     */
    private void addSelfToList(int label) {
        if (label == 36)
            return;

        UserBean user = PrefKeys.UserSession.getCurrentUser();
        long userId = 0;
        try {
            userId = Long.parseLong(user.uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // add: 自己
        boolean studentHasSelf = false;
        for (RoomStudent student : mStudents) {
            if (userId == student.userId) {
                studentHasSelf = true;
                break;
            }
        }
        if (!studentHasSelf) {
            int stuStatus = -1;
            try {
                stuStatus = Integer.parseInt(user.actId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (classMsg.mInfo.uiType == 2 && hasGroup == 1) {
                // In grouped room mode a one-seat placeholder group (id -2, capacity 1) is
                // created, so refreshGroupMembers's capacity stride covers the added user.
                RoomGroup defaultGroup = new RoomGroup();
                defaultGroup.groupId = -2;
                defaultGroup.name = "group";
                defaultGroup.code = "0";
                defaultGroup.owner = "0";
                defaultGroup.label = "0";
                defaultGroup.size = 0;
                defaultGroup.index = 0;
                defaultGroup.capacity = 1;
                mGroups.add(defaultGroup);

                RoomStudent defaultStudent = new RoomStudent();
                defaultStudent.rowId = userId;
                defaultStudent.userId = userId;
                defaultStudent.nickname = user.nickName;
                defaultStudent.avatar = user.avatar.path;
                defaultStudent.status = stuStatus;
                defaultStudent.level = 0;
                defaultStudent.group = defaultGroup;
                mStudents.add(defaultStudent);
            } else if (classMsg.mInfo.uiType == 1 ) {
                RoomStudent defaultStudent = new RoomStudent();
                defaultStudent.rowId = userId;
                defaultStudent.userId = userId;
                defaultStudent.nickname = user.nickName;
                defaultStudent.avatar = user.avatar.path;
                defaultStudent.status = stuStatus;
                defaultStudent.level = 0;
                mStudents.add(0, defaultStudent);
            }
        }
    }

    /**
     * Keeps mSayCnt in step: with mSays [7, 9, 4] and count 2, removing 9 (index 1) gives count 1,
     * while removing 4 (index 2) keeps it.
     */
    private void removeSaysUser(long uId) {
        int index = classInfo.mSays.indexOf(uId);
        if (index > -1) {
            if (index < classInfo.mSayCnt) {
                classInfo.mSayCnt--;
            }
            classInfo.mSays.remove(Long.valueOf(uId));
        }
    }

    /**
     * Scales remote coordinates to the local material: width 800 against reference 1600 with x 400
     * gives 200; y uses the height the same way.
     */
    private int[] computeVideoPosition(long[] userIds) {
        int[] xy = new int[2];
        float delta = teachMaterialSize[0]/(userIds[1]*1.0f);
        xy[0] = (int) (userIds[3] * delta);
        delta = teachMaterialSize[1] /(userIds[2]*1.0f);
        xy[1] = (int) (userIds[4] * delta);
        return xy;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the observer added in initData.
        NotifyCenter.removeObserver("network_changed", this);
    }

    @Override
    public boolean onBackPressed() {
        // Back closes the guide first.
        if (guideImage != null && guideImage.getVisibility() == View.VISIBLE) {
            hideGuide();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Binds a joining member's stream to a slot; the user's own join is ignored. The hidden
     * teacher takes slot 0 and its uid; a student uses the slot already made for their uid,
     * gaining photo, stars and a cleared status.
     */
    private void onMemberJoin(RoomMember member) {
        if (member == null || member.uid == classInfo.mUserId)
            return;

        if (videoHolders == null || videoHolders.size() == 0)
            return;

        VideoHolder holder;
        if (member.isHidden) { //教师用0号视频框
            holder = videoHolders.get(0);
            holder.uid = member.uid;
        } else {
            holder = getVideoHolder(member.uid);
        }

        if (holder != null) {
            talkEngine.showVideo(true, String.valueOf(member.uid), holder.surfaceView);
            holder.surfaceContainer.setVisibility(View.VISIBLE);
            holder.nameText.setText(member.nick);
            if (member.isHidden) {
                teacherRoomMember = member;
            } else {
                RoomStudent student = classInfo.mId2StuNew.get(member.uid);
                if (student!=null) {
                    holder.photoImage.init(student.avatar, defaultPhotoBitmap);
                    holder.starText.setText("" + student.level);
                }
                holder.statusText.setVisibility(View.GONE);
            }
            updateVideoIcon(member.uid, true, false);
        }
    }

    // 对视频摄像头对应头像进行操作
    private void updateVideoIcon(long uid, boolean showPicture, boolean isTeacher) {
        // showPicture shows the surface and hides the icon; otherwise the surface hides and the
        // camera icon shows, unless isTeacher is set.
        VideoHolder holder = getVideoHolder(uid);
        if (holder == null)
            return;

        ImageView iconView = holder.videoIcon;
        if (showPicture) {
            iconView.setVisibility(View.GONE);
            holder.surfaceContainer.setVisibility(View.VISIBLE);
        } else {
            if (!isTeacher) {
                iconView.setImageResource(R.drawable.icon_camera_open);
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
            holder.surfaceContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Grants all four flags; used when a student comes online.
     */
    public void enableAllRights(RoomStudent student) {
        if (student == null)
            return;

        student.mIsVideoOn = true;
        student.mIsMicOn = true;
        student.mIsManualVideoOn = true;
        student.mIsManualMicOn = true;
    }
    /**
     * Scrolls the video column to its top.
     */
    public void scrollToTop(){
        if (videoScrollView == null)
            return;

        videoScrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Shows the retry page with its message in grey, or hides it.
     */
    private void setErrorVisible(boolean show){
        if (show) {
            errorView.setVisibility(View.VISIBLE);
            errorText.setText("网络连接失败了,请点击页面重试");
            errorText.setTextColor(0xFF999999);
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Writes through the talk engine, skipping when it is not yet set.
     */
    private void logPrefixed(String tag, String msg) {
        if (talkEngine==null)  return;
        talkEngine.log(TAG + " " + tag + msg);
    }
}
