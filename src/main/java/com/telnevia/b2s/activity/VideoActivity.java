/*
 * Plays a video from a single URL, a list of URLs played in turn, or a locally encrypted file,
 * onto a SurfaceView with a play/pause button, a seek bar and time labels. initData reads the
 * source and entry type from the Intent. surfaceCreated requests audio focus, decrypts the file to
 * a temp file when type is 2, and hands off to initPlayer, which resumes or builds a MediaPlayer
 * that prepares asynchronously. onPrepared starts playback and a once-per-second handler loop
 * (handleMsg) that updates progress and, for type 1, reports the class task once. isPause and
 * isNoPause carry play state across surface loss and seek-bar drags.
 */
package com.telnevia.b2s.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevia.b2s.R;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.course.AudioFocusHelper;
import com.telnevia.b2s.util.FileCipher;
import com.telnevia.b2s.util.MessageHandler;
import com.telnevia.b2s.util.TimeFormatter;

import java.io.File;
import java.util.ArrayList;

import app.frame.BaseAct;
import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.EventCenter;

/**
 * 视频学习活动页
 */
public class VideoActivity extends BaseAct implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, SurfaceHolder.Callback,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, MessageHandler.ActionCallback {

    public static final String KEY_VIDEO_URL = "videoUrl";

    public static final String KEY_VIDEO_TITLE = "videoTitle";

    public static final String KEY_VIDEO_URL_ARRAY = "videoUrl_array";

    public static final String KEY_CLASS_TASK_COMPLETE = "isClassTaskComplete";

    private boolean isPause = false; // 是否暂停

    /**
     * Copied from isPause in surfaceDestroyed and onStartTrackingTouch, so the later resume step
     * knows whether playback was already paused before the interruption.
     */
    private boolean isNoPause = false; // 是否需要暂停，用于手势调节时记录

    /**
     * Saved in surfaceDestroyed and used by initPlayer to seek back when the surface returns.
     */
    private int currentPosition;

    /**
     * Length in milliseconds, set in onPrepared; it stays 0 until then, which is why the progress
     * math checks it first.
     */
    private int duration = 0;

    private String mVideoUrl; // 视频路径： 1 网络路径、2 本地路径

    // 多段视频路径
    private ArrayList<String> mVideoUrlList;

    private String mTitle; // 视频标题

    private boolean isClassTaskComplete; // 视频当前的课程任务是否已完成

    private MediaPlayer mMediaPlayer; // 播放器

    private ImageView mIvLeftBack; // 返回按钮

    private TextView mTvLeftBack; // 返回标题

    private View mLayoutLoading; // 加载视图

    private View mLayoutBottom; // 底部视图

    private ImageView mIvPlay; // 播放／暂停

    private TextView mTvProgressTime; // 播放进度

    private TextView mTvMaxTime; // 视频时长

    private SeekBar mSeekBar; // 进度条

    private SurfaceView mVideoSurFaceView; // 画面视图

    private static final int MAX_PROGRESS = 100; // 最大进度值

    /**
     * Read from the "type" extra; defaults to 0, which takes neither the task path nor the decrypt
     * path.
     */
    private int mEnterType = 0; // 进入方式：1 课程任务、2 本地加密视频

    private File mTempVideoFile;

    /**
     * Index into mVideoUrlList, advanced by checkPlayCompletion and wrapped back to 0 after the
     * last entry.
     */
    private int mPlayIndex = 0;

    private MessageHandler mHandler = new MessageHandler(this);

