/*
 * Runs a landscape, full-screen classroom screen that plays an AI lesson. onCreate reads the
 * course from the launching intent, checks the network, converts the AI source durations to
 * milliseconds and pushes an AIClassFragment. initEnterData then binds views, fills the shared
 * TalkController's class info and starts the H5 page. Messages reach handleMessage: some are
 * handled here (title-bar timer, audio routing, error dialogs, H5 setup), some go only to the
 * fragment, and unmatched ones go to the fragment and then the base class. The wake lock and
 * headset receiver live between onResume and onPause, and destroySdk detaches this activity from
 * the controller on logout or destroy.
 */
package com.telnevia.b2s.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.classbean.ClassMsg;
import com.telnevia.b2s.config.AppConfig;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.ListenReceiver;
import com.telnevia.b2s.core.MainApplication;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.course.AIClassFragment;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.util.ToastUtil;
import com.telnevia.talkcore.common.TalkConstants;
import com.telnevia.talkcore.core.H5AiClassBridge;
import com.telnevia.talkcore.core.Logger2;
import com.telnevia.talkcore.core.TalkController;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.io.File;
import java.util.ArrayList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.BaseAct;
import app.frame.EventCenter;
import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.ViewHelper;
import app.player.BluetoothScoController;

/**
 * The IA_ and ID_ constants serve as action ids for commitAction and removeActionById, as message
 * codes matched in handleMessage, and as dialog keys for showDlg and hideDlg.
 */
public class AIClassAct extends BaseAct implements Handler.Callback, ListConstants, TalkConstants {

    /**
     * Their values must stay distinct from each other and from the numeric codes matched in
     * handleMessage (1302, 1306, 3001 and the others), because a duplicate case label in that
     * switch would not compile.
     */
    public static final int FID = 0x3EE4;
    public static final int ID_BACK = 0x3EE5;
    public static final int IA_UPDATE_COURINFO = 0x3EE6;//更新课程信息
    public static final int IA_OPEN_BLUETOOTH = 0x3EE7;//处理蓝牙
    public static final int IA_Title_Timer = 0x3EE8;//状态栏定时更新
    public static final int IA_Title_Hide = 0x3EE9;//状态栏消失
    public static final int IA_Title_Show = 0x3EEA;//显示状态栏
    public static final int IA_Enter_Class = 0x3EEB;//进入教室
    public static final int IA_Exit_Class = 0x3EEC;//退出教室
    public static final int ID_BACK_SDK = 0x3EED;//退出Sdk
    public static final int ID_BACK_NETWORD = 0x3EEF;//没有网络
    public static final int HTTP_SERVER_TIME = 0x3EEE;//重新获取服务器时间
    public static final int DLG_DOWN_ERROR = 0x3EF0;//下载失败弹框
    public static final int ID_BLITZ_ERROR = 0x3EF1;//Blitz连接问题
    /**
     * Shared class state: mInfo comes from the intent extra "data" and is kept once set, and
     * mH5Idx picks the H5Cdn entry when no controller URL is given. mType decides whether back
     * asks for confirmation, and mClassIsEnd is set once the end time has passed on entry.
     */
    public ClassMsg mCm = new ClassMsg(); // 上课信息, 课程信息, 课程列表
    //蓝牙
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The audio routing objects are created together in initData and are read by the
     * IA_OPEN_BLUETOOTH case of handleMessage.
     */
    private AudioManager mAudoManager;
    private BluetoothScoController mBAudio;
    /**
     * Non-null only while registered: onResume creates and registers it, and onPause unregisters
     * it and clears it, so it is never registered twice.
     */
    private BroadcastReceiver headsetPlugReceiver;
    //显示布局
    private boolean mIsTitleShow;
    private View line;
    private ProgressBar mPbTime;
    private TextView mTvTime;
    private TextView mTvTitle;
    private RelativeLayout mRlTitleBar;
    private View mRlMember;
    private ImageView mIvBack1;
    private ImageView mIvHand;
    private ImageView mIvMaZoom;
    private View mLlZoom;
    private View mRlAcc;
    private RecycleImageView mIvAcc;
    private PageHost mBf;
    private AIClassFragment mFrag;
    private RelativeLayout mRlTeachMaterial;
    private RelativeLayout mLlMessage;
    private View mRlStar;
    //dlg
    private View mDlgLogOutView;
    private View mDlgRefrshH5;
    private View mDlgBlitzErrorView;
    private View mDlgDownErrorView;
    private View mDlgNetErrorView;
    private ViewGroup mRoot;
    private int[] mIcons = {R.drawable.ic_class_icon0, R.drawable.ic_class_icon1, R.drawable.ic_class_icon2,
            R.drawable.ic_class_icon3, R.drawable.ic_class_icon4, R.drawable.ic_class_icon5, R.drawable.ic_class_icon6,
            R.drawable.ic_class_icon7, R.drawable.ic_class_icon8, R.drawable.ic_class_icon9};
    /**
     * Server clock minus device clock in milliseconds, copied from mInfo.dTime in initH5Info. It
     * stays 0 until then, so the title bar shows device time before that point.
     */
    private long mDiffTimestamp = 0; //修正时间
    private DisplayImageOptions mOptions;
    private TalkController mClassMgr;
    /**
     * Set to true by message 3001 just before initH5Info runs; initH5Info returns early while it
     * is false.
     */
    private boolean isInitH5Info = false;//是否初始化h5
    /**
     * Its sink is replaced in enterClass with the controller logger's sink, so messages passed to
     * _log also reach the AI log from then on.
     */
    public Logger2 mFileLog = new Logger2().configure(false, null, "AIClassAct");
    /**
     * File name built from server seconds at entry, for example "AILog_12345.txt" when nowSeconds
     * returns 12345.
     */
    private String mAILog;
    /**
     * Held only between onResume and onPause; FULL_WAKE_LOCK keeps the screen on during the
     * lesson.
     */
    private PowerManager.WakeLock wakeLock = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView adds content, otherwise Android
        // throws; the full-screen flags and orientation are also set first so the layout is
        // created in its final shape.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏显示
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 锁定横屏
        setContentView(R.layout.act_cnt);
        // Records scr_cnt from act_cnt as the content container id, set before initData pushes the
        // fragment.
        mCntId = R.id.scr_cnt;

