/*
 * Plays one course video on a full-screen SurfaceView, but only once a server clock shows the
 * class has begun, and logs attendance records along the way. initData reads the course from the
 * "data" intent extra and checks the network. On WiFi it fetches the server time at once;
 * otherwise the not-WiFi dialog's continue button fetches it. onHttpOK pairs the server time with
 * local uptime and begins the records. surfaceCreated then starts an asynchronous MediaPlayer, and
 * PlayerListener sizes the surface and starts playback when it is ready. Every record goes through
 * addRecord into one shared JsonWrapper and is handed to SyncManager under a per-session key.
 */
package com.telnevia.b2s.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.course.AudioFocusHelper;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.MessageHandler;
import com.gardenor.afast.utils.NetUtil;

import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import app.ext.frame.NotifyCenter;
import app.frame.BaseAct;
import app.frame.JsonWrapper;
import app.frame.ViewHelper;

public class LiveVideoActivity extends BaseAct implements AudioManager.OnAudioFocusChangeListener, SurfaceHolder.Callback, View.OnClickListener,
        ListConstants, HttpRequest.HttpCallback, ApiCodes, MessageHandler.ActionCallback, Observer {

    private View mLayoutLeftBack;
    private SurfaceView mVideoSurFaceView;
    /**
     * True after togglePlayPause pauses, or after onCompletion rewinds; cleared by a resume, by
     * onPrepared and by stopMediaPlayer.
     */
    private boolean isPause = false;
    /**
     * Copy of isPause taken in surfaceDestroyed. surfaceCreated reads it first, to tell a video
     * the user had paused (seek back, stay paused) from one the destroy paused (resume).
     */
    private boolean isNoPause = false;
    /**
     * Set by the network observer. onPlayerError uses it to choose between the network dialog and
     * the connect-error dialog, and update uses it so that only the first loss of network
     * schedules a delayed dialog.
     */
    private boolean isNetError = false;
    private MediaPlayer mMediaPlayer;
    private String mVideoUrl;
    private long mVideoTime;
    private CourseBeans.CourseBean mCourseBean;
    /**
     * Playback position in milliseconds, saved when the surface goes away and sought to when it
     * returns paused.
     */
    private int currentPosition;
    private ImageView mIvLeftBack;
    private TextView mTvLeftBack;

    private static final int MAX_PROGRESS = 100;
    /**
     * Base for the dialog ids and action codes below, so each is a fixed offset from it.
     */
    public static final int FID = 15300;

    public static final int ID_BACK = FID + 1;// 退出课程
    public static final int ID_NET_ERR = FID + 2;// 网络失败
    public static final int ID_NET_4G = FID + 3;// 非WiFi网络提示

    public static final int IA_END = FID + 4;
    public static final int HTTP_TIME = FID + 5;
    public static final int IA_NET_ERROR = FID + 6;// 网络监控

    private AudioFocusHelper mAudioFocusHelper;
    private View mDlgLogOutView;
    private View mDlgNetErr;
    private View mDlgNetErrorView;
    private View mDlgEnd;
    /**
     * Server time in milliseconds (the fetched seconds times 1000). With mLocTimestamp it gives
     * the current server time as uptime minus mLocTimestamp plus this. Example: server 1,000,000 s
     * and local uptime 5,000 ms at receipt; at uptime 65,000 the estimate is 1,000,060 s.
     */
    private long mSerTimestamp = 0;
    private long mLocTimestamp = 0;
    /**
     * Uptime string fixed in initData. It keys every SyncManager call, so all records of one visit
     * share it.
     */
    private String mUpdateTimeKey = null;

    /**
     * Message 0 is a one-second tick that handleMsg re-posts only while the player is playing.
     */
    private MessageHandler mHandler = new MessageHandler(this);
    private View mDlg4G;
    private View mLayoutLoading;

    private boolean isButtonsShowing = false;

    /**
     * Listener of the current player. Its prepared flag decides whether stopMediaPlayer may
     * release the player directly.
     */
    private PlayerListener mOnPreparedListenerIml;

    private String mTitle;

    public static final int IA_UPDATE_END_TIME = FID + 8;// 上课结束时间

    /**
     * Record built up across addRecord calls: course fields, the latest time, and an array of
     * typed events.
     */
    JsonWrapper mJsonRecord = new JsonWrapper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_play_live_video);
        // init must run before initData, because initData writes the title into mTvLeftBack.
        init();
        initData();
    }

    public void init() {
        mLayoutLeftBack = findViewById(R.id.ll_video_left);

        mIvLeftBack = (ImageView) findViewById(R.id.iv_video_left_back);
        mTvLeftBack = (TextView) findViewById(R.id.tv_video_left_back);

        mTvLeftBack.setOnClickListener(this);
        mIvLeftBack.setOnClickListener(this);

        mLayoutLoading = findViewById(R.id.rl_loading);
        mLayoutLoading.setVisibility(View.VISIBLE);

        mVideoSurFaceView = (SurfaceView) findViewById(R.id.video_surfaceview);
        mVideoSurFaceView.setOnClickListener(this);
        SurfaceHolder surfaceHolder = mVideoSurFaceView.getHolder();
        surfaceHolder.addCallback(this);
        // The push-buffers type is a platform setting that has been deprecated and is ignored on
        // newer Android versions.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void initData() {
        // Uptime at creation serves as this session's record key.
        mUpdateTimeKey = SystemClock.uptimeMillis() + "";
        Intent intent = getIntent();
        if (intent != null) {
            mCourseBean = JsonWrapper.fromJson(intent.getStringExtra("data"), CourseBeans.CourseBean.class);
            if (null != mCourseBean) {
                mVideoUrl = mCourseBean.videoPath;
                mVideoTime = mCourseBean.videoTime;
                mTitle = mCourseBean.title;
            }
        }
        // With no network the method returns after the dialog. The title stays unset and
        // mAudioFocusHelper stays null, so surfaceCreated skips the focus request.
        if (NetUtil.checkNet(this)) {
            if (NetUtil.isWIFIConnection(ViewHelper.DensityUtil.context)) {
                httpTime(true);
            } else {
                show4GDlg();
            }

            // The observer is registered only when a network was present at start; onDestroy
            // removes it in every case.
            NotifyCenter.addObserver("network_changed", this);
        }
        else {
            showNetErrorDlg();
            return;
        }
        mTvLeftBack.setText(mTitle);

        mAudioFocusHelper = new AudioFocusHelper(this, this);

    }

    private void httpTime(boolean isnow) {
        if (isnow) {
            // Only an immediate request shows the loading view; onHttpOK and onHttpError hide it.
            showLoading(true);
        }
        new HttpRequest().setCallback(this).setRequestCode(HTTP_TIME).setUrl(ApiUrls.TIMESTAMP_URL).send(this);
    }

    @Override
    public void onHttpError(int requestCode, int errCode, String method, Throwable exception) {
        hideLoading();
        if (requestCode == HTTP_TIME) {
            showNetErrorDlg();
        }
    }

    @Override
    public boolean onHttpOK(String json, BaseResponse response) {
        hideLoading();
        // The branch tests response.code against HTTP_TIME, not the requestCode passed to
        // onHttpError.
        if (response.code == HTTP_TIME) {
            // The timestamp arrives in seconds, and -1 is used if it is absent. It is scaled to
            // milliseconds and paired with the uptime read on the next lines.
            mSerTimestamp = response.getLong(-1L, "data", "timestamp");
            mSerTimestamp *= 1000;
            mLocTimestamp = SystemClock.uptimeMillis();
            mVideoSurFaceView.setVisibility(View.VISIBLE);
            // mCourseBean is dereferenced here, so it must have parsed from the intent.
            mJsonRecord.put("courseId", mCourseBean.courseId);
            mJsonRecord.put("", new JSONArray());
            // Before the course start time, checkStart shows its dialog and no start record is
            // written.
            if (!checkStart()) {
                return false;
            }
            addRecord(1);
            // Starts the end-time loop. IA_UPDATE_END_TIME runs updateRecordEndTime, which queues
            // the next one 30 seconds later.
            commitAction(IA_UPDATE_END_TIME, 0, null, 30 * 1000);
        }
        return false;
    }

    @Override
    public void handleAction(int action, int id, Object data) {
        switch (action) {
            case IA_END:
                // IA_END only logs.
                _log("isEndFlag=true >>>");
                break;
            case IA_NET_ERROR:
                showNetErrorDlg();
                break;
            case IA_UPDATE_END_TIME:
                updateRecordEndTime();
                break;
            default:
                super.handleAction(action, id, data);
                break;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (null != mAudioFocusHelper) {
            // Without audio focus the player is neither started nor attached to the surface.
            if (!mAudioFocusHelper.requestFocus()) {
                showShortToast("");
                return;
            }
        }
        // Three paths: the user had paused (seek back and tick), the destroy had paused a playing
        // video (resume), or no usable player (fresh start). Each is traced in surfaceDestroyed.
        if (isNoPause) {
            if (null != mMediaPlayer)
                mMediaPlayer.seekTo(currentPosition);
            mHandler.sendEmptyMessage(0);
        } else if (isPause) {
            togglePlayPause();
        } else {
            startMediaPlayer(mVideoUrl);
        }
        if (mMediaPlayer != null) {
            try {
                // The player is attached after whichever path ran; any exception is only printed.
                mMediaPlayer.setDisplay(mVideoSurFaceView.getHolder());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isNoPause = isPause;
        // Traces: playing at destroy → isNoPause false, toggle pauses, isPause true → recreated,
        // toggled back to playing. Paused → isNoPause true, early return → recreated, seek only.
        // Neither → player stopped and nulled, toggle does nothing → recreated, loaded again.
        currentPosition = mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition();
        if (isPause)
            return;
        // Still loading (or failed): start would be illegal there; surfaceCreated loads it again.
        if (null != mMediaPlayer && !mMediaPlayer.isPlaying())
            stopMediaPlayer();
        togglePlayPause();
    }

    /**
     * 停止播放
     */
    private void stopMediaPlayer() {
        if (mOnPreparedListenerIml != null) {
            // A prepared player is reset and released here. An unprepared one is detached instead,
            // so onPrepared releases it when the asynchronous prepare finishes.
            if (mOnPreparedListenerIml.prepared) {
                if (null != mMediaPlayer) {
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                }
            } else {
                mOnPreparedListenerIml.activity = null;
            }
        }
        // The field is cleared on every path, so a later start builds a new player and listener.
        mMediaPlayer = null;
        isPause = false;
    }

    /**
     * 暂停或继续播放
     */
    private void togglePlayPause() {
        // Pause or resume; with no player it returns before scheduling a tick.
        if (null != mMediaPlayer && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            isPause = true;
        } else if (null != mMediaPlayer) {
            mMediaPlayer.start();
            isPause = false;
        } else {
            return;
        }
        // Restarts the one-second tick, which handleMsg ends at once if playback is now paused.
        mHandler.sendEmptyMessage(0);
    }

    /**
     * 开始播放
     */
    private void startMediaPlayer(String url) {
        Toast.makeText(getApplicationContext(), "正在连接中请稍候...", Toast.LENGTH_SHORT).show();
        // The first call creates the player and registers the listener for completion, error,
        // prepare and buffering (not seek). Later calls, such as reconnect, reset and reuse it.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mOnPreparedListenerIml = new PlayerListener(this);
            mMediaPlayer.setOnCompletionListener(mOnPreparedListenerIml);
            mMediaPlayer.setOnErrorListener(mOnPreparedListenerIml);
            mMediaPlayer.setOnPreparedListener(mOnPreparedListenerIml);
            mMediaPlayer.setOnBufferingUpdateListener(mOnPreparedListenerIml);
        } else {
            mMediaPlayer.reset();
        }
        // An empty URL leaves the player reset with no source, and no loading is attempted.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Playback begins later, in PlayerListener.onPrepared. Exceptions from setting the
            // source show the network dialog.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            showNetErrorDlg();
        }

    }

    private void onPlayerError() {
        hideLoading();
        if (!checkStart()) {
            return;
        }
        // Server time in seconds, from the same estimate as checkStart.
        long curTime = (SystemClock.uptimeMillis() - mLocTimestamp + mSerTimestamp) / 1000;
        // Inside the last 30 seconds of the course an error is treated as the class ending.
        // Example: endTime 10,000 and now 9,980 gives 9,970 < 9,980, so the end dialog shows and
        // no error record is written.
        if(mCourseBean.endTime - 30 < curTime){
            showEndDlg(null, null);
            return ;
        }
        // Type 3 records a playback failure before the dialog is chosen.
        addRecord(3);
        if (isNetError) {
            showNetErrorDlg();
        }
        else {
            showConnectErrorDlg();
        }
    }

    public boolean checkStart() {
        long date = SystemClock.uptimeMillis() - mLocTimestamp + mSerTimestamp;
        date /= 1000;
        // Compares course start time with estimated server time, both in seconds. Example: start
        // 1,000 and now 990 means the class has not started, so the dialog shows and false is
        // returned.
        if (mCourseBean.startTime > date) {
            showEndDlg("课程还未开始,请在上课时间内进入教室", "");
            return false;
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_video_left_back:
            case R.id.iv_video_left_back:
                showBackDlg();
                break;

            case R.id.iv_play:
                togglePlayPause();
                break;
            case R.id.btn_exit:
            case R.id.btn_logout:
            case R.id.mBtnNetErrorLogout:
            case R.id.mBtnOk:
                // Each exit button hides all three dialog slots, then runs signOut.
                hideDlg(ID_BACK);
                hideDlg(ID_NET_ERR);
                hideDlg(ID_NET_4G);
                signOut();
                break;
            case R.id.btn_cancel:
            case R.id.mBtnNetErrorCancel:
            case R.id.mBtnCancel:
                hideDlg(ID_BACK);
                hideDlg(ID_NET_ERR);
                hideDlg(ID_NET_4G);
                break;
            case R.id.btn_reconnect:
                // Reconnect reloads the same URL by resetting the current player.
                startMediaPlayer(mVideoUrl);
                hideDlg(ID_NET_ERR);
                break;
            case R.id.btn_continue:
                hideDlg(ID_NET_4G);
                // Continuing on a non-WiFi network performs the time request that WiFi would have
                // made straight away.
                httpTime(true);
                break;
            case R.id.video_surfaceview:
                // Passes the current flag, which showControlButtons then flips. From false: first
                // tap hides the back bar, second tap shows it.
                showControlButtons(isButtonsShowing);
                break;

            default:
                break;
        }
    }

    @Override
    public void handleMsg(Message msg) {
        if (mMediaPlayer == null) {
            return;
        }
        if (!mMediaPlayer.isPlaying()) {
            return;
        }
        // The tick does nothing but keep itself alive; it lapses when playback stops or the player
        // is gone.
        mHandler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (null == mAudioFocusHelper) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Only a permanent loss gives up focus; playback is not paused by any focus change
                // here.
                mAudioFocusHelper.abandonFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
        }

    }

    private void showControlButtons(boolean visibility) {
        isButtonsShowing = !visibility;
        mLayoutLeftBack.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        showBackDlg();
    }

    public void signOut() {
        // The end-time record is written before the player is stopped and the activity finishes.
        updateRecordEndTime();
        hideLoading();
        stopMediaPlayer();
        finish();
    }

    public void showBackDlg() {
        // Each dialog view is inflated once and reused on later calls.
        if (null == mDlgLogOutView) {
            mDlgLogOutView = View.inflate(this, R.layout.dialog_common_new_two_button, null);
            ViewHelper.ViewUtil.setText(mDlgLogOutView, R.id.mTvTitle, "");
            ViewHelper.ViewUtil.setText(mDlgLogOutView, R.id.mTvDesc, "");
            ViewHelper.ViewUtil.setClickListener(mDlgLogOutView, R.id.mBtnOk, this);
            ViewHelper.ViewUtil.setClickListener(mDlgLogOutView, R.id.mBtnCancel, this);
        }
        showDlg(ID_BACK, mDlgLogOutView, true, R.style.NormalDialog);
    }

    public void showConnectErrorDlg() {
        if (null == mDlgNetErr) {
            mDlgNetErr = View.inflate(this, R.layout.dialog_error, null);
            ViewHelper.ViewUtil.setText(mDlgNetErr, R.id.mTvTitle, "");
            ViewHelper.ViewUtil.setText(mDlgNetErr, R.id.mTvDesc, "");
            ViewHelper.ViewUtil.setText(mDlgNetErr, R.id.btn_reconnect, "");
            ViewHelper.ViewUtil.setVisibility(mDlgNetErr, R.id.mTvDesc, View.VISIBLE);
        }
        showDlg(ID_NET_ERR, mDlgNetErr, true, R.style.NormalDialog);
    }

    public void showNetErrorDlg() {
        if (null == mDlgNetErrorView) {
            mDlgNetErrorView = View.inflate(this, R.layout.dialog_net_error, null);
            ViewHelper.ViewUtil.setText(mDlgNetErrorView, R.id.mTvTitle, "");
            ViewHelper.ViewUtil.setText(mDlgNetErrorView, R.id.mTvDesc, "");
        }
        // Shown under ID_BACK, the same id as the back dialog, not ID_NET_ERR.
        showDlg(ID_BACK, mDlgNetErrorView, true, R.style.NormalDialog);
    }

    public void show4GDlg() {
        if (null == mDlg4G) {
            mDlg4G = View.inflate(this, R.layout.dialog_not_wifi, null);
            ViewHelper.ViewUtil.setText(mDlg4G, R.id.mTvTitle, "");
            ViewHelper.ViewUtil.setText(mDlg4G, R.id.mTvDesc, "");
            ViewHelper.ViewUtil.setText(mDlg4G, R.id.btn_continue, "");
            ViewHelper.ViewUtil.setVisibility(mDlg4G, R.id.mTvDesc, View.VISIBLE);
        }
        showDlg(ID_NET_4G, mDlg4G, true, R.style.NormalDialog);
    }

    /**
     * Null or empty arguments leave whatever text the reused view already holds. Shown under
     * ID_NET_4G.
     */
    public void showEndDlg(String desc, String title) {
        if (null == mDlgEnd) {
            mDlgEnd = View.inflate(this, R.layout.dialog_class_end, null);
        }
        if (!TextUtils.isEmpty(desc)) {
            ViewHelper.ViewUtil.setText(mDlgEnd, R.id.mTvDesc, desc);
        }
        if (!TextUtils.isEmpty(title)) {
            ViewHelper.ViewUtil.setText(mDlgEnd, R.id.btn_exit, title);
        }
        showDlg(ID_NET_4G, mDlgEnd, true, R.style.NormalDialog);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (null != data && (data instanceof int[])) {
            int[] state = (int[]) data;
            if (state.length < 2) {
                return;
            }
            _log(state[1] + "");
            switch (state[1]) {
                case 1:
                    isNetError = false;
                    break;
                case 0:
                    if (!isNetError) {
                        isNetError = true;
                        commitAction(IA_NET_ERROR, 0, null, 20 * 1000);
                    }
                    break;
                case 2:
                    isNetError = false;
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * 记录上课状态
     *
     * @param type 记录类型
     */
    public void addRecord(int type) {
        // Same server-time estimate, in seconds. It becomes lastTime and the event timestamp.
        long cur = (SystemClock.uptimeMillis() - (mLocTimestamp - mSerTimestamp)) / 1000;
        String curStr = cur + "";
        mJsonRecord.put("lastTime", curStr);
        if (null != mCourseBean) {
            mJsonRecord.put("appointId", mCourseBean.appointId);
            mJsonRecord.put("courseType", mCourseBean.courseType);
            mJsonRecord.put("startTime", mCourseBean.startTime);
            mJsonRecord.put("endTime", mCourseBean.endTime);
        }
        // Type 4 only refreshes lastTime and the course fields. Types 1–3 also append a
        // {timestamp, type} event, creating the array if it is missing.
        if (type != 4) {
            try {
                JSONArray array = mJsonRecord.getArray("");
                if (null == array) {
                    array = new JSONArray();
                    mJsonRecord.put("", array);
                }
                JsonWrapper jsonWrapper = new JsonWrapper();
                jsonWrapper.put("timestamp", curStr);
                jsonWrapper.put("type", type);
                array.add(jsonWrapper.root);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String json = mJsonRecord.toString();
        _log("addRecord >>> " + json);
        // courseType 20 goes to the AI-course store. In both stores type 1 uses the record call
        // and every other type the save call; for example, type 2 with courseType 20 goes to
        // saveAiCourseRecord.
        if (mCourseBean != null && mCourseBean.courseType == 20) {
            if (type == 1) {
                SyncManager.recordAiCourse(mUpdateTimeKey, json);
            } else {
                SyncManager.saveAiCourseRecord(mUpdateTimeKey, json);
            }
        } else {
            if (type == 1) {
                SyncManager.recordCourse(mUpdateTimeKey, json);
            } else {
                SyncManager.saveCourseRecord(mUpdateTimeKey, json);
            }
        }
    }

    /**
     * 更新数据
     */
    public void updateRecordEndTime() {
        // Queues the next update before writing this one, so the 30-second loop goes on while the
        // activity handles actions.
        commitAction(IA_UPDATE_END_TIME, 0, null, 30 * 1000);
        addRecord(4);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotifyCenter.removeObserver("network_changed", this);
        stopMediaPlayer();
        Random random = new Random();
        // nextInt(120) gives 0..119, so the delay is 1,000 to 120,000 ms.
        int time = (1 + random.nextInt(2 * 60)) * 1000;// 随机两分钟
        // A final type-4 record is written before the upload for this session key is scheduled.
        addRecord(4);
        _log("addRecordCourse >>> postTime=" + time + "  ");
        SyncManager.getInstance().scheduleCourseRecord(mUpdateTimeKey, time);
    }

    /**
     * Receives every player callback, reaching the activity through a field that stopMediaPlayer
     * sets to null to detach it.
     */
    public static class PlayerListener implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
        private LiveVideoActivity activity;
        private boolean prepared;

        public PlayerListener(LiveVideoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // A player that finishes preparing after being detached is released here.
            if (null == activity) {
                mp.release();
                return;
            }
            activity.addRecord(2);
            prepared = true;
            int mVideoWidth = mp.getVideoWidth();
            int mVideoHeight = mp.getVideoHeight();
            activity._log("mVidapp.screenWeoWidth=" + mVideoWidth + " ,mVideoHeight=" + mVideoHeight);

            // With a zero width or height the method returns before hiding loading or starting
            // playback.
            if (mVideoWidth == 0 || mVideoHeight == 0) {
                return;
            }
            double screenRatio = ((double) ViewHelper.DensityUtil.screenWidth) / ViewHelper.DensityUtil.screenHeight;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.mVideoSurFaceView.getLayoutParams();
            int screenH = ViewHelper.DensityUtil.screenHeight;
            int screenW = ViewHelper.DensityUtil.screenWidth;
            // Fits the video inside the screen at its own aspect ratio. Example: screen 1080×1920
            // (ratio 0.5625) and video 1280×720 (1.78) → width 1080, height 720·1080/1280 = 607,
            // top margin (1920−607)/2 = 656.
            if ((double) mVideoWidth / mVideoHeight > screenRatio) {
                lp.height = mVideoHeight * screenW / mVideoWidth;
                lp.width = screenW;
                lp.topMargin = (screenH - lp.height) / 2;
            } else {
                // A video narrower than the screen fills the height and is centred across with a
                // left margin.
                lp.width = mVideoWidth * screenH / mVideoHeight;
                lp.height = screenH;
                lp.leftMargin = (screenW - lp.width) / 2;
            }
            activity.mVideoSurFaceView.setLayoutParams(lp);
            activity.hideLoading();
            activity.mLayoutLoading.setVisibility(View.GONE);
            activity.isPause = false;
            // The player may have been stopped by now; it is started only if still held.
            if (activity.mMediaPlayer == null)
                return;
            activity.mMediaPlayer.start();
            activity.mHandler.sendEmptyMessageDelayed(0, 1000);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (activity == null) {
                return;
            }
            // Rewinds to the start and pauses, so the next toggle replays from the beginning.
            activity.isPause = true;
            if (activity.mMediaPlayer == null)
                return;
            activity.mMediaPlayer.seekTo(0);
            activity.mMediaPlayer.pause();
            activity._log("onCompletion >>>");
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // The player is reset first. Returning true marks the error handled, so MediaPlayer
            // does not also call onCompletion.
            mp.reset();
            if (activity == null) {
                return true;
            }
            activity._log("onError >>> what=" + what + " ,extra=" + extra);
            if (activity.mMediaPlayer == null)
                return true;
            // Only reaches onPlayerError while the activity still holds a player.
            activity.onPlayerError();
            return true;
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (activity == null) {
                return;
            }
            // Buffering progress is only logged.
            activity._log("onBufferingUpdate >>> percent=" + percent);
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {

        }
    }
}
