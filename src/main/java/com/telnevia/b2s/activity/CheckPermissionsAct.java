/*
 * Runs a step-by-step device check screen for hardware, network, camera, microphone and speaker,
 * where each step shows a rotating loading icon and then a finish or error image. Steps chain
 * forward: a committed action or a user button ends one step, and its end method starts the next,
 * while mCurIndex records the current step so the error dialog's Next button and the pause
 * handling know where the flow stands. Hardware, network and camera failures stop the chain behind
 * an error dialog, but microphone and speaker failures are only counted. Every failure adds to
 * mErrorCount, which picks the final summary. Camera and microphone first pass through a
 * permission dialog, the camera step opens a TalkController session to show a local preview, and
 * the speaker step animates a volume meter while a bundled audio sample plays.
 */
package com.telnevia.b2s.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.forum.camera.VideoRecorder;
import com.telnevia.b2s.forum.camera.CameraHelper;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.telnevia.b2s.view.VolumeDrawable;
import com.telnevia.talkcore.core.TalkController;
import com.gardenor.afast.utils.NetUtil;
import com.telnevia.b2s.util.ToastUtil;

import java.io.File;
import java.util.Random;

import app.frame.BaseAct;
import app.frame.SpeechRecorder;
import app.frame.ViewHelper.DensityUtil;
import app.frame.ViewHelper.ViewUtil;

public class CheckPermissionsAct extends BaseAct implements SurfaceHolder.Callback {

    /**
     * Base for the action ids below; the IA_CHECK_* values also serve as the step markers stored
     * in mCurIndex, while IA_DIALOG and IA_PLAY identify the error dialog and the speaker meter
     * loop.
     */
    public static final int FID = 0x4204;
    public static final int IA_CHECK_HARDWARE = FID + 1;//硬件
    public static final int IA_CHECK_NETWORK = FID + 2;//网络
    public static final int IA_CHECK_CAMERA = FID + 3;//相机
    public static final int IA_CHECK_MIC = FID + 4;//麦克风
    public static final int IA_CHECK_PLAY = FID + 5;//播放
    public static final int IA_DIALOG = FID + 6;//dlg
    public static final int IA_PLAY = FID + 7;//play

    /**
     * Passed as the last commitAction argument by the hardware and network steps, in the same
     * position where the speaker meter uses 100, 300 and 500.
     */
    public static final int CHECK_TIMES = 1000;//检查耗时

    private RelativeLayout mRlRoot, mRlDlg, mRlCamera;
    private CustomTextView mTvSubHardware, mTvSubNetWork, mTvSubCamera, mTvSubMIC, mTvSubSpeaker, mTvCameraSurfaceView;
    private ImageView mIvHardware, mIvNetWork, mIvCamera, mIvMIC, mIvSpeaker, mIvComplete;
    private SurfaceView mSfv;
    private FrameLayout mFlVideo;
    private LinearLayout mLlReTry, mLlNetWork, mLlMic, mLlPLay;
    private Button mBtnCameraSetting, mBtnMICSetting;
    private View mDlgErrorView;
    private View mTvLVolue, mTvLVoluePlay;
    private VolumeDrawable mLVDraw;
    private VolumeDrawable mLVPlayDraw;


    /**
     * Counts failed steps since the last reset in initRetryView; showReTry shows the failure
     * summary whenever it is above zero.
     */
    private int mErrorCount;//检查出现错误数
    private int mCurIndex;//当前节点
    /**
     * Permission group of the step waiting on the permission dialog; the Cancel button compares it
     * by reference with PermissionUtil's arrays, and initBlitzCamera clears it once the camera
     * step moves on.
     */
    private String[] mCurPermissions;//当前权限
    private CameraHelper mCameraHelper;//相机管理
    private TalkController mClassMgr;//直播SDk


    /**
     * Gates the recorder callbacks, so volume and progress reports are ignored after stopRecord.
     */
    private boolean isRecording;//是否正在录音

