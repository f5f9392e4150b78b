/*
 * Runs a live multi-student class screen: it reads a course bean from the launching intent, picks
 * a class fragment by course style, configures the shared TalkController with user and class
 * details, and loads the interactive H5 teaching page before starting the class. Events from the
 * controller and delayed actions posted with commitAction all arrive in handleMessage, which
 * handles teacher presence, kicks, H5 loading, audio routing and meeting jumps itself and forwards
 * most other codes to the active fragment. The ClassMsg in mCm carries course data, the chosen H5
 * mirror index and teacher state across these paths. destroySdk detaches and clears the
 * controller, so later paths check mClassMgr for null, and leaving the class runs through logout
 * or onDestroy, which may open a finish or evaluation page.
 */
package com.telnevia.b2s.activity;

import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.classbean.ClassMsg;
import com.telnevia.b2s.bean.course.EvaluateCourBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.config.AppConfig;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.ListenReceiver;
import com.telnevia.b2s.core.MainApplication;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.course.ClassHundredFragment;
import com.telnevia.b2s.course.CourseLauncher;
import com.telnevia.b2s.course.One2MultiClassFrag;
import com.telnevia.b2s.course.OpenClassFragment;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.CommonParams;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.adapter2.PublicMsgAdapter;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.util.SoftKeyboardWatcher;
import com.telnevia.b2s.util.ToastUtil;
import com.telnevia.b2s.view.CommentInputView;
import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.NodeInfo;
import com.telnevia.talkcore.common.Room;
import com.telnevia.talkcore.common.TalkConstants;
import com.telnevia.talkcore.core.EventRecorder;
import com.telnevia.talkcore.core.TalkController;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import z.cache.DiskCache;
import app.frame.BaseAct;
import app.frame.ClickThrottle;
import app.frame.EventCenter;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;
import app.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.player.BluetoothScoController;
import z.store.ConfigStore;

public class MultiVideoAct extends BaseAct implements Handler.Callback, ListConstants, HttpRequest.HttpCallback, TalkConstants {
    /**
     * Holds the course bean mInfo, the H5 mirror index mH5Idx (-1 selects the course's default
     * controller page), the mode mType (0 is treated as a live class, anything else as preview)
     * and the teacher-present flag.
     */
    public ClassMsg mCm = new ClassMsg();
    /**
     * Obtained from the TalkController singleton in initData; destroySdk sets it to null, so
     * methods that may run after exit check it first.
     */
    private TalkController mClassMgr;
    private AudioManager mAudoManager;
    private BroadcastReceiver headsetPlugReceiver;
    private RequestParams mUrlParams;
    /**
     * Turns Bluetooth SCO audio on or off; handleMessage drives it from IA_OPEN_BLUETOOTH
     * according to the headset profile state.
     */
    private BluetoothScoController mBAudio;
    /**
     * Ten avatars for the courseStyle 8 class, indexed by the user's id modulo 10 in
     * handleMessage.
     */
    private int[] mIcons = new int[]{
            R.drawable.ic_class_icon0, R.drawable.ic_class_icon1, R.drawable.ic_class_icon2,
            R.drawable.ic_class_icon3, R.drawable.ic_class_icon4, R.drawable.ic_class_icon5,
            R.drawable.ic_class_icon6, R.drawable.ic_class_icon7, R.drawable.ic_class_icon8,
            R.drawable.ic_class_icon9};

    // Start 封装类处理相关的View
    private PageHost mBf;
    /**
     * mBf is whichever of mFrag or mHundredFrag initData created; handleMessage forwards most
     * codes to it, and initView finds all page views through it.
     */
    private One2MultiClassFrag mFrag;
    private ClassHundredFragment mHundredFrag;
    /**
     * These views are looked up in initView, so they stay null until initEnterData runs, and any
     * of them stays null if the fragment's layout lacks it.
     */
    private RelativeLayout mRlTeachMaterial, mLlMessage, mRlRefresh, mRlHand;
    private View mViewTeaNew, mDlgRefrshH5;
    private TextView mTvMsgInfo;
    private View mViewPoint;
    private ViewGroup mViewMsgRoot, mRoot;
    private ImageView mIvBack1, mIvZoom, mIvMaZoom, mIvHand;
    /**
     * Whether this view exists in the layout selects which set of margin offsets the zoom
     * animations use and whether the divider line is adjusted.
     */
    private RelativeLayout mRlTeachMaterialContainerPad; //pad的互动区
    private View mRlMember, mRlStar, line;
    private ViewStub mVsMsg; //消息页面
    private ListView mLvMsg;
    private CommentInputView mAnsView;
    private PublicMsgAdapter mMsgAdapter;
    private View mMsgViewBg; //消息页面背景
    private RecycleImageView mIvAcc;
    private DisplayImageOptions mOptions;
    private View mDlgLogOutView, mDlgLeaveErrorView, mDlgSDKView;
    // Start 消息相关
    private String mAcLog;
    /**
     * Latest message taken from the adapter in updateMsg; showTeaNew builds the banner text from
     * its title and content.
     */
    private NodeInfo mMsgBean;
    /**
     * True while the teaching material is zoomed; zoomAction reads it to choose the direction and
     * flips it last.
     */
    public boolean isZoom;
    /**
     * mIsMsgShow is true while the message panel is open; updateMsg then skips the new-message
     * banner and the unread dot.
     */
    private boolean mIsOpen, mIsMsgShow;
    /**
     * Set together by setTime and combined in getCurTime; both are 0 until setTime is called, so
     * getCurTime then returns plain uptime in seconds.
     */
    private long mSerTimestamp = 0;// App从服务器获取的系统时间
    private long mLocTimestamp = 0;// App记录的手机本地开机时间
    /**
     * mBroadCastId is the event id popFinishFrag uses to send the evaluation bean; both values are
     * passed on when jumping to the next course.
     */
    private int mBroadCastId, mFromWhere;//课程评价广播ID、入口来源
    /**
     * Acquired in onResume and released in onPause, so the screen is held awake only while this
     * screen is in the foreground.
     */
    private PowerManager.WakeLock wakeLock = null;//系统休眠锁

    private BluetoothAdapter mBluetoothAdapter;
    private EvaluateCourBean mEvaluateBean;
    /**
     * Set by jumpMeeting; it blocks a second jump and makes courFinishLogic skip the finish and
     * evaluation pages.
     */
    private boolean isShowMeeting;
    /**
     * onClick drops any click that arrives within the interval set to 500 ms in initData.
     */
    private ClickThrottle mDelay = new ClickThrottle();
    //h5数据流记录
    public EventRecorder mH5Record;
    /**
     * Path of the H5 event record file; mH5Record writes to it and onDestroy uploads it with the
     * course id.
     */
    private String mAIRecordPath;

    public static final String
            TAG = "MultiVideoAct";
    /**
     * Ids for dialogs (ID_*) shown with showDlg and for actions (IA_*) posted with commitAction;
     * they come back through handleMessage or onActMsg.
     */
    public static final int
            FID = 10100,
            ID_BACK = 10101, // 退出对话框
            IA_UPDATE_COURINFO = 10102,
            HTTP_GETEVALUATE = 10103,
            IA_OPEN_BLUETOOTH = 10104,// 蓝牙
            IA_TeaNew = 10105, // 隐藏新消息提示
            IA_Title_Show = 10108,
            IA_Enter_Class = 10109, // 进入教室