        reApplicationInit(savedInstanceState);
        initData();
    }

    /**
     * activity恢复时重新初始化application
     */
    private void reApplicationInit(Bundle savedInstanceState) {
        // A non-null bundle means the activity is being recreated, so the application's components
        // are reset before initData reaches TalkController.
        if (savedInstanceState != null) {
            MainApplication.getInstance().resetComponent();
        }
    }

    private void initData() {
        Intent intent = getIntent();
        // With no intent or no course there is nothing to show, so the activity closes before any
        // controller or audio setup.
        if (null == intent) {
            finish();
            return;
        }

        // Keeps a course that is already set and reads the extra only when mInfo is still empty.
        if (mCm.mInfo == null) {
            mCm.mInfo = (CourseBeans.CourseBean) intent.getSerializableExtra("data");
        }
        if (mCm.mInfo == null) {
            finish();
            return;
        }
        // Without a network only the error dialog is shown. mBf, mClassMgr and the audio objects
        // stay null, and both buttons of that dialog finish the activity.
        if (!NetUtil.checkNet(DensityUtil.context)) {
            showNetErrorDlg();
            return;
        }

        // The durations arrive in seconds and are used in milliseconds from here on; a
        // sliceDuration of 20 becomes 20000.
        if (mCm.mInfo.aiSource != null) {
            mCm.mInfo.aiSource.sliceDuration = mCm.mInfo.aiSource.sliceDuration * 1000;
            mCm.mInfo.aiSource.videoDuration = mCm.mInfo.aiSource.videoDuration * 1000;
        }

        // mBf and mFrag point at the same fragment: mBf is used for view lookup and message
        // forwarding, and mFrag for the fragment's own methods.
        mBf = mFrag = new AIClassFragment();

        pushFragment(mBf, 0);
        mClassMgr = TalkController.getInstance();

        mAudoManager = (AudioManager) DensityUtil.context.getSystemService(Context.AUDIO_SERVICE);
        // getDefaultAdapter returns null on devices without Bluetooth. The routing case in
        // handleMessage then does nothing.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); //获取蓝牙适配器
        mBAudio = new BluetoothScoController();
        mBAudio.setAudioManager(mAudoManager);
    }

    /**
     * Replaces aiSource with JSON from test.txt in the storage root. Unlike initData it does not
     * scale the durations, so the file's values are used as written.
     */
    private void initTestData() {
        File f = new File(StoragePaths.getRootDir(), "test.txt");
        if (f != null && f.exists()) {
            String json = StoragePaths.readConfigFile(f.getAbsolutePath());
            mCm.mInfo.aiSource = JsonWrapper.fromJson(json, CourseBeans.AISource.class);
            _log("initTestData json=" + json);
        } else {
            _log(" f == null || !f.exists()");
        }
    }

    /**
     * Builds a fixed AISource whose durations are already in milliseconds: 76 slices of 20000 ms,
     * a teacher clip per slice named "tea/<teacherId>_<i>.mp4", and three students.
     */
    private void setAICourse30() {
        CourseBeans.AISource besSource = new CourseBeans.AISource();
        besSource.videoDuration = 1509000;
        besSource.sliceDuration = 20000;
        besSource.sliceNum = 76;
        besSource.videoDotUrl = "http://video.example/AICourse/" + "1001431" + "/" + "1" + "/" + "350011575" + "/dot.json";
        besSource.videoBaseUrl = "http://video.example/AICourse/" + "1001431" + "/" + "1" + "/" + "350011575" + "/";
        besSource.teacherVideoList = new ArrayList<>();
        besSource.teacherVideoDuration = new ArrayList<>();
        // Teacher clip i and its duration are added at the same index, so both lists hold sliceNum
        // entries.
        for (int i = 0; i < besSource.sliceNum; i++) {
            besSource.teacherVideoList.add("tea/" + "350011575" + "_" + i + ".mp4");

            besSource.teacherVideoDuration.add("20.000");
        }

        CourseBeans.StudentVideoList studentVideo1 = new CourseBeans.StudentVideoList();
        CourseBeans.StudentVideoList studentVideo2 = new CourseBeans.StudentVideoList();
        CourseBeans.StudentVideoList studentVideo3 = new CourseBeans.StudentVideoList();

        /********************************* 学生视频信息 **************************************/
        studentVideo1.uid = 44405494;
        studentVideo2.uid = 44405493;
        studentVideo3.uid = 44405495;

        studentVideo1.videoList = new ArrayList<>();
        studentVideo2.videoList = new ArrayList<>();
        studentVideo3.videoList = new ArrayList<>();

        studentVideo1.videoDuration = new ArrayList<>();
        studentVideo2.videoDuration = new ArrayList<>();
        studentVideo3.videoDuration = new ArrayList<>();

        // Each student gets one clip and one "20.000" duration per slice index, aligned with the
        // teacher list.
        for (int i = 0; i < besSource.sliceNum; i++) {
            studentVideo1.videoList.add("stu/" + 44405494 + "_" + i + ".mp4");
            studentVideo2.videoList.add("stu/" + 44405493 + "_" + i + ".mp4");
            studentVideo3.videoList.add("stu/" + 44405495 + "_" + i + ".mp4");

            studentVideo1.videoDuration.add("20.000");
            studentVideo2.videoDuration.add("20.000");
            studentVideo3.videoDuration.add("20.000");
        }
        besSource.studentVideoList = new ArrayList<>();
        besSource.studentVideoList.add(studentVideo1);
        besSource.studentVideoList.add(studentVideo2);
        besSource.studentVideoList.add(studentVideo3);

        mCm.mInfo.aiSource = besSource;

        // serverTime is device time truncated to seconds. dTime is therefore between -999 and 0
        // ms: at 1,000,500 ms serverTime is 1000 and dTime is 1,000,000 - 1,000,500 = -500.
        mCm.mInfo.serverTime = System.currentTimeMillis() / 1000;
        mCm.mInfo.dTime = mCm.mInfo.serverTime * 1000 - System.currentTimeMillis();

        mCm.mInfo.teacherId = 350011575L;

    }

    /**
     * Needs initData to have finished, because mBf and mClassMgr are used without null checks.
     * Views are bound first, since showTitleBar, the H5 attach and the dialogs rely on them.
     */
    public void initEnterData() {
        initView();

        if (mFrag != null)
            mFrag.checkDown();

        // ListenReceiver is registered here with this activity and 0; nothing in this class
        // unregisters it.
        ListenReceiver.register(this, 0);
        //进入课堂
        int mMediaType = mCm.mInfo.sdkType == 8 ? 1 : 0;
        long uid = 0;
        UserBean user = PrefKeys.UserSession.getCurrentUser();
        // uid stays 0 when the id is empty, "0", "null" or not numeric (the parse error is
        // caught); "123" gives 123.
        if (!TextUtils.isEmpty(UserBean.getId()) && !"0".equals(UserBean.getId()) && !"null".equals(UserBean.getId())) {
            try {
                uid = Long.parseLong(UserBean.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // actId stays -1 when user.actId cannot be parsed, including a null value, which makes
        // parseInt throw.
        int actId = -1;
        try {
            actId = Integer.parseInt(user.actId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fills the controller's class info before enterClass starts the H5 page. Client type 10
        // and book type 1 are fixed here.
        mClassMgr.classInfo
                .withUser(uid, user.nickName)
                .withClass(mCm.mInfo.courseStyle, mCm.mInfo.roomId)
                .withClientType((byte) 10)
                .withMediaType(mMediaType, true, false)
                .withRole(actId)
                .withBookType(1);

        enterClass();

        if (mTvTitle != null)
            mTvTitle.setText(mCm.mInfo.title);
        if (mPbTime != null)
            mPbTime.setMax((int) (mCm.mInfo.endTime - mCm.mInfo.startTime));

        // Showing the bar also schedules the per-second timer and the 5-second auto-hide.
        showTitleBar(true);

        mOptions = ImageLoaderUtil.displayOptions(R.drawable.account_boy_photo, 300);
        // The H5 view is placed in the teaching-material area, which initView found above.
        mClassMgr.getH5Controller().attach(mRlTeachMaterial);

        // An endTime of -1 skips the check. Past the end, mClassIsEnd is set. Inside the window,
        // the elapsed whole minutes are shown: start 1000, now 1150 gives (150 / 60) = 2. Before
        // the start nothing is shown.
        if (mCm.mInfo.endTime != -1) {
            int now = SyncManager.nowSeconds();
            if (now - (int) mCm.mInfo.endTime > 0) { //课程结束
                _log("课程已结束 >>>");
                showShortToast("课程已结束");
                mCm.mClassIsEnd = true;
            } else if (now >= mCm.mInfo.startTime && now <= mCm.mInfo.endTime) {
                int time = (int) ((now - mCm.mInfo.startTime) / 60);
                StringBuilder message = new StringBuilder();
                message.append("课程已经开始");
                message.append(time);
                message.append("分钟");
                ToastUtil.show(message.toString());
                _log(message.toString());
            }
        }
    }

    /**
     * 退出房间, 1秒后发送IA_Enter_Class
     */
    private void leaveClassForH5() {
        // After the UI link is cleared and live media is paused, IA_Enter_Class is posted 1000 ms
        // later; handleMessage passes it to the fragment, which carries the re-entry on from
        // there.
        if (mClassMgr != null) {
            mClassMgr.classInfo.mUI = null;
            mClassMgr.pauseLive();
            commitAction(IA_Enter_Class, 0, null, 1000);
        }
    }

    /**
     * 进入课堂
     */
    private void enterClass() {

        // In debug builds with isH5Test set in the config file, the controller URL is overridden
        // before it is chosen below.
        if (AppConfig.DEBUG) {
            boolean isH5Test = StoragePaths.getJsonBoolean(StoragePaths.readB2sConfig(), "isH5Test", false);
            if (isH5Test) {
                mCm.mInfo.controller = StoragePaths.getJsonString(StoragePaths.readB2sConfig(), "h5Control", "https://controller.example/text/ccs/b2s-controller-1v100-mobile-test/h5course.html");
            }
        }

        // Makes this activity the controller's UI target; destroySdk and leaveClassForH5 set it
        // back to null.
        mClassMgr.classInfo.mUI = this;

        mAILog = "AILog_" + SyncManager.nowSeconds() + ".txt";

        String pathAILog = StoragePaths.getAiLogFilePath(mAILog);
        mClassMgr.beginAiLog(pathAILog);

        // From here the activity and the fragment write through the same sink as the controller's
        // logger, which beginAiLog has just pointed at the new AI log file.
        mFileLog.logSink = mClassMgr.logger.logSink;
        if (mFrag != null) {
            mFrag.setFileLogger(mClassMgr.logger.logSink);
        }

        // A non-empty mInfo.controller wins. Otherwise the H5Cdn entry at mH5Idx is used, and
        // mH5Idx must be below the list size; for example, an empty controller with mH5Idx 1 and
        // two CDN entries uses entry 1.
        String controllerUrl = mCm.mInfo.controller;
        if (TextUtils.isEmpty(controllerUrl)
                && mCm.mH5Idx > -1
                && mCm.mInfo.H5Cdn != null
                && mCm.mInfo.H5Cdn.size() > 0) {
            controllerUrl = mCm.mInfo.H5Cdn.get(mCm.mH5Idx).controller;
        }


        _log("进入教室成功,开始初始化H5 controllerUrl=" + controllerUrl);

        // Called even when no URL was found, so the page may start with an empty or null URL.
        mClassMgr.startH5Page(controllerUrl);
    }


    /**
     * 注册耳机状态的广播
     */
    private void registerHeadsetPlugReceiver() {
        // Wired plug and Bluetooth headset connection changes both lead to the same routing step.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);                                           //插拔(有线)广播
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);                    //蓝牙插拔(无线)广播
        headsetPlugReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Each broadcast cancels a pending IA_UPDATE_COURINFO and posts IA_OPEN_BLUETOOTH
                // 200 ms later. The routing step reads only the current device state, so running
                // it more than once gives the same result.
                if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    // A null adapter means the device has no Bluetooth or initData stopped early,
                    // so there is no routing to do.
                    if (mBluetoothAdapter == null) {
                        return;
                    }
                    // The connection state is only logged; the routing case reads the state again
                    // when it runs.
                    int state = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET);
                    _log(state + "收到蓝牙连接广播");
                    removeActionById(IA_UPDATE_COURINFO);
                    commitAction(IA_OPEN_BLUETOOTH, 0, null, 200);

                } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                    if (mAudoManager == null) {
                        return;
                    }
                    boolean isHeadsetConn = mAudoManager.isWiredHeadsetOn();
                    _log(isHeadsetConn + "收到耳机连接广播");
                    removeActionById(IA_UPDATE_COURINFO);
                    commitAction(IA_OPEN_BLUETOOTH, 0, null, 200);
                }
            }
        };
        // With no scheduler given, onReceive runs on the main thread, where commitAction and the
        // views are used.
        registerReceiver(headsetPlugReceiver, intentFilter, null, null);
    }


    @Override
    public void onClick(View v) {
        // Taps on the member, video and root areas toggle the title bar; the zoom button switches
        // the layout; dialog buttons close their dialog by its ID_ key.
        switch (v.getId()) {
            case R.id.mIvBack:
            case R.id.mIvBack1:
                _log("onClick 点击返回");
                onBackPressed();
                break;
            case R.id.mIvBgMember: //点击头像隐藏或显示状态栏
            case R.id.mLlVideo: //点击视频隐藏或显示状态栏
            case R.id.mRlMember: //点击学生视频隐藏或显示状态栏
            case R.id.mRoot:
                showTitleBar(!mIsTitleShow);
                break;
            case R.id.mLlZoom: //点击缩放
                // The zoom state is stored only as mRlStar's visibility: hidden means the compact
                // layout and the tap switches to full-screen, and visible means the reverse.
                if (mRlStar == null)
                    break;
                if (mRlStar.getVisibility() != View.VISIBLE) { //改为全屏显示
                    _log("变成全屏");
                    if (mFrag != null)
                        mFrag.scrollToTop();
                    mRlStar.setVisibility(View.VISIBLE);
                    // In full-screen the member video is 115 dp tall, the zoom button grows to 85
                    // by 40 dp, and the hand and message buttons get green circle outlines.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRlMember.getLayoutParams();
                    lp.height = DensityUtil.dpToPx(115); //全屏：视频高度为115dp
                    mRlAcc.setVisibility(View.VISIBLE);
                    lp = (RelativeLayout.LayoutParams) mLlZoom.getLayoutParams();
                    lp.width = DensityUtil.dpToPx(85);
                    lp.height = DensityUtil.dpToPx(40);
                    lp.bottomMargin = DensityUtil.dpToPx(5);
                    RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) line.getLayoutParams();
                    rp.rightMargin = 0;
                    rp = (RelativeLayout.LayoutParams) mIvHand.getLayoutParams();
                    rp.bottomMargin = DensityUtil.dpToPx(5);
                    rp = (RelativeLayout.LayoutParams) mLlMessage.getLayoutParams();
                    rp.bottomMargin = DensityUtil.dpToPx(5);
                    mIvHand.setBackgroundResource(R.drawable.circle_stroke_green);
                    mLlMessage.setBackgroundResource(R.drawable.circle_stroke_green);
                    mIvMaZoom.setImageResource(R.drawable.icon_material_scale); //展开图标
                    LinearLayout.LayoutParams ip = (LinearLayout.LayoutParams) mIvMaZoom.getLayoutParams();
                    ip.leftMargin = DensityUtil.dpToPx(5);
                    mLlZoom.setBackgroundResource(R.drawable.btn_rectangle_blue_stoke_green);
                    ViewHelper.ViewUtil.setVisibility(mRoot, R.id.mTeaLine1, View.VISIBLE);
                    ViewHelper.ViewUtil.setVisibility(mRoot, R.id.mTeaLine2, View.VISIBLE);
                } else {
                    _log("变成非全屏");
                    mRlStar.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRlMember.getLayoutParams();
                    // In the compact layout the member video matches the teaching-material height,
                    // which reads 0 if that view has not been measured yet.
                    lp.height = mRlTeachMaterial.getMeasuredHeight(); //非全屏：视频高度与教材区域一致
                    mRlAcc.setVisibility(View.GONE);
                    lp = (RelativeLayout.LayoutParams) mLlZoom.getLayoutParams();
                    lp.width = DensityUtil.dpToPx(50);
                    lp.height = DensityUtil.dpToPx(40);
                    lp.bottomMargin = DensityUtil.dpToPx(20);
                    RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) line.getLayoutParams();
                    rp.rightMargin = DensityUtil.dpToPx(130);
                    rp = (RelativeLayout.LayoutParams) mIvHand.getLayoutParams();
                    rp.bottomMargin = DensityUtil.dpToPx(20);
                    rp = (RelativeLayout.LayoutParams) mLlMessage.getLayoutParams();
                    rp.bottomMargin = DensityUtil.dpToPx(20);
                    mIvHand.setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
                    mLlMessage.setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
                    mIvMaZoom.setImageResource(R.drawable.icon_material_zoom);
                    LinearLayout.LayoutParams ip = (LinearLayout.LayoutParams) mIvMaZoom.getLayoutParams();
                    ip.leftMargin = DensityUtil.dpToPx(12);
                    mLlZoom.setBackgroundResource(R.drawable.btn_rectangle_blue_stoke_green1);
                    ViewHelper.ViewUtil.setVisibility(mRoot, R.id.mTeaLine1, View.GONE);
                    ViewHelper.ViewUtil.setVisibility(mRoot, R.id.mTeaLine2, View.GONE);
                }
                // Forwarded after the layout has been switched, so the fragment sees the new
                // mRlStar visibility.
                if (mBf != null)
                    mBf.onClick(v);
                break;
            // Confirming leave runs logout, which may broadcast the course update, then exits the
            // room and closes.
            case R.id.mBtnOk:
                _log("onClick btn_logout 确认退出教室");
                hideDlg(ID_BACK);
                logout();
                break;
            case R.id.mBtnCancel:
                hideDlg(ID_BACK);
                break;
            case R.id.btn_logout_sdk:
                _log("onClick btn_logout_sdk 确认退出教室");
                hideDlg(ID_BACK_SDK);
                logout();
                break;
            // Both network-error buttons close the activity without logout; onDestroy still calls
            // destroySdk.
            case R.id.mBtnNetErrorCancel:
            case R.id.mBtnNetErrorLogout:
                hideDlg(ID_BACK_NETWORD);
                finish();
                break;
            // Cancel on the connection-error dialog keeps the user in class; the other button
            // closes the activity.
            case R.id.mBtnBlitzErrorCancel:
                hideDlg(ID_BLITZ_ERROR);
                break;
            case R.id.mBtnBlitzErrorLogout:
                hideDlg(ID_BLITZ_ERROR);
                finish();
                break;
            // A failed download ends the class through the same logout path as confirming leave.
            case R.id.btn_down_error:
                hideDlg(DLG_DOWN_ERROR);
                logout(); //退出教室
                break;
            default:
                super.onClick(v);
                break;
        }
    }


    /**
     * Order matters: checkEnd reads mInfo, then destroySdk leaves the room, then finish closes the
     * activity, and onDestroy's second destroySdk call does nothing.
     */
    private void logout() {
        checkEnd();
        destroySdk();
        finish();
    }

    private void checkEnd() {
        int now = SyncManager.nowSeconds();
        // An endTime of -1 is less than any positive server time, so in that case the update event
        // is always sent.
        if (now > mCm.mInfo.endTime) {
            EventCenter.send(IA_UPDATE_COURINFO, 0, null);
        }
    }

    @Override
    public void onBackPressed() {
        // A type of 0 asks for confirmation through a dialog that is built once and reused; any
        // other type leaves at once.
        if (mCm.mType == 0) {
            if (mDlgLogOutView == null) {
                _log("显示离开教室弹框");
                mDlgLogOutView = View.inflate(this, R.layout.dialog_common_new_two_button, null);
                ViewHelper.ViewUtil.setText(mDlgLogOutView, R.id.mTvTitle, "温馨提示？");
                ViewHelper.ViewUtil.setText(mDlgLogOutView, R.id.mTvDesc, "你确定要离开教室吗");
                ViewHelper.ViewUtil.setClickListener(mDlgLogOutView, R.id.mBtnOk, this);
                ViewHelper.ViewUtil.setClickListener(mDlgLogOutView, R.id.mBtnCancel, this);
            }
            showDlg(ID_BACK, mDlgLogOutView, true, R.style.NormalDialog);
        } else {
            finish();
        }
    }

    @Override
    public void onPause() {
        // Releasing and clearing the lock here lets onResume take a new one, so exactly one lock
        // is held at a time while resumed.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
        if (headsetPlugReceiver != null) {
            unregisterReceiver(headsetPlugReceiver);
            headsetPlugReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Skipped when a lock is already held, so resuming without a matching pause does not
        // acquire twice.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "OpenClassFullAct");
            wakeLock.acquire();
        }
        // A pending routing action is replaced so only one runs, 200 ms after resume, with devices
        // that may have changed while paused.
        removeActionById(IA_OPEN_BLUETOOTH);
        commitAction(IA_OPEN_BLUETOOTH, 0, null, 200);
        registerHeadsetPlugReceiver();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // destroySdk also runs here, in case the activity closes without logout, for example from
        // the network-error dialog.
        super.onDestroy();
        destroySdk();
    }

    /**
     * Clearing mClassMgr makes later calls do nothing; the UI link is cleared before exitRoom.
     */
    private void destroySdk() {
        if (mClassMgr != null) {
            mClassMgr.classInfo.mUI = null;
            mClassMgr.exitRoom(false);
            mClassMgr = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Codes not matched here fall through to the fragment and then the base class; matched
        // codes return without reaching the base class.
        switch (msg.what) {
            case 1306:
                // Message 1306 reloads the H5 page for the current mH5Idx through leaveClassForH5.
                _log("换老师，重新刷新教材,选择第" + mCm.mH5Idx + "个教材");
                leaveClassForH5();
                return true;
            case 3001:
                // The flag must be set before the call, because initH5Info returns early while it
                // is false.
                isInitH5Info = true;
                initH5Info();
                return true;
            case 3003:
                if (mBf != null && msg != null) {
                    mBf.handleMessage(msg);
                }
                return true;
            case 270002:
                // Message 270002 re-runs audio routing and is also passed to the fragment.
                removeActionById(IA_OPEN_BLUETOOTH);
                commitAction(IA_OPEN_BLUETOOTH, 0, null, 200);
                if (mBf != null)
                    mBf.handleMessage(msg);
                return true;
            case 270004:
            case 270007:
                if (mBf != null)
                    mBf.handleMessage(msg);
                return true;
            case IA_OPEN_BLUETOOTH://处理蓝牙
            {
                // The adapter is non-null only if initData reached the audio setup, which also
                // created mAudoManager and mBAudio, so those are safe to use below.
                if (mBluetoothAdapter == null) {
                    return true;
                }

                // A connected Bluetooth headset turns the speaker off and SCO on. Disconnected
                // turns SCO off, and the speaker is used unless a wired headset is in. Connecting
                // and disconnecting states leave routing unchanged until the next broadcast.
                if (BluetoothProfile.STATE_CONNECTED == mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)) { //蓝牙已连接
                    mAudoManager.setSpeakerphoneOn(false);
                    mBAudio.setScoEnabled(true);
                } else if (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_DISCONNECTED) {
                    mBAudio.setScoEnabled(false);
                    mAudoManager.setSpeakerphoneOn(!mAudoManager.isWiredHeadsetOn());
                }
                return true;
            }
            case 1302:
            case IA_Enter_Class:
            case IA_Exit_Class:
                if (mBf != null)
                    mBf.handleMessage(msg);
                return true;
            case IA_Title_Timer://状态栏定时更新
            {
                // Reposts itself every second while the bar is shown; showTitleBar(false) removes
                // it.
                removeActionById(IA_Title_Timer); //清除
                commitAction(IA_Title_Timer, 0, null, 1000);
                // Elapsed seconds on the server-adjusted clock: start 1000, adjusted now 1125
                // gives 125, shown as "02:05". Progress is capped at the bar's maximum, but the
                // text is not.
                int time = (int) (((System.currentTimeMillis() + mDiffTimestamp) / 1000) - mCm.mInfo.startTime); //进度
                mPbTime.setProgress(time > mPbTime.getMax() ? mPbTime.getMax() : time);
                mTvTime.setText(String.format("%02d:%02d", time / 60, time % 60));
                return true;
            }
            case IA_Title_Hide: //状态栏消失
                showTitleBar(false);
                return true;
            case IA_Title_Show:
                showTitleBar(!mIsTitleShow);
                return true;
            case 270010:
                showBlitzErrorDlg();
                return true;
            // An arg1 of -1 on message 270009 shows the connection-error dialog with a toast; any
            // other value only warns about a poor network.
            case 270009:
                if (msg.arg1 == -1) {
                    showBlitzErrorDlg();
                    showShortToast("视频连接中断");
                } else {
                    showShortToast("您的网络状态较差,可能出现卡顿");
                }
                return true;
        }
        if (mFrag != null) {
            mFrag.handleMessage(msg);
        }
        super.handleMessage(msg);
        return true;
    }

    public void initH5Info() {
        _log("完成初始化H5");

        // mDiffTimestamp is copied only when there is an AI source; otherwise the title bar keeps
        // using the device clock.
        if (mCm.mInfo != null
                && mCm.mInfo.aiSource != null) {
            mDiffTimestamp = mCm.mInfo.dTime;
            long currentTime = System.currentTimeMillis() + mCm.mInfo.dTime;
            _log("开始读取Record记录,当前服务器时间=" + currentTime);
        }

        String courseId = mCm.mInfo.courseId;
        AIClassFragment aiClassFragment = mFrag;

        File fH5 = StoragePaths.getAiCourseSubFile(courseId, "h5Record.txt");

        // Returns until h5Record.txt has been downloaded. isInitH5Info stays true, so a later call
        // can continue once the file exists.
        if (!fH5.exists()) {
            _log("initH5Info >>> h5Record.txt文件不存在,等待下载完成");
            return;
        }

        if (!isInitH5Info) {
            _log("initH5Info >>> isInitH5Info=" + isInitH5Info + "，已经初始化过h5信息");
            return;
        }

        String h5Source = mCm.mInfo.h5Source;
        String controller = mCm.mInfo.controller;

        // The CDN entry is used only when both h5Source and controller are empty, and it replaces
        // both together.
        if (TextUtils.isEmpty(h5Source)
                && TextUtils.isEmpty(controller)
                && mCm.mH5Idx > -1
                && mCm.mInfo.H5Cdn != null
                && mCm.mInfo.H5Cdn.size() > 0
                ) {
            h5Source = mCm.mInfo.H5Cdn.get(mCm.mH5Idx).h5Source;
            controller = mCm.mInfo.H5Cdn.get(mCm.mH5Idx).controller;
        }

        UserBean userBean = PrefKeys.UserSession.getCurrentUser();

        long startTime = mCm.mInfo.startTime * 1000;

        // Past the end, on the server-adjusted clock, the start is moved two hours after the end:
        // endTime 10000 s gives 10,000,000 + 7,200,000 = 17,200,000 ms.
        if (mCm.mInfo.aiSource != null) {
            long currentTime = System.currentTimeMillis() + mCm.mInfo.dTime;
            if (currentTime > mCm.mInfo.endTime * 1000) {
                startTime = (mCm.mInfo.endTime * 1000) + (3600 * 1000 * 2);

                if (mFrag != null) {
                    mFrag.setDescAll("课程已结束");
                    hideLoading();
                }
            }
        }

        if (AppConfig.DEBUG) {
            boolean isH5Test = StoragePaths.getJsonBoolean(StoragePaths.readB2sConfig(), "isH5Test", false);
            if (isH5Test) {
                h5Source = StoragePaths.getJsonString(StoragePaths.readB2sConfig(), "h5Source", mCm.mInfo.h5Source);
                controller = StoragePaths.getJsonString(StoragePaths.readB2sConfig(), "h5Control", "https://controller.example/text/ccs/b2s-controller-1v100-mobile-test/h5course.html");
            }

            // In debug builds, empty values from the config file fall back to the course's own
            // h5Source and controller.
            if (TextUtils.isEmpty(h5Source)) {
                h5Source = mCm.mInfo.h5Source;
            }

            if (TextUtils.isEmpty(controller)) {
                controller = mCm.mInfo.controller;
            }
        }

        // The start is moved onto the server clock: start 1,000,000 ms with dTime -500 gives
        // 999,500. With serverTime 1200 s, startAiClass then gets 1,200,000 - 999,500 = 200,500 as
        // the second argument.
        startTime += mCm.mInfo.dTime;
        // h5Source must be non-null here. Base64.DEFAULT wraps lines at 76 characters and ends
        // with a newline, so the encoded text contains line breaks.
        String base64H5Source = Base64.encodeToString(h5Source.getBytes(), Base64.DEFAULT);

        _log("initH5Info >>> startTime=" + startTime + ", mCm.mInfo.dTime=" + mCm.mInfo.dTime);
        mClassMgr.startAiClass(startTime, mCm.mInfo.serverTime * 1000 - startTime, fH5.toString(), mCm.mInfo.offsetDuration);

        // The bridge is read after startAiClass and then given course, user, H5 page and full
        // course data in this order.
        H5AiClassBridge h5AiClassBridge = mClassMgr.aiClassBridge;
        h5AiClassBridge.updateCourse(mCm.mInfo.roomId, 0, mCm.mInfo.courseStyle, "cn", mCm.mInfo.textType);
        h5AiClassBridge.updateUserInfo(0, userBean.uid, userBean.nickName, userBean.sex, 0, 2);
        h5AiClassBridge.updateH5Course(mCm.mInfo.h5PageCount, base64H5Source);
        h5AiClassBridge.updateUserAll(userBean.uid, userBean.nickName, userBean.realName, userBean.sex, 0, 2);
        h5AiClassBridge.updateCourseAll(mCm.mInfo.objCourseAllInfo, controller, h5Source, mCm.mInfo.textbookId);

        _log(
                "updateCourse:" +
                        "roomId=" + mCm.mInfo.roomId +
                        ", courseStyle=" +  mCm.mInfo.courseStyle +
                        ", cn" +
                        ", textType=" + mCm.mInfo.textType +
                "\n\r" +
                "updateUser:" +
                        "0" +
                        ", uid=" + userBean.uid +
                        ", nickName=" + userBean.nickName +
                        ", sex=" + userBean.sex +
                        "02" +
                "\n\r" +
                "updateUrl:" +
                        "h5PageCount=" + mCm.mInfo.h5PageCount +
                        ", base64H5Source=" + base64H5Source +
                "\n\r" +
                "updateUserAll:" +
                        "uid=" + userBean.uid +
                        ", nickName=" + userBean.nickName +
                        ", realName=" + userBean.realName +
                        ", sex=" + userBean.sex +
                        "02" +
                "\n\r" +
                "updateCourseAll:" +
                        "objCourseAllInfo=" + mCm.mInfo.objCourseAllInfo +
                        ", controller=" + controller +
                        ", h5Source=" + h5Source +
                        ", textbookId=" + mCm.mInfo.textbookId
                );
    }

    @Override
    public int onActMsg(int id, Object who, int actId, Object obj) {
        switch (id) {
            case ID_BACK:
                onBackPressed();
                return 1;
            default:
                super.onActMsg(id, who, actId, obj);
                return 1;
        }
    }

    /**
     * Every view is found through the fragment, so this must run after the fragment's view exists;
     * the fields stay null until then, and the methods that null-check them do nothing.
     */
    private void initView() {
        mIvAcc = (RecycleImageView) mBf.findView(R.id.mIvAcc);
        mRoot = (ViewGroup) mBf.findView(R.id.mRoot);
        mTvTitle = (TextView) mBf.findView(R.id.mTvTitle);
        mTvTime = (TextView) mBf.findView(R.id.mTvTime);
        mPbTime = (ProgressBar) mBf.findView(R.id.mPbTime);
        mRlTeachMaterial = (RelativeLayout) mBf.findView(R.id.mRlTeachMaterial);
        mLlMessage = (RelativeLayout) mBf.findView(R.id.mLlMessage);
        mRlTitleBar = (RelativeLayout) mBf.findView(R.id.mRlTitleBar);
        mIvBack1 = (ImageView) mBf.findView(R.id.mIvBack1);
        mLlZoom = mBf.findView(R.id.mLlZoom);
        line = mBf.findView(R.id.mLine);
        mIvMaZoom = (ImageView) mBf.findView(R.id.mIvMaZoom);
        mRlMember = mBf.findView(R.id.mRlMember);
        mRlAcc = mBf.findView(R.id.mRlAcc);
        mRlStar = mBf.findView(R.id.mRlStar);
        mIvHand = (ImageView) mBf.findView(R.id.mIvHand);
    }


    /**
     * 点击显示、隐藏状态栏
     */
    private void showTitleBar(boolean isShow) {
        // A null progress bar means initView has not run, so the call is ignored and mIsTitleShow
        // is left as it was.
        if (null == mPbTime) {
            return;
        }
        mIsTitleShow = isShow;
        if (isShow) {
            long now = (System.currentTimeMillis() + mDiffTimestamp) / 1000;
            int time = (int) ((System.currentTimeMillis() + mDiffTimestamp) / 1000 - mCm.mInfo.startTime);
            // Before the start the bar shows 0 and a not-started text. Before the end the timer
            // starts in 50 ms. After the end the progress and text are fixed at the maximum: a
            // maximum of 1800 shows "30:00".
            if (time < 0) {
                mPbTime.setProgress(0);
                mTvTime.setText("课程未开始");
            } else {
                if (now < mCm.mInfo.endTime) {
                    commitAction(IA_Title_Timer, 0, null, 50);
                } else {
                    time = mPbTime.getMax();
                }
                mPbTime.setProgress(time);
                mTvTime.setText(String.format("%02d:%02d", time / 60, time % 60));
            }
            mRlTitleBar.setVisibility(View.VISIBLE);
            if (mIvBack1 != null)
                mIvBack1.setVisibility(View.GONE);
        } else {
            mRlTitleBar.setVisibility(View.GONE);
            if (mIvBack1 != null)
                mIvBack1.setVisibility(View.VISIBLE);
        }
        // Showing schedules the hide 5 seconds later; hiding cancels both the timer and any
        // pending hide.
        if (isShow) {
            commitAction(IA_Title_Hide, 0, null, 5000);
        } else {
            removeActionById(IA_Title_Timer);
            removeActionById(IA_Title_Hide);
        }
        _log(isShow ? "显示状态栏" : "状态栏消失");
    }

    /**
     * 弹出网络错误
     */
    public void showNetErrorDlg() {
        // The dialog view is inflated once and reused; its buttons are matched by id in onClick.
        if (mDlgNetErrorView == null) {
            mDlgNetErrorView = View.inflate(this, R.layout.dialog_net_error, null);
            ViewHelper.ViewUtil.setText(mDlgNetErrorView, R.id.mTvTitle, "温馨提示");
            ViewHelper.ViewUtil.setText(mDlgNetErrorView, R.id.mTvDesc, "网络连接断开，请检查您的网络");
        }
        _log("showNetErrorDlg 弹框");
        showDlg(ID_BACK_NETWORD, mDlgNetErrorView, true, R.style.NormalDialog);
    }

    /**
     * 弹出Blitz异常
     */
    public void showBlitzErrorDlg() {
        // Returns before initView, because the view is inflated with the root view's context.
        if (mRoot == null) {
            return;
        }
        if (mDlgBlitzErrorView == null) {
            mDlgBlitzErrorView = View.inflate(mRoot.getContext(), R.layout.dialog_blitz_error, null);
            ViewHelper.ViewUtil.setText(mDlgBlitzErrorView, R.id.mTvTitle, "温馨提示");
            ViewHelper.ViewUtil.setText(mDlgBlitzErrorView, R.id.mTvDesc, "进入教室失败，请检查您的网络");
        }
        _log("showNetErrorDlg 弹框");
        showDlg(ID_BLITZ_ERROR, mDlgBlitzErrorView, true, R.style.NormalDialog);
    }

    @Override
    public void _log(String msg) {
        // Each message goes to the base log and to mFileLog, which writes to the AI log after
        // enterClass.
        super._log(msg);
        if (mFileLog != null) {
            mFileLog.log(msg);
        }
    }

    /**
     * 下载失败弹框
     */
    public void showDownError(String message) {
        if (mRoot == null) {
            return;
        }
        // The message text is set only when the view is first inflated, so later calls show the
        // first message again.
        if (mDlgDownErrorView == null) {
            mDlgDownErrorView = View.inflate(mRoot.getContext(), R.layout.dialog_down_error, null);
            ViewHelper.ViewUtil.setText(mDlgDownErrorView, R.id.mTvDesc, message);
            ViewHelper.ViewUtil.setClickListener(mDlgDownErrorView, R.id.btn_down_error, this);
        }

        showDlg(DLG_DOWN_ERROR, mDlgDownErrorView, true, R.style.NormalDialog);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each storage permission granted starts a dot file download, and any other permission
        // switches the controller to mode 8.
        if (requestCode == PermissionUtil.MAX_REQUEST_COUNT) {
            // An empty result array or a missing fragment ends handling without any download or
            // mode change.
            if (permissions == null || permissions.length == 0) {
                return;
            }

            if (mFrag == null) {
                return;
            }

            // fail is set when any non-storage permission appears in the result, whether granted
            // or not, and the mode change below runs once after the loop.
            boolean fail = false;
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || TextUtils.equals(permission, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // The index is checked against grantResults so a shorter grant array cannot
                    // cause an out-of-range read.
                    if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        mFrag.downloadDotFile();
                    }
                } else {
                    fail = true;
                }
            }
            if (fail) {
                mFrag.releaseSelfView();
                mClassMgr.resetMode();
                mClassMgr.switchMode(8);
            }
        }
    }
}
