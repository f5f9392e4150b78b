/*
 * Runs a live multi-student class screen: it reads the course from the launching Intent, hosts a
 * MultiClassFragment and drives the shared TalkController singleton, which joins the room and
 * loads the H5 teaching material. handleMessage is the hub: controller and H5 events arrive there
 * and become fragment states 0 to 4, chat updates, dialogs or audio routing. handleAction covers
 * IA_NET_ERROR, IA_COUNTDOWN and IA_UPDATE_END_TIME, the ids posted here with commitAction delays.
 * Server time passed to setTime anchors every course-time check against SystemClock.uptimeMillis.
 * Seconds in class, own chat messages and answer grants are counted per appointId in PrefsStore
 * and saved as share records. Views come from the fragment, so initView must run before
 * initEnterData, zoom, chat or dialog code uses them.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.adapter2.ChatAdapter;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.classbean.ClassMsg;
import com.telnevia.b2s.bean.course.EvaluateCourBean;
import com.telnevia.b2s.config.AppConfig;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.ListenReceiver;
import com.telnevia.b2s.core.MainApplication;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.course.CourseLauncher;
import com.telnevia.b2s.course.MultiClassFragment;
import com.telnevia.b2s.course.OpenClassFragment;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.util.SoftKeyboardWatcher;
import com.telnevia.b2s.util.ToastUtil;
import com.telnevia.b2s.view.CommentInputView;
import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.NodeInfo;
import com.telnevia.talkcore.common.TalkConstants;
import com.telnevia.talkcore.core.EventRecorder;
import com.telnevia.talkcore.core.TalkController;
import z.cache.DiskCache;
import app.ext.frame.NotifyCenter;
import app.frame.BaseAct;
import app.frame.ClickThrottle;
import app.frame.EventCenter;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.player.BluetoothScoController;
import app.http.RequestParams;
import z.store.ConfigStore.PrefsStore;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.io.File;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

public class MultiAct extends BaseAct implements Handler.Callback, CompoundButton.OnCheckedChangeListener, ListConstants, HttpRequest.HttpCallback, TalkConstants, Observer {

    public static final String TAG = "MultiAct";

    /**
     * Base for this screen's message, dialog and action ids. Offsets 1 through 21 are each used
     * exactly once, so no two ids collide even though the declarations are out of order.
     */
    public static final int FID = 15100;
    public static final int ID_BACK = FID + 1;
    public static final int IA_UPDATE_COURINFO = FID + 2;
    public static final int HTTP_GETEVALUATE = FID + 3;
    public static final int IA_OPEN_BLUETOOTH = FID + 4;
    public static final int IA_TeaNew = FID + 5;
    public static final int IA_Title_Timer = FID + 6;
    public static final int IA_Title_Hide = FID + 7;
    public static final int IA_Title_Show = FID + 8;
    public static final int IA_Enter_Class = FID + 9;
    public static final int IA_Exit_Class = FID + 10;
    public static final int INIT_CLASSMANAGER_TAG = FID + 11;
    public static final int ID_BACK_SDK = FID + 12;
    public static final int HTTP_TRANSLATE = FID + 13;
    public static final int IA_TEMP = FID + 14;
    /** 上课倒计时 */
    public static final int IA_CheckState = FID + 15;
    /** 网络异常 */
    public static final int IA_NET_ERROR = FID + 16;
    /** 上课倒计时 */
    public static final int IA_COUNTDOWN = FID + 19;

    public static final int IA_UPDATE_END_TIME = FID + 21;

    public static final int ID_DLG_LEAVE_ERROR = FID + 20;

    /**
     * Dialog ids passed to showDlg and hideDlg; the exit-style buttons in onClick hide both of
     * these together with ID_BACK before logging out.
     */
    public static final int DLG_NET_ERROR = FID + 17;
    public static final int DLG_ENTER_ERROR = FID + 18;

    /**
     * The dialog and panel views below are inflated lazily on first use and then reused for every
     * later show.
     */
    private View mDlgRefrshH5;
    private View mDlgLeaveErrorView;
    private View mDlgSDKView;
    private MultiClassFragment mBf;
    /**
     * Created once in updateMsg and reused for every chat-banner animation; its listener is
     * mAmListener.
     */
    private TranslateAnimation mTranAnim;

    private DisplayImageOptions mMySelfOptions;

    /**
     * Both Intent extras are kept only so they can be forwarded unchanged to OpenClassAct when
     * message 10207 hands the class over.
     */
    private int mBroadCastId;
    private int mFromWhere;

    /**
     * Shared by every branch of onClick, so a second quick tap on any control, dialog buttons
     * included, is dropped.
     */
    private ClickThrottle mDelay = new ClickThrottle();
    private EvaluateCourBean mEvaluateBean;
    private View mLlZoom;
    private View line;
    /**
     * True while the chat panel is open; it suppresses the teacher banner and the unread dot in
     * updateMsg and is cleared only when the close animation ends.
     */
    private boolean mIsMsgShow;

    // 默认没有缩放,为false
    public boolean isZoom = false;

    private RelativeLayout mRlTeachMaterial; // 教材容器
    private View mRlMember;

    private ImageView mIvZoom; // 缩放按钮
    private LinearLayout mLlMsgAnim;// 消息动画

    private View mMsgViewBg;
    private RelativeLayout mLlMessage; // 消息
    private ViewGroup mRoot;
    private ImageView mIvBack1;
    private TextView mTvTitle;
    private RecycleImageView mIvSelfDefPhoto;
    private ProgressBar mProRemoteVolume;
    private TextView mTvMsgSender;
    private TextView mTvMsgInfo;

    private ListView mLvMsg;
    /** 在线聊天 */
    private ChatAdapter mMsgAdapter;
    private View mViewTeaNew;

    private RelativeLayout mRlRefresh;
    private View mViewPoint;
    /**
     * Non-null only when the fragment layout contains the pad container; the zoom code uses this
     * to pick the wider pad offsets and to leave the line's right margin untouched.
     */
    private RelativeLayout mRlTeachMaterialContainerPad;
    /** 举手按钮 */
    private RelativeLayout mRlHand;
    private ViewGroup mViewMsgRoot;

    private CheckBox mCbIsTea;

    private ViewStub mVsMsg;

    private CommentInputView mAnsView;

    /**
     * Last chat message, refreshed by updateMsg and read by showTeaNew, which relies on updateMsg
     * having set it.
     */
    private NodeInfo mMsgBean;

    private TalkController mClassMgr;
    private RequestParams mStateHolder;
    /** 服务器时间戳和对应的本地时间戳 */
    private long mSerTimestamp = 0;
    /**
     * SystemClock.uptimeMillis taken together with mSerTimestamp in setTime; current server time
     * in milliseconds is uptimeMillis minus this value plus mSerTimestamp.
     */
    private long mLocTimestamp = 0;
    /** 上课时间记录 */
    private int mInitRecordClassTime;
    /** 记录(留言/发言)次数 */
    private int mInitRecordClassMsg = -1;
    /** 记录(答题/回答)次数 */
    private int mInitRecordClassAnswer = -1;

    /**
     * Holds the course bean from the Intent plus per-session flags such as mTeacherInClass,
     * mH5Idx, mType and mClassIsEnd that the handlers read and update.
     */
    public ClassMsg mCm = new ClassMsg();
    private String mUpdateTimeKey = null;
    private String mAcLog;
    /**
     * Set on the first disconnect so repeated disconnect notices post only one delayed
     * network-error action; cleared when the state becomes 1 or 2.
     */
    private boolean isNetError = false;

    private BluetoothAdapter mBluetoothAdapter;
    private AudioManager mAudoManager;
    private BluetoothScoController mBAudio;
    private BroadcastReceiver headsetPlugReceiver;

    /** H5课程录制 */
    public EventRecorder mH5Record;
    /**
     * Full wake lock that exists only between onResume and onPause.
     */
    private PowerManager.WakeLock wakeLock = null;
    private String mAIRecordPath;
    private boolean mIsChecked = false;

    public TeaNewAnimListener mAmListener = new TeaNewAnimListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The chat server host and port go into the ClassInfo statics before super.onCreate, so
        // they are in place before any controller use; mCntId is set after setContentView so
        // fragments pushed in initData go into scr_cnt.
        ClassInfo.ORIGIN_IP = AppConfig.CHAT_SERVER_HOST;
        ClassInfo.ORIGIN_PORT = (short) AppConfig.CHAT_SERVER_PORT;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.act_cnt);
        mCntId = R.id.scr_cnt;
        // A non-null saved state means the activity is being recreated, so application components
        // are reset before initData builds the class again.
        reApplicationInit(savedInstanceState);
        initData();
    }

    private void reApplicationInit(Bundle savedInstanceState) {
        // 重新初始化
        if (savedInstanceState != null) {
            MainApplication.getInstance().resetComponent();
        }
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // The templesson disk cache is cleared on every entry, before the course bean is even
        // checked.
        new DiskCache(StoragePaths.getRootDir(),"templesson",true).clear();
        mCm.mInfo = (CourseBeans.CourseBean) intent.getSerializableExtra("data");

        // Without a course bean the screen finishes before any listener, fragment or controller is
        // set up.
        if (mCm.mInfo == null) {
            finish();
            return;
        }
        recordLog("initData", JsonWrapper.toJsonString(mCm.mInfo));

        onKeyBoardListener();
        mBroadCastId = intent.getIntExtra("broadId", 0);
        mFromWhere = intent.getIntExtra("fromWhere", 0);
        // Only courseStyle 26 builds the fragment, the controller and the audio helpers; for any
        // other style mBf, mClassMgr and the Bluetooth fields stay null.
        if (mCm.mInfo.courseStyle == 26) {
            mBf = new MultiClassFragment();
            pushFragment(mBf, 0);
            mClassMgr = TalkController.getInstance();

            UserBean ui = UserSession.getCurrentUser();
            // The user id and nickname are set on classInfo here and again with the full class
            // description in initEnterData.
            final long uid = getUserId(ui);
            mClassMgr.classInfo.withUser(uid, ui.nickName);
            //Yy相关log放这里面
            if (mClassMgr.classInfo.mYyLogDir == null) {
                // The log directory is filled in only when classInfo has none, so a value set
                // earlier is kept.
                mClassMgr.classInfo.mYyLogDir = new File(StoragePaths.getRootDir(), "yylog").getAbsolutePath();
            }
            mAudoManager = (AudioManager) DensityUtil.context.getSystemService(Context.AUDIO_SERVICE);
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mBAudio = new BluetoothScoController();
            mBAudio.setAudioManager(mAudoManager);
            // update() receives the network notices registered here, and onDestroy removes the
            // observer again.
            NotifyCenter.addObserver("network_changed", this);
            checkPermission();
        }
    }

    /**
     * Requests the two activity permissions by their numeric codes; the answer arrives in
     * onRequestPermissionsResult, which removes the self video and resets the media mode.
     */
    public void checkPermission() {
        PermissionUtil.checkActivityPermissions(this, null, new int[]{18920, 18911});
    }

    /**
     * 获得用户ID
     */
    private long getUserId(UserBean ui) {
        // UserBean.getId() is preferred unless it is empty, "0" or "null"; if it is unusable or
        // fails to parse, uid stays 0 and ui.uid is parsed instead. Example: getId() "0" with
        // ui.uid "123" gives 123; when both fail the result is 0.
        long uid = 0;
        if (!TextUtils.isEmpty(UserBean.getId()) && !"0".equals(UserBean.getId()) && !"null".equals(UserBean.getId())) {
            try {
                uid = Long.parseLong(UserBean.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (uid == 0) {
            try {
                uid = Long.parseLong(ui.uid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return uid;
    }

    /**
     * Must run after initView, because it writes mTvTitle and attaches mRlTeachMaterial as the H5
     * container. It fills classInfo with user and class data, checks the course clock, sets up the
     * H5 recorder and finishes by calling enter().
     */
    public void initEnterData() {
        mTvTitle.setText(mCm.mInfo.title);
        //设置教材容器
        mClassMgr.getH5Controller().attach(mRlTeachMaterial);
        ListenReceiver.register(this, 0);

        UserBean ui = UserSession.getCurrentUser();
        final long uid = getUserId(ui);
        int role;// 用户角色
        // A non-numeric actId falls back to role -1 instead of stopping entry.
        try {
            role = Integer.parseInt(ui.actId);
        } catch (Exception e) {
            e.printStackTrace();
            role = -1;
        }

        // Custom user data is nested under a user object, every value stored as a string, and the
        // serialized JSON is handed to withCusData below.
        JsonWrapper jw = new JsonWrapper();
        jw.putPath(ui.isBuy + "", "user", "isB2s"); // 是否付费
        jw.putPath(ui.nickName, "user", "nickName"); // 昵称
        jw.putPath(role + "", "user", "role"); // 角色
        jw.putPath(TextUtils.isEmpty(ui.realName) ? "" : ui.realName.trim(), "user", "real_name"); // 姓名
        jw.putPath(ui.sex, "user", "sex"); // 性别
        jw.putPath(ui.avatar.path, "user", "smallimage"); // 头像
        jw.putPath(uid + "", "user", "uid"); // uid


        //Sdk 类型
        int mediaType = 0;
        if (mCm.mInfo.sdkType == 8) {
            mediaType = 1;
        }

        mClassMgr.classInfo.mVer = DensityUtil.versionName;
        mClassMgr.classInfo.withUser(uid, ui.nickName).withClass(mCm.mInfo.courseStyle, //课程类型
            mCm.mInfo.roomId, mCm.mInfo.subRoomId)// 设置大班教室号和小班教室号
            .withClientType((byte) 10) // 设置客户端类型
            .withRole(role) // 设置用户角色。老师或者学生
            .withMediaType(mediaType, mCm.mInfo.courseStyle == 9 && mCm.mInfo.courseType != 12, mCm.mInfo.blitzPlayMode == 2).withBookType(1)
            .withCusData(jw.toString());

        //记录上课时间
        mInitRecordClassTime = SyncManager.nowSeconds();

        // 上课倒计时
        if (mCm.mInfo.endTime != -1) {
            // Seconds derived from mSerTimestamp, so this check depends on setTime having run
            // first. Example with start 1000 and end 4600: now 5000 marks the class ended and sets
            // state 4; now 1630 toasts 10 minutes elapsed, (1630-1000)/60; now 400 sets state 0
            // and posts IA_CheckState after 600,000 ms.
            int mLocalTimestamp = (int) (mSerTimestamp / 1000);
            int dOverSec = mLocalTimestamp - ((int) mCm.mInfo.endTime);
            if (dOverSec > 0) {
                _log("课程已结束 >>>");
                ToastUtil.show("课程已结束");
                mCm.mClassIsEnd = true;
                mBf.setState(4);
            } else {
                if(mLocalTimestamp >= mCm.mInfo.startTime && mLocalTimestamp <= mCm.mInfo.endTime){
                    //计算课程开始的时间
                    int coursePlayTime = (int) ((mLocalTimestamp - mCm.mInfo.startTime) / 60);
                    ToastUtil.show("课程已经开始" + coursePlayTime + "分钟");

                }else if(mLocalTimestamp < mCm.mInfo.startTime) {
                    mBf.setState(0);
                    int dLoadSec = ((int) mCm.mInfo.startTime) - mLocalTimestamp;
                    commitAction(IA_CheckState, 0, null, dLoadSec * 1000);
                }
            }
        }
        //H5 课程录制
        mAIRecordPath = StoragePaths.getH5RecordFilePath(mCm.mInfo.courseId+"_h5Record"+".txt");
        mH5Record = new EventRecorder(mCm.mInfo.startTime * 1000,mAIRecordPath);

        mH5Record.recordInit(ui.uid,mCm.mInfo.courseId, mCm.mInfo.controller,mCm.mInfo.h5Source);

        mClassMgr.setRoomCallback(mH5Record);

        enter();
    }

    /**
     * Nothing happens when shareSwitch is 0; otherwise the class-time clock restarts, a first
     * share record is saved and the 30-second save cycle begins.
     */
    private void initAfterShareData() {
        // 处理是否展示分享
        if(mCm.mInfo.shareSwitch == 0){
            return;
        }
        //记录上课时间
        mInitRecordClassTime = SyncManager.nowSeconds();
        //添加分享数据
        addAfterShareData();
        //定时更新分享数据
        commitAction(IA_UPDATE_END_TIME, 0, null, 30000);
    }

    /**
     * Posts itself again every 30,000 ms through the IA_UPDATE_END_TIME case of handleAction, so
     * the share record is saved again every 30 seconds.
     */
    private void updateAfterShareEndTime() {
        // 定时保存分享数据
        commitAction(IA_UPDATE_END_TIME, 0, null, 30000);
        //更新分享数据
        addAfterShareData();
    }

    /**
     * 记录课程时间
     */
    private int recordClassTime() {
        // Adds the seconds since mInitRecordClassTime to the stored total for this appointId,
        // stores the sum and restarts the clock so no interval is counted twice. Example: clock
        // started at 200, now 500, stored 100, so 400 is written and the clock moves to 500.
        int recordClassTime = SyncManager.nowSeconds() - mInitRecordClassTime;
        int lastRecordClassTime = PrefsStore.getInt(ListConstants.SHARE_FILE_NAME, ListConstants.SHARE_KEY_CLASS_TIME + mCm.mInfo.appointId);
        int totalRecordClassTime = recordClassTime + lastRecordClassTime;
        PrefsStore.putInt(ListConstants.SHARE_FILE_NAME, ListConstants.SHARE_KEY_CLASS_TIME + mCm.mInfo.appointId, totalRecordClassTime);
        _log("share >>>  recordClassTime=" + lastRecordClassTime + ", totalRecordClassTime=" + totalRecordClassTime);
        mInitRecordClassTime = SyncManager.nowSeconds();
        return totalRecordClassTime;
    }

    /**
     * 记录课程交互信息(留言/发言)
     */
    private void recordClassMsg() {
        // The -1 "not loaded" marker is turned into 0 before storing, so the stored message count
        // is never negative; recordClassAnswer below does the same for answers.
        mInitRecordClassMsg = mInitRecordClassMsg < 0 ? 0 : mInitRecordClassMsg;
        _log("share >>>  mInitRecordClassMsg=" + mInitRecordClassMsg);
        PrefsStore.putInt(ListConstants.SHARE_FILE_NAME, ListConstants.SHARE_KEY_CLASS_MSG + mCm.mInfo.appointId, mInitRecordClassMsg);
    }

    /**
     * 记录课程交互信息(答题/回答)
     */
    private void recordClassAnswer() {
        mInitRecordClassAnswer = mInitRecordClassAnswer < 0 ? 0 : mInitRecordClassAnswer;
        _log("share >>>  mInitRecordClassAnswer=" + mInitRecordClassAnswer);
        PrefsStore.putInt(ListConstants.SHARE_FILE_NAME, ListConstants.SHARE_KEY_CLASS_ANSWER + mCm.mInfo.appointId, mInitRecordClassAnswer);
    }

    /**
     * 添加分享数据
     */
    private void addAfterShareData() {
        // recordClassAnswer and recordClassMsg run before the JSON is built because they clamp the
        // counters, so -1 is never sent. The record carries appointId, total seconds in class,
        // answer count and own-message count.
        _log("大班课课后分享 >>>");
        if(mCm.mInfo.shareSwitch == 0){
            return;
        }
        int totalRecordClassTime = recordClassTime();
        recordClassAnswer();
        recordClassMsg();
        JsonWrapper jw = new JsonWrapper();
        jw.put("appointId", mCm.mInfo.appointId)
                .put("inTime", totalRecordClassTime)
                .put("answerTimes", mInitRecordClassAnswer)
                .put("interactiveTimes", mInitRecordClassMsg);
        String data = jw.toString();
        _log("addAfterShareData >>> "+data);
        SyncManager.saveRecord(null, 23, -2, 0, 0, data, "", mCm.mInfo.appointId);
    }

    private void destroyAfterShare() {
        // Runs from onDestroy: it flushes time and counters, then sends event 17403 with appointId
        // only within the last 300 seconds before endTime, or always in DEBUG. Example: endTime
        // 5000 and now 4750 passes because 4750 >= 4700; now 4600 does not.
        if(mCm == null || mCm.mInfo == null || mCm.mInfo.shareSwitch == 0) {
            return;
        }
        //记录课程时间
        recordClassTime();
        recordClassAnswer();
        recordClassMsg();
        //判断是否需要先显示分享窗
        if (getCurTime() >= mCm.mInfo.endTime - 300 || AppConfig.DEBUG) {
            _log("share 课程结束前5分钟，展示退出时展示分享 >>> ");
            EventCenter.send(17403, 0, mCm.mInfo.appointId);
        } else {
            _log("share 非课程结束前5分钟，退出时不展示分享 >>> ");
        }
    }

    //=======================================
    // H5 课程差异化处理
    //=======================================

    /** 离开教室给H5的处理 */
    private void leaveClassForH5() {
        // Used by the H5 refresh button and by a teacher change: it unbinds the UI from classInfo,
        // pauses the live session and posts IA_Enter_Class after 1000 ms. Without a controller
        // nothing happens.
        if (mClassMgr != null) {
            mClassMgr.classInfo.mUI = null;
            mClassMgr.pauseLive();
            commitAction(IA_Enter_Class, 0, null, 1000);
        }
    }

    /**
     * Stores the server time in milliseconds with the matching local uptime, then schedules the
     * start and end countdown actions from them.
     */
    public void setTime(long serverTime, long locTime) {
        mSerTimestamp = serverTime;
        mLocTimestamp = locTime;

        int mLocalTimestamp = (int) (mSerTimestamp / 1000);

        // Example with start 1000 and end 4600. At now 400, dStartSec is 600 and dEndSec is 4200,
        // so IA_COUNTDOWN arg1 0 fires at once and arg1 1 after 4200 s. At 2000 only the end
        // event is posted. At 4600 or later, arg1 1 fires at once. Delays are int milliseconds, so
        // they hold only for gaps up to 2,147,483 s.
        int dEndSec = ((int) mCm.mInfo.endTime) - mLocalTimestamp;
        int dStartSec = ((int) mCm.mInfo.startTime) - mLocalTimestamp;

        _log("开始倒计时>>> dStartSec =" + dStartSec + " ,dEndSec=" + dEndSec);

        if (dEndSec > 0) {
            if(mLocalTimestamp >= mCm.mInfo.startTime &&   mLocalTimestamp <= mCm.mInfo.endTime){
                commitAction(IA_COUNTDOWN, 1, null, dEndSec * 1000);

            }else if(mLocalTimestamp < mCm.mInfo.startTime) {
                commitAction(IA_COUNTDOWN, 0, null, 0);
                commitAction(IA_COUNTDOWN, 1, null, dEndSec * 1000);
            }
        }else{
            commitAction(IA_COUNTDOWN, 1, null, 0 * 1000);
        }
    }

    /**
     * Binds this activity as the UI on classInfo; destroySdk and leaveClassForH5 clear that
     * binding again. The log file name carries the current second, so each entry writes a new
     * file.
     */
    private void enter() {
        // bind ui
        mClassMgr.classInfo.mUI = this;
        //log
        mAcLog = "aclog_" + SyncManager.nowSeconds() + ".txt";
        String path = StoragePaths.getLogFilePath(mAcLog);
        mClassMgr.beginLog(path, null);
        mClassMgr.closeH5();

        //cdn 线路和测试线路
        if (AppConfig.DEBUG && StoragePaths.getJsonBoolean(StoragePaths.readB2sConfig(), "isH5Test", false)) {
            mCm.mInfo.controller = StoragePaths.getJsonString(StoragePaths.readB2sConfig(), "h5Control",
                    "https://course.example/text/ccs/ac_largeClass_test/h5course.html");
        }
        // A CDN index other than -1 with a non-empty list selects that entry's controller page;
        // otherwise the course's own controller loads. mH5Idx is moved by the refresh branch of
        // onClick.
        if(mCm.mH5Idx != -1 && mCm.mInfo.H5Cdn != null && mCm.mInfo.H5Cdn.size() != 0) {
            mClassMgr.getH5Controller().loadPage(mCm.mInfo.H5Cdn.get(mCm.mH5Idx).controller);
        } else {
            mClassMgr.getH5Controller().loadPage(mCm.mInfo.controller);
        }
        mClassMgr.resumeLive();
        mClassMgr.startClass();
    }

    //注册耳机连接广播
    private void registerHeadsetPlugReceiver() {
        // Listens for wired plug and Bluetooth headset changes; either one cancels a pending
        // IA_UPDATE_COURINFO and reroutes audio through IA_OPEN_BLUETOOTH 200 ms later. It is
        // registered in onResume and unregistered in onPause, so it lives only while the screen is
        // in front.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

        headsetPlugReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    // Bluetooth events are ignored when there is no adapter, and wired events when
                    // mAudoManager was never set, as happens for course styles other than 26.
                    if (mBluetoothAdapter == null) return;
                    int status = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET);
                    _log(status + "收到蓝牙连接广播");
                    removeActionById(IA_UPDATE_COURINFO);
                    commitAction(IA_OPEN_BLUETOOTH, 0, null, 200);
                } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                    if (mAudoManager == null) return;
                    _log(mAudoManager.isWiredHeadsetOn() + "收到耳机连接广播");
                    removeActionById(IA_UPDATE_COURINFO);
                    commitAction(IA_OPEN_BLUETOOTH, 0, null, 200);
                }
            }
        };
        registerReceiver(headsetPlugReceiver, intentFilter);
    }

    @Override
    public void onClick(View v) {

        // The throttle check comes before the switch, so it covers every id handled below.
        if (mDelay.isFastClick())
            return;
        switch (v.getId()) {
            case R.id.btn_cancel:
            case R.id.mBtnCancel:
                recordLog("onClick：", "btn_cancel || mBtnCancel");
                hideDlg(ID_BACK);
                break;
            // Every exit-style button hides all three dialogs that could be showing, then logs
            // out, which leaves the room and finishes the activity.
            case R.id.btn_exit:
            case R.id.btn_logout:
            case R.id.mBtnNetErrorLogout:
            case R.id.mBtnNetErrorCancel:
            case R.id.mBtnOk:
            case R.id.mBtnEnterClassError:
                recordLog("onClick：", "mBtnNetErrorCancel || mBtnNetErrorLogout || mBtnEnterClassError || btn_exit || btn_logout || mBtnOk");
                hideDlg(DLG_NET_ERROR);
                hideDlg(DLG_ENTER_ERROR);
                hideDlg(ID_BACK);
                logout();
                break;
            case R.id.btn_logout_sdk:
                recordLog("onClick：", "btn_logout_sdk");
                hideDlg(ID_BACK_SDK);
                logout();
                break;
            case R.id.mIvBack1:
                recordLog("onClick：", "mIvBack1 返回按钮");
                onBackPressed();
                break;
            case R.id.mIvMsgClose:
                recordLog("onClick：", "mIvMsgClose 点击文字聊天关闭");
                closeMsg();
                mAnsView.resetInputState();
                break;
            // There is no break here: the top-bar refresh also runs the refresh steps below after
            // calling showH5RefreshDlg(false).
            case R.id.mTvRefreshH5:
                recordLog("onClick：", "mTvRefreshH5 显示刷新弹框");
                showH5RefreshDlg(false);
                // 继续执行刷新
            case R.id.mRlRefresh:
                recordLog("onClick：", "mRlRefresh 刷新弹框的刷新按钮， 刷新教材,选择第" + mCm.mH5Idx + "个教材");
                showLoading(true);
                Logger2.onEvent(OpenClassFragment.className, "刷新教材");
                // mH5Idx steps round-robin through the CDN list. Example with 3 entries: 2 becomes
                // 0 and the initial -1 becomes 0. A missing or empty list sets it to -1, so
                // enter() loads the default controller.
                if (mCm.mInfo.H5Cdn == null || mCm.mInfo.H5Cdn.size() == 0) {
                    mCm.mH5Idx = -1;
                } else {
                    //在原有的index+1
                    mCm.mH5Idx += 1;
                    mCm.mH5Idx = mCm.mH5Idx % mCm.mInfo.H5Cdn.size();
                }
                leaveClassForH5();
                break;
            case R.id.mBtnCom:
            case R.id.mBtnPhrase:
            case R.id.mIvInput:
            case R.id.mEtText:
                recordLog("onClick：", "mBtnCom || mBtnPhrase || mIvInput || mEtText");
                if (mAnsView != null) {
                    mAnsView.onClick(v);
                }
                break;
            // Opening chat hides the banner, marks the panel as shown, clears the unread dot and
            // slides the panel in through initMsg(true).
            case R.id.mViewTeaNew:
            case R.id.mLlMessage:
                recordLog("onClick：", "mViewTeaNew || mLlMessage 点击打开文字聊天");
                if (mViewPoint == null)
                    return;
                showTeaNew(false);
                mIsMsgShow = true;
                if (mViewPoint.getVisibility() == View.VISIBLE) {
                    mViewPoint.setVisibility(View.GONE);
                }
                ViewUtil.setVisibility(mRoot, R.id.mRlMsg, View.VISIBLE);
                initMsg(true);
                break;
            case R.id.mMsgViewBg:
                recordLog("onClick：", "mMsgViewBg");
                if (mAnsView == null)
                    return;
                mAnsView.hideKeyboard();
                break;
            case R.id.btn_error_single_btn:
                recordLog("onClick：", "btn_error_single_btn");
                hideDlg(ID_DLG_LEAVE_ERROR);
                logout();
                break;
            // zoomAction swaps the layout first, then the fragment receives the same click.
            case R.id.mIvZoom:
                recordLog("onClick：", "mIvZoom 缩放");
                zoomAction();
                if (mBf != null)
                    mBf.onClick(v);
                break;
            case R.id.mIvCloseTeaMsg:
                recordLog("onClick：", "mIvCloseTeaMsg");
                showTeaNew(false);
                break;

            // Clicks on these containers are consumed so they never reach BaseAct's default
            // handling.
            case R.id.mRlMember:
            case R.id.mLlVideo:
            case R.id.mRoot:
            case R.id.mIvBgMember:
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
        // Toggles between the normal layout and the zoomed one. Zooming in shrinks mRlMember to 97
        // dp, drops the line's right margin on the phone layout and moves the four buttons from a
        // row into a column: right margins animate first, bottom margins start after 500 ms, the
        // length of the first pass, so the moves run back to back. Zooming out restores mRlMember
        // to the material height and reverses the steps.
        if (!isZoom) {
            ((RelativeLayout.LayoutParams) mRlMember.getLayoutParams()).height = DensityUtil.dpToPx(97);
            if (mRlTeachMaterialContainerPad == null) {
                ((RelativeLayout.LayoutParams) line.getLayoutParams()).rightMargin = 0;
            }
            zoomActionRight2TopFirst();
            zoomActionRight2TopSecond(500);
            mIvZoom.setImageResource(R.drawable.ic_half_screen);
        } else {
            ((RelativeLayout.LayoutParams) mRlMember.getLayoutParams()).height = mRlTeachMaterial.getMeasuredHeight();
            if (mRlTeachMaterialContainerPad == null) {
                ((RelativeLayout.LayoutParams) line.getLayoutParams()).rightMargin = DensityUtil.dpToPx(136);
            }
            zoomActionTop2RightFirst();
            zoomActionTop2RightSecond(500);
            mIvZoom.setImageResource(R.drawable.ic_full_screen);
        }
        isZoom = !isZoom;
    }

    /**
     * 缩放Action
     */
    private void zoomActionMarginRightAnimation(final View view, int start, int end, long startDelay) {
        // Animates from start to end, both converted from dp, over 500 ms after startDelay; each
        // frame truncates the value to an int and reassigns the params so the view lays out again.
        // A null view is skipped.
        if (view == null)
            return;
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(DensityUtil.dpToPx(start), DensityUtil.dpToPx(end));
        valueAnimator.setDuration(500);
        valueAnimator.setStartDelay(startDelay);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 获得当前动画执行的值
                float f = ((float) animation.getAnimatedValue());
                params.rightMargin = (int) f;
                view.setLayoutParams(params);
            }
        });
        valueAnimator.start();
    }

    /**
     * 缩放右往上第一遍
     */
    private void zoomActionRight2TopFirst() {
        // Phone offsets 5, 52, 99 and 146 dp are 47 dp apart, the pad offsets start at 146 dp;
        // every button moves to 5 dp so all line up at the right edge.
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
     * 缩放右往上第二遍
     */
    private void zoomActionRight2TopSecond(long startDelay) {
        // Runs after the first pass and stacks the buttons upward by bottom margin; the pad layout
        // uses 57, 104 and 151 dp instead of 52, 99 and 146.
        if (mRlTeachMaterialContainerPad == null) {
            zoomActionMarginBottomAnimation(mIvZoom, 5, 5, startDelay);
            zoomActionMarginBottomAnimation(mRlRefresh, 5, 52, startDelay);
            zoomActionMarginBottomAnimation(mRlHand, 5, 99, startDelay);
            zoomActionMarginBottomAnimation(mLlMessage, 5, 146, startDelay);
        } else {
            zoomActionMarginBottomAnimation(mIvZoom, 5, 5, startDelay);
            zoomActionMarginBottomAnimation(mRlRefresh, 5, 57, startDelay);
            zoomActionMarginBottomAnimation(mRlHand, 5, 104, startDelay);
            zoomActionMarginBottomAnimation(mLlMessage, 5, 151, startDelay);
        }
    }

    /**
     * 缩放Action
     */
    private void zoomActionMarginBottomAnimation(final View view, int start, int end, long startDelay) {
        // Same as the right-margin animator, but it drives bottomMargin.
        if (view == null)
            return;
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(DensityUtil.dpToPx(start), DensityUtil.dpToPx(end));
        valueAnimator.setDuration(500);
        valueAnimator.setStartDelay(startDelay);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 获得当前动画执行的值
                float f = ((float) animation.getAnimatedValue());
                params.bottomMargin = (int) f;
                view.setLayoutParams(params);
            }
        });
        valueAnimator.start();
    }

    /**
     * 缩放上往右第一遍
     */
    private void zoomActionTop2RightFirst() {
        // Reverse of the second zoom-in pass: bottom margins return to 5 dp with no delay.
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
     * 缩放上往右第二遍
     */
    private void zoomActionTop2RightSecond(long startDelay) {
        // Starts after the given delay and spreads the buttons back out by right margin to their
        // row positions.
        if (mRlTeachMaterialContainerPad == null) {
            zoomActionMarginRightAnimation(mIvZoom, 5, 5, startDelay);
            zoomActionMarginRightAnimation(mRlRefresh, 5, 52, startDelay);
            zoomActionMarginRightAnimation(mRlHand, 5, 99, startDelay);
            zoomActionMarginRightAnimation(mLlMessage, 5, 146, startDelay);
        } else {
            zoomActionMarginRightAnimation(mIvZoom, 5, 146, startDelay);
            zoomActionMarginRightAnimation(mRlRefresh, 5, 198, startDelay);
            zoomActionMarginRightAnimation(mRlHand, 5, 245, startDelay);
            zoomActionMarginRightAnimation(mLlMessage, 5, 292, startDelay);
        }
    }

    /**
     * checkEnd sends IA_UPDATE_COURINFO once the end time has passed, then the room is left and
     * the activity finishes; onDestroy later calls destroySdk again, which does nothing because
     * mClassMgr is already null.
     */
    public void logout() {
        //直播结束记录数据
        checkEnd();
        destroySdk();
        finish();
    }

    private void checkEnd() {
        // Uses SyncManager.nowSeconds rather than the clock built from setTime.
        if (SyncManager.nowSeconds() > mCm.mInfo.endTime) {
            EventCenter.send(IA_UPDATE_COURINFO, 0, null);
        }
    }

    @Override
    public void onBackPressed() {
        // An open chat panel takes the back press first. Otherwise mType 0 asks for confirmation
        // through the exit dialog, and any other type finishes at once, leaving the room later
        // through onDestroy.
        if (mViewMsgRoot != null && mViewMsgRoot.getVisibility() == View.VISIBLE) {
            closeMsg();
            return;
        }

        if (mCm.mType == 0) {
            _log("type - 上课: 退出");
            showExitDlg();
        } else {
            _log("type - 预习: 退出");
            finish();
        }
    }

    private View mDlgLogOutView;
    private View mDlgNetErrorView;

    /**
     * 展示退出弹窗
     */
    private void showExitDlg() {
        // Inflated once; its OK button logs out through onClick and its cancel button only hides
        // ID_BACK.
        if (mDlgLogOutView == null) {
            mDlgLogOutView = View.inflate(this, R.layout.dialog_common_new_two_button, null);
            ViewUtil.setText(mDlgLogOutView, R.id.mTvTitle, "温馨提示");
            ViewUtil.setText(mDlgLogOutView, R.id.mTvDesc, "你确定要离开教室吗?");
            ViewUtil.setClickListener(mDlgLogOutView, R.id.mBtnOk, this);
            ViewUtil.setClickListener(mDlgLogOutView, R.id.mBtnCancel, this);
        }
        showDlg(ID_BACK, mDlgLogOutView, true, R.style.NormalDialog);
    }

    @Override
    public void onPause() {
        // Releases the wake lock and unregisters the headset receiver taken in onResume, nulling
        // both so the next onResume creates them again.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) wakeLock.release();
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
        // Acquires a new full wake lock, replaces any pending audio-route check with one 200 ms
        // later and registers the headset receiver.
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "OpenClassFullAct");
            wakeLock.acquire();
        }
        removeActionById(IA_OPEN_BLUETOOTH);
        commitAction(IA_OPEN_BLUETOOTH, 0, null, 200);
        //开启耳机广播
        registerHeadsetPlugReceiver();
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // destroySdk does nothing if logout or the 10207 handover already cleared mClassMgr;
        // destroyAfterShare runs last and needs only mCm.
        super.onDestroy();
        NotifyCenter.removeObserver("network_changed", this);
        destroySdk();
        destroyAfterShare();
    }

    /**
     * Same 300-second window as destroyAfterShare: event 18508 is sent only near the end of class
     * or in DEBUG.
     */
    private void destroyActionLottieAnimation() {
        if (getCurTime() < mCm.mInfo.endTime - 300 && !AppConfig.DEBUG) {
            _log("LottieAnimation 非课程结束前5分钟，退出时不展示动画 >>> ");
        } else {
            _log("LottieAnimation 课程结束前5分钟，退出时展示动画 >>> ");
            EventCenter.send(18508, 0, null);
        }
    }

    /**
     * Estimated server time in seconds: the uptime elapsed since setTime added to the server
     * timestamp. Example: server 10,000,000 ms recorded at uptime 20,000, now uptime 50,000 gives
     * 10,030,000 ms, returned as 10,030. Before setTime both fields are 0 and the result is uptime
     * alone.
     */
    private long getCurTime() {
        long currentTime = SystemClock.uptimeMillis();
        long offset = mLocTimestamp;
        long timestamp = mSerTimestamp;
        currentTime = currentTime - offset + timestamp;
        _log("currentTime=" + currentTime + ", mLocTimestamp=" + mLocTimestamp + ", mSerTimestamp=" + mSerTimestamp);
        return currentTime / 1000;
    }

    /**
     * 销毁
     */
    private void destroySdk() {
        // The UI binding is cleared before exitRoom and the field is nulled, so a second call does
        // nothing.
        if (mClassMgr != null) {
            mClassMgr.classInfo.mUI = null;
            mClassMgr.exitRoom(false);
            mClassMgr = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Central dispatcher for controller, H5 and action messages. Most cases forward to the
        // fragment when it exists; unknown codes go to the fragment and then to BaseAct. Every
        // path returns true.
        switch (msg.what) {
            case 1302:
            case IA_Enter_Class:
            case IA_Exit_Class:
                recordLog("handleMessage：", "IA_Enter_Class || IA_Exit_Class || AcMgr.MSG_Star_Add");
                if (mBf != null)
                    mBf.handleMessage(msg);
                break;
            case 1210:
            case 1211:
            case 1301:
            case 1303:
            case 1304:
            case 1305:
            case 270001:
            case 270008:
                if (mBf != null)
                    mBf.handleMessage(msg);
                break;
            case 1208:
                recordLog("handleMessage：", "AcMgr.MSG_MIC_QUEUE_NOTIFY_RESULT Mic状态变更");
                if (mBf != null)
                    mBf.handleMessage(msg);
                break;
            case 1205:
                recordLog("handleMessage：", "AcMgr.MSG_TEXT_CHAT");
                updateMsg();
                break;
            // updateSayState always runs first. arg1 6 only shows the full-queue toast and returns
            // without reaching the fragment; arg1 0 grants rights 16 when isBuy is 1 and 32
            // otherwise, then forwards, except that a missing controller skips the forward.
            case 1300:
                recordLog("handleMessage：", "MSG_MemberUpdate  msg.arg1=" + msg.arg1 + " ,msg.arg2=" + msg.arg2);
                updateSayState();
                //按钮灰色
                if (msg.arg1 == 6) {
                    ToastUtil.show("举手人数已超过上限，请稍后再试");
                    _log("举手人数已超过上限");
                    return true;
                } else if (msg.arg1 == 0) {
                    if (mClassMgr == null)
                        break;
                    if (UserSession.getCurrentUser().isBuy == 1) {
                        _log("付费用户");
                        mClassMgr.updateRights(16);
                    } else {
                        _log("非付费用户");
                        mClassMgr.updateRights(32);
                    }
                }
                if (mBf != null)
                    mBf.handleMessage(msg);
                break;
            // A teacher change reloads the H5 material the same way as a manual refresh, keeping
            // the current mH5Idx.
            case 1306:
                recordLog("handleMessage：", "换老师，重新刷新教材,选择第" + mCm.mH5Idx + "个教材");
                leaveClassForH5();
                break;
            case 1402:
                recordLog("handleMessage：", "AcMgr.MSG_DEVICE_STATUS_NOTIFY 当前网络环境较差");
                showShortToast("当前网络环境较差");
                break;
            // msg.obj is a Boolean: true sets state 1 and false state 3, but only while the
            // teacher is valid; otherwise judgeTeacherState derives the state from the clock.
            case 1401: {
                if (mBf != null) {
                    if (msg == null) {
                        return true;
                    }

                    boolean isHandle = (Boolean) msg.obj;
                    recordLog("handleMessage：", "老师切换模式到 = " + (isHandle ? "视频模式" : "音频模式"));
                    if (mClassMgr.classInfo.teaIsValid()) {
                        mBf.setState(isHandle ? 1 : 3);
                    } else {
                        judgeTeacherState();
                    }
                }
            }
            break;
            case 1502:
                recordLog("handleMessage：", "不支持的媒体SDK类型>>>");
                showSDKDialog(R.string.not_support_sdk_desc);
                break;
            case 1503:
                recordLog("handleMessage：", "课中切换SDK>>>");
                showSDKDialog(R.string.in_class_change_sdk_desc);
                break;
            case 3001:  //h5 加载完毕
                recordLog("handleMessage：", "H5Doc.H5Doc_Loaded h5加载完毕");

                // Once the H5 page is loaded, the session receives course info, user info, the
                // Base64 H5 source, the student list and the course data, and only then starts;
                // the loading view hides after start. Source and controller come from the selected
                // CDN entry when mH5Idx is in range, otherwise from the course, and the DEBUG
                // config can override both.
                if (mClassMgr != null && mClassMgr.liveSession != null && mCm != null && mCm.mInfo != null) {
                    String h5Source = "";
                    String h5Control = "";
                    if(mCm.mH5Idx != -1 && mCm.mInfo.H5Cdn != null && mCm.mInfo.H5Cdn.size() != 0 && mCm.mH5Idx < mCm.mInfo.H5Cdn.size()) {
                        h5Source = mCm.mInfo.H5Cdn.get(mCm.mH5Idx).h5Source;
                        h5Control = mCm.mInfo.H5Cdn.get(mCm.mH5Idx).controller;
                    } else {
                        h5Source = mCm.mInfo.h5Source;
                        h5Control = mCm.mInfo.controller;
                    }

                    if (AppConfig.DEBUG && StoragePaths.getJsonBoolean(StoragePaths.readB2sConfig(), "isH5Test", false)) {
                        h5Source = StoragePaths.getJsonString(StoragePaths.readB2sConfig(), "h5Source",h5Source);
                        h5Control = StoragePaths.getJsonString(StoragePaths.readB2sConfig(), "h5Control", h5Control);
                    }


                    mClassMgr.liveSession.sendCourseInfo(mCm.mInfo.roomId, 0, mCm.mInfo.courseStyle,"cn",mCm.mInfo.textType);

                    UserBean ui = UserSession.getCurrentUser();
                    mClassMgr.liveSession.sendUserInfo(0L, ui.uid, ui.nickName, ui.sex, 0, 2);
                    //教材
                    mClassMgr.liveSession.sendH5Course(mCm.mInfo.h5PageCount, Base64.encodeToString(h5Source.getBytes(), Base64.DEFAULT));
                    mClassMgr.liveSession.setStudents(mClassMgr.classInfo.mStudentsNew);
                    mClassMgr.liveSession.sendUserAll(ui.uid, ui.nickName, ui.realName, ui.sex, 0, 2);
                    mClassMgr.liveSession.setCourseInfo(mCm.mInfo.objCourseAllInfo, h5Control, h5Source);
                    mClassMgr.liveSession.start();
                    hideLoading();
                }

                break;
            case 3002:
                recordLog("handleMessage：", "H5Doc_Error");
                showH5RefreshDlg(true);
                break;
            case 3003:
                recordLog("handleMessage：", "H5Doc_Record");
                if (mBf != null && msg != null)
                    mBf.handleMessage(msg);
                break;
            case 1601:
                recordLog("handleMessage：", "MSG_SUBCLASS_ENTER_ERROR");
                showEnterErrorDlg();
                break;
            // Each answer grant adds one to the answer counter, loading the stored total for this
            // appointId the first time so counts carry across sessions. Example: stored 3 becomes
            // 4 after the first grant in this session.
            case 1604:
                recordLog("handleMessage：", "AcMgr.MSG_SUBCLASS_ANSWER 答题授权");
                //答题时记录数据
                if (mInitRecordClassAnswer == -1) {
                    mInitRecordClassAnswer = PrefsStore.getInt(ListConstants.SHARE_FILE_NAME, ListConstants.SHARE_KEY_CLASS_ANSWER + mCm.mInfo.appointId);
                    mInitRecordClassAnswer = mInitRecordClassAnswer < 0 ? 0 : mInitRecordClassAnswer;
                }
                _log("share >>>  mInitRecordClassAnswer=" + mInitRecordClassAnswer);
                mInitRecordClassAnswer += 1;
                break;

            // arg1 packs a flag in bits 8 to 15 and a code in the low byte; a zero flag means the
            // teacher is in. Example: 0x0101 means out with code 1, 0x0002 means in with code 2.
            // The low byte replaces arg1, and arg2 is set to 1 for in or 0 for out before
            // forwarding.
            case 10003:
                int bIn = msg.arg1 & 0xff00;
                boolean in = bIn == 0;
                msg.arg1 &= 0xff;
                recordLog("handleMessage：", "UIMsg_Teacher bIn=" + in + ", msg.arg1=" + msg.arg1);
                // On entry the state is set to 1 or 2 from teaIsValid every time, but
                // mTeacherInClass stops the rest from repeating on duplicate notices; on first
                // entry a code other than 2 forces state 1.
                if (in) {
                    if (mClassMgr.classInfo.teaIsValid()) {
                        mBf.setState(1);
                    } else {
                        mBf.setState(2);
                    }
                    if (mCm.mTeacherInClass)
                        break;
                    mCm.mTeacherInClass = true;
                    if (msg.arg1 != 2) {
                        _log(":老师进入教室");
                        if (mBf != null) {
                            mBf.setState(1);
                        }
                    }
                } else {
                    mCm.mTeacherInClass = false;
                    // Code 0 hands off to judgeTeacherState; code 1 maps the clock the same way
                    // but toasts before start. Example with start 1000 and end 4600: now 500 gives
                    // the toast and state 0, now 5000 state 4, now 2000 state 2.
                    if (msg.arg1 == 0) {
                        _log(":老师离开教室");
                        judgeTeacherState();
                    } else if (msg.arg1 == 1) {
                        long cur = (SystemClock.uptimeMillis() - mLocTimestamp + mSerTimestamp) / 1000;
                        if (mCm.mInfo.startTime != -1 && cur < mCm.mInfo.startTime) {
                            ToastUtil.show("上课时间还未到，先预习一下教材吧！");
                            if (mBf != null)
                                mBf.setState(0);
                        } else if (mCm.mInfo.startTime != -1 && (cur < mCm.mInfo.startTime || cur > mCm.mInfo.endTime)) {
                            if (cur > mCm.mInfo.endTime) {
                                if (mBf != null)
                                    mBf.setState(4);
                            }
                        } else {
                            if (mBf != null)
                                mBf.setState(2);
                        }
                    }
                }
                msg.arg2 = in ? 1 : 0;
                if (mBf != null)
                    mBf.handleMessage(msg);
                break;

            case 1603:
                recordLog("handleMessage：", "MSG_SUBCLASS_ENTER_SUCCESS");
                hideLoading();
                break;

            case 3805: { // 课程评价
                // The evaluation is sent only when a bean came back from HTTP_GETEVALUATE and its
                // courseId differs from the id stored under the showEvaluateDialog key.
                String id = PrefsStore.getString("showEvaluateDialog", "showEvaluateDialog");
                if (mEvaluateBean != null && !TextUtils.equals(id, mEvaluateBean.courseId)) {
                    mEvaluateBean.courseType = mCm.mInfo.courseType;
                    EventCenter.send(3302, mCm.mInfo.courseType, mEvaluateBean);
                }
                break;
            }
            case 10004:
                // arg1 0 shows the leave-error dialog whose button logs out; arg1 1 saves the
                // forced-leave trigger, sends event 14804 and logs out at once. Other values do
                // nothing.
                if (msg.arg1 == 0) {
                    recordLog("handleMessage：", "UIMsg_Kick 你的账号已在其他设备登录,请重新登录");
                    showLeaveError("啊哦，你的账号已在其他设备登录,请重新登录");
                    break;
                }
                if (msg.arg1 == 1) {
                    recordLog("handleMessage：", "UIMsg_Kick 被老师强制踢出教室");
                    CourseLauncher.saveForceLeaveTrigger(msg, mCm.mInfo.courseId);
                    EventCenter.send(14804, 0, null);
                    logout();
                }
                break;
            case 10207: {
                // The room state is cleared and the field nulled before switching, so the
                // destroySdk in onDestroy does not call exitRoom afterwards. The next course is
                // passed as JSON with the original broadId and fromWhere extras.
                recordLog("handleMessage：", "One2MultiClassFrag.IA_Meeting 收到广播，跳转到家长会页面 >>>");
                if (mCm.mInfo != null) {
                    SyncManager.reportEvent("goparent", mCm.mInfo.courseId);
                }
                if (mClassMgr != null) {
                    mClassMgr.clearRoomState();
                    mClassMgr = null;
                }
                Intent intent = new Intent(this, OpenClassAct.class);
                intent.putExtra("data", JsonWrapper.toJsonString(mCm.mInfo.nextCourse));
                intent.putExtra("broadId", mBroadCastId);
                intent.putExtra("fromWhere", mFromWhere);
                startActivity(intent);
                finish();
                break;
            }
            case IA_OPEN_BLUETOOTH:
                // Routes audio by headset state: connected turns the speaker off and SCO on;
                // disconnected turns SCO off and the speaker on unless a wired headset is plugged
                // in. Other states, such as connecting, leave routing unchanged.
                if (mBluetoothAdapter == null)
                    break;
                if (BluetoothAdapter.STATE_CONNECTED == mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {
                    mAudoManager.setSpeakerphoneOn(false);
                    mBAudio.setScoEnabled(true);
                    break;
                }
                if (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothAdapter.STATE_DISCONNECTED) {
                    mBAudio.setScoEnabled(false);
                    mAudoManager.setSpeakerphoneOn(!mAudoManager.isWiredHeadsetOn());
                }
                break;
            case IA_TeaNew:
                recordLog("handleMessage：", "IA_TeaNew");
                showTeaNew(false);
                break;
            // Views are looked up only when this message arrives, so view fields stay null until
            // then.
            case IA_TEMP:
                initView();
                break;
            case IA_CheckState:
                recordLog("handleMessage：", "IA_CheckState msg.arg1=" + msg.arg1);
                // Posted at class start by initEnterData; if the teacher has not entered by then,
                // the state becomes 2.
                if (msg.arg1 == 0 && !mCm.mTeacherInClass) {
                    mBf.setState(2);
                }
                break;
            // Message 270002 also reschedules the audio-route check 200 ms later before the
            // fragment sees it.
            case 270002: {
                recordLog("handleMessage：", "YY_Blitz_LoginRes");
                removeActionById(IA_OPEN_BLUETOOTH);
                commitAction(IA_OPEN_BLUETOOTH, 0, null, 200);
                if (mBf != null)
                    mBf.handleMessage(msg);
                break;
            }
            case 270003:
                recordLog("handleMessage：", "Blitz_OPEN_CAMERAS_STATE 是否开启摄像头: " + msg.arg1);
                setSelfDefPhoto(msg.arg1);
                break;
            // arg1 is the progress value for the remote volume bar; the fragment receives the
            // message as well.
            case 270004:
            case 270007:
                mProRemoteVolume.setProgress(msg.arg1);
                if (mBf != null) {
                    mBf.handleMessage(msg);
                }
                break;

            // Refreshes the chat input hint from the current say permissions; msg.obj must be a
            // Boolean because it is cast.
            case 1602://权限开启
                if (mClassMgr.classInfo.mCanSay) {
                    if (mClassMgr.classInfo.mCanAllSay) {
                    }
                }
                boolean canada = (boolean) msg.obj;
                updateSayState();

                break;
            default:
                if (mBf != null) {
                    mBf.handleMessage(msg);
                }
                super.handleMessage(msg);
                break;
        }
        return true;
    }

    /**
     * 自己默认头像的显示
     */
    public void setSelfDefPhoto(int showSelf) {
        // 0 makes the default photo INVISIBLE, which keeps its space in the layout; any other
        // value shows it.
        if (showSelf == 0) {
            mIvSelfDefPhoto.setVisibility(View.INVISIBLE);
        } else {
            mIvSelfDefPhoto.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 根据当前时间判断课程状态
     */
    private void judgeTeacherState() {
        // Maps estimated server seconds to a fragment state: before start 0, after end 4, inside
        // the window or with startTime -1 state 2. Example with start 1000 and end 4600: 500 gives
        // 0, 5000 gives 4, 2000 gives 2; exactly 1000 or 4600 counts as inside.
        long cur = (SystemClock.uptimeMillis() - mLocTimestamp + mSerTimestamp) / 1000;
        if (mCm.mInfo.startTime != -1 && (cur < mCm.mInfo.startTime || cur > mCm.mInfo.endTime)) {
            if (cur > mCm.mInfo.endTime) {
                if (mBf != null)
                    mBf.setState(4);
            } else {
                if (mBf != null)
                    mBf.setState(0);
            }
        } else {
            if (mBf != null)
                mBf.setState(2);
        }
    }

    /**
     * 更新发言状态
     */
    public void updateSayState() {
        // mClassMgr must be set, since the log reads its flags before the null check on mAnsView;
        // the hint receives all three say flags.
        _log("更新发言状态  mCanSay=" + mClassMgr.classInfo.mCanSay + " ,mCanAllSay=" + mClassMgr.classInfo.mCanAllSay + " ,mCanSubAllSay=" + mClassMgr.classInfo.mCanSubAllSay);
        if (mAnsView != null)
            mAnsView.updateHint(mClassMgr.classInfo.mCanSay, mClassMgr.classInfo.mCanAllSay, mClassMgr.classInfo.mCanSubAllSay);
    }

    @Override
    public int onActMsg(int type, Object p1, int arg1, Object p2) {
        // ID_BACK is treated as a back press and everything else goes to BaseAct; the result is
        // always 1.
        switch (type) {
            case ID_BACK:
                onBackPressed();
                break;
            default:
                super.onActMsg(type, p1, arg1, p2);
                break;
        }
        return 1;
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse eo) {
        // Only HTTP_GETEVALUATE is used: the bean under data is kept for message 3805. Every case
        // returns false.
        switch (eo.code) {
            case HTTP_GETEVALUATE: // 上课获取评价课程信息
                mEvaluateBean = eo.getBean(EvaluateCourBean.class, "data");
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onHttpError(int tag, int errType, String url, Throwable excp) {

    }

    /**
     * Every lookup goes through the fragment's view, so the fragment must have created its layout
     * first. mRlTeachMaterialContainerPad may come back null, which selects the phone offsets in
     * zoomAction. It ends by preparing the chat panel without showing it.
     */
    public void initView() {
        mRoot = (ViewGroup) mBf.findView(R.id.mRlRoot);
        mViewPoint = mBf.findView(R.id.mViewPoint);
        mViewTeaNew = mBf.findView(R.id.mViewTeaNew);
        mTvTitle = (TextView) mBf.findView(R.id.mTvTitle);
        mRlTeachMaterial = (RelativeLayout) mBf.findView(R.id.mRlTeachMaterial);
        mLlMessage = (RelativeLayout) mBf.findView(R.id.mLlMessage);
        mLlMsgAnim = (LinearLayout) mBf.findView(R.id.mLlMsgAnim);
        mProRemoteVolume = (ProgressBar) mBf.findView(R.id.mProRemoteVolume);
        mLlZoom = mBf.findView(R.id.mLlZoom);
        line =  mBf.findView(R.id.mLine);
        mRlMember =  mBf.findView(R.id.mRlMember);
        mRlRefresh = (RelativeLayout) mBf.findView(R.id.mRlRefresh);
        mIvSelfDefPhoto = (RecycleImageView) mBf.findView(R.id.mIvSelfDefPhoto);
        mIvZoom = (ImageView) mBf.findView(R.id.mIvZoom);
        mRlTeachMaterialContainerPad = (RelativeLayout) mBf.findView(R.id.mRlTeachMaterialContainerPad);
        mRlHand = (RelativeLayout) mBf.findView(R.id.mRlHand);
        initMsg(false);
    }

    private void initMsg(boolean isShow) {

        // mVsMsg doubles as the done flag: the stub is inflated once, and if it is not found yet
        // the method returns without showing anything, so a later call tries again. The inflated
        // panel starts with mRlMsg hidden and the teacher-only row visible.
        if (mVsMsg == null) {
            mVsMsg = (ViewStub) mBf.findView(R.id.mVsMsg);
            if (mVsMsg == null)
                return;
            mViewMsgRoot = (ViewGroup) mVsMsg.inflate();

            mLvMsg = (ListView) mViewMsgRoot.findViewById(R.id.mLvMsg);
            mMsgViewBg = mViewMsgRoot.findViewById(R.id.mMsgViewBg);
            mCbIsTea = (CheckBox) mViewMsgRoot.findViewById(R.id.mCbIsTea);
            mCbIsTea.setOnCheckedChangeListener(this);

            // The input view is built on the fragment and given the controller, and the adapter is
            // attached before updateSayState sets the first hint.
            mAnsView = new CommentInputView(mBf);
            mAnsView.setVisiblemBtnPhrase(false);
            mMsgAdapter = new ChatAdapter(this);
            mAnsView.setClassInfo(mClassMgr);
            mLvMsg.setAdapter(mMsgAdapter);

            ViewUtil.attachView(mAnsView, mViewMsgRoot, null);
            ViewUtil.setVisibility(mViewMsgRoot, R.id.mRlMsg, View.GONE);
            ViewUtil.setVisibility(mViewMsgRoot, R.id.mLlIsTea, View.VISIBLE);

            if (mMsgViewBg != null) {
                mMsgViewBg.setOnClickListener(this);
            }

            //更新消息发送状态
            updateSayState();
        }
        // Showing slides the panel in from the right screen edge over 300 ms.
        if (isShow) {
            mViewMsgRoot.setVisibility(View.VISIBLE);
            AnimUtil.translate(mViewMsgRoot, DensityUtil.screenWidth, 0, 0, 0, 300, true, 0);
        }
    }

    /**
     * 设置自己的头像
     */
    public void setSelfPhoto(String imgUrl) {
        // An empty URL falls back to the session avatar; the image is requested resized to 97 by
        // 130, with options built from the default student drawable.
        String url = TextUtils.isEmpty(imgUrl) ? UserSession.getAvatar().path : imgUrl;
        mMySelfOptions = ImageLoaderUtil.simpleOptions(R.drawable.ic_multi_student_def);
        String buildResizedUrl = ImageLoaderUtil.buildResizedUrl(url, 97, 130);
        mIvSelfDefPhoto.init(buildResizedUrl, mMySelfOptions);
    }

    private void closeMsg() {
        // Slides the panel out to the right over 150 ms; mIsMsgShow stays true until the animation
        // ends, so messages that arrive during the slide still skip the banner and dot.
        TranslateAnimation anim = AnimUtil.translate(mViewMsgRoot, 0, DensityUtil.screenWidth, 0, 0, 150, true, 0);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIsMsgShow = false;
                mViewMsgRoot.clearAnimation();
                ViewUtil.setVisibility(mViewMsgRoot, R.id.mRlMsg, View.GONE);
            }
        });
        mViewMsgRoot.startAnimation(anim);
    }

    /**
     * true adds the refresh view over mRoot at full size when an H5 load fails; false passes a
     * null parent to ViewUtil.attachView. Nothing happens before initView sets mRoot.
     */
    private void showH5RefreshDlg(boolean isH5Err) {
        if (mRoot == null)
            return;
        if (mDlgRefrshH5 == null) {
            mDlgRefrshH5 = View.inflate(mRoot.getContext(), R.layout.dlg_h5_err, null);
        }
        if (!isH5Err) {
            ViewUtil.attachView(mDlgRefrshH5, null, null);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ViewUtil.attachView(mDlgRefrshH5, mRoot, params);
        }
    }

    /****************************************************************************************************
     * 文字聊天
     ***************************************************************************************************/
    public void updateMsg() {
        // Pulls the whole list from classInfo, scrolls to the last row and inspects the last
        // message: selected, level 1 or level 176 raises the banner animation, a sender other than
        // the current user raises the unread dot, both only while the panel is closed, and own
        // messages add to the share counter. Any exception is caught and printed.
        if (mMsgAdapter == null)
            return;
        try {
            LinkedList<NodeInfo> list = mClassMgr.classInfo.mMsgs;
            mMsgAdapter.setMessages(list);
            mLvMsg.setSelection(mLvMsg.getAdapter().getCount() - 1);
            mMsgBean = mMsgAdapter.getLastMessage();
            if (mMsgBean == null)
                return;
            if ((mMsgBean.selected || mMsgBean.level == 1 || (mMsgBean.level == 176)) && !mIsMsgShow) {
                // 开启提示条消息
                mViewTeaNew.setVisibility(View.VISIBLE);
                if (mTranAnim == null) {
                    // The banner area moves up by 100 in 300 ms; TeaNewAnimListener then fills the
                    // banner and slides it back.
                    mTranAnim = AnimUtil.translate(null, 0, 0, 0, -100, 300, true, 0);
                    mTranAnim.setAnimationListener(mAmListener);
                }
                mLlMsgAnim.startAnimation(mTranAnim);
            }
            // rowId holds the sender id and is compared with the session uid as a string.
            if (!UserSession.getCurrentUser().uid.equals(String.valueOf(mMsgBean.rowId)) && !mIsMsgShow) {
                //判断是否是自己发言，自己发言不显示小红点
                // 开启小红点
                mViewPoint.setVisibility(View.VISIBLE);
            }

            //记录留言/发言信息
            if (UserSession.getCurrentUser().uid.equals(String.valueOf(mMsgBean.rowId))) {
                if (mInitRecordClassMsg == -1) {
                    mInitRecordClassMsg = PrefsStore.getInt(ListConstants.SHARE_FILE_NAME, ListConstants.SHARE_KEY_CLASS_MSG + mCm.mInfo.appointId);
                    mInitRecordClassMsg = mInitRecordClassMsg < 0 ? 0 : mInitRecordClassMsg;
                }
                mInitRecordClassMsg += 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Second half of the banner animation: when the upward move ends, the banner text is filled
     * and shown and mLlMsgAnim slides back from 100 to 0.
     */
    public class TeaNewAnimListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            showTeaNew(true);
            AnimUtil.translate(mLlMsgAnim, 0, 0, 100, 0, 300, false, 0);
        }
    }

    /**
     * 文字提示条
     */

    private void showTeaNew(boolean show) {
        // show fills sender and text from mMsgBean, which updateMsg must have set. Text with an
        // [Image: marker shows as #图片#, multi-line text shows only its first line. Any pending
        // hide is removed and a new one posted 2000 ms later, so each message restarts the timer;
        // false only hides the banner.
        if (mViewTeaNew == null)
            return;
        if (show) {
            if (mTvMsgSender == null) {
                mTvMsgSender = (TextView) mViewTeaNew.findViewById(R.id.mTvMsgSender);
                mTvMsgInfo = (TextView) mViewTeaNew.findViewById(R.id.mTvMsgInfo);
            }

            if (mTvMsgSender != null) {
                mTvMsgSender.setText(mMsgBean.title + " : ");
            }
            // 显示消息
            String msg = mMsgBean.iconPath;

            if (mMsgBean.iconPath.contains("[Image:")) {
                msg = mMsgBean.iconPath.contains("[Image:") ? "#图片#" : mMsgBean.iconPath;
                mTvMsgInfo.setText(msg);
            } else if (mMsgBean.iconPath.contains("\n")) {
                try {
                    String strs[] = mMsgBean.iconPath.split("\n");
                    mTvMsgInfo.setText(strs[0]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                mTvMsgInfo.setText(mMsgBean.iconPath);
            }

            removeActionById(IA_TeaNew);
            mViewTeaNew.setVisibility(View.VISIBLE);
            commitAction(IA_TeaNew, 0, null, 2000);
        } else {
            mViewTeaNew.setVisibility(View.GONE);
        }

    }

    /**
     * Sending needs a controller, a network connection and all three say flags, mCanSay,
     * mCanAllSay and mCanSubAllSay; any false flag shows the muted toast and nothing is sent.
     */
    public void sendMsg(String msg) {
        if (mClassMgr == null)
            return;

        if (!NetUtil.checkNet(this)) {
            ToastUtil.show(Integer.valueOf(R.string.net_exception));
            return;
        }

        boolean canSay = mClassMgr.classInfo.mCanSay && mClassMgr.classInfo.mCanAllSay;

        if (canSay) {
            canSay = canSay && mClassMgr.classInfo.mCanSubAllSay;
        }

        if (!canSay) {
            ToastUtil.show("当前已被禁言，不可发言");
            return;
        }

        mClassMgr.sendSubClassChatWithSubId(msg);
    }

    /**
     * The view is reused, but its title is set on every call, so the newest message id is the one
     * shown.
     */
    public void showSDKDialog(int msgId) {
        if (mDlgSDKView == null) {
            mDlgSDKView = View.inflate(this, R.layout.dialog_sdk, null);
        }
        ViewUtil.setText(mDlgSDKView, R.id.mTvTitle, msgId);
        showDlg(ID_BACK_SDK, mDlgSDKView, true, R.style.NormalDialog);
    }

    @Override
    public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        // Acts only on a real change of state, so the adapter filter is not set twice for the same
        // value.
        if (mIsChecked != arg1) {
            mIsChecked = arg1;
            mMsgAdapter.setTeacherOnly(mIsChecked);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        _log("keyCode=" + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Expects int[]{type, state}; anything else or shorter is ignored. State 0 toasts and, on
        // the first disconnect only, posts IA_NET_ERROR 20,000 ms later; states 1 and 2 clear the
        // flag so a later disconnect can post again.
        if (arg == null || !(arg instanceof int[]))
            return;
        int[] lis = (int[]) arg;
        if (lis.length < 2)
            return;
        int netType = lis[0];
        int netState = lis[1];

        _log("NetLis=" + netState);

        switch (netState) {
            case 2:
            case 1:
                isNetError = false;
                break;
            case 0:
                ToastUtil.show("网络断开了，请检查网络");
                if (!isNetError) {
                    isNetError = true;
                    commitAction(IA_NET_ERROR, 0, null, 20000);
                }
                break;
        }

    }

    /**
     * Inflated once with fixed title and description, then reused for every network-error show.
     */
    public void showNetErrorDlg() {
        if (mDlgNetErrorView == null) {
            mDlgNetErrorView = View.inflate(this, R.layout.dialog_net_error, null);
            ViewUtil.setText(mDlgNetErrorView, R.id.mTvTitle, "温馨提示");
            ViewUtil.setText(mDlgNetErrorView, R.id.mTvDesc, "网络连接断开，请检查您的网络");
        }
        showDlg(DLG_NET_ERROR, mDlgNetErrorView, true, R.style.NormalDialog);
    }

    @Override
    public void handleAction(int id, int arg1, Object arg2) {
        // IA_COUNTDOWN arg1 0 sets state 0 and any other value state 4, matching the two events
        // setTime posts.
        switch (id) {
            case IA_NET_ERROR:
                showNetErrorDlg();
                break;
            case IA_COUNTDOWN:
                if (arg1 == 0) {
                    mBf.setState(0);
                } else {
                    mBf.setState(4);
                }
                break;
            case IA_UPDATE_END_TIME:
                updateAfterShareEndTime();
                break;
            default:
                super.handleAction(id, arg1, arg2);
                break;
        }
    }

    private View mDlgEnterError;

    /**
     * All open dialogs are dismissed first, so the enter-error dialog is the only one left on
     * screen.
     */
    public void showEnterErrorDlg() {
        mDlgs.dismissAll();
        if (mDlgEnterError == null) {
            mDlgEnterError = View.inflate(this, R.layout.dialog_enter_class_error, null);
        }
        showDlg(DLG_ENTER_ERROR, mDlgEnterError, true, R.style.NormalDialog);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Whatever the answer, the self video is removed and the current media mode is reset and
        // switched again, using 8 when liveMode is -1.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mBf != null) {
            mBf.removeSelfVideo();
        }

        if (mClassMgr != null) {
            int liveMode = mClassMgr.liveMode;
            mClassMgr.resetMode();
            mClassMgr.switchMode(liveMode == -1 ? 8 : liveMode);
        }
    }

    /**
     * While the soft keyboard is up, mMsgViewBg is shown over the chat; tapping it in onClick
     * hides the keyboard, which in turn hides mMsgViewBg here.
     */
    private void onKeyBoardListener() {
        SoftKeyboardWatcher.watch(this, new SoftKeyboardWatcher.KeyboardCallback() {
            @Override public void onKeyboardShown(int height) {
                _log("键盘显示 高度" + height);
                if (mMsgViewBg != null) {
                    // 显示占位布局，点击它时收起键盘
                    mMsgViewBg.setVisibility(View.VISIBLE);
                }
            }

            @Override public void onKeyboardHidden(int height) {
                _log("键盘隐藏 高度" + height);
                if (mMsgViewBg != null) {
                    mMsgViewBg.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Needs mRoot from initView. The text is set only when the view is first inflated; later calls
     * reuse that view as it is.
     */
    public void showLeaveError(String text) {
        if (mRoot == null)
            return;

        if (mDlgLeaveErrorView == null) {
            mDlgLeaveErrorView = View.inflate(mRoot.getContext(), R.layout.dialog_error_single_btn, null);
            ViewUtil.setText(mDlgLeaveErrorView, R.id.mTvDesc, text);
            ViewUtil.setClickListener(mDlgLeaveErrorView, R.id.btn_error_single_btn, this);
        }
        showDlg(ID_DLG_LEAVE_ERROR, mDlgLeaveErrorView, true, R.style.NormalDialog);
    }

    /**
     * Always writes to the local log; the TAG-prefixed copy goes to the controller's log only
     * while a controller exists, so entries after destroySdk stay local.
     */
    private void recordLog(String title, String msg) {
        _log(msg);
        if (mClassMgr == null) {
            return;
        }
        mClassMgr.log(TAG + " " + title + msg);
    }
}