            IA_Exit_Class = 10110, // 退出教室
            INIT_CLASSMANAGER_TAG = 10111,
            ID_BACK_SDK = 10112, // SDK对话框
            ID_DLG_LEAVE_ERROR = 10113; // 退出错误对话框


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Written to ClassInfo statics before anything else runs, so the class connection uses the
        // app's configured chat server; the port is narrowed to a short, so values above 32767
        // would turn negative.
        ClassInfo.ORIGIN_IP = AppConfig.CHAT_SERVER_HOST;
        ClassInfo.ORIGIN_PORT = (short) AppConfig.CHAT_SERVER_PORT;
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.act_cnt);
        // Points at the content container of the layout just set; it is assigned before initData
        // pushes the class fragment.
        mCntId = R.id.scr_cnt;
        reApplicationInit(savedInstanceState);
        initData();
    }

    /**
     * <p>解决资源回收问题：通过杀进程再启动进来的</p>
     */
    private void reApplicationInit(Bundle savedInstanceState) {
        // A non-null bundle means the activity is being rebuilt after its process was killed, so
        // application components are reset before the course is read.
        if (savedInstanceState != null) {
            MainApplication.getInstance().resetComponent();
        }
    }

    private void initData() {
        // The steps below run in a fixed order: validate the intent, read the course, push the
        // fragment, get the controller, then start the evaluation request, audio setup and
        // permission request; any early return stops all later steps.
        final Intent data = getIntent();
        if (data == null) {
            finish();
            return;
        }
        mDelay.setInterval(500);
        // Opens a disk cache named templesson under the storage root; the cache object itself is
        // not kept.
        new DiskCache(StoragePaths.getRootDir(), "templesson", true).open();
        // The course arrives as a Serializable extra under "data"; a missing extra ends the
        // activity at once.
        mCm.mInfo = (CourseBeans.CourseBean) data.getSerializableExtra("data");
        if (mCm.mInfo == null) {
            finish();
            return;
        }
        // mClassMgr is still null here, so recordLog writes only to the local log and not to the
        // controller's log.
        recordLog("initData", JsonWrapper.toJsonString(mCm.mInfo));
        onKeyBoardListener(); //监听软键盘
        mBroadCastId = data.getIntExtra("broadId", 0);
        mFromWhere = data.getIntExtra("fromWhere", 0);
        // Style 9 gets One2MultiClassFrag and style 8 gets ClassHundredFragment; any other style
        // returns here, leaving mBf and mClassMgr null and skipping the permission request.
        if (mCm.mInfo.courseStyle == 9) {
            mFrag = new One2MultiClassFrag();
            mBf = mFrag;
            pushFragment(mBf, 0);
        } else if (mCm.mInfo.courseStyle == 8) {
            mHundredFrag = new ClassHundredFragment();
            mBf = mHundredFrag;
            pushFragment(mBf, 0);
        } else {
            return;
        }
        //课程初始化
        mClassMgr = TalkController.getInstance();

        //初始化课程评价数据
        loadEvaluateData(mCm.mInfo);
        //初始化日志目录
        if (mClassMgr.classInfo.mYyLogDir == null) {
            // The controller is a singleton, so its log directory may already be set from an
            // earlier class; only a null value is replaced with yylog under the storage root.
            mClassMgr.classInfo.mYyLogDir = new File(StoragePaths.getRootDir(), "yylog").getAbsolutePath();
        }

        // The audio manager and default Bluetooth adapter are kept for the routing done in
        // IA_OPEN_BLUETOOTH; the adapter is null on devices without Bluetooth.
        mAudoManager = (AudioManager) DensityUtil.context.getSystemService(AUDIO_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBAudio = new BluetoothScoController();
        mBAudio.setAudioManager(mAudoManager);

        //申请权限
        checkPermission();
    }

    /**
     * 申请权限
     */
    public void checkPermission() {
        // Passes two permission request codes to PermissionUtil; results come back in
        // onRequestPermissionsResult, which reacts only to requestCode MAX_REQUEST_COUNT.
        PermissionUtil.checkActivityPermissions(this, null, new int[]{18920, 18911});
    }

    /**
     * 直播部分
     */
    public void initEnterData() {
        // Views must be bound first, because the H5 controller below attaches to mRlTeachMaterial,
        // which initView looks up.
        initView();
        if (mBf != null) {
            ViewHelper.ViewUtil.setText(mBf.rootView, R.id.mTvTitleName, mCm.mInfo.title);
        }
        mOptions = ImageLoaderUtil.displayOptions(R.drawable.account_boy_photo, 300);
        mClassMgr.getH5Controller().attach(mRlTeachMaterial);
        ListenReceiver.register(this, 0);

        // 以下是设置m13uid
        UserBean user = PrefKeys.UserSession.getCurrentUser();
        // The numeric uid comes from UserBean.getId() unless it is empty, "0" or "null"; a parse
        // failure resets it to 0, and 0 then falls back to the session user's uid, e.g. getId()
        // "null" and uid "5521" give 5521, while two failures leave 0.
        long m13uid = 0;
        if (!TextUtils.isEmpty(UserBean.getId()) && !"0".equals(UserBean.getId()) && !"null".equals(UserBean.getId())) {
            try {
                m13uid = Long.parseLong(UserBean.getId());
            } catch (Exception e) {
                e.printStackTrace();
                m13uid = 0;
            }
        }

        if(m13uid == 0) {
            try {
                m13uid = Long.parseLong(user.uid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 上面是设置m13uid
        int role = -1;
        // A non-numeric actId leaves role at -1, which is still sent both in the JSON and through
        // withRole.
        try {
            role = Integer.parseInt(user.actId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Custom user fields are nested under "user" and every value is written as a string, e.g.
        // isBuy 1 becomes "1" and the uid resolved above is stored as text; the JSON is handed to
        // the controller through withCusData.
        JsonWrapper json = new JsonWrapper();
        json.putPath("" + user.isBuy, new String[]{"user", "isB2s"});
        json.putPath(user.nickName, new String[]{"user", "nickName"});
        json.putPath("" + role, new String[]{"user", "role"});
        json.putPath(TextUtils.isEmpty(user.realName) ? "" : user.realName.trim(), new String[]{"user", "real_name"});
        json.putPath(user.sex, new String[]{"user", "sex"});
        json.putPath(user.avatar.path, new String[]{"user", "smallimage"});
        json.putPath(m13uid + "", new String[]{"user", "uid"});

        // sdkType 8 selects media type 1; every other SDK type selects 0.
        int mediaType = mCm.mInfo.sdkType == 8 ? 1 : 0;

        String custom = json.toString(); //自定义字段

        mClassMgr.classInfo.mVer = DensityUtil.versionName;
        // Client type is fixed at 10 and book type at 1; the second media flag is true only for
        // style 9 courses whose courseType is not 12, and the third only when blitzPlayMode is 2.
        mClassMgr.classInfo.withUser(m13uid, user.nickName).withClass(mCm.mInfo.courseStyle, mCm.mInfo.roomId).withClientType(
                (byte) 10).withRole(role).withMediaType(mediaType, mCm.mInfo.courseStyle == 9 && mCm.mInfo.courseType != 12,
                        mCm.mInfo.blitzPlayMode == 2).withBookType(1).withCusData(
                custom);
        if (mCm.mInfo.endTime == -1) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm");
            Date date;
            try {
                date = format.parse(mCm.mInfo.endTime + "");
                mCm.mInfo.endTime = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // An endTime of -1 skips the time checks; otherwise times are compared in seconds from
        // SyncManager, marking the class ended once now passes endTime, or showing elapsed whole
        // minutes, e.g. now = startTime + 754 gives 754 / 60 = 12 minutes.
        if (mCm.mInfo.endTime != -1) {
            int now = SyncManager.nowSeconds();
            if (now - (int) mCm.mInfo.endTime > 0) {
                _log("课程已结束 >>>");
                showShortToast("课程已结束");
                mCm.mClassIsEnd = true;
            } else if (now >= mCm.mInfo.startTime && now <= mCm.mInfo.endTime) {
                long time = (now - mCm.mInfo.startTime) / 60;
                ToastUtil.show("课程已经开始" + (int) time + "分钟");
            }
        }
        // 记录流程日志
        mAIRecordPath = StoragePaths.getH5RecordFilePath(mCm.mInfo.courseId + "_h5Record.txt");
        // The recorder gets the start time in milliseconds (startTime * 1000) and writes to a file
        // named after the course id with an _h5Record.txt suffix.
        mH5Record = new EventRecorder(mCm.mInfo.startTime * 1000, mAIRecordPath);
        mH5Record.recordInit(user.uid, mCm.mInfo.courseId, mCm.mInfo.controller, mCm.mInfo.h5Source);
        // Registered as the room callback so room events reach the recorder; destroySdk
        // unregisters it by passing null.
        mClassMgr.setRoomCallback(mH5Record);
        enter();
    }

    /**
     * 退出教室
     * 为了刷新教材,重新进入
     */
    private void leaveClassForH5() {
        // Detaches this activity as the controller's UI and pauses the live stream, then posts
        // IA_Enter_Class after 1000 ms, which handleMessage forwards to the fragment; enter() is
        // what reattaches the UI.
        if (mClassMgr != null) {
            mClassMgr.classInfo.mUI = null;
            mClassMgr.pauseLive();
            commitAction(IA_Enter_Class, 0, null, 1000);
        }
    }

    /**
     * 进入教室
     */
    private void enter() {
        // Attaches this activity as the UI, opens a fresh action log named aclog_ plus the current
        // second count, closes any open H5 page, loads the controller page, then resumes live and
        // starts the class in that order.
        mClassMgr.classInfo.mUI = this;
        // 日志文件名：aclog_当前时间.txt
        mAcLog = "aclog_" + SyncManager.nowSeconds() + ".txt";
        String path = StoragePaths.getLogFilePath(mAcLog);
        mClassMgr.beginLog(path, null);
        mClassMgr.closeH5();

        // In debug builds a local config flag isH5Test can replace the controller page address
        // with one read from that config.
        if (AppConfig.DEBUG) {
            if (StoragePaths.getJsonBoolean(StoragePaths.readB2sConfig(), "isH5Test", false)) {
                mCm.mInfo.controller = StoragePaths.getJsonString(StoragePaths.readB2sConfig(), "h5Control",
                        "https://h5.example/text/ccs/b2s-controller-1v100-mobile-test/h5course.html");
            }
        }

        // mH5Idx of -1 or no mirror list loads the default controller; otherwise the selected
        // mirror's controller is loaded, with the index kept in range by the modulo in the refresh
        // click.
        if (mCm.mH5Idx == -1 || mCm.mInfo.H5Cdn == null || mCm.mInfo.H5Cdn.size() == 0) {
            mClassMgr.getH5Controller().loadPage(mCm.mInfo.controller);
        } else {
            mClassMgr.getH5Controller().loadPage(mCm.mInfo.H5Cdn.get(mCm.mH5Idx).controller);
        }
        mClassMgr.resumeLive();
        mClassMgr.startClass();
    }

    /**
     * Listens for wired headset plugs and Bluetooth headset connection changes; registered in
     * onResume and unregistered in onPause, so it is live only in the foreground.
     */
    private void registerHeadsetPlugReceiver() {
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        ifilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

        headsetPlugReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    // Devices without a Bluetooth adapter ignore headset connection broadcasts.
                    if (mBluetoothAdapter == null) {
                        return;
                    }
                    _log(BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(
                            BluetoothProfile.HEADSET) + "收到蓝牙连接广播");
                    removeActionById(IA_UPDATE_COURINFO);
                    // Routing is decided 200 ms later in IA_OPEN_BLUETOOTH instead of inside the
                    // broadcast.
                    commitAction(IA_OPEN_BLUETOOTH, 0, null, 200);
                } else if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
                    if (mAudoManager == null) {
                        return;
                    }
                    _log(mAudoManager.isWiredHeadsetOn() + "收到耳机连接广播");
                    removeActionById(IA_UPDATE_COURINFO);
                    commitAction(IA_OPEN_BLUETOOTH, 0, null, 200);
                }

            }
        };
        registerReceiver(headsetPlugReceiver, ifilter);
    }

    /**
     * 初始化页面控件
     */
    private void initView() {
        // Every lookup goes through mBf, so this must only run after initData created a fragment;
        // views absent from that fragment's layout are left null.
        mIvAcc = (RecycleImageView) mBf.findView(R.id.mIvAcc);
        mRoot = (ViewGroup) mBf.findView(R.id.mRoot);
        mViewPoint = mBf.findView(R.id.mViewPoint);
        mViewTeaNew = mBf.findView(R.id.mViewTeaNew);
        mRlTeachMaterial = (RelativeLayout) mBf.findView(R.id.mRlTeachMaterial);
        mLlMessage = (RelativeLayout) mBf.findView(R.id.mLlMessage);
        mIvBack1 = (ImageView) mBf.findView(R.id.mIvBack1);
        line = mBf.findView(R.id.mLine);
        mIvMaZoom = (ImageView) mBf.findView(R.id.mIvMaZoom);
        mRlMember = mBf.findView(R.id.mRlMember);
        mRlStar = mBf.findView(R.id.mRlStar);
        mIvHand = (ImageView) mBf.findView(R.id.mIvHand);
        mRlRefresh = (RelativeLayout) mBf.findView(R.id.mRlRefresh);
        mIvZoom = (ImageView) mBf.findView(R.id.mIvZoom);
        mRlTeachMaterialContainerPad = (RelativeLayout) mBf.findView(R.id.mRlTeachMaterialContainerPad);
        mRlHand = (RelativeLayout) mBf.findView(R.id.mRlHand);
        //消息页面控件(消息页面一开始显示的 是底部操作条 返回键 文字聊天条 ，点击文字条后显示消息页面）
        initMsg(false);
    }

    /**
     * 初始化消息页面
     *
     * @param isAnim 是否需要 打开消息页的动画
     *               底部操作条 返回键 文字聊天条 隐藏 ，弹出消息页面， 有动画
     */
    private void initMsg(boolean isAnim) {
        // Inflates the message ViewStub only once; later calls only run the slide-in animation,
        // and a layout without the stub leaves the message fields null.
        if (mVsMsg == null) {
            mVsMsg = (ViewStub) mBf.findView(R.id.mVsMsg);
            if (mVsMsg == null) { // 外部布局未设置ViewStub属性
                return;
            }
            mViewMsgRoot = (ViewGroup) mVsMsg.inflate();
            mLvMsg = (ListView) mViewMsgRoot.findViewById(R.id.mLvMsg);
            mMsgViewBg = mViewMsgRoot.findViewById(R.id.mMsgViewBg);
            // The input view is built on the fragment and given the controller so it can send chat
            // through it.
            mAnsView = new CommentInputView(mBf);
            mMsgAdapter = new PublicMsgAdapter();
            mAnsView.setClassInfo(mClassMgr);
            mLvMsg.setAdapter(mMsgAdapter);
            //添加addTo布局
            ViewHelper.ViewUtil.attachView(mAnsView, mViewMsgRoot, null);
            // 默认隐藏
            ViewHelper.ViewUtil.setVisibility(mViewMsgRoot, R.id.mRlMsg, View.GONE);
            // Tapping the background behind the keyboard reaches onClick as mMsgViewBg, which
            // hides the keyboard.
            if (mMsgViewBg != null) {
                mMsgViewBg.setOnClickListener(this);
            }
        }
        // Slides the panel up from one screen height below to its place over 300 ms.
        if (isAnim) {
            // 进入动画
            AnimUtil.translate(mViewMsgRoot, DensityUtil.screenHeight, 0, 0, 0, 300, true, View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks within 500 ms of the last accepted one are dropped before any case runs.
        if (mDelay.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_error_single_btn: // 显示错误单按钮对话框的确认按钮
                recordLog("onClick：", "btn_error_single_btn 退出教室");
                hideDlg(ID_DLG_LEAVE_ERROR);
                logout();
                break;
            case R.id.btn_logout_sdk: // SDK对话框的确认按钮
                recordLog("onClick：", "btn_logout_sdk 确认退出");
                hideDlg(ID_BACK_SDK);
                logout();
                break;
            // Cancel only hides the exit dialog and leaves the class running.
            case R.id.mBtnCancel: // 退出对话框的取消按钮
                recordLog("onClick：", "mBtnCancel 取消退出");
                hideDlg(ID_BACK);
                break;
            case R.id.mIvInput:
            case R.id.mBtnCom:
            case R.id.mBtnPhrase:
            case R.id.mEtText: {
                recordLog("onClick：", "mBtnCom || mBtnPhrase || mIvInput || mEtText");
                // 常用语输入框
                if (mAnsView != null) {
                    mAnsView.onClick(v);
                }
                break;
            }
            case R.id.mBtnOk: // 显示退出对话框的确认按钮
                recordLog("onClick：", "mBtnOk 确认退出教室");
                hideDlg(ID_BACK);
                logout();
                break;
            case R.id.mIvBack1:
                recordLog("onClick：", "mIvBack1 返回按钮");
                onBackPressed();
                break;
            case R.id.mIvCloseTeaMsg:
                recordLog("onClick：", "mIvCloseTeaMsg 点击文字聊天关闭");
                showTeaNew(false);
                break;
            // Closing the panel also restores the back button that opening it hid, and resets the
            // input box state.
            case R.id.mIvMsgClose:  //关闭消息页面
                recordLog("onClick：", "mIvMsgClose 点击文字聊天关闭");
                closeMsg();
                ViewHelper.ViewUtil.setVisibility(mRoot, R.id.mIvBack1, View.VISIBLE);
                mAnsView.resetInputState();
                break;
            // Zoom is toggled here first, then the same click is passed to the fragment so it can
            // update its own views.
            case R.id.mIvZoom:
                recordLog("onClick：", "mIvZoom 缩放");
                zoomAction();
                if (mBf != null) {
                    mBf.onClick(v);
                }
                break;
            // Opening the panel hides the banner, marks the panel shown so updateMsg stops showing
            // banner and dot, clears the unread dot, then slides the panel in and hides the back
            // button.
            case R.id.mViewTeaNew: //消息内容
            case R.id.mLlMessage:   //文本聊天框
                //消息页面开启
                recordLog("onClick：", "mViewTeaNew or mLlMessage  点击打开文字聊天");
                if (mViewPoint == null) return;
                showTeaNew(false);
                mIsMsgShow = true;          //消息页面 是否页面打开
                if (mViewPoint.getVisibility() == View.VISIBLE) {
                    mViewPoint.setVisibility(View.GONE);
                }
                ViewHelper.ViewUtil.setVisibility(mRoot, R.id.mRlMsg, View.VISIBLE);
                initMsg(true);
                ViewHelper.ViewUtil.setVisibility(mRoot, R.id.mIvBack1, View.GONE);
                break;
            case R.id.mMsgViewBg:
                recordLog("onClick：", "mMsgViewBg");
                if (mAnsView == null) {
                    return;
                }
                mAnsView.hideKeyboard();
                break;
            // No break: after hiding the error overlay this falls through into the refresh path,
            // so both buttons advance the mirror index and re-enter the class.
            case R.id.mTvRefreshH5:
                recordLog("onClick：", "mTvRefreshH5 显示刷新教材弹框");
                showH5RefreshDlg(false);
                // 继续执行刷新教材
            case R.id.mRlRefresh:
                Logger2.onEvent(OpenClassFragment.className, "刷新教材");
                recordLog("onClick：", "mRlRefresh 刷新教材");
                _log("刷新教材,选择第" + mCm.mH5Idx + "个教材");
                // Mirrors rotate through the list: with 3 entries the index goes -1, 0, 1, 2, 0;
                // with no list it stays -1 and the default controller is reloaded.
                if (mCm.mInfo.H5Cdn == null || mCm.mInfo.H5Cdn.size() == 0) {
                    mCm.mH5Idx = -1;
                } else {
                    mCm.mH5Idx = (mCm.mH5Idx + 1) % mCm.mInfo.H5Cdn.size();
                }
                leaveClassForH5();
                break;
            default:
                super.onClick(v);
                break;

        }
    }

    /**
     * 缩放
     */
    private void zoomAction() {
        // Zooming in scrolls the fragment to the top, sets the member area to 97 dp and, in the
        // phone layout, hides the divider line, then animates the buttons in two phases; zooming
        // out restores the member height to the material's measured height and the line margin to
        // 136 dp.
        if (!isZoom) {
            if (mFrag != null) {
                mFrag.scrollToTop();
            }
            if (mRlMember != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRlMember.getLayoutParams();
                lp.height = DensityUtil.dpToPx(97);
            }
            if (mRlTeachMaterialContainerPad == null) {
                RelativeLayout.LayoutParams ml = (RelativeLayout.LayoutParams) line.getLayoutParams();
                ml.rightMargin = 0;
                line.setVisibility(View.GONE);
            }
            zoomActionRight2TopFirst();
            zoomActionRight2TopSecond(500);
            mIvZoom.setImageResource(R.drawable.ic_half_screen);
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRlMember.getLayoutParams();
            lp.height = mRlTeachMaterial.getMeasuredHeight();
            if (mRlTeachMaterialContainerPad == null) {
                RelativeLayout.LayoutParams ml = (RelativeLayout.LayoutParams) line.getLayoutParams();
                ml.rightMargin = DensityUtil.dpToPx(136);
                line.setVisibility(View.VISIBLE);
            }
            zoomActionTop2RightFirst();
            zoomActionTop2RightSecond(500);
            mIvZoom.setImageResource(R.drawable.ic_full_screen);
        }
        isZoom = !isZoom;
    }

    /**
     * Animates the view's right margin between two dp values over 500 ms after the given delay,
     * reapplying the layout params each frame; a null view is skipped, and the params must be
     * RelativeLayout ones.
     */
    private void zoomActionMarginRightAnimation(final View view, int from, int to, long delay) {
        if (view == null) {
            return;
        }
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

        ValueAnimator animator = ValueAnimator.ofFloat(DensityUtil.dpToPx(from), DensityUtil.dpToPx(to));
        animator.setDuration(500);
        animator.setStartDelay(delay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                lp.rightMargin = (int) value;
                view.setLayoutParams(lp);
            }
        });
        animator.start();
    }

    /**
     * First phase of zooming in: every button's right margin moves to 5 dp at once, e.g. mRlHand
     * from 99 to 5 dp in the phone layout or from 245 to 5 dp in the pad layout.
     */
    private void zoomActionRight2TopFirst() {
        if (mRlTeachMaterialContainerPad == null) {
            zoomActionMarginRightAnimation(mIvZoom, 5, 5, 0);
            zoomActionMarginRightAnimation(mRlRefresh, 52, 5, 0);
            zoomActionMarginRightAnimation(mRlHand, 99, 5, 0);
            zoomActionMarginRightAnimation(mLlMessage, 146, 5, 0);
        } else {
            zoomActionMarginRightAnimation(mIvZoom, 146, 5, 0);
            zoomActionMarginRightAnimation(mRlRefresh, 198, 5, 0);
            zoomActionMarginRightAnimation(mRlHand, 245, 5, 0);
            zoomActionMarginRightAnimation(mLlMessage, 292, 5, 0);
        }
    }

    /**
     * Second phase, delayed by 500 ms, the length of the first phase: bottom margins spread from 5
     * dp to stacked offsets such as 52, 99 and 146 dp, so the row becomes a column.
     */
    private void zoomActionRight2TopSecond(long delay) {
        if (mRlTeachMaterialContainerPad == null) {
            zoomActionMarginBottomAnimation(mIvZoom, 5, 5, delay);
            zoomActionMarginBottomAnimation(mRlRefresh, 5, 52, delay);
            zoomActionMarginBottomAnimation(mRlHand, 5, 99, delay);
            zoomActionMarginBottomAnimation(mLlMessage, 5, 146, delay);
        } else {
            zoomActionMarginBottomAnimation(mIvZoom, 5, 5, delay);
            zoomActionMarginBottomAnimation(mRlRefresh, 5, 57, delay);
            zoomActionMarginBottomAnimation(mRlHand, 5, 104, delay);
            zoomActionMarginBottomAnimation(mLlMessage, 5, 151, delay);
        }
    }

    private void zoomActionMarginBottomAnimation(final View view, int from, int to, long delay) {
        if (view == null) {
            return;
        }
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

        ValueAnimator animator = ValueAnimator.ofFloat(DensityUtil.dpToPx(from), DensityUtil.dpToPx(to));
        animator.setDuration(500);
        animator.setStartDelay(delay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                lp.bottomMargin = (int) value;
                view.setLayoutParams(lp);
            }
        });
        animator.start();
    }

    /**
     * First phase of zooming out: bottom margins collapse back to 5 dp, undoing
     * zoomActionRight2TopSecond.
     */
    private void zoomActionTop2RightFirst() {
        if (mRlTeachMaterialContainerPad == null) {
            zoomActionMarginBottomAnimation(mIvZoom, 5, 5, 0);
            zoomActionMarginBottomAnimation(mRlRefresh, 52, 5, 0);
            zoomActionMarginBottomAnimation(mRlHand, 99, 5, 0);
            zoomActionMarginBottomAnimation(mLlMessage, 146, 5, 0);
        } else {
            zoomActionMarginBottomAnimation(mIvZoom, 5, 5, 0);
            zoomActionMarginBottomAnimation(mRlRefresh, 57, 5, 0);
            zoomActionMarginBottomAnimation(mRlHand, 104, 5, 0);
            zoomActionMarginBottomAnimation(mLlMessage, 151, 5, 0);
        }
    }

    /**
     * Second phase of zooming out: right margins return to the row offsets used before zooming,
     * starting after the given delay.
     */
    private void zoomActionTop2RightSecond(long delay) {
        if (mRlTeachMaterialContainerPad == null) {
            zoomActionMarginRightAnimation(mIvZoom, 5, 5, delay);
            zoomActionMarginRightAnimation(mRlRefresh, 5, 52, delay);
            zoomActionMarginRightAnimation(mRlHand, 5, 99, delay);
            zoomActionMarginRightAnimation(mLlMessage, 5, 146, delay);
        } else {
            zoomActionMarginRightAnimation(mIvZoom, 5, 146, delay);
            zoomActionMarginRightAnimation(mRlRefresh, 5, 198, delay);
            zoomActionMarginRightAnimation(mRlHand, 5, 245, delay);
            zoomActionMarginRightAnimation(mLlMessage, 5, 292, delay);
        }
    }

    /**
     * 退出教室
     */
    private void logout() {
        // Broadcasts the course update if the class has ended, tears down the controller, then
        // finishes; the later destroySdk call in onDestroy does nothing because mClassMgr is
        // already null.
        checkEnd();
        destroySdk();
        finish();
    }

    private void checkEnd() {
        int now = SyncManager.nowSeconds();
        if (now > mCm.mInfo.endTime) {
            // 课程已结束，发送更新课程信息的通知
            EventCenter.send(IA_UPDATE_COURINFO, 0, null);
        }
    }


    @Override
    public void onBackPressed() {
        // An open message panel is closed first; otherwise a live class either jumps to the
        // meeting page or asks for confirmation, while preview mode finishes at once.
        if (mViewMsgRoot != null && mViewMsgRoot.getVisibility() == View.VISIBLE) {
            closeMsg();
        } else {
            if (mCm.mType == 0) {
                _log("type - 上课: 退出");
                if (!jumpMeeting()) {
                    showLogoutDlg();
                }
            } else {
                _log("type - 预习: 退出");
                finish();
            }
        }
    }

    /**
     * 显示退出dialog
     */
    private void showLogoutDlg() {
        // The dialog view is inflated once and reused; its OK and Cancel buttons reach onClick as
        // mBtnOk and mBtnCancel.
        if (mDlgLogOutView == null) {
            mDlgLogOutView = View.inflate(this, R.layout.dialog_common_new_two_button, null);
            ViewHelper.ViewUtil.setText(mDlgLogOutView, R.id.mTvTitle, "温馨提示");
            ViewHelper.ViewUtil.setText(mDlgLogOutView, R.id.mTvDesc, "你确定要离开教室吗?");
            ViewHelper.ViewUtil.setClickListener(mDlgLogOutView, R.id.mBtnOk, this);
            ViewHelper.ViewUtil.setClickListener(mDlgLogOutView, R.id.mBtnCancel, this);
        }
        showDlg(ID_BACK, mDlgLogOutView, true, R.style.NormalDialog);
    }

    @Override
    public void onPause() {
        // Releases what onResume acquired, so each resume and pause pair holds and frees one wake
        // lock and one headset receiver.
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
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A full wake lock keeps the screen on while the class is shown.
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "OpenClassFullAct");
            wakeLock.acquire();
        }
        // Any pending routing action is replaced, and routing is rechecked after 200 ms because
        // the Bluetooth connection state may not be readable at once.
        removeActionById(IA_OPEN_BLUETOOTH);
        commitAction(IA_OPEN_BLUETOOTH, 0, null, 200);//发通知,蓝牙连接无法立马获取
        registerHeadsetPlugReceiver();
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        // Tears down the controller, runs the finish and evaluation logic, then uploads the H5
        // record for this course with type 12 if a course id exists.
        super.onDestroy();
        destroySdk();
        courFinishLogic();
        if (mCm != null && mCm.mInfo != null && !TextUtils.isEmpty(mCm.mInfo.courseId)) {
            SyncManager.uploadCourseLog(mCm.mInfo.courseId, mAIRecordPath, 12);
        }
    }

    /***
     * 销毁sdk
     */
    private void destroySdk() {
        // Safe to call twice, since the first call clears mClassMgr; it detaches the UI, leaves
        // the room and removes the room callback before dropping the reference.
        if (mClassMgr != null) {
            mClassMgr.classInfo.mUI = null;
            mClassMgr.exitRoom(false);
            mClassMgr.setRoomCallback(null);
            mClassMgr = null;
        }
    }

    /**
     * 课程结束后的跳转
     */
    private void courFinishLogic() {
        // Runs only for live classes and not after a meeting jump; when the app config switch
        // winterVacationSwitch is 1 it sends event 3806 (only with a network), otherwise it tries
        // popFinishFrag.
        if (isShowMeeting) { // 在显示家长会界面
            return;
        }
        if (mCm.mType == 0) { // 只有是上课才会显示
            ConfigStore.ConfigKey config = new ConfigStore.ConfigKey("app");
            config.load();
            if (config.getInt("winterVacationSwitch", 0) == 1) {
                if (NetUtil.checkNet(this)) {
                    EventCenter.send(3806, mFromWhere, 0);
                }
            } else {
                popFinishFrag(mCm.mInfo);
            }
        }
    }

    /***
     * 课程结束前五分钟，退出时展示LottieAnimation动画
     */
    private void destroyActionLottieAnimation() {
        // Outside debug builds it returns unless the derived course clock is within 300 s of
        // endTime, e.g. endTime 10,000 and clock 9,650 proceeds, then sends event 18508.
        long curTime = getCurTime();
        if (curTime < (mCm.mInfo.endTime - 300) && !AppConfig.DEBUG) { //课程没结束前五分钟，不展示动画了
            _log("LottieAnimation 非课程结束前5分钟，退出时不展示动画 >>> ");
            return;
        }else{
            _log("LottieAnimation 课程结束前5分钟，退出时展示动画 >>> ");
        }
        EventCenter.send(18508, 0, null);
    }

    /**
     * 获取课程中当前时间
     */
    private long getCurTime() {
        long result = -1;
        //当前时间= 当前机自时间-程序启动时手机自启时间 + 课程开始时服务器时间
        result = SystemClock.uptimeMillis() - mLocTimestamp + mSerTimestamp;
        // Course time is uptime now minus uptime at sync plus server time at sync, e.g. server
        // 5,000,000 ms, sync uptime 10,000 ms and uptime 70,000 ms give 5,060,000 ms, returned as
        // 5060 s.
        _log("currentTime=" + result + ", mLocTimestamp=" + mLocTimestamp + ", mSerTimestamp=" + mSerTimestamp);
        return result / 1000;
    }

    /**
     * 完成课程 评价页
     */

    public void popFinishFrag(CourseBeans.CourseBean mInfo) {
        // Acts only in the last 300 s up to endTime inclusive: with endTime 10,000, now 9,700 to
        // 10,000 proceeds while 9,699 or 10,001 returns.
        if (mInfo == null) {
            return;
        }
        long endTime = mInfo.endTime;
        long now = SyncManager.nowSeconds();
        /*
         * 当前时间距离课程结束时间相差5分钟时弹出
         */
        if (now > endTime) {
            return;
        }
        if (now < endTime - 300) { // 提前五分钟 需开启
            return;
        }
        // A finish page takes precedence over the built-in evaluation; it needs a finish URL and a
        // course id before anything opens.
        if (mInfo.isShowFinish == 1) { // 展示完成课页面
            // 判断此页面地址是否存在
            if (TextUtils.isEmpty(mInfo.finishUrl)) {
                return;
            }
            if (mCm.mInfo == null || TextUtils.isEmpty(mCm.mInfo.courseId)) {
                return;
            }
            Logger2.onEvent("课程结束", "弹出");
            RequestParams params = new RequestParams();
            params.put("courseId", mCm.mInfo.paramsCourseId);
            CommonParams.getInstance().fillCommonParams(params);
            // The finish URL gets the course id plus the common request parameters as a sorted
            // query string.
            String url = mInfo.finishUrl + "?" + params.toSortedQuery();
            new PageHost.IntentBuilder(this, SecondAct.class, 5100)
                    .put("url", url)
                    .put("flags", 2)
                    .put("type", 3)
                    .start();
            // The evaluation check runs 400 ms after the finish page opens, through case 3805 in
            // handleMessage.
            commitAction(3805, 0, null, 400);
        } else if (mInfo.isShowEvaluation == 1) { // 再判断系统的评议
            if (mEvaluateBean == null) {
                return;
            }
            // 先判断是否已弹出过
            String CoursePreID = ConfigStore.PrefsStore.getString("showEvaluateDialog", "showEvaluateDialog");
            // The stored value is compared with this course's id; a match skips sending the
            // evaluation, and the evaluation bean must have loaded from the server first.
            if (!TextUtils.equals(CoursePreID, mInfo.courseId)) {
                mEvaluateBean.courseType = mCm.mInfo.courseType;
                EventCenter.send(mBroadCastId, 0, mEvaluateBean);
            }
        }
    }

    /**
     * 配置了家长会且当前时间已到课程结束前7分钟内时，需要跳转到家长会页面
     */
    public boolean checkMeeting() {
        // A meeting jump needs a configured next course and returns true from 420 s before endTime
        // onwards, including after the end, e.g. endTime 10,000 and now 9,580 gives true.
        CourseBeans.CourseBean info = mCm.mInfo;
        if (info == null || info.nextCourse == null) {
            _log("没有配置家长会");
            return false;
        }
        long endTime = info.endTime;
        long now = SyncManager.nowSeconds();
        if (now > endTime) {
            _log("已超过课程结束时间");
        }
        if (now >= endTime - 420) {
            _log("需要跳转到家长会");
            return true;
        }
        _log("不需要跳转到家长会");
        return false;

    }

    /**
     * 页面跳转家长会页面
     */
    private boolean jumpMeeting() {
        // Only a live class that has not already jumped can jump; isShowMeeting is set even when
        // mFrag is null, as in the style 8 class, and the method still returns true.
        if (mCm.mType == 0 && !isShowMeeting) { // 只有是上课才会链接到家长会
            if (checkMeeting() == false) {
                return false;
            }
            _log("跳转到家长会 >>>");
            isShowMeeting = true;
            if (mFrag != null) {
                mFrag.showParentsMeeting(this);
            }
            return true;
        }
        return false;
    }


    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1205:
                updateMsg();
                break;
            case 1208: {
                recordLog("handleMessage：", "AcMgr.MSG_MIC_QUEUE_NOTIFY_RESULT Mic状态变更");
                if (mBf != null) {
                    mBf.handleMessage(msg);
                }
                break;
            }
            case 1210:
            case 1211:
            case 1301:
            case 1303:
            case 1304:
            case 1305:
            case 270001:
            case 270008:
                if (mBf != null) {
                    mBf.handleMessage(msg);
                }
                break;
            case 1300:
                recordLog("handleMessage：", "MSG_MemberUpdate  msg.arg1=" + msg.arg1 + " ,msg.arg2=" + msg.arg2);
                // Code 1300 with arg1 6 means the raised-hand limit was reached; it only shows a
                // toast and is not forwarded.
                if (msg.arg1 == 6) {
                    showShortToast("举手人数已超过上限，请稍后再试");
                    _log("举手人数已超过上限");
                    return true;
                }
                // On arg1 0 the user's rights are set to 16 for buyers and 32 for others, then the
                // own avatar is shown before the message is forwarded.
                if (msg.arg1 == 0) {
                    if (mClassMgr == null) {
                        break;
                    }
                    if (PrefKeys.UserSession.getCurrentUser().isBuy == 1) {
                        _log("付费用户");
                        mClassMgr.updateRights(16);
                    } else {
                        _log("非付费用户");
                        mClassMgr.updateRights(32);
                    }
                    // Looks up this user's own student record by the controller's user id; a
                    // missing record skips the avatar.
                    Room.RoomStudent user = mClassMgr.classInfo.mId2StuNew.get(mClassMgr.classInfo.mUserId);

                    if (mCm.mInfo.courseStyle == 9) {
                        if (user != null) {
                            mIvAcc.init(user.avatar, mOptions);
                        }
                    } else if (mCm.mInfo.courseStyle == 8) {
                        if (user != null) {
                            // The remainder is taken before the cast to int, so the result picks
                            // one of the ten icons. For example, userId 1234 gives icon 4.
                            int userIconId = (int) (user.userId % 10);
                            mIvAcc.init(mIcons[userIconId], mOptions);
                        }
                    }
                }
                if (mBf != null) {
                    mBf.handleMessage(msg);
                }
                break;
            case 1302:
            case IA_Enter_Class:
            case IA_Exit_Class: {
                recordLog("handleMessage：", "IA_Enter_Class || IA_Exit_Class || AcMgr.MSG_Star_Add  h5加载完毕");
                if (mBf != null) {
                    mBf.handleMessage(msg);
                }
                break;
            }
            // A teacher change reloads the H5 page through leaveClassForH5, keeping the current
            // mirror index.
            case 1306://换老师
                recordLog("handleMessage：", "MSG_Tea_Changed 换老师，重新刷新教材,选择第" + mCm.mH5Idx + "个教材");
                leaveClassForH5();
                break;
            case 1402:
                recordLog("handleMessage：", "AcMgr.MSG_DEVICE_STATUS_NOTIFY 当前网络环境较差");
                showShortToast("当前网络环境较差");
                break;
            case 1502: // 不支持的媒体SDK类型
                recordLog("handleMessage：", "ClassManager.NOT_SUPPORT_SDK_TYPE 不支持的媒体SDK类型");
                showSDKDialog(R.string.not_support_sdk_desc);
                break;
            case 1503: // 课中切换SDK
                recordLog("handleMessage：", "ClassManager.IN_CLASS_CHANGE_SDK 课中切换SDK");
                showSDKDialog(R.string.in_class_change_sdk_desc);
                break;
            case 3001: {
                recordLog("handleMessage：", "H5Doc_Loaded  h5加载完毕");
                // After the H5 document loads, course, user and page data are sent to the live
                // session; it needs the controller, its live session and the course, and stops
                // quietly without them.
                if (mClassMgr == null || mClassMgr.liveSession == null || mCm == null || mCm.mInfo == null) {
                    break;
                }
                String h5Source, controller;
                // The mirror entry is used only when the index is within the list; otherwise the
                // course's own source and controller are used.
                if (mCm.mH5Idx != -1 && mCm.mInfo.H5Cdn != null && mCm.mInfo.H5Cdn.size() != 0 && mCm.mH5Idx < mCm.mInfo.H5Cdn.size()) {
                    h5Source = mCm.mInfo.H5Cdn.get(mCm.mH5Idx).h5Source;
                    controller = mCm.mInfo.H5Cdn.get(mCm.mH5Idx).controller;
                } else {
                    h5Source = mCm.mInfo.h5Source;
                    controller = mCm.mInfo.controller;
                }
                if (AppConfig.DEBUG) {
                    if (StoragePaths.getJsonBoolean(StoragePaths.readB2sConfig(), "isH5Test", false)) {

                        h5Source = StoragePaths.getJsonString(StoragePaths.readB2sConfig(), "h5Source",
                                mCm.mInfo.h5Source);
                        controller = StoragePaths.getJsonString(StoragePaths.readB2sConfig(), "h5Control",
                                "https://h5.example/text/ccs/b2s-controller-1v100-mobile-test/h5course.html");
                        if (TextUtils.isEmpty(h5Source)) {
                            h5Source = mCm.mInfo.h5Source;
                        }
                        if (TextUtils.isEmpty(controller)) {
                            controller = mCm.mInfo.controller;
                        }
                    }
                }
                // Event buffering is turned off before the session data is sent and the session
                // started, and buffered events are flushed only after start.
                mClassMgr.setEventBuffering(false);
                mClassMgr.liveSession.sendCourseInfo(mCm.mInfo.roomId, 0, mCm.mInfo.courseStyle, "cn", mCm.mInfo.textType);
                UserBean user = PrefKeys.UserSession.getCurrentUser();
                mClassMgr.liveSession.sendUserInfo(0, user.uid, user.nickName, user.sex, 0, 2);
                // The H5 source is encoded with Base64.DEFAULT, which wraps the output with line
                // breaks every 76 characters.
                mClassMgr.liveSession.sendH5Course(mCm.mInfo.h5PageCount, Base64.encodeToString(h5Source.getBytes(), Base64.DEFAULT));
                mClassMgr.liveSession.setStudents(mClassMgr.classInfo.mStudentsNew);
                mClassMgr.liveSession.sendUserAll(user.uid, user.nickName, user.realName, user.sex, 0, 2);
                mClassMgr.liveSession.setCourseInfo(mCm.mInfo.objCourseAllInfo, controller, h5Source);
                mClassMgr.liveSession.start();
                mClassMgr.flushBufferedEvents();
                break;
            }
            case 3002: {
                recordLog("handleMessage：", "H5Doc_Error");
                // A load error shows the full-screen refresh overlay; its refresh button leads
                // into the mirror rotation in onClick.
                showH5RefreshDlg(true);
                break;
            }
            case 3003: {
                recordLog("handleMessage：", "H5Doc_Record 录音题型");
                if (mBf != null && msg != null) {
                    mBf.handleMessage(msg);
                }
                break;
            }
            // Posted by popFinishFrag after the finish page opens; it sends the evaluation under
            // event 3302 unless the stored id matches this course.
            case 3805: {
                String CoursePreID = ConfigStore.PrefsStore.getString("showEvaluateDialog", "showEvaluateDialog");
                if (mEvaluateBean != null && !TextUtils.equals(CoursePreID, mEvaluateBean.courseId)) {
                    mEvaluateBean.courseType = mCm.mInfo.courseType;
                    EventCenter.send(3302, mCm.mInfo.courseType, mEvaluateBean);
                }
                break;
            }
            case 10003: { // 老师进出教室
                // arg1 packs two values: a non-zero second byte means the teacher left, and the
                // low byte is the reason, e.g. 0x0102 gives bIn false with reason 2, and 0x0001
                // gives bIn true with reason 1.
                boolean bIn = (msg.arg1 & 0xff00) == 0;
                msg.arg1 &= 0xff;
                recordLog("handleMessage：", "UIMsg_Teacher bIn=" + bIn + ", msg.arg1=" + msg.arg1);
                if (bIn) {
                    // A repeated enter while the teacher is already present breaks out before
                    // forwarding, so the fragment sees only the first.
                    if (mCm.mTeacherInClass) {
                        break;
                    }
                    mCm.mTeacherInClass = true;
                    // Reason 2 marks the teacher present without the toast.
                    if (msg.arg1 != 2) {
                        ToastUtil.show("老师已进入教室，开始上课啦！");
                        _log(":老师进入教室");
                    }
                } else {
                    // Reason 0 is a teacher leaving, which may trigger a meeting jump; reason 1 is
                    // a teacher not yet arrived, with a preview hint before start time and a wait
                    // hint up to endTime.
                    mCm.mTeacherInClass = false;
                    if (msg.arg1 == 0) {
                        ToastUtil.show("老师已离开教室，请耐心等待。");
                        _log(":老师离开教室");
                        long now = SyncManager.nowSeconds();
                        if (mCm.mInfo.startTime != -1 && now >= mCm.mInfo.startTime) {
                            long endTime = mCm.mInfo.endTime;
                        }
                        jumpMeeting();
                    } else if (msg.arg1 == 1) { // 引导
                        // Before startTime only the preview toast is shown and no meeting jump is
                        // tried.
                        long now = SyncManager.nowSeconds();
                        if (mCm.mInfo.startTime != -1 && now < mCm.mInfo.startTime) {
                            ToastUtil.show("上课时间还未到，先预习一下教材吧！");
                        } else {
                            if (now <= mCm.mInfo.endTime) {
                                ToastUtil.show("老师还没来，先预习下教材耐心等待老师上课吧");
                            }
                            jumpMeeting();
                        }
                    }
                }
                // arg2 tells the fragment whether the teacher entered (1) or left (0); arg1 now
                // holds only the reason byte.
                msg.arg2 = bIn ? 1 : 0;
                if (mBf != null) {
                    mBf.handleMessage(msg);
                }
                break;
            }
            case 10004: { // 账号在其他设备登录 或者 被老师踢出教室
                // Reason 0 is a login from another device and shows an error dialog whose button
                // logs out; reason 1 is a teacher kick, which saves the trigger, sends event 14804
                // and logs out at once.
                if (msg.arg1 == 0) {
                    recordLog("handleMessage：", "UIMsg_Kick 你的账号已在其他设备登录,请重新登录");
                    showLeaveError("啊哦，你的账号已在其他设备登录,请重新登录");
                } else if (msg.arg1 == 1) {
                    recordLog("handleMessage：", "UIMsg_Kick 被老师强制踢出教室");
                    CourseLauncher.saveForceLeaveTrigger(msg, mCm.mInfo.courseId);
                    EventCenter.send(14804, 0, null);
                    logout();
                }
                break;
            }
            case IA_OPEN_BLUETOOTH: {
                if (mBluetoothAdapter == null) {
                    break;
                }
                // A connected Bluetooth headset turns the speaker off and SCO on; a disconnected
                // one turns SCO off and the speaker on unless a wired headset is plugged in, and
                // intermediate states leave routing as it is.
                if (BluetoothProfile.STATE_CONNECTED == mBluetoothAdapter
                        .getProfileConnectionState(BluetoothProfile.HEADSET)) {
                    mAudoManager.setSpeakerphoneOn(false);
                    mBAudio.setScoEnabled(true);
                } else if (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_DISCONNECTED) {
                    mBAudio.setScoEnabled(false);
                    mAudoManager.setSpeakerphoneOn(mAudoManager.isWiredHeadsetOn() ? false : true);
                }
                break;
            }
            case IA_TeaNew: // 新消息提示隐藏
                showTeaNew(false);
                break;
            case 10207: {
                recordLog("handleMessage：", "One2MultiClassFrag.IA_Meeting 收到广播，跳转到家长会页面");
                if (mCm.mInfo != null) {
                    SyncManager.recordLessonAct("goparent", mCm.mInfo.courseId);
                }
                destroySdk();
                // The next course is passed as a JSON string with the same broadcast id and entry
                // source, after the controller is torn down and before this screen finishes.
                Intent intent = new Intent(this, OpenClassAct.class);
                intent.putExtra("data", JsonWrapper.toJsonString(mCm.mInfo.nextCourse));
                intent.putExtra("broadId", mBroadCastId);
                intent.putExtra("fromWhere", mFromWhere);
                startActivity(intent);
                finish();
                break;
            }
            case 10216:
                recordLog("handleMessage：", "One2MultiClassFrag.IA_DESTROY");
                destroySdk();
                break;
            case 270002: {
                recordLog("handleMessage：", "YY_Blitz_LoginRes");
                // After the media login result, audio routing is rechecked after 200 ms, then the
                // result is forwarded.
                removeActionById(IA_OPEN_BLUETOOTH);
                commitAction(IA_OPEN_BLUETOOTH, 0, null, 200);
                if (mBf != null) {
                    mBf.handleMessage(msg);
                }
                break;
            }
            case 270004:
            case 270007: {
                if (mBf != null) {
                    mBf.handleMessage(msg);
                }
                break;
            }
            default:
                // Unmatched codes reach both the fragment and BaseAct, in that order.
                if (mBf != null) {
                    mBf.handleMessage(msg);
                }
                super.handleMessage(msg);
                break;
        }
        // Every message is reported as handled.
        return true;
    }
    @Override
    public int onActMsg(int what, Object obj, int arg1, Object arg2) {
        // The back dialog id runs the normal back logic; other ids go to BaseAct, and the method
        // returns 1 in both cases.
        switch (what) {
            case ID_BACK:
                onBackPressed();
                break;
            default:
                super.onActMsg(what, obj, arg1, arg2);
                break;
        }
        return 1;
    }

    /**
     * 加载H5直播课课程评价
     */
    private void loadEvaluateData(CourseBeans.CourseBean mInfo) {
        if (mInfo == null) {
            return;
        }
        // The request is sent only when the course enables evaluation; its result arrives in
        // onHttpOK under request code HTTP_GETEVALUATE.
        if (mCm.mInfo.isShowEvaluation == 1) {
            HttpRequest request = new HttpRequest().setCallback(this);
            request.setRequestCode(HTTP_GETEVALUATE);
            request.addParam("courseId", mInfo.courseId);
            request.addParam("courseType", mInfo.courseType);
            request.setUrl(ApiUrls.COURSE_EVALUATION_URL).send(this);
        }
    }


    @Override
    public boolean onHttpOK(String url, BaseResponse res) {
        // The bean is read from the "data" node when the response code matches; mEvaluateBean
        // stays null otherwise, and both evaluation paths then skip sending.
        if (res.code == HTTP_GETEVALUATE) {
            mEvaluateBean = res.getBean(EvaluateCourBean.class, new String[]{"data"});
        }
        return false;
    }

    @Override
    public void onHttpError(int errorType, int responseCode, String message, Throwable error){

    }

    /**
     * 消息更新
     */
    public void updateMsg() {
        if(mMsgAdapter == null) {
            return;
        }
        try {
            // The adapter exists only after initMsg inflated the panel; messages are replaced
            // wholesale from the controller, and the list scrolls to the last row.
            LinkedList<NodeInfo> mMsgs = mClassMgr.classInfo.mMsgs;
            mMsgAdapter.setMessages(mMsgs);
            mLvMsg.setSelection(mLvMsg.getAdapter().getCount() - 1);
            mMsgBean = mMsgAdapter.getLastMessage();
            if(mMsgBean == null) {
                return;
            }
            // A selected latest message shows the banner only while the panel is closed.
            if (mMsgBean.selected && !mIsMsgShow) {
                showTeaNew(true);
            }
            // The unread dot appears when the latest message's rowId differs from the current
            // user's uid and the panel is closed; exceptions in this block are caught and printed.
            if (!PrefKeys.UserSession.getCurrentUser().uid.equals(String.valueOf(mMsgBean.rowId)) && !mIsMsgShow) { //不是自己的id
                mViewPoint.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示新消息提示条
     *
     * @param isShow
     */
    private void showTeaNew(boolean isShow) {
        if (mViewTeaNew == null) {
            return;
        }
        if (isShow) {
            if (mTvMsgInfo == null) {
                mTvMsgInfo = (TextView) mViewTeaNew.findViewById(R.id.mTvMsgInfo);
            }
            // Content containing an image marker is shown as an image label, multi-line content
            // shows only its first line, and other content is shown whole after the title.
            if (mMsgBean.iconPath.contains("[Image:") || mMsgBean.iconPath.contains("\n")) {
                if (mMsgBean.iconPath.contains("[Image:")) { // 图片不显示内容
                    mTvMsgInfo.setText(mMsgBean.title + " : "
                            + (mMsgBean.iconPath.contains("[Image:") ? "#图片#" : mMsgBean.iconPath));
                } else {
                    try {
                        String[] c = mMsgBean.iconPath.split("\n");
                        mTvMsgInfo.setText(mMsgBean.title + " : " + c[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                mTvMsgInfo.setText(mMsgBean.title + " : " + mMsgBean.iconPath);
            }
            // Removing the pending hide before posting a new one restarts the 2000 ms timer, e.g.
            // two messages 1.5 s apart keep the banner up until 2 s after the second.
            removeActionById(IA_TeaNew);
            mViewTeaNew.setVisibility(View.VISIBLE);
            commitAction(IA_TeaNew, 0, null, 2000);
        } else {
            mViewTeaNew.setVisibility(View.GONE);
        }
    }

    /**
     * 发送消息
     *
     * @param msg
     */
    public void sendMsg(String msg) {
        if (mClassMgr == null) {
            return;
        }
        if (!NetUtil.checkNet(this)) {
            ToastUtil.show(Integer.valueOf(R.string.net_exception));
            return;
        }
        // Sending needs a controller, a network, and both the personal and the class-wide speaking
        // flags; any missing condition stops with a toast or silently.
        boolean isSay = mClassMgr.classInfo.mCanSay && mClassMgr.classInfo.mCanAllSay;
        if (!isSay) {
            ToastUtil.show("当前已被禁言，不可发言");
            return;
        }
        mClassMgr.sendTextChat(msg, true);
    }

    /**
     * 显示 sdk 对话框
     *
     * @param res 字符串res id
     */
    public void showSDKDialog(int res) {
        if (mDlgSDKView == null) {
            mDlgSDKView = View.inflate(this, R.layout.dialog_sdk, null);
        }
        // The dialog view is reused, and only its title text is updated on each call.
        ViewHelper.ViewUtil.setText(mDlgSDKView, R.id.mTvTitle, Integer.valueOf(res));
        showDlg(ID_BACK_SDK, mDlgSDKView, true, R.style.NormalDialog);
    }

    /**
     * 显示刷新教材对话框
     *
     * @param isShow 是否显示
     */
    private void showH5RefreshDlg(boolean isShow) {
        if (mDlgRefrshH5 == null) {
            mDlgRefrshH5 = View.inflate(mRoot.getContext(), R.layout.dlg_h5_err, null);
        }
        // The refresh overlay is inflated once and attached to mRoot at full size to show it, or
        // detached to hide it.
        if (!isShow) {
            //隐藏
            ViewHelper.ViewUtil.attachView(mDlgRefrshH5, null, null);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ViewHelper.ViewUtil.attachView(mDlgRefrshH5, mRoot, params);
        }
    }

    /**
     * 软键盘显示初始化事件监听
     */
    private void onKeyBoardListener() {
        // While the keyboard is up the tap-catching background is shown, so tapping outside the
        // input hides the keyboard through onClick.
        SoftKeyboardWatcher.watch(this, new SoftKeyboardWatcher.KeyboardCallback() {
            @Override
            public void onKeyboardShown(int height) {
                _log("键盘显示 高度" + height);
                if (mMsgViewBg != null) {
                    mMsgViewBg.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onKeyboardHidden(int height) {
                _log("键盘隐藏 高度" + height);
                if (mMsgViewBg != null) {
                    mMsgViewBg.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 关闭留言
     */
    private void closeMsg() {
        // Slides the panel down one screen height over 150 ms; mIsMsgShow is cleared only when the
        // animation ends, so the banner stays suppressed until then.
        TranslateAnimation anim = AnimUtil.translate(mViewMsgRoot, 0, DensityUtil.screenHeight, 0, 0, 150, true,
                View.VISIBLE);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation a) {
            }

            public void onAnimationRepeat(Animation a) {
            }

            // Clearing the animation before hiding the panel stops the translated view from being
            // drawn after it is set to GONE.
            public void onAnimationEnd(Animation a) {
                mIsMsgShow = false;
                mViewMsgRoot.clearAnimation();
                //隐藏消息的view页面
                ViewHelper.ViewUtil.setVisibility(mViewMsgRoot, R.id.mRlMsg, View.GONE);
            }
        });
        mViewMsgRoot.startAnimation(anim);
    }

    /**
     * 显示退出教室弹窗
     *
     * @param msg
     */
    public void showLeaveError(String msg) {
        if (mRoot != null) {
            if (mDlgLeaveErrorView == null) {
                mDlgLeaveErrorView = View.inflate(mRoot.getContext(), R.layout.dialog_error_single_btn, null);
                ViewHelper.ViewUtil.setText(mDlgLeaveErrorView, R.id.mTvDesc, msg);
                ViewHelper.ViewUtil.setClickListener(mDlgLeaveErrorView, R.id.btn_error_single_btn, this);
            }
            showDlg(ID_DLG_LEAVE_ERROR, mDlgLeaveErrorView, true, R.style.NormalDialog);
        }
    }

    /**
     * 权限申请结果回调
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for MAX_REQUEST_COUNT are handled; an empty permission list does nothing,
        // otherwise the own video view is removed and publishing restarts in the previous mode, or
        // mode 8 when the mode was -1.
        if (requestCode == PermissionUtil.MAX_REQUEST_COUNT) {
            if (permissions == null || permissions.length == 0) {
                return;
            }
            if (mFrag != null) {
                mFrag.removeSelfSurface();
            } else if (mHundredFrag != null) {
                mHundredFrag.removeSelfVideo();
            }
            if (mClassMgr != null) {
                // The mode is read before resetMode, so the restart returns to the mode that was
                // active.
                int mode = mClassMgr.liveMode;
                mClassMgr.resetMode();
                mClassMgr.switchMode(mode == -1 ? 8 : mode);//重新推流
            }
        }
    }

    /**
     * 设置服务器时间与本地开机时间
     *
     * @param serverTimestamp
     * @param localTimestamp
     */
    public void setTime(long serverTimestamp, long localTimestamp) {
        // Feeds getCurTime: serverTimestamp is server time and localTimestamp is device uptime,
        // both in milliseconds, taken at the same moment.
        this.mSerTimestamp = serverTimestamp;
        this.mLocTimestamp = localTimestamp;
    }

    /**
     * 记录日志 方便收集日志
     *
     * @param method
     * @param log
     */
    private void recordLog(String method, String log) {
        _log(log);
        // The local log is written first in every case; the controller's log gets the TAG and
        // method prefix only while a controller exists.
        if (mClassMgr == null) {
            return;
        }
        mClassMgr.log(TAG + " " + method + log);
    }

}