    /**
     * True between the player's start and finish callbacks; the IA_PLAY loop keeps rescheduling
     * itself only while it holds.
     */
    private boolean isPlay;//是否正在模拟播放动画

    /**
     * Elapsed recording in whole seconds, derived from onProgress's millisecond value.
     */
    public int mTempTime = 0;//录音时长

    public File mRecordFile;

    private VideoRecorder mCommonRecord;

    /**
     * Set only when onPause paused the speaker sample, so onResume resumes only playback that it
     * paused itself.
     */
    private boolean isPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_acc_check_permissions);
        mCntId = R.id.scr_cnt;
        initView();
        initData();
    }

    public void initView() {
        mRlRoot = findViewById(R.id.mRlRoot);
        mRlDlg = findViewById(R.id.mRlDlg);
        mTvSubHardware = findViewById(R.id.mTvSubHardware);
        mTvSubNetWork = findViewById(R.id.mTvSubNetWork);
        mTvSubCamera = findViewById(R.id.mTvSubCamera);
        mTvSubMIC = findViewById(R.id.mTvSubMIC);
        mTvSubSpeaker = findViewById(R.id.mTvSubSpeaker);
        mSfv = findViewById(R.id.mSfvRecord);
        mRlCamera = findViewById(R.id.mRlCamera);
        mLlMic = findViewById(R.id.mLlMic);
        mLlPLay = findViewById(R.id.mLlPLay);
        mLlReTry = findViewById(R.id.mLlReTry);
        mIvHardware = findViewById(R.id.mIvHardware);
        mIvNetWork = findViewById(R.id.mIvNetWork);
        mIvCamera = findViewById(R.id.mIvCamera);
        mIvMIC = findViewById(R.id.mIvMIC);
        mIvSpeaker = findViewById(R.id.mIvSpeaker);
        mBtnCameraSetting = findViewById(R.id.mBtnCameraSetting);
        mBtnMICSetting = findViewById(R.id.mBtnMICSetting);
        mTvCameraSurfaceView = findViewById(R.id.mTvCameraSurfaceView);
        mFlVideo = findViewById(R.id.mFlVideo);
        mTvLVolue = findViewById(R.id.mTvLVolue);
        mTvLVoluePlay = findViewById(R.id.mTvLVoluePlay);
        mIvComplete = findViewById(R.id.mIvComplete);
        mLlNetWork = findViewById(R.id.mLlNetWork);

        mLVDraw = new VolumeDrawable();
        mLVPlayDraw = new VolumeDrawable();

        // Each meter view is sized to its VolumeDrawable's reported width before taking the
        // drawable as its background, so the view's width matches what the drawable reports.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTvLVolue.getLayoutParams();
        layoutParams.width = mLVDraw.width;
        mTvLVolue.setLayoutParams(layoutParams);
        mTvLVolue.setBackgroundDrawable(mLVDraw);

        LinearLayout.LayoutParams layoutParamsPlay = (LinearLayout.LayoutParams) mTvLVoluePlay.getLayoutParams();
        layoutParamsPlay.width = mLVPlayDraw.width;
        mTvLVoluePlay.setLayoutParams(layoutParamsPlay);
        mTvLVoluePlay.setBackgroundDrawable(mLVPlayDraw);

    }

    public void initData() {
        // Target file for the microphone test recording started in initCheckMIC.
        mRecordFile = StoragePaths.getTempImageFile("audio.aac");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isPause) {
            MediaPlayerManager.resume();
            isPause = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the speaker step has audio playing, so pausing at any other step leaves the player
        // untouched.
        if (mCurIndex == IA_CHECK_PLAY) {
            MediaPlayerManager.pause();
            isPause = true;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mIvBack:
                finish();
                break;

            case R.id.mBtnStart:
                // Swaps the start panel for the checklist and begins the chain at the hardware
                // step.
                ViewUtil.setVisibility(mRlRoot, R.id.ll_start, View.GONE);
                ViewUtil.setVisibility(mRlRoot, R.id.ll_check, View.VISIBLE);
                initCheckHardware();
                break;

            case R.id.mBtnNext:
                // Reached from the error dialog; next() continues with the step after the one
                // recorded in mCurIndex, i.e. after the step that failed.
                hideDlg(IA_DIALOG);
                next();
                break;

            case R.id.mBtnReTry:
                retryCheck();
                break;

            case R.id.mBtnPermissionConfirmCancel:
                // Declining in the permission dialog fails the step it belongs to; once the camera
                // preview has started, mCurPermissions is null, so the dialog then just closes.
                if (mCurPermissions == PermissionUtil.CAMERA_PERMISSIONS) {
                    endCheckCamera(-1);
                } else if (mCurPermissions == PermissionUtil.AUDIO_PERMISSIONS) {
                    endCheckMIC(-1);
                }
                mRlDlg.setVisibility(View.GONE);
                break;

            case R.id.mBtnPermissionConfirmOK:
                mRlDlg.setVisibility(View.GONE);
                // Accepting either asks the system for the permission or opens app settings; a
                // system answer comes back through onRequestPermissionsResult.
                showSystemPermission();
                break;
            case R.id.mBtnCameraSetting:
            case R.id.mBtnMICSetting:
                gotoSetting();
                break;

            // After seeing the preview, hearing the recording or hearing the sample, the user ends
            // that step with 0 for pass or -1 for fail.
            case R.id.mBtnCamera:
                endCheckCamera(0);
                break;

            case R.id.mBtnNoCamera:
                endCheckCamera(-1);
                break;

            case R.id.mBtnMic:
                endCheckMIC(0);
                break;

            case R.id.mBtnNoMic:
                endCheckMIC(-1);
                break;

            case R.id.mBtnPlay:
                endCheckPlay(0);
                break;

            case R.id.mBtnNoPlay:
                endCheckPlay(-1);
                break;


        }
    }


    /**
     * 重新检查
     */
    private void retryCheck() {
        // Resets the counter and icons first, so showReTry's summary reflects only the new run.
        initRetryView();
        //直接进入第一个节点开始检查
        initCheckHardware();

    }

    /**
     * 重新检查的DisplayView
     */
    private void initRetryView() {
        // mErrorCount must return to zero, or a previous run's failures would keep the failure
        // summary showing.
        mErrorCount = 0;
        mLlReTry.setVisibility(View.GONE);
        mBtnCameraSetting.setVisibility(View.INVISIBLE);
        mBtnMICSetting.setVisibility(View.INVISIBLE);
        mIvHardware.setImageResource(R.drawable.ic_check_permission_wait);
        mIvNetWork.setImageResource(R.drawable.ic_check_permission_wait);
        mIvCamera.setImageResource(R.drawable.ic_check_permission_wait);
        mIvMIC.setImageResource(R.drawable.ic_check_permission_wait);
        mIvSpeaker.setImageResource(R.drawable.ic_check_permission_wait);
        mTvSubHardware.setVisibility(View.INVISIBLE);
        mTvSubNetWork.setVisibility(View.INVISIBLE);
        mTvSubCamera.setVisibility(View.INVISIBLE);
        mTvSubMIC.setVisibility(View.INVISIBLE);
        mTvSubSpeaker.setVisibility(View.INVISIBLE);
        ViewUtil.setVisibility(mRlRoot, R.id.ll_complete_desc, View.INVISIBLE);
        ViewUtil.setVisibility(mRlRoot, R.id.ll_fail_desc, View.INVISIBLE);
        ViewUtil.setVisibility(mRlRoot, R.id.mBtnReTry, View.INVISIBLE);
    }


    /**
     * 进入下一个节点
     */
    private void next() {
        // In this class showError is called from the hardware, network and camera steps, so those
        // are the cases the Next button reaches; the speaker case stops playback and shows the
        // summary.
        switch (mCurIndex) {
            case IA_CHECK_HARDWARE:
                initCheckNetWork();
                break;
            case IA_CHECK_NETWORK:
                initCheckCamera();
                break;
            case IA_CHECK_CAMERA:
                initCheckMIC();
                break;
            case IA_CHECK_MIC:
                initCheckPlay();
                break;
            case IA_CHECK_PLAY:
                MediaPlayerManager.stop(false);
                showReTry();
                break;
        }
    }

    @Override
    public void handleAction(int actionId, int param1, Object param2) {
        switch (actionId) {
            // Hardware and network results were computed when the step started and arrive here as
            // param1, with -1 meaning fail and 0 meaning pass.
            case IA_CHECK_HARDWARE:
                endCheckHardware(param1);
                break;
            case IA_CHECK_NETWORK:
                endCheckNetWork(param1);
                break;


            // Meter loop: while playback runs it sets a random level and recommits itself with
            // 300; once isPlay is false it zeros the meter and drops any pending IA_PLAY.
            case IA_PLAY:
                if (isPlay) {
                    randomPlayValue();
                    commitAction(IA_PLAY, 0, null, 300);
                } else {
                    mLVPlayDraw.setVolume(0);
                    removeActionById(IA_PLAY);
                }
                break;

            default:
                super.handleAction(actionId, param1, param2);
        }

    }

    /**
     * 模拟喇叭0-100的值
     */
    private void randomPlayValue() {
        Random r = new Random();
        // nextInt(90) yields 0 to 89, and values under 30 are lifted by 36, so 12 becomes 48 while
        // 50 stays 50; the level always lands between 30 and 89.
        int value = r.nextInt(90);
        if (value < 30) {
            value = value + 36;
        }
        _log("value = " + value);
        mLVPlayDraw.setVolume(value);
    }

    @Override
    public boolean handleMessage(Message msg) {
        _log("msg.what >>> " + msg.what);
        // Matches the id initBlitzCamera commits on its no-network path; a message carrying it
        // shows the local preview through setSelfVideo.
        if (msg.what == 270002) {
            setSelfVideo();
        }
        return super.handleMessage(msg);
    }

    /**
     * 检查硬件
     */
    public void initCheckHardware() {
        mCurIndex = IA_CHECK_HARDWARE;
        mIvHardware.setImageResource(R.drawable.ic_check_permission_loading);
        startAnimation(mIvHardware);
        mTvSubHardware.setVisibility(View.VISIBLE);
        mTvSubHardware.setText(R.string.check_permission_hardware_subtitle);
        // The outcome is decided now: API levels below 19 fail with -1 and all others pass with 0,
        // and endCheckHardware receives this through handleAction.
        commitAction(IA_CHECK_HARDWARE, Build.VERSION.SDK_INT < 19 ? -1 : 0, null, CHECK_TIMES);
    }

    /**
     * 结束检查硬件
     */
    public void endCheckHardware(int param1) {
        mIvHardware.clearAnimation();
        mTvSubHardware.setVisibility(View.INVISIBLE);
        if (param1 == -1) {//硬件不满足条件
            // A hardware failure stops the chain here; only the error dialog's Next button
            // continues it.
            showError(R.string.check_permission_hardware_title, R.string.check_permission_hardware_desc);
            mIvHardware.setImageResource(R.drawable.ic_check_permission_error);
            mErrorCount++;
        } else {
            mIvHardware.setImageResource(R.drawable.ic_check_permission_finish);
            initCheckNetWork();
        }
    }

    /**
     * 检查网络
     */
    public void initCheckNetWork() {
        mCurIndex = IA_CHECK_NETWORK;
        mIvNetWork.setImageResource(R.drawable.ic_check_permission_loading);
        mTvSubNetWork.setText(R.string.check_permission_network_subtitle);
        mTvSubNetWork.setVisibility(View.VISIBLE);
        mLlNetWork.setVisibility(View.VISIBLE);
        startAnimation(mIvNetWork);
        // Connectivity is sampled at this moment and carried as param1; endCheckNetWork reads no
        // network state itself.
        commitAction(IA_CHECK_NETWORK, !NetUtil.checkNet(getApplicationContext()) ? -1 : 0, null, CHECK_TIMES);
    }

    /**
     * 结束检查网络
     */
    public void endCheckNetWork(int param1) {
        mIvNetWork.clearAnimation();
        mTvSubNetWork.setVisibility(View.INVISIBLE);
        mLlNetWork.setVisibility(View.INVISIBLE);
        if (param1 == -1) {
            mIvNetWork.setImageResource(R.drawable.ic_check_permission_error);
            showError(R.string.check_permission_network_title, R.string.check_permission_network_desc);
            mErrorCount++;
        } else {
            mIvNetWork.setImageResource(R.drawable.ic_check_permission_finish);
            initCheckCamera();
        }
    }

    /**
     * 检查相机
     */
    public void initCheckCamera() {
        mCurIndex = IA_CHECK_CAMERA;
        mIvCamera.setImageResource(R.drawable.ic_check_permission_loading);
        startAnimation(mIvCamera);

        // Recorded before the check, so the permission dialog's buttons know which step they
        // answer.
        mCurPermissions = PermissionUtil.CAMERA_PERMISSIONS;
        // Without permission the in-layout dialog appears and the step waits for the user; with
        // permission the preview setup starts right away.
        if (!checkPermission(mCurPermissions)) {
            showDlg(0);
        } else {
            initBlitzCamera();
        }
    }

    /**
     * BLitz 相机
     */
    private void initBlitzCamera() {
        // Clearing mCurPermissions here means a later Cancel no longer fails the camera step.
        mCurPermissions = null;
        mRlDlg.setVisibility(View.INVISIBLE);
        // With no network the TalkController session is skipped and the 270002 action leads to
        // setSelfVideo; otherwise initBlitz opens the session.
        if (!NetUtil.checkNet(getApplicationContext())) {
            commitAction(270002, 0, null, 1000);
        } else {
            initBlitz();
        }
        mTvSubCamera.setText(R.string.check_permission_camera_subtitle);
        mRlCamera.setVisibility(View.VISIBLE);
        mTvSubCamera.setVisibility(View.VISIBLE);

    }

    /**
     * 初始化Blitz
     */
    private void initBlitz() {

        // At most one session per activity; destroySdk nulls the field again.
        if (mClassMgr != null) {
            return;
        }

        long uid = 0;
        int role = -1;
        UserBean bean = PrefKeys.UserSession.getCurrentUser();

        // An empty id, "0" or the text "null" all give uid 0, and an id that fails to parse also
        // leaves uid at its initial 0.
        if (TextUtils.isEmpty(UserBean.getId())
                || "0".equals(UserBean.getId())
                || "null".equals(UserBean.getId())) {
            uid = 0L;
        } else {
            try {
                uid = Long.parseLong(UserBean.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

// 角色
        try {
            // If actId is not a number, role keeps its initial -1.
            role = Integer.parseInt(bean.actId);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The builder values below are passed to the SDK as they stand, then switchMode starts the
        // session in mode 8.
        mClassMgr = TalkController.getInstance();
        mClassMgr.init(mRlRoot.getContext());

        mClassMgr.classInfo.withUser(uid, bean.nickName) // 资料
                .withClass(28, 267193976L) // 教室
                .withClientType((byte) 10)  // 连接方式
                .withMediaType(8, true, false) // 音视频状态
                .withRole(role)  // 角色
                .withBookType(1); // 课本
        // Back-reference from the SDK to this screen; destroySdk clears it before leaving the
        // room.
        mClassMgr.classInfo.mUI = this;

        mClassMgr.switchMode(8);
    }


    public void setSelfVideo() {
        mTvSubCamera.setText(R.string.check_permission_camera_subtitle_loading_end);
        // Refreshes the video, then places the SDK's local SurfaceView into mFlVideo and rounds
        // its corners; any Throwable is caught and printed, so the screen keeps running without a
        // preview.
        try {
            mClassMgr.refreshVideo();
            mSfv = mClassMgr.getLocalSurface();
            if (mSfv != null) {
                mFlVideo.addView(mSfv);
            }
            setSurfaceViewCorner();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * 结束检查相机
     */
    public void endCheckCamera(int param1) {
        mIvCamera.clearAnimation();
        mRlCamera.setVisibility(View.GONE);
        if (param1 == -1) {//相机不满足条件
            mIvCamera.setImageResource(R.drawable.ic_check_permission_error);
            // On failure the settings button becomes visible, so the user can grant the permission
            // from the app details page.
            mBtnCameraSetting.setVisibility(View.VISIBLE);
            mTvSubCamera.setText(R.string.check_permission_camera_subtitle_no);
            showError(R.string.check_permission_camera_title, R.string.check_permission_camera_desc);
            mErrorCount++;
        } else {
            // Success moves straight on to the microphone step.
            mIvCamera.setImageResource(R.drawable.ic_check_permission_finish);
            mTvSubCamera.setVisibility(View.INVISIBLE);
            initCheckMIC();
        }
    }

    private void setSurfaceViewCorner() {
        // Outline clipping of the SurfaceView needs API 21; older devices only get a different
        // background frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTvCameraSurfaceView.setBackgroundResource(R.drawable.bg_rectangle_gray18);
            //为了兼容5.0以上
            mSfv.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    Rect rect = new Rect();
                        view.getGlobalVisibleRect(rect);
                    int leftMargin = 0;
                    int topMargin = 0;
                    // The outline uses only the visible size with zero offsets: a global rect of
                    // (100,200)-(500,500) gives (0,0)-(400,300).
                    Rect selfRect = new Rect(leftMargin, topMargin,
                            rect.right - rect.left - leftMargin, rect.bottom - rect.top - topMargin);
                    // Corners are rounded by 10 dp, converted to pixels for the current density.
                    outline.setRoundRect(selfRect, DensityUtil.dpToPx(10.0F));
                }
            });
            mSfv.setClipToOutline(true);
        } else {
            mTvCameraSurfaceView.setBackgroundResource(R.drawable.bg_rectangle_gray19);
        }
    }

    /**
     * 检查麦克风
     */
    public void initCheckMIC() {
        mCurIndex = IA_CHECK_MIC;
        mTvSubMIC.setVisibility(View.VISIBLE);
        mTvSubMIC.setText(R.string.check_permission_mic_subtitle);
        mIvMIC.setImageResource(R.drawable.ic_check_permission_loading);
        startAnimation(mIvMIC);
        mCurPermissions = PermissionUtil.AUDIO_PERMISSIONS;
        // A missing permission shows the request dialog, but the recorder below is started in
        // either case.
        if (!checkPermission(PermissionUtil.AUDIO_PERMISSIONS)) {
            showDlg(1);
        }
        mLlMic.setVisibility(View.VISIBLE);
        isRecording = true;
        // Recording writes to mRecordFile, and mCallback feeds the input meter and enforces the
        // 120 s limit.
        SpeechRecorder.start(mRecordFile.getAbsolutePath(),
                122,
                1000,
                mCallback);
    }


    /**
     * 结束检查麦克风
     */
    public void endCheckMIC(int param1) {
        mIvMIC.clearAnimation();
        mLlMic.setVisibility(View.GONE);
        stopRecord();
        if (param1 == -1) {//麦克风不满足条件
            mIvMIC.setImageResource(R.drawable.ic_check_permission_error);
            mTvSubMIC.setText(R.string.check_permission_mic_subtitle_no);
            mBtnMICSetting.setVisibility(View.VISIBLE);
            mErrorCount++;
        } else {
            mIvMIC.setImageResource(R.drawable.ic_check_permission_finish);
            mTvSubMIC.setVisibility(View.INVISIBLE);
        }
        // Unlike the earlier steps, a microphone failure shows no error dialog, and the chain
        // always moves on to the speaker.
        initCheckPlay();
    }

    /**
     * Clearing isRecording makes any further recorder callbacks ignored.
     */
    private void stopRecord() {
        SpeechRecorder.stop();
        isRecording = false;
    }

    /**
     * 检查扬声器
     */
    public void initCheckPlay() {
        mCurIndex = IA_CHECK_PLAY;
        mTvSubSpeaker.setVisibility(View.VISIBLE);
        mTvSubSpeaker.setText(R.string.check_permission_play_subtitle);
        mIvSpeaker.setImageResource(R.drawable.ic_check_permission_loading);
        startAnimation(mIvSpeaker);
        mLlPLay.setVisibility(View.VISIBLE);
        // Plays a bundled audio sample; the callbacks drive the meter, whose level is random
        // rather than measured.
        MediaPlayerManager.playResource(mRlRoot.getContext(),
                R.raw.class_role_first_audio0,
                new MediaPlayerManager.PlayerCallback() {
                    @Override
                    public void onStarted(MediaPlayer player, Object param1) {
                        _log("开始播放 >>>");
                        // Starts the IA_PLAY loop with a commit of 100 once playback begins.
                        isPlay = true;
                        commitAction(IA_PLAY, 0, null, 100);
                    }

                    @Override
                    public void onFinished(Object param1, int codeCompleted) {
                        _log("播放结束 >>>");
                        // One more IA_PLAY is committed after isPlay turns false, which zeros the
                        // meter and removes any pending loop action.
                        isPlay = false;
                        commitAction(IA_PLAY, 0, null, 500);
                    }
                });
    }


    /**
     * 结束检查扬声器
     */
    public void endCheckPlay(int param1) {
        // Playback is stopped before the result is shown, so the sample does not continue into the
        // summary.
        MediaPlayerManager.stop(false);
        mIvSpeaker.clearAnimation();
        mLlPLay.setVisibility(View.GONE);
        if (param1 == -1) {//扬声器不满条件
            mIvSpeaker.setImageResource(R.drawable.ic_check_permission_error);
            mTvSubSpeaker.setText(R.string.check_permission_play_subtitle_no);
            mErrorCount++;
        } else {
            mIvSpeaker.setImageResource(R.drawable.ic_check_permission_finish);
            mTvSubSpeaker.setVisibility(View.INVISIBLE);
        }

        // The speaker is the last step, so the summary follows whatever the result.
        showReTry();
    }

    private void showReTry() {
        mLlReTry.setVisibility(View.VISIBLE);
        ViewUtil.setVisibility(mRlRoot, R.id.mBtnReTry, View.VISIBLE);
        // Any counted failure selects the error image and failure text; zero selects the
        // completion versions.
        if (mErrorCount > 0) {
            mIvComplete.setImageResource(R.drawable.ic_check_permissions_error);
            ViewUtil.setVisibility(mRlRoot, R.id.ll_complete_desc, View.GONE);
            ViewUtil.setVisibility(mRlRoot, R.id.ll_fail_desc, View.VISIBLE);
        } else {
            mIvComplete.setImageResource(R.drawable.ic_check_permissions_complete);
            ViewUtil.setVisibility(mRlRoot, R.id.ll_complete_desc, View.VISIBLE);
            ViewUtil.setVisibility(mRlRoot, R.id.ll_fail_desc, View.GONE);
        }
    }

    public void showError(int title, int desc) {

        // Does nothing before the layout is set.
        if (mRlRoot == null) {
            return;
        }

        // The dialog view is inflated once and reused, with only its title and description
        // replaced on each call; its Next button routes to onClick.
        if (mDlgErrorView == null) {
            mDlgErrorView = View.inflate(mRlRoot.getContext(), R.layout.dialog_check_permissions, null);
            ViewUtil.setClickListener(mDlgErrorView, R.id.mBtnNext, this);
        }

        ViewUtil.setText(mDlgErrorView, R.id.mTvTitle, title);
        ViewUtil.setText(mDlgErrorView, R.id.mTvDesc, desc);

        // IA_DIALOG identifies this dialog, so onClick can close it with hideDlg(IA_DIALOG).
        showDlg(IA_DIALOG, mDlgErrorView, true, R.style.NormalDialog);
    }

    private void startAnimation(ImageView v) {
        // Rotates the loading icon with 800; each step's end method calls clearAnimation on the
        // same icon.
        AnimUtil.rotate(v, 800);
    }


    private boolean checkPermission(String[] permission) {
        try {
            String[] mp = PermissionUtil.getDeniedPermissions(this, permission);
            // Granted means there are no denied entries, and a null result counts as none.
            return mp == null || mp.length <= 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If PermissionUtil throws, the permission is treated as granted and the step proceeds.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // MAX_REQUEST_COUNT is the request code showSystemPermission uses, so only those requests
        // are handled.
        if (requestCode == PermissionUtil.MAX_REQUEST_COUNT) {
            if (permissions == null || permissions.length == 0) {
                return;
            }
            // The step is chosen by the first permission name and grantResults is not read; the
            // camera branch goes on to the preview setup, while the microphone branch reruns
            // initCheckMIC, which checks the permission again.
            if (permissions[0].equals(Manifest.permission.CAMERA)) {
                initBlitzCamera();
            } else if (permissions[0].equals(Manifest.permission.RECORD_AUDIO)) {
                initCheckMIC();
            }
        }
    }

    public void gotoSetting() {
        // Opens this app's details page in system settings, where permissions can be changed by
        // hand.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Shuts down the recorder, the player and the TalkController session in turn.
        super.onDestroy();
        stopRecord();
        MediaPlayerManager.stop(false);
        destroySdk();
    }

    private void destroySdk() {
        if (mClassMgr != null) {
            // The UI back-reference is cleared before exitRoom, and the field is nulled so
            // initBlitz could open a new session.
            mClassMgr.classInfo.mUI = null;
            mClassMgr.exitRoom(false);
            mClassMgr = null;
        }
    }

    private void showSystemPermission() {

        boolean firstRequest = PermissionUtil.isFirstRequest(mCurPermissions);
        boolean granted = PermissionUtil.isGranted(this, mCurPermissions);
        // When this is not the first request and isGranted returns false, the app settings page
        // opens instead of the system prompt.
        if (!firstRequest && !granted) {
            _log("权限检查 有永久被拒绝的权限，直接跳到系统设置页面 >>>");
            gotoSetting();
            return;
        }

        // The result returns through onRequestPermissionsResult with this same request code.
        ActivityCompat.requestPermissions(this, mCurPermissions, PermissionUtil.MAX_REQUEST_COUNT);
    }

    private void showDlg(int type) {
        mRlDlg.setVisibility(View.VISIBLE);
        String title = null;
        String content = null;
        // Type 0 fills in the camera texts and type 1 the microphone texts; any other type leaves
        // both texts null.
        if (type == 0) {
            title = "需要访问您的相机权限";
            content = "为了保证老师和其他学员能够看到您";
        } else if (type == 1) {
            title = "需要访问您的麦克风权限";
            content = "为了保证老师能够听到您的声音，以及能和老师正常沟通";
        }
        ViewUtil.setText(mRlDlg, R.id.mTvDlgTitle, title);
        ViewUtil.setText(mRlDlg, R.id.mTvDlgContent, content);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Recorder callbacks for the microphone step; the volume and progress handlers act only while
     * isRecording is true.
     */
    private SpeechRecorder.RecordCallback mCallback = new SpeechRecorder.RecordCallback() {
        @Override
        public void onVolume(double value) {
            if (isRecording) {
                _log("value = " + value);
                // The reported level is truncated to int for the meter drawable.
                mLVDraw.setVolume((int) value);
            }

        }

        @Override
        public void onProgress(int time) {
            if (isRecording) {
                // time arrives in milliseconds: 120500 becomes 120, which reaches the limit, shows
                // a toast and stops the recording.
                mTempTime = time / 1000;
                if (mTempTime >= 120) {
                    ToastUtil.show("音频时长不能超过120s");
                    stopRecord();
                }
            }
        }

        // The final result is not used; the step is judged by the user's button choice.
        @Override
        public void onResult(int status, double volume, String[] amp, int[] sound) {
        }
    };
}