    private View mLayoutLeftBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frag_play_video);

        init();
        initData();
    }

    // 初始化界面
    public void init() {
        // 返回
        mLayoutLeftBack = findViewById(R.id.ll_video_left);
        mIvLeftBack = (ImageView) findViewById(R.id.iv_video_left_back);
        mTvLeftBack = (TextView) findViewById(R.id.tv_video_left_back);
        mTvLeftBack.setOnClickListener(this);
        mIvLeftBack.setOnClickListener(this);

        // Surface视图
        mVideoSurFaceView = (SurfaceView) findViewById(R.id.video_surfaceview);
        mVideoSurFaceView.setOnClickListener(this);
        // 加载布局
        mLayoutLoading = findViewById(R.id.rl_loading);
        mLayoutLoading.setVisibility(View.VISIBLE);
        // 底部视图
        mLayoutBottom = findViewById(R.id.ll_bottom_view);
        mIvPlay = (ImageView) findViewById(R.id.iv_play);
        // 进度条
        mSeekBar = (SeekBar) findViewById(R.id.progress_bar);
        mSeekBar.setMax(MAX_PROGRESS);
        mSeekBar.setOnSeekBarChangeListener(this);

        mTvProgressTime = (TextView) findViewById(R.id.tv_progress_time);
        mTvMaxTime = (TextView) findViewById(R.id.tv_max_time);

        // 界面添加callback
        SurfaceHolder sh = mVideoSurFaceView.getHolder();
        sh.addCallback(this);
        sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // 准备完成前先禁用进度条
        mSeekBar.setEnabled(false);
    }

    // 初始化数据
    public void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // 视频地址
            mVideoUrl = intent.getStringExtra(KEY_VIDEO_URL);
            mVideoUrlList = JsonWrapper.parseList(intent.getStringExtra(KEY_VIDEO_URL_ARRAY), String.class);
            // 标题
            mTitle = intent.getStringExtra(KEY_VIDEO_TITLE);
            // 进入方式
            mEnterType = intent.getIntExtra("type", 0);
            isClassTaskComplete = intent.getBooleanExtra(KEY_CLASS_TASK_COMPLETE, false);
        }
        // A single URL takes priority; the list only supplies the start URL when videoUrl is
        // empty, e.g. a 3-entry list with no videoUrl starts at entry 0.
        if (TextUtils.isEmpty(mVideoUrl) && mVideoUrlList != null && mVideoUrlList.size() > 0) {
            mVideoUrl = mVideoUrlList.get(mPlayIndex);
        }

        mTvLeftBack.setText(mTitle);
        // 显示加载
        showLoading(true, R.style.LoadingDialogFullScreen);

        // Created here with this activity as the focus listener; surfaceCreated depends on it
        // before any player exists.
        mAudioFocusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The buffering percent is 0 to 100, matching MAX_PROGRESS, so it is used directly as
        // secondary progress.
        mSeekBar.setSecondaryProgress(percent);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    private AudioFocusHelper mAudioFocusHelper;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        //处理音频焦点
        if (mAudioFocusHelper != null && !mAudioFocusHelper.requestFocus()) {
            // Returning here creates no player, so the loading view stays up until the surface is
            // created again.
            showShortToast("获取音频焦点失败，请稍后再试");
            return;
        }

        // 初始化播放器
        if (mEnterType == 2) {
            // Decrypts mVideoUrl, a local path here, into a fixed temp file; a result of 1 counts
            // as success. This runs again on every surfaceCreated call.
            mTempVideoFile = StoragePaths.getTempImageFile("temp.mmt");
            mTempVideoFile.getParentFile().mkdirs();
            int result = FileCipher.decryptFile(new File(mVideoUrl), mTempVideoFile);
            if (result == 1) {
                initPlayer(holder);
            } else {
                showShortToast("解析失败，请重新进入");
            }
        } else {
            initPlayer(holder);
        }

    }

    /**
     * Three paths: isNoPause means the surface was lost while paused, so it only seeks back;
     * isPause means surfaceDestroyed paused a playing video, so it resumes; otherwise the player
     * is built from scratch. A video still loading when the surface went away was released and
     * reset to isPause false, so it lands on the last path and loads again.
     */
    public void initPlayer(SurfaceHolder holder) {
        //1. 视频是否有播放过：
        // 2. 是否暂停播放了
        // 3.暂停了，再继续播放

        // 刚切换回来
        if (isNoPause) {
            if (mMediaPlayer != null) {
                mMediaPlayer.seekTo(currentPosition);
            }
            mHandler.sendEmptyMessage(0);
        } else { // 正常情况
            // 已经暂停，需要继续播放
            if (isPause) {
                togglePlayPause();
            } else { // 第一次播放和切换过来
                startMediaPlayer(mEnterType == 2 ? mTempVideoFile.getAbsolutePath() : mVideoUrl);
            }
        }
        if (null != mMediaPlayer) {
            try {
                // The old surface is gone, so the new holder must be attached on every call or
                // video would render nowhere.
                mMediaPlayer.setDisplay(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // 后台
        isNoPause = isPause; // 切换时，前状态
        // Read before any release below so the position survives the surface being destroyed.
        currentPosition = mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition();
        if (isPause) {
            return;
        }
        // Still loading (or failed): start would be illegal there; surfaceCreated loads it again.
        if (null != mMediaPlayer && !mMediaPlayer.isPlaying()) {
            stopMediaPlayer();
        }
        togglePlayPause();
    }

    // 释放播放器
    private void stopMediaPlayer() {
        // Releasing, nulling, clearing isPause and dropping audio focus together means later calls
        // see a null player and skip their work.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
        isPause = false;
        if (mAudioFocusHelper != null) {
            mAudioFocusHelper.abandonFocus();
        }
    }

    // 暂停／播放
    private void togglePlayPause() {
        // Decides from isPlaying rather than isPause, so the flag is re-synced to the player's
        // real state on each toggle.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            isPause = true;
        } else if (mMediaPlayer != null) {
            mMediaPlayer.start();
            isPause = false;
        } else {
            return;
        }
        // Restarts the progress loop, which stops itself while paused.
        mHandler.sendEmptyMessage(0);
        mIvPlay.setImageResource(isPause ? R.drawable.video_play : R.drawable.video_pause);
    }

    // 播放视频
    private void startMediaPlayer(String Uri) {
        Toast.makeText(getApplicationContext(), "音频加载中请稍候...", Toast.LENGTH_SHORT).show();
        if (null == mMediaPlayer) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(this); // 播放完毕监听
            mMediaPlayer.setOnErrorListener(this); // 错误监听
            mMediaPlayer.setOnPreparedListener(this); // 准备完成监听
            mMediaPlayer.setOnBufferingUpdateListener(this);
        } else {
            // Returns a reused player to the idle state so setDataSource can accept the next
            // segment.
            mMediaPlayer.reset();
        }

        // An empty source leaves the player reset and idle; no prepare callback follows.
        if (TextUtils.isEmpty(Uri)) {
            return;
        }

        try {
            mMediaPlayer.setDataSource(Uri);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Playback continues in onPrepared once preparation finishes.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            showShortToast("音频加载失败，请重试");
            // 重置
            mMediaPlayer.reset();
        }
    }

    // 播放完毕
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reports the task on completion as well, for videos that end before handleMsg saw the
        // 60-second or end threshold.
        if (mEnterType == 1 && !isClassTaskComplete) {
            EventCenter.send(15603, 1, null);
            isClassTaskComplete = true;
        }
        isPause = true;
        mIvPlay.setImageResource(isPause ? R.drawable.video_play : R.drawable.video_pause);
        mSeekBar.setProgress(0);
        mTvProgressTime.setText("00:00:00");
        if (mMediaPlayer == null) {
            return;
        }
        // Rewinds and holds at the start; checkPlayCompletion may then reset the player to load
        // the next segment.
        mMediaPlayer.seekTo(0);
        mMediaPlayer.pause();
        checkPlayCompletion();
    }

    /**
     * With 3 entries, finishing index 2 makes the index 3, which is not below 3, so it wraps to 0
     * and loads the first entry again. Without a list the single video stays paused at 0.
     */
    private void checkPlayCompletion() {
        if (mVideoUrlList != null && mVideoUrlList.size() > 0) {
            mPlayIndex++;
            _log("检查多段视频，播放到第" + mPlayIndex + "个视频，一共" + mVideoUrlList.size() + "个视频");
            if (mPlayIndex < mVideoUrlList.size()) {
                mVideoUrl = mVideoUrlList.get(mPlayIndex);
                startMediaPlayer(mVideoUrl);
            } else if (mPlayIndex >= mVideoUrlList.size()) {
                _log("已经播放到最后，回到第一个视频");
                mPlayIndex = 0;
                mVideoUrl = mVideoUrlList.get(mPlayIndex);
                startMediaPlayer(mVideoUrl);
            }
        }
    }

    // 播放错误
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not follow it with
        // onCompletion.
        if (mMediaPlayer == null)
            return true;

        hideLoading();
        showShortToast("播放音视频出错，请重试");
        mMediaPlayer.reset();
        return true;
    }

    // 视频加载完毕
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Audio-only sources report zero width or height, so none of the setup below runs: loading
        // stays shown and playback never starts.
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        // 只有视频有画面时才处理
        if (videoWidth != 0 && videoHeight != 0) {
            hideLoading();
            //隐藏bg
            mLayoutLoading.setVisibility(View.GONE);
            // 播放按钮
            mIvPlay.setImageResource(R.drawable.video_pause);
            isPause = false;
            // The play button gets its listener only here, so taps before preparation do nothing.
            mIvPlay.setOnClickListener(this);
            mSeekBar.setEnabled(true);
            if (mMediaPlayer == null) {
                return;
            }
            mMediaPlayer.start();
            // 全长，单位毫秒
            duration = mMediaPlayer.getDuration();
            mTvMaxTime.setText(TimeFormatter.formatDuration(duration));
            // First progress tick after one second; handleMsg reschedules itself from then on.
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    // seek操作完成
    @Override
    public void onSeekComplete(MediaPlayer mp) {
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
    protected void onDestroy() {
        super.onDestroy();
        // Also covers leaving by system means, where the back handlers below are not called; the
        // temp file is removed only on those back paths.
        stopMediaPlayer();
    }

    // 点击事件
    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            // 播放／暂停
            case R.id.iv_play:
                togglePlayPause();
                break;
            case R.id.iv_video_left_back:
            case R.id.tv_video_left_back:
                hideLoading();
                stopMediaPlayer();
                finish();
                if (mEnterType == 2 && mTempVideoFile != null && mTempVideoFile.exists()) {
                    mTempVideoFile.delete();
                }
                break;

            case R.id.video_surfaceview:

                // isButtonsShowing starts false, so the first tap hides the bars and sets the flag
                // true; the next tap shows them and clears it.
                showControlButtons(isButtonsShowing);

                break;

            default:
                break;
        }
    }

    // 进度条刷新／计时，播放时间等
    @Override
    public void handleMsg(Message msg) {
        if (mMediaPlayer == null)
            return;

        // The loop ends while paused. togglePlayPause sends a new message when playback resumes.
        if (!mMediaPlayer.isPlaying())
            return;

        int currentPosition = mMediaPlayer.getCurrentPosition();
        mTvProgressTime.setText(TimeFormatter.formatDuration(currentPosition));
        if (duration > 0) {
            // Scales to 0..100, e.g. 30000 ms of 120000 ms gives 25.
            mSeekBar.setProgress(currentPosition * 100 / duration);
        }
        // Rescheduled before the task check, so the loop continues while the player keeps playing.
        mHandler.sendEmptyMessageDelayed(0, 1000);
        //播放time滿足時長 完成課程
        if (mEnterType == 1 && !isClassTaskComplete) {
            // Either one minute watched or the end reached, e.g. a 90-second video reports at 60 s
            // and a 40-second one at its end.
            if (currentPosition >= 60 * 1000 || currentPosition >= duration) {
                EventCenter.send(15603, 1, null);
                isClassTaskComplete = true;
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && mMediaPlayer != null) {
            // Inverse of the progress mapping: 25 of 120000 ms seeks to 30000 ms. Seeks happen on
            // every change while dragging.
            mMediaPlayer.seekTo(progress * duration / 100);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pauses for the drag but remembers the prior state so onStopTrackingTouch resumes only a
        // video that was playing.
        isNoPause = isPause;
        if (isPause) {
            return;
        }
        togglePlayPause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = mSeekBar.getProgress();
        // Shows the dropped position right away, since the progress loop is stopped while paused.
        mTvProgressTime.setText(TimeFormatter.formatDuration(progress * duration / 100));
        if (isNoPause) {
            return;
        }
        togglePlayPause();
    }

    private boolean isButtonsShowing = false;

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (mAudioFocusHelper == null) {
            return;
        }

        // Only a permanent loss acts: playback pauses and focus is released. GAIN and unlisted
        // values change nothing.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    togglePlayPause();
                }
                mAudioFocusHelper.abandonFocus();
                break;
        }
    }

    private void showControlButtons(boolean isShow) {
        // The argument is the current flag and the stored value is its inverse, so each call flips
        // what the next tap does.
        isButtonsShowing = !isShow;
        mLayoutLeftBack.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mLayoutBottom.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Does the same teardown as the on-screen back button and finishes directly instead of
        // calling the superclass handler.
        hideLoading();
        stopMediaPlayer();
        finish();
        if(mEnterType == 2 && mTempVideoFile != null && mTempVideoFile.exists()){
            mTempVideoFile.delete();
        }
    }
}
