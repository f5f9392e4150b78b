/*
 * Runs the live-class and preview screen. It reads a course from the launching intent, hosts an
 * OpenClassFragment and drives the shared TalkController that joins the class room. Setup has two
 * phases: initData() only parses the intent and wires the fragment. The public
 * initData(CourseBean) then either enters the room (type 0) or only loads the courseware (type 1).
 * The courseware PDF is downloaded under a URL-derived task ID, and its progress is polled through
 * delayed self-posted actions. Room events arrive as Messages in handleMessage, which updates the
 * ClassMsg state in mCm and forwards most of them to the fragment; logout() and onDestroy() both
 * tear the controller down through destroySdk().
 */
package com.telnevia.b2s.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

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
import com.telnevia.b2s.course.CourseLauncher;
import com.telnevia.b2s.course.OpenClassFragment;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.CommonParams;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.util.ToastUtil;
import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.TalkConstants;
import com.telnevia.talkcore.core.PdfPageAdapter;
import com.telnevia.talkcore.core.TalkController;
import com.gardenor.afast.utils.NetUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import pub.devrel.easypermissions.EasyPermissions;
import app.download.DownloadCallbacks;
import app.download.DownloadManager;
import app.download.DownloadTask;
import app.ext.frame.NotifyCenter;
import app.frame.BaseAct;
import app.frame.EventCenter;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.NetLis;
import app.frame.PageHost;
import app.frame.ViewHelper;
import app.http.RequestParams;
import z.store.ConfigStore;
import z.util.SignUtils;

/**
 * Receives HTTP replies, network-change notices through Observer and download results through
 * PostUiCallback, and all of them write into the shared ClassMsg mCm.
 */
public class OpenClassAct extends BaseAct implements ListConstants, HttpRequest.HttpCallback, TalkConstants, Observer,
        DownloadCallbacks.PostUiCallback {

    /**
     * Base for this screen's action and request IDs; the constants below are FID plus a small
     * offset, so ID_BACK is 3801 and HTTP_GETEVALUATE is 3804.
     */
    public static final int FID = 3800;

    // http request id
    public static final int                HTTP_GETEVALUATE    = FID + 4;

    /**
     * Also the minimum gap in milliseconds between student mic-state checks in handleMessage case
     * 18101.
     */
    private static final int VOICE_RECORD_DURATION = 4000; // 4秒钟内
    /**
     * In message 18101, a volume below this value counts as silence, so 4 is quiet and 5 is
     * speaking.
     */
    private static final int THRESHOLD             = 5;    // 音量阈值

    // activity action id
    public static final int ID_BACK = FID + 1;
    public static final int ID_PDF = FID + 2;
    public static final int ID_UpdateMember = FID + 3;
    public static final int IA_SEND_BROAD = FID + 5;
    public static final int IA_UPDATE_COURINFO = FID + 7;
    public static final int IA_PUNCH_CLOCK = FID + 6;
    public static final int IA_CHANGE_SDK = FID + 8;
    public static final int ID_BACK_SDK = FID + 9;
    public static final int ID_DLG_LEAVE_ERROR = FID + 10;
    /**
     * Self-posted action that polls download progress; 8001 lies outside the FID-based range
     * above, so it does not collide with those IDs.
     */
    private static final int IA_Query_DownLoad_Pro = 8001;

    // other
    public static final String IA_Talk = "talk";
    public static final String IA_Offtalk = "offtalk";
    public static final String IA_Popup = "popup";
    /**
     * IA_Goparent and IA_Handup are the action names passed to SyncManager.recordLessonAct when
     * the meeting page reopens and when hand-up is tapped.
     */
    public static final String IA_Goparent = "goparent";
    public static final String IA_Handup = "handup";
    /**
     * Also passed as the default value when this preference key is read, so an unset preference
     * compares as this literal rather than as a course ID.
     */
    public static final String SHOW_EVALUATE_DIALOG = "showEvaluateDialog";

    //intent key

    public static final String KEY_FROM_WHERE = "fromWhere";
    /**
     * Intent extra naming the event ID that popFinishFrag sends the evaluation bean to; initData
     * stores 0 when the extra is absent.
     */
    public static final String KEY_BROAT_ID = "broadId";

    // 课程信息
    public ClassMsg           mCm  = new ClassMsg();
    /**
     * Comes from TalkController.getInstance() and is set to null by destroySdk, so code that can
     * run after teardown has to null-check it.
     */
    private TalkController    mClassManag;
    private OpenClassFragment mFullFrag;

    //上一次各自说话的时间
    private long       mLastLogTeaTime = 0;
    /**
     * Both hold System.currentTimeMillis stamps; starting at 0 lets the first 18101 message for
     * each side pass the 4000 ms check.
     */
    private long       mLastLogStuTime = 0;
    /**
     * Set once the parents-meeting page has been shown, so jumpMetting does not open it a second
     * time.
     */
    private boolean    isShowMeeting   = false;
    private boolean    isFrist         = false;
    /**
     * Gate for message 1300: false while a delayed ID_UpdateMember refresh is pending, so a burst
     * of member updates within 1000 ms produces one refresh.
     */
    private boolean isUpdateMember        = true;
    /**
     * Filled by the evaluation request in onHttpOK; it stays null if that request was not sent or
     * failed, and both evaluation paths then send nothing.
     */
    private EvaluateCourBean mEvaluateBean;
    /**
     * Set by checkMetting to the course's nextCourse, and handed to initData(CourseBean) when
     * message 3904 reopens the meeting page.
     */
    private CourseBeans.CourseBean mNextCourBean = null;
    private int mBroadCastId       = -1;
    private View mDlgLogOutView;
    /**
     * Name of the class log file, built as aclog_ plus the server-clock seconds at entry plus
     * .txt.
     */
    private String mAcLog;
    private String mYYLog;
    private int                    mFromWhere;
    /**
     * Copied from the course's raiseHand; its jumpUrl feeds the pay page that opens when a
     * non-buyer taps hand-up on a VIP course.
     */
    private CourseBeans.RaiseHandBean mRaiseHandBean;


    @Override
    protected void onCreate(Bundle arg0) {
        // These static library settings are assigned before super.onCreate and before
        // TalkController.init runs in initData; the port is narrowed to a short.
        PdfPageAdapter.displayMode = R.drawable.animation_list_loading;
        ClassInfo.ORIGIN_IP = AppConfig.CHAT_SERVER_HOST;
        ClassInfo.ORIGIN_PORT = (short) AppConfig.CHAT_SERVER_PORT;
        super.onCreate(arg0);
        // requestWindowFeature has to be called before setContentView, so the no-title and
        // fullscreen settings come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.act_cnt);
        // Selects the content container from act_cnt before initData pushes the fragment.
        mCntId = R.id.scr_cnt;
        reApplicationInit(arg0);
        initData();
    }

    /**
     * A non-null saved state means the activity is being recreated, so the application's
     * components are reset before the class state is rebuilt.
     */
    private void reApplicationInit(Bundle arg0) {
        if (arg0 != null) {
            MainApplication.getInstance().resetComponent();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Finishes the screen when the intent or the parsed course is missing. The type, fromWhere and
     * broadId extras default to 0. It does not enter the room; that is left to
     * initData(CourseBean).
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent == null){
            finish();
            return;
        }
        String data = intent.getStringExtra("data");
        mCm.mInfo = JsonWrapper.fromJson(data, CourseBeans.CourseBean.class);
        mCm.mType = intent.getIntExtra("type", 0); // 0 - 上课  1 - 预习
        mFromWhere = intent.getIntExtra(KEY_FROM_WHERE, 0);
        mBroadCastId = intent.getIntExtra(KEY_BROAT_ID, 0);
        if(mCm.mInfo == null){
            finish();
            return;
        }
        mRaiseHandBean = mCm.mInfo.raiseHand;
        // The fragment is pushed first, and the controller singleton is then bound to this
        // activity with init(this).
        mFullFrag = new OpenClassFragment();
        pushFragment(mFullFrag, 0);
        mClassManag = TalkController.getInstance();
        mClassManag.init(this);
        // Fills the library's log directory only when none is set, so a directory chosen earlier
        // is kept; the default is a yylog folder under the storage root.
        if (mClassManag.classInfo.mYyLogDir == null) {
            mClassManag.classInfo.mYyLogDir = new File(StoragePaths.getRootDir(),
                    "yylog").getAbsolutePath();
        }
    }

    /**
     * Second setup phase. It returns false and does nothing once the controller is gone. A
     * non-null courseBean replaces the current course, while null keeps it, as when 3904 arrives
     * without a next course.
     */
    public boolean initData(CourseBeans.CourseBean courseBean){
        if (mClassManag == null)
            return false;
        if(courseBean != null){
            mCm.mInfo = courseBean;
        }
        // 上课 - 预习
        if (mCm.mType == 0) {
            // Class mode: the activity becomes the controller's UI, the board colour is set and
            // both network listeners are registered, then enter() joins the room.
            mClassManag.setRoomCallback(null);
            mClassManag.classInfo.mUI = this;
            mCm.mPDF = mClassManag.pageController;
            mClassManag.setBoardColor(getResources().getColor(R.color.blue_07a2ee));
            NotifyCenter.addObserver("network_changed", this);
            ListenReceiver.register(this, 0);
            enter();
        } else if (mCm.mType == 1) {
            // Preview mode registers the same listeners and marks mNeedClass, but only checks the
            // PDF, without entering a room.
            mClassManag.setRoomCallback(null);
            mCm.mPDF = mClassManag.pageController;
            NotifyCenter.addObserver("network_changed", this);
            ListenReceiver.register(this, 0);
            mClassManag.classInfo.mNeedClass = true;
            checkPdf(false);
        }
        // Runs for every mType, including values other than 0 and 1, which skip both branches
        // above.
        loadEvaluateData(mCm.mInfo);
        return true;
    }

    /**
     * Sends the request only when the current course has isShowEvaluation 1; the reply arrives in
     * onHttpOK under HTTP_GETEVALUATE.
     */
    private void loadEvaluateData(CourseBeans.CourseBean bean){
        if(bean == null)return;
        if(mCm.mInfo.isShowEvaluation == 1) {
            HttpRequest http = new HttpRequest().setCallback(this);
            http.setRequestCode(HTTP_GETEVALUATE);
            http.addParam("courseId", bean.courseId);
            http.addParam("courseType", bean.courseType);
            http.setUrl(ApiUrls.COURSE_EVALUATION_URL).send(this);
        }
    }

    /**
     * Fills the controller's ClassInfo with user, role, class and media settings and checks the
     * course time window. It then starts logging and the class, and finally starts the courseware
     * check only when storage permission is already held.
     */
    public void enter() {
        mCm.mDownUrl = mCm.mInfo.pdfUrl;
        mClassManag.classInfo.mVer = DensityUtil.versionName;
        // When the debug config has isOpenClass set, its classID and linkType (default 12)
        // override the course's room, and a non-empty user ID is required.
        ConfigStore.ConfigKey open = new ConfigStore.ConfigKey("debug");
        boolean debug = open.getBoolean("isOpenClass");
        if(debug){
            int classId = open.getInt("classID");
            int linkType = open.getInt("linkType", 12);
            _log("classID=" + classId + ", linkType=" + linkType);
            if(TextUtils.isEmpty(UserSession.getCurrentUser().getId())){
                ToastUtil.show("ssoId为空");
                return;
            }
            UserBean user = UserSession.getCurrentUser();
            int roleId = -1;
            try {
                // A non-numeric actId leaves the role at -1.
                roleId = Integer.parseInt(user.actId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // sdkType 8 selects media type 1 and every other value selects 0; blitzPlayMode 2 sets
            // the last media flag.
            int mediaType = mCm.mInfo.sdkType == 8 ? 1 : 0;
            mClassManag.classInfo.
                    withUser(Long.parseLong(UserSession.getCurrentUser().getId()), UserSession.getCurrentUser().nickName).
                    withRole(roleId).
                    withClass(linkType, classId).
                    withClientType((byte) 10).
                    withMediaType(mediaType, false, mCm.mInfo.blitzPlayMode == 2).
                    withBookType(0);

        } else {

            UserBean user = UserSession.getCurrentUser();
            long uid = 0;
            // The user ID is used only when it is non-empty and is neither "0" nor "null"; a parse
            // failure also leaves uid at 0.
            if(!TextUtils.isEmpty(user.getId()) && !"0".equals(user.getId()) && !"null".equals(user.getId())){
                try {
                    uid = Long.parseLong(user.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // userId 无效时使用 uid
            if(uid == 0){
                try {
                    // Fallback to the uid field, so an ID of "null" with uid "42" gives 42; if
                    // both fail, uid stays 0.
                    uid = Long.parseLong(user.uid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // A non-numeric actId is sent as role -1.
            int actId = -1;
            try {
                actId = Integer.parseInt(user.actId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            int mediaType = mCm.mInfo.sdkType == 8 ? 1 : 0;
            // The normal path joins the room given by the course's courseStyle and roomId instead
            // of the debug values.
            mClassManag.classInfo.
            withUser(uid, user.nickName).
            withClass(mCm.mInfo.courseStyle, mCm.mInfo.roomId).
            withClientType((byte) 10).
            withMediaType(mediaType, false, mCm.mInfo.blitzPlayMode == 2).
            withRole(actId).
            withBookType(0);
        }

        // 判断课程是否过期
        if(mCm.mInfo.endTime == -1){
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm");
            Date date = null;
            try {
                date = sdf.parse(mCm.mInfo.endTime + "");
                mCm.mInfo.endTime = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // 服务器时间
        if (mCm.mInfo.endTime != -1) {
            // Times are compared with the server clock in seconds from SyncManager. After endTime
            // the course is marked ended and shows class_end. Inside startTime to endTime, a toast
            // reports whole minutes elapsed, e.g. 150 seconds after start shows 2.
            int nowSecond = SyncManager.nowSeconds();
            if ((nowSecond - (int)mCm.mInfo.endTime) >0) {
                _log("课程已结束 >>>");
                showShortToast("课程已结束");
                if (mFullFrag != null)
                    mFullFrag.setLoadingText(R.string.class_end);
                mCm.mClassIsEnd = true;
            } else if (nowSecond >= mCm.mInfo.startTime && nowSecond <= mCm.mInfo.endTime) {
                long minute = (nowSecond - mCm.mInfo.startTime) / 60;
                ToastUtil.show("课程已经开始" + (int)minute + "分钟");
            }
        }

        // 日志
        mAcLog = "aclog_" + SyncManager.nowSeconds() + ".txt";
        // Only the activity log path is set here; the second log argument is passed as null.
        String acPath = StoragePaths.getLogFilePath(mAcLog);
        mYYLog = null;
        mClassManag.beginLog(acPath, mYYLog);
        mClassManag.resumeLive();
        mClassManag.startClass();
        mCm.reset();

        // 申请权限
        boolean hasPermission = EasyPermissions.hasPermissions(this, PermissionUtil.STORAGE_PERMISSIONS);
        // Permission is sampled before the request is made. If storage is not yet granted, the
        // download waits for onRequestPermissionsResult, which calls checkPdf(false) once storage
        // is held.
        checkPermission();
        if(!hasPermission){
            // 申请权限回调中处理
            return;
        }
        // 触发下载课件
        checkPdf(false);
    }

    /**申请权限
     *
     */
    public void checkPermission() {
        PermissionUtil.checkActivityPermissions(this, null, new int[]{18911, 18930});
    }

    // 检查本pdf是否下载过
    private void checkPdf(boolean bForceDownload) {
        // mDownPro doubles as a status code: -2 means no URL, -3 means not on Wi-Fi and not
        // forced, 0 to 99 is progress, and 100 means the file is ready. onPostDownload sets -1 on
        // failure and update() sets -5 on disconnect.
        mCm.mDownUrl = mCm.mInfo.pdfUrl;
        if (TextUtils.isEmpty(mCm.mDownUrl)) {
            mCm.mDownPro = -2;
            return;
        }
        // The file name is derived from signing the URL, so the same URL finds its earlier
        // download, while a changed URL downloads afresh.
        mCm.mTaskID = SignUtils.sign(mCm.mDownUrl);
        mCm.mFile = StoragePaths.getPdfFile(mCm.mTaskID + ".pdf");
        // 检查本地
        if (!mCm.mFile.exists()) {
            // Wi-Fi downloads at once. With no network only a toast appears and mDownPro is left
            // unchanged. Other networks download only when forced, which the download-hint tap
            // does through checkPdf(true).
            if(NetUtil.isWIFIConnection(this)){
                mCm.mDownPro = 0;
                // The immediate IA_Query_DownLoad_Pro action with arg1 0 starts the progress poll
                // in handleMessage.
                DownloadManager.startDownload(mCm.mTaskID, mCm.mDownUrl, mCm.mFile, this);
                // 触发查询
                commitAction(IA_Query_DownLoad_Pro, 0, null, 0);
            }  else if(NetLis.getNetType(this) == 0){
                showShortToast("请检查您的网络");
                _log(":下载PDF请检查您的网络");
            } else if (bForceDownload) {
                mCm.mDownPro = 0;
                DownloadManager.startDownload(mCm.mTaskID, mCm.mDownUrl, mCm.mFile, this);
                // 触发查询
                commitAction(IA_Query_DownLoad_Pro, 0, null, 0);
            } else {
                mCm.mDownPro = -3;
            }
        } else {
            // 直接显示pdf
            mCm.mDownPro = 100;
            // arg1 1 skips polling, so the action only pushes the value 100 to the fragment after
            // 200 ms.
            mCm.mPDF.open(mCm.mFile.getAbsolutePath());
            // 重新修改下载进度
            commitAction(IA_Query_DownLoad_Pro, 1, null, 200);
        }
    }

    // 下载回调
    @Override
    public boolean onPostDownload(DownloadTask task, boolean ok) {
        // A failure sets -1, which ends the poll because it only repeats for 0 to 99. A success is
        // committed only when tag2 matches the current task ID, so a finished download for an
        // earlier URL is not committed here.
        if (!ok) {
            ToastUtil.show("下载课件失败");
            mCm.mDownPro = -1;
            return false;
        }
        if (task.tag2.equals(mCm.mTaskID)) {
            _log("下载完成");
            DownloadCallbacks.CommitFileCallback.commitFile(task);
        }
        return true;
    }

    @Override
    public boolean onPostUI(DownloadTask task, boolean ok) {
        // Opens the PDF only when the download succeeded, and passes ok back.
        if (ok) {
            // Opens mCm.mFile, the path chosen in checkPdf, rather than a path taken from the
            // task.
            mCm.mPDF.open(mCm.mFile.getAbsolutePath());
        }
        return ok;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A full wake lock is created only when none is held and is released and cleared in
        // onPause, so each resume gets a fresh lock.
        if (wakeLock == null) { // 点亮屏幕
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "OpenClassFullAct");
            wakeLock.acquire();
        }
    }

    private PowerManager.WakeLock wakeLock = null;

    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock != null) { // 点亮屏幕
            if (wakeLock.isHeld())
                wakeLock.release();
            wakeLock = null;
        }
        isFrist = true;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the network observer and tears down the controller before super.onDestroy,
        // then runs the class-mode end-of-class steps.
        NotifyCenter.removeObserver("network_changed", this);

        destroySdk();

        super.onDestroy();

        // 上课 - 预习
        if (mCm.mType == 0) {
            // The app config must be loaded before getInt reads the switch, which defaults to 0.
            ConfigStore.ConfigKey config = new ConfigStore.ConfigKey("app");
            config.load();
            int winterVacationSwitch = config.getInt("winterVacationSwitch",0);
            if(winterVacationSwitch == 1){
                if(NetUtil.checkNet(this)){
                    // 触发打卡
                    EventCenter.send(IA_PUNCH_CLOCK, mFromWhere, 0);
                }
                // While the switch is 1, popFinishFrag is skipped even when the network is down
                // and no punch-clock event is sent.
                return;
            }
            popFinishFrag(mCm.mInfo);
        }
    }

    //处理上课完成的内容
    public void popFinishFrag(CourseBeans.CourseBean bean) {
        // Acts only in the last 300 seconds before endTime on the server clock: with endTime
        // 10000, now 9800 proceeds, while 9600 or 10001 returns.
        if (bean == null)return;
        final long endTime = bean.endTime;
        //服务器时间
        long nowTime = SyncManager.nowSeconds();
        if(nowTime > endTime)return;//过期的课程不处理
        if(nowTime<(endTime-300))return;    //仅在结束前5分钟内处理
        if (bean.courseType != 3) {
            int courseType = bean.courseType;
        }

        // isShowFinish takes priority over isShowEvaluation, and the finish page opens only when
        // finishUrl and the course ID are both non-empty.
        if(bean.isShowFinish == 1){
            // 检查 url 存在的合理性，如果为空，不处理
            if(TextUtils.isEmpty(bean.finishUrl)){
                return;
            }
            if (mCm.mInfo != null && !TextUtils.isEmpty(mCm.mInfo.courseId)) {
                Logger2.onEvent("课程结束", "弹出");
                RequestParams params = new RequestParams();
                params.put("courseId", mCm.mInfo.paramsCourseId);
                // 通用参数
                CommonParams.getInstance().fillCommonParams(params);

                // The page URL is finishUrl, then "?", then a sorted query of paramsCourseId under
                // courseId plus the common parameters.
                String url = bean.finishUrl + "?" + params.toSortedQuery();
                new PageHost.IntentBuilder(this, SecondAct.class, 5100).
                        put("url", url).put("flags", 2).
                        put("type", 3).
                        start();
                 // After 400 ms, the IA_SEND_BROAD case sends event 3302 with the evaluation bean
                 // unless the stored SHOW_EVALUATE_DIALOG value equals its course ID.
                 commitAction(IA_SEND_BROAD, 0, null, 400);   // 延迟弹出评论
            }
        }else if(bean.isShowEvaluation == 1){
            if(mEvaluateBean == null)return;
            // The event is skipped when the stored value equals this course ID; unlike
            // IA_SEND_BROAD, it goes to the intent's broadId instead of 3302.
            String cacheId = ConfigStore.PrefsStore.getString(SHOW_EVALUATE_DIALOG,SHOW_EVALUATE_DIALOG);
            if(!TextUtils.equals(cacheId,bean.courseId)){
                // 触发感受评价
                EventCenter.send(mBroadCastId, 0,mEvaluateBean);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Routes controller and self-posted messages; unknown codes go to the base class, and true
        // is returned for every code.
        switch (msg.what) {
            // 1001 clears both speaking flags and then falls through into 1208, so it also reaches
            // the fragment.
            case 1001:{
                mCm.mTeaSpeaking = mCm.mStuSpeaking = false;
            }
            case 1208:{
                if(mFullFrag !=null){
                    mFullFrag.handleMessage(msg);
                }
            }
            break;
            case 1205:
            case 1210:
            case 1211:
                // 1205, 1210, 1211 and 1212 reach the fragment only while mCm.mIsFull is set.
                if (mCm.mIsFull && mFullFrag != null)
                    mFullFrag.handleMessage(msg);
                break;
            case 1212:
                if (mCm.mIsFull && mFullFrag != null)
                    mFullFrag.handleMessage(msg);
                break;

            case 1213:
                if (mFullFrag == null)
                    break;
                // arg1 0 shows the web page whose String is in msg.obj, arg1 1 closes it, and
                // other values do nothing.
                if (msg.arg1 == 0)
                    mFullFrag.showWeb((String) msg.obj);
                else if (msg.arg1 == 1)
                    mFullFrag.closeWeb(msg.arg1);
                break;

            case 1300: {
                _log("AcMgr.MSG_MemberUpdate >>> msg.arg1=" + msg.arg1 + " ,msg.arg2=" + msg.arg2);

                // arg2 1502 only shows a toast and stops; arg1 6 shows a toast and returns early,
                // skipping the member refresh.
                if(msg.arg2 == 1502){
                    showShortToast("不支持的媒体SDK类型");
                    break;
                }

                if (msg.arg1 == 6) {
                    showShortToast("举手人数已超过上限，请稍后再试");
                    _log("举手人数已超过上限");
                    return true;
                }
                // For arg1 0, a user whose isBuy is 1 gets updateRights(16).
                if (msg.arg1 == 0) {
                    if (mFullFrag != null) {
                        _log("更新发言状态" + (mClassManag.classInfo.mCanSay && mClassManag.classInfo.mCanAllSay));
                    }
                    if (UserSession.getCurrentUser().isBuy == 1) {
                        _log("付费用户");
                        mClassManag.updateRights(16);
                    } else _log("非付费用户");
                }

                if (mFullFrag == null)
                    break;
                // Only the first 1300 message while the gate is open schedules a refresh; later
                // ones are dropped until ID_UpdateMember reopens it.
                if (!isUpdateMember)
                    break;
                isUpdateMember = false;
                // 延迟刷新成员列表
                commitAction(ID_UpdateMember, 0, null, 1000);
            }
            break;
            case 1402: {
                showShortToast("当前网络环境较差");
            }
            break;
            case 1502: {
                _log("不支持的媒体SDK类型>>>");
                showSDKDialog(R.string.not_support_sdk_desc);
            }
            break;
            case 1503: {
                _log("课中切换SDK>>>");
                showSDKDialog(R.string.in_class_change_sdk_desc);
            }
            break;
            // Runs 1000 ms after a 1300 message and reopens the gate; mFullFrag is not
            // null-checked because 1300 posts this only when the fragment exists.
            case ID_UpdateMember:
                mFullFrag.refreshMembers();
                isUpdateMember = true;
                break;
            case IA_SEND_BROAD: {
                String cacheId = ConfigStore.PrefsStore.getString(SHOW_EVALUATE_DIALOG, SHOW_EVALUATE_DIALOG);
                if (mEvaluateBean != null && !TextUtils.equals(cacheId, mEvaluateBean.courseId)) {
                    EventCenter.send(3302, 0, mEvaluateBean);
                }
            }
            break;
            // Records the action, clears room state and reruns setup with mNextCourBean (null
            // keeps the current course), then has the fragment reload the course.
            case 3904: {
                _log("收到广播，重新打开家长会页面 >>> ");
                if (mCm.mInfo != null) {
                    SyncManager.recordLessonAct(IA_Goparent, mCm.mInfo.courseId);
                }
                mClassManag.clearRoomState();
                initData(mNextCourBean);
                mFullFrag.initCourse();
            }
            break;
            case IA_Query_DownLoad_Pro: // 下载PDF
            {
                // With arg1 0 the poll reads progress and reposts itself every 100 ms while the
                // value is 0 to 99; 100 or any negative code ends the loop. Each pass pushes
                // mDownPro to the fragment while mIsFull is set.
                if (msg.arg1 == 0) {
                   mCm.mDownPro = DownloadManager.getProgress(mCm.mTaskID);
                    if(mCm.mDownPro >= 0 && mCm.mDownPro <100){
                        commitAction(IA_Query_DownLoad_Pro, 0, null, 100);
                    }
                }
                if (mCm.mIsFull && mFullFrag != null)
                    mFullFrag.updateDownloadProgress(mCm.mDownPro);
            }
            break;
            case 10003: {
                if (msg.arg2 == 1502) {
                    showShortToast("不支持的媒体SDK类型");
                    break;
                }
                int teacherIn;
                // The high byte of arg1 gives the direction and the low byte a sub-code: 0x0101
                // means a leave with sub-code 1, so arg1 becomes 1 and the before-class path runs.
                if ((msg.arg1 & 0xff00) == 0) // 进入教室
                    teacherIn = 1;
                else // 离开教室
                    teacherIn = 0;
                msg.arg1 &= 0xff;

                // teacherIn: 1-老师状态改为在线, 0-老师状态改为离线
                if (teacherIn == 1) {
                    // A repeated entry while the teacher is already marked in class is dropped
                    // without reaching the fragment; sub-code 2 enters without a toast.
                    if (mCm.mTeacherInClass)
                        break;
                    mCm.mTeacherInClass = true;
                    if (msg.arg1 != 2) {
                        ToastUtil.show("老师已进入教室，开始上课啦！");
                        _log(":老师进入教室");
                        if (mFullFrag != null)
                            mFullFrag.setLoadingText(R.string.class_star);
                    }
                } else {
                    mCm.mTeacherInClass = false;
                    if (msg.arg1 == 0) {
                        ToastUtil.show("老师已离开教室，请耐心等待。");
                        _log(":老师离开教室");
                        long now = SyncManager.nowSeconds();
                        // A startTime of -1 counts as already started.
                        boolean isStart = mCm.mInfo.startTime == -1
                                || (now >= mCm.mInfo.startTime && now <= mCm.mInfo.endTime);
                        if (isStart) {
                            if (mFullFrag != null)
                                mFullFrag.setLoadingText(R.string.class_noteacher);
                        } else {
                            if (mFullFrag != null)
                                mFullFrag.setLoadingText(R.string.class_nostar);
                        }
                        // 尝试显示家长会页面
                        jumpMetting();
                    } else if (msg.arg1 == 1) {
                        //上课之前的
                        long now = SyncManager.nowSeconds();
                        // Before the start, the fragment gets message 3911 with class_nostar after
                        // 100 ms; otherwise it behaves like a leave and may open the meeting page.
                        if (mCm.mInfo.startTime != -1 && now < mCm.mInfo.startTime) {   //还没开始上课
                            ToastUtil.show("上课时间还未到，先预习一下教材吧！");
                            if (mFullFrag != null)
                                mFullFrag.sendMessage(3911, R.string.class_nostar, null, 100);
                        } else {//正式上课
                            ToastUtil.show("老师还没来，先预习下教材耐心等待老师上课吧");
                            if (mFullFrag != null)
                                mFullFrag.setLoadingText(R.string.class_noteacher);
                            // 尝试显示家长会页面
                            jumpMetting();
                        }
                    }
                }
                // The fragment receives arg2 overwritten with teacherIn (1 or 0), and arg1 reduced
                // to its low byte.
                msg.arg2 = teacherIn;
                if (mFullFrag != null)
                    mFullFrag.handleMessage(msg);
                break;
            }
            case 10004: {
                // 强制退出教室
                if (msg.arg1 == 0) {
                    showLeaveError("啊哦，你的账号已在其他设备登录,请重新登录");
                } else if (msg.arg1 == 1) {
                    CourseLauncher.saveForceLeaveTrigger(msg, mCm.mInfo.courseId);
                    EventCenter.send(14804, 0, null);
                    logout();
                }
            }
            break;
            case 18101: { // 音量判定， 老师学生对话处理
                // arg1 0 marks the student and any other value the teacher; arg2 carries the
                // volume.
                boolean isStu = msg.arg1 == 0;
                long now = System.currentTimeMillis();
                int volume = msg.arg2;
                if (isStu) {
                    // The student mic check runs at most once per VOICE_RECORD_DURATION (4000 ms).
                    // If the mic state is not 2 at that check, the mic is turned off and this
                    // message's speaking update is skipped.
                    if (now - mLastLogStuTime >= VOICE_RECORD_DURATION) {
                        mLastLogStuTime = now;
                        if (mClassManag.classInfo.mMicState != 2) {
                            mClassManag.setMicEnabled(false);
                            break;
                        }
                    }
                } else if (now - mLastLogTeaTime >= VOICE_RECORD_DURATION) {
                    mLastLogTeaTime = now;
                }
                // Each side's speaking flag flips only on a change, so repeated quiet or loud
                // readings leave it as it is.
                if (volume < THRESHOLD) { // 安静
                    if (isStu) {
                        if (mCm.mStuSpeaking)
                            mCm.mStuSpeaking = false;
                    } else if (mCm.mTeaSpeaking) {
                        mCm.mTeaSpeaking = false;
                        if (mCm.mIsFull)
                            ;
                    }
                } else {// 发言
                    if (isStu) {
                        if (!mCm.mStuSpeaking)
                            mCm.mStuSpeaking = true;
                    } else if (!mCm.mTeaSpeaking) {
                        mCm.mTeaSpeaking = true;
                        if (mCm.mIsFull)
                            ;
                    }
                }
            }
            break;
            case 270002:
                if (mFullFrag != null)
                    mFullFrag.handleMessage(msg);
                break;

           default:
				super.handleMessage(msg);
				break;
			}
		return true;
	}

	
	/**
	 * 尝试跳转家长会
	 */
	private boolean jumpMetting(){
		// Works only in class mode and only once per screen; a passing checkMetting also stores
		// mNextCourBean for the later 3904 message.
		if (mCm.mType != 0 || isShowMeeting) { // 非课程
			return false;
		}
		if(checkMetting()){
			_log("跳转到家长会 >>>");
			// 弹出家长会
			isShowMeeting = true;
			if (mFullFrag != null) {
				mFullFrag.showParentsMeeting(this);
			}
			return true;
		} 
		return false;
	}

	@Override
	public int onActMsg(int msgType, Object what, int arg1, Object arg2){
		// ID_BACK goes to onBackPressed; other types go to the base class, and 1 is returned in
		// both cases.
		switch (msgType) {
			case ID_BACK:
				onBackPressed();
				break;
			default:
				super.onActMsg(msgType,what,arg1,arg2);
				break;
		}
		return 1;
	}

	@Override
	public void onBackPressed() {
		// Class mode asks for confirmation in a dialog whose OK and Cancel buttons come back to
		// onClick; preview mode finishes at once.
		if (mCm.mType == 0) { // 上课
			if(mDlgLogOutView == null){
				mDlgLogOutView = View.inflate(this, R.layout.dialog_common_new_two_button, null);
				ViewHelper.ViewUtil.setText(mDlgLogOutView,R.id.mTvTitle,"温馨提示");
				ViewHelper.ViewUtil.setText(mDlgLogOutView,R.id.mTvDesc,"你确定要离开教室吗?");
				ViewHelper.ViewUtil.setClickListener(mDlgLogOutView,R.id.mBtnOk,this);
				ViewHelper.ViewUtil.setClickListener(mDlgLogOutView,R.id.mBtnCancel,this);
			}
			showDlg(ID_BACK, mDlgLogOutView, true, R.style.NormalDialog);
		} else { // 预习
			_log("上课类型 - 预习: 退出");
			finish();
		}
	}
	
	@Override
	public void _log(String msg) {
		// While the controller exists, the message is also written to its logger with the prefix
		// 上课:; after destroySdk only the base log receives it.
		super._log(msg);
		if(mClassManag == null)return;
		mClassManag.logger.log("上课:" + msg);
	}

	/**
	 * Returns true when a nextCourse exists and the server time is at least 420 seconds before
	 * endTime or later; past the end it only logs and still returns true. With endTime 10000, now
	 * 9580 gives true and 9579 gives false.
	 */
	public boolean checkMetting(){
		CourseBeans.CourseBean bean = mCm.mInfo;
        if(bean==null||bean.nextCourse == null){
			_log("没有配置家长会");
			return false;
		}
		final long endTime = bean.endTime;
		long now = SyncManager.nowSeconds();
		if(now > endTime){
			_log("已超过课程结束时间");
		}
		
		int timeSecond = 7*60;
		if(now >= (endTime-timeSecond)){
			mNextCourBean = bean.nextCourse;
			_log("需要跳转到家长会");
			return true;
		}
		_log("不需要跳转到家长会");
		
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mIvBack: // 返回
			_log("点击返回");
			onBackPressed();
			break;
		case R.id.mIvPrePdf: // 上一页
			Logger2.onEvent(OpenClassFragment.className, "上一页");
			_log("点击PDF上一页");
			mCm.mPDF.changePage(-2);
			break;
		case R.id.mIvNextPdf:// 下一页
			Logger2.onEvent(OpenClassFragment.className, "下一页");
			_log("点击PDF下一页");
			mCm.mPDF.changePage(-3);
			break;
		case R.id.mLlDownHint: // pdf 提示图
			_log("点击PDF提示语");
			checkPdf(true);
			break;
		case R.id.mTvHandsUp: // 1.连接老师;2.断开老师
			_log("点击举手");
			// Hand-up needs a network. On a VIP course, a user who has not bought and is not a
			// teacher gets the pay page with the raise-hand jumpUrl, or an empty string, instead
			// of a mic toggle.
			if(!NetUtil.checkNet(this)){
				ToastUtil.show(R.string.net_exception);
				return;
			}
			if (mCm == null || mCm.mInfo == null || mClassManag == null)
				return;
			SyncManager.recordLessonAct(IA_Handup, mCm.mInfo.courseId);
			// 判断是否是VIP课
			if (mCm.mInfo.isVipCourse != 0
					&& !UserSession.getCurrentUser().isBuy() && !UserBean.isTeacher()) {
				if (mFullFrag != null) {
					String jumpUrl = mRaiseHandBean == null || TextUtils.isEmpty(mRaiseHandBean.jumpUrl)?"":mRaiseHandBean.jumpUrl;
					mFullFrag.showPayWeb(jumpUrl, 41);
				}
				break;
			}
			mClassManag.toggleMic();
			break;
		case R.id.mBtnOk:
			// OK sends the course-update event if the course has ended, closes the dialog, and
			// goes to the meeting page instead of leaving when checkMetting allows.
			checkEnd();
			hideDlg(ID_BACK);
			if(jumpMetting())
				break;
			logout();
			break;
		case R.id.mBtnCancel:
			hideDlg(ID_BACK);
			break;
		case R.id.btn_logout_sdk:
			hideDlg(ID_BACK_SDK);
			logout();
			break;
		case R.id.btn_error_single_btn:
			hideDlg(ID_DLG_LEAVE_ERROR);
			logout();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Exits the room before finish; onDestroy calls destroySdk again, which does nothing once
	 * mClassManag is null.
	 */
	private void logout() {
		checkEnd();
		destroySdk();
		finish();
	}

	/**
	 * Detaches this activity as the controller's UI before exiting the room, then drops the
	 * reference so later calls do nothing.
	 */
	private void destroySdk() {
		if (mClassManag != null) {
			mClassManag.classInfo.mUI = null;
			mClassManag.exitRoom(false);
			mClassManag = null;
		}
	}

	private void checkEnd() {
		// Uses the server clock, so the update event is sent only once nowTime is past endTime.
		long nowTime = SyncManager.nowSeconds();
		long endTime = mCm.mInfo.endTime;
		if (nowTime > endTime) {
             /*
                 * 发送课程更新
                 * Fragment接收.
                 */
			EventCenter.send(IA_UPDATE_COURINFO, 0, null);
		}
	}


	@Override
	public void update(Observable observable, Object data) {
		// Expects an int[] of length two or more; value 0 at index 1 means disconnected. Only a
		// download at -1 to 99 is switched to -5 with its poll removed, while finished or absent
		// downloads are left alone.
		if(data == null || !(data instanceof int[]))return;
		
		int[] resut = (int[])data;
		if(resut.length < 2)return;
		switch(resut[1]){
			case 0:{ // 网络断开
				ToastUtil.show("网络断开了，请检查网络");
				if (mCm.mDownPro >= -1 && mCm.mDownPro < 100) {
					mCm.mDownPro = -5;
					mFullFrag.updateDownloadProgress(mCm.mDownPro);
					removeActionById(IA_Query_DownLoad_Pro);
				}
			}
		}
		
	}

	@Override
	public boolean onHttpOK(String url, BaseResponse response) {
		// response.code is matched against the request IDs; false is returned in every case.
		switch (response.code){
			case HTTP_GETEVALUATE:
                mEvaluateBean  = response.getBean(EvaluateCourBean.class, "data");
				break;
		}
		return false;
	}

	@Override
	public void onHttpError(int id, int code, String msg, Throwable excp) {
		
	}


	/**
	 * 判断是否支持当前SDK类型
	 * @param titleRes
	 */
	public void showSDKDialog(int titleRes) {
		// The view is inflated once, but the title is set on every call, so messages 1502 and 1503
		// share it with different texts.
		if (mDlgSDKView == null) {
			mDlgSDKView = View.inflate(this, R.layout.dialog_sdk, null);
		}
		ViewHelper.ViewUtil.setText(mDlgSDKView, R.id.mTvTitle, titleRes);
		showDlg(ID_BACK_SDK, mDlgSDKView, true, R.style.NormalDialog);
	}

	private View mDlgSDKView;

	/**
	 * 离开教室错误提示
	 */
	private View mDlgLeaveErrorView;
	public void showLeaveError(String desc){
		if(mFullFrag == null || mFullFrag.getContext() == null)return;
		// The description is set only on first inflation, so later calls keep the first text;
		// nothing is shown while the fragment has no context.
		if (mDlgLeaveErrorView == null) {
			mDlgLeaveErrorView = View.inflate(mFullFrag.getContext(), R.layout.dialog_error_single_btn, null);
			ViewHelper.ViewUtil.setText(mDlgLeaveErrorView, R.id.mTvDesc, desc);
			ViewHelper.ViewUtil.setClickListener(mDlgLeaveErrorView,R.id.btn_error_single_btn,this);
		}
		showDlg(ID_DLG_LEAVE_ERROR, mDlgLeaveErrorView, true, R.style.NormalDialog);
	}


	/**
	 * 6.0 权限管理
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		// Only requests with code MAX_REQUEST_COUNT are handled. The first storage permission in
		// the result triggers checkPdf(false) once all STORAGE_PERMISSIONS are held.
		if (requestCode == PermissionUtil.MAX_REQUEST_COUNT) {
			if(permissions == null || permissions.length==0) return;
			for (int position = 0,length = permissions.length;position<length;position++){
				if((TextUtils.equals(permissions[position],Manifest.permission.WRITE_EXTERNAL_STORAGE)
						|| TextUtils.equals(permissions[position],Manifest.permission.READ_EXTERNAL_STORAGE))
						&& EasyPermissions.hasPermissions(this, PermissionUtil.STORAGE_PERMISSIONS)){
					// 权限使用
					checkPdf(false);
					break;
				}
			}
		}
	}


}
