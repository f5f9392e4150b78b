/*
 * Shows a video popup inside a parent view and plays a video from a local .mp4 cache file. If the
 * file is not cached yet, it downloads the file first. show() may first ask for confirmation on
 * network type 2. It then hands off to bindAndShow(), which sizes the player frame and either
 * opens the cached file or starts a DownloadManager task that reports back through onPostDownload.
 * Player callbacks (onStateChanged, onProgressChanged2), network notifications (update) and
 * surface callbacks drive the loading, playing and error overlays, the seek bar and download
 * restarts. A non-null mDownloadTask means the file is still being fetched, and many branches
 * depend on it. The static flags sNetConfirmed and sLastCleanTime are shared by every instance in
 * the process.
 */
package com.telnevia.b2s.forum;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import app.download.DownloadCallbacks;
import app.download.DownloadManager;
import app.download.DownloadTask;
import app.ext.frame.NotifyCenter;
import app.frame.Logger2;
import app.frame.NetLis;
import app.frame.ViewHelper;
import app.player.PlaybackState;
import app.player.PlayerConstants;
import com.telnevia.b2s.dub.AsyncMediaPlayer;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.forum.PostDetailBean;
import com.telnevia.b2s.bean.forum.PostReplyBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.TimeFormatter;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.util.SignUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Observable;
import java.util.Observer;

/**
 * 视频播放弹框全屏播放助手。
 */
public class FullscreenVideoHelper implements Handler.Callback, SurfaceHolder.Callback,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, ListConstants, FileFilter,
        Observer, DownloadCallbacks.PostDownloadCallback, PlayerConstants.PlaybackListener {

    /**
     * Cap on download restarts, checked in onPostDownload, onStateChanged (state 4) and
     * onProgressChanged2.
     */
    private static final int MAX_RETRY_COUNT = 300;

    /**
     * 网络锁，若用户确认过非Wifi播放，则不再提示。
     */
    private static boolean sNetConfirmed;

    /**
     * 记录最近清理磁盘缓存的时间。
     */
    private static long sLastCleanTime;

    /**
     * 加载中。
     */
    private static final int STATE_LOADING = 1;

    /**
     * 播放开始。
     */
    private static final int STATE_PLAYING = 2;

    /**
     * 加载发生错误。
     */
    private static final int STATE_ERROR = 3;

    /**
     * 重播消息。
     */
    private static final int MSG_REPLAY = 301;

    /**
     * 缓存多次失败，显示错误视图。
     */
    private static final int MSG_SWITCH_DOWNLOAD = 302;

    /**
     * 父视图。
     */
    private ViewGroup mParent;

    /**
     * 弹框宽高参数。
     */
    private ViewGroup.LayoutParams mParentParams;

    /**
     * 视频弹框视图。
     */
    private View mRootView;

    /**
     * 视频弹框内容视图，用于动态设置宽高。
     */
    private ViewGroup mContainer;

    /**
     * 封图视图。
     */
    private RecycleImageView mCoverView;

    /**
     * 视频播放视图。
     */
    private SurfaceView mSurfaceView;

    /**
     * 播放按钮。
     */
    private ImageView mPlayButton;

    /**
     * 播放时间显示。
     */
    private CustomTextView mTimeView;

    /**
     * 播放进度条。
     */
    private SeekBar mSeekBar;

    /**
     * 非Wifi下弹框提示。
     */
    private View mNetDialogView;

    /**
     * 载入中的视图。
     */
    private View mLoadingView;

    /**
     * 载入错误视图。
     */
    private View mErrorView;

    /**
     * 载入旋转动画。
     */
    private RotateAnimation mRotateAnimation;

    /**
     * 旋转的图片。
     */
    private ImageView mRotateImage;

    /**
     * 封面地址，用于恢复封面显示。
     */
    private String mCoverUrl;

    /**
     * 视频地址对应的缓存文件名。
     */
    private String mVideoKey;

    /**
     * 视频缓存下载任务。
     */
    private DownloadTask mDownloadTask;

    /**
     * 封图显示配置。
     */
    private DisplayImageOptions mImageOptions;

    /**
     * 视频缓存目录。
     */
    private File mCacheDir;

    /**
     * 日志标签。
     */
    private String mLogTag = "家长圈视频弹框";

    /**
     * 最近一次的播放进度。
     */
    private int mLastSeekProgress = -1;

    /**
     * 最近一次接收的缓存进度。
     */
    private int mSecondaryProgress = -1;

    /**
     * 最近一次剩余播放秒数，如未改变则不刷新进度。
     */
    private int mLastRemainSeconds = -1;

    /**
     * 播放器。
     */
    private AsyncMediaPlayer mPlayer;

    /**
     * 当前播放状态。
     */
    private PlaybackState mPlayerState;

    /**
     * 缓存失败后重试缓存的次数。
     */
    private int mRetryCount;

    /**
     * 重新缓存时清零的计数。
     */
    private int mSwitchCount;

    /**
     * 主线程处理上下文消息。
     */
    private Handler mHandler;

    /**
     * 播放器未就绪时用于重新显示的视频数据。
     */
    private Object mPendingData;

    /**
     * 创建视频弹框视图、播放器并注册网络变化监听。
     */
    public FullscreenVideoHelper(ViewGroup parent, ViewGroup.LayoutParams params) {
        mParent = parent;
        mParentParams = params;
        // Inflated with attachToRoot false. The view joins mParent only at the end of bindAndShow,
        // and isShowing() tests whether it has a parent.
        mRootView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.layout_video_fullscreen, parent, false);

        mContainer = (FrameLayout) mRootView.findViewById(R.id.fl_container);
        mCoverView = (RecycleImageView)mRootView.findViewById(R.id.riv_cover);
        mSurfaceView = (SurfaceView) mRootView.findViewById(R.id.sv_video);
        mPlayButton = (ImageView) mRootView.findViewById(R.id.iv_play);
        mTimeView = (CustomTextView) mRootView.findViewById(R.id.tv_time);
        // Makes surfaceCreated/surfaceDestroyed hand the holder to the player and restart or
        // cancel any pending download.
        mSurfaceView.getHolder().addCallback(this);

        ViewHelper.ViewUtil.setClickListener(mRootView, R.id.iv_close, this);
        mCoverView.setOnClickListener(this);
        mSurfaceView.setOnClickListener(this);

        mSeekBar = (SeekBar) mRootView.findViewById(R.id.sb);
        mSeekBar.setOnSeekBarChangeListener(this);

        // mPlayerState mirrors the player through onStateChanged and onProgressChanged2. onClick
        // and play() branch on its state field.
        mPlayerState = new PlaybackState();
        mPlayer = new AsyncMediaPlayer();
        // Routes player events to onStateChanged and onProgressChanged2 of this helper.
        mPlayer.setListener(this);

        mCacheDir = StoragePaths.getVideoDir();
        mImageOptions = ImageLoaderUtil.buildPaddedOptions(
                R.drawable.bg_black, 0, 0, 0, 0);

        // Bound to the main looper, so MSG_SWITCH_DOWNLOAD and MSG_REPLAY are handled on the main
        // thread whichever thread posts them.
        mHandler = new Handler(Looper.getMainLooper(), this);
        // Network change notifications arrive in update(). release() removes this observer.
        NotifyCenter.addObserver("network_changed", this);

        // sLastCleanTime stays non-zero after the first cleanup, so only the first helper built in
        // the process cleans the cache unless cleanCache() is called directly.
        if (sLastCleanTime == 0) {
            cleanCache();
        }
    }

    /**
     * 使用参数PostDetailBean.Content或PostReplyBean开始显示视频弹框并开始播放视频。
     */
    public void show(Object data) {
        // The flag is static, so one confirmation in any helper skips the dialog for every later
        // show.
        if (sNetConfirmed) {
            bindAndShow(data);
            return;
        }

        int networkType = NetLis.getNetType(DensityUtil.context);
        // The prompt appears only for network type 2 when no cache file exists; a cached video
        // plays without asking. The data is kept as the dialog's tag so the confirm click can bind
        // it later.
        if (networkType == 2 && !hasCachedVideo(data)) {
            // Inflated once and reused; later calls only replace the tag.
            if (mNetDialogView == null) {
                mNetDialogView = LayoutInflater.from(mParent.getContext()).inflate(
                        R.layout.dialog_net_status, mParent, false);
                ViewHelper.ViewUtil.setClickListener(mNetDialogView, R.id.tv_confirm, this);
                ViewHelper.ViewUtil.setClickListener(mNetDialogView, R.id.tv_calcel, this);
            }

            mNetDialogView.setTag(data);
            ViewHelper.ViewUtil.attachView(mNetDialogView, mParent,
                    new ViewGroup.LayoutParams(-1, -1));

        } else {
            bindAndShow(data);
        }
    }

    /**
     * 判断当前视频是否已经缓存。
     */
    private boolean hasCachedVideo(Object data) {
        // For any other data type videoUrl stays null and is still signed below.
        String videoUrl = null;
        if (data instanceof PostDetailBean.Content) {
            videoUrl = ((PostDetailBean.Content) data).value;

        } else if (data instanceof PostReplyBean) {
            videoUrl = ((PostReplyBean) data).revVideo;
        }

        String name = SignUtils.sign(videoUrl);
        // Same naming rule as bindAndShow (signed URL plus ".mp4"), so this check and the actual
        // playback look at the same file.
        File cacheFile = new File(mCacheDir, name + ".mp4");
        return cacheFile.exists();
    }

    /**
     * 绑定数据到视图并显示弹框。
     *
     * @param data 视频数据。
     */
    private void bindAndShow(Object data) {
        Logger2.onEvent(mLogTag, "弹框出现");
        String videoUrl = null;
        int time = 0;
        int width = 0;
        int height = 0;

        if (data instanceof PostDetailBean.Content) {
            PostDetailBean.Content content = (PostDetailBean.Content) data;
            videoUrl = content.value;
            mCoverUrl = content.cover;

            width = content.width;
            height = content.height;
            time = content.time;

        } else if (data instanceof PostReplyBean) {
            PostReplyBean bean = (PostReplyBean) data;
            videoUrl = bean.revVideo;
            mCoverUrl = bean.videoCover;

            width = bean.videoWidth;
            height = bean.videoHeight;
            time = bean.revTimeLength;
        }

        // The cover shows first. The seek bar and time stay hidden until
        // switchState(STATE_PLAYING).
        mCoverView.init(mCoverUrl, mImageOptions);
        mSeekBar.setVisibility(View.INVISIBLE);
        mTimeView.setVisibility(View.INVISIBLE);

        // 根据视频宽高比调整视频播放框大小
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mContainer.getLayoutParams();
        // The frame takes the full screen width and a height scaled by the video's aspect ratio.
        // Example: a 1280x720 video on a 1080-wide screen gives 720*1080/1280 = 607. A missing
        // width or height gives a square frame.
        layoutParams.width = DensityUtil.screenWidth;

        if (width != 0 && height != 0) {
            layoutParams.height = (int) (height * DensityUtil.screenWidth / (float)width);
        } else {
            layoutParams.height = DensityUtil.screenWidth;
        }

        // A frame at least as tall as the screen is shrunk to 90% on both sides. Example: a
        // 720x1920 video on a 1080x2160 screen gives a height of 2880, so the frame becomes 972 by
        // 2592.
        if (layoutParams.height >= DensityUtil.screenHeight) {
            layoutParams.width = (int) (DensityUtil.screenWidth * 0.9);
            layoutParams.height = (int) (layoutParams.height * 0.9);
        }
        mContainer.setLayoutParams(layoutParams);

        // The same key names the cache file, identifies the video to the player and tags the
        // download.
        mVideoKey = SignUtils.sign(videoUrl);
        File cacheFile = new File(mCacheDir, mVideoKey + ".mp4");

        if (cacheFile.exists()) {
            // A cached file opens directly, and no download task is started.
            mPlayer.open(mCacheDir.getAbsolutePath() + "/" + mVideoKey + ".mp4", mVideoKey, 1000000, 0);

        } else {
            // Both counters restart for each new download. Passing this makes onPostDownload
            // receive the task's result.
            mRetryCount = 0;
            mSwitchCount = 0;
            mDownloadTask = DownloadManager.startDownload(mVideoKey, videoUrl, cacheFile, this);
            switchState(STATE_LOADING);
        }

        // Before playback starts, the time view shows the full length taken from the data.
        // onProgressChanged2 later replaces it with the remaining seconds.
        TimeFormatter.setDurationText(mTimeView, time);
        // Attached last, after sizing and choosing the source.
        ViewHelper.ViewUtil.attachView(mRootView, mParent, mParentParams);
    }

    /**
     * 清理超过一天的视频缓存文件。
     */
    public void cleanCache() {
        // The timestamp is set before scanning because accept() measures a file's age against it.
        sLastCleanTime = System.currentTimeMillis();
        if (mCacheDir != null) {
            // listFiles is used only to visit every file through accept(), which deletes old ones
            // and returns false so nothing is collected.
            mCacheDir.listFiles(this);
        }
    }

    @Override
    public boolean accept(File file) {
        // 86400000 ms is 24 hours. A file last modified more than a day before this cleanup is
        // deleted, and the result of delete() is ignored.
        if (file.lastModified() < sLastCleanTime - 86400000L) {
            file.delete();
        }
        return false;
    }

    /**
     * 切换加载、播放、错误视图。
     *
     * @param state 界面显示状态，见STATE_*。
     */
    private void switchState(int state) {
        // Each state first removes the overlay it replaces. STATE_PLAYING also stops the spinner
        // and swaps the cover for the surface, seek bar and time.
        switch (state) {
            case STATE_LOADING:
                ViewHelper.ViewUtil.attachView(mErrorView, null, null);
                showLoading();
                break;

            case STATE_PLAYING:
                ViewHelper.ViewUtil.attachView(mErrorView, null, null);
                ViewHelper.ViewUtil.attachView(mLoadingView, null, null);
                ViewHelper.ViewUtil.stopAnimation(mRotateImage);

                mCoverView.setVisibility(View.INVISIBLE);
                mPlayButton.setVisibility(View.INVISIBLE);
                mSurfaceView.setVisibility(View.VISIBLE);
                mSeekBar.setVisibility(View.VISIBLE);
                mTimeView.setVisibility(View.VISIBLE);
                break;

            case STATE_ERROR:
                ViewHelper.ViewUtil.attachView(mLoadingView, null, null);
                showError();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 关闭视频弹框
            case R.id.iv_close:
                reset();
                break;

            // 播放某个视频
            case R.id.riv_cover:
                // With no pending download, play() is used. When the player is not playable,
                // play() rebinds mPendingData. While still downloading, the cover click only
                // brings back the loading overlay.
                if (mDownloadTask == null) {
                    play();

                } else {
                    switchState(STATE_LOADING);
                }
                break;

            // 点击视频暂停或继续播放
            case R.id.sv_video:
                // Codes 6 and 9 are those onStateChanged maps to the playing and loading views, so
                // a tap pauses. Codes 7 and 8 are those for which it shows the play button, so a
                // tap plays.
                if (mPlayerState.state == 6 || mPlayerState.state == 9) {
                    pause();
                    Logger2.onEvent(mLogTag, "暂停");

                } else if (mPlayerState.state == 7 || mPlayerState.state == 8) {
                    Logger2.onEvent(mLogTag, "开始播放");
                    play();
                }
                break;

            // 非Wifi下播放确定播放
            case R.id.tv_confirm:
                // Set before binding, so this and every later show skips the dialog.
                sNetConfirmed = true;
                ViewHelper.ViewUtil.attachView(mNetDialogView, null, null);
                // The tag was stored by show(). A null tag only closes the dialog.
                Object data = mNetDialogView.getTag();
                if (data != null) {
                    bindAndShow(data);
                }
                break;

            // 非Wifi下播放取消播放
            case R.id.tv_calcel:
                ViewHelper.ViewUtil.attachView(mNetDialogView, null, null);
                break;

            // 点击加载层暂停播放
            case R.id.rl_loading:
                // Tapping the spinner pauses; pause() also removes this overlay and shows the play
                // button.
                pause();
                break;

            case R.id.ll_error_root:
                // Does nothing when the network type is 0. With no pending download the file is
                // local, so playback simply resumes. Otherwise the loading view shows and
                // MSG_REPLAY with arg 1 restarts the download after 100 ms.
                Logger2.onEvent(mLogTag, "重播");

                // 网络无连接时不处理
                if (NetLis.getNetType(DensityUtil.context) != 0) {
                    if (mDownloadTask == null) {
                        switchState(STATE_PLAYING);
                        mPlayer.resume();

                    } else {
                        switchState(STATE_LOADING);

                        mSwitchCount = 0;
                        postMessageDelayed(MSG_REPLAY, 1, 100);
                    }
                }
                break;
        }
    }

    /**
     * arg1 travels as an Integer in msg.obj, not in msg.arg1. handleMessage compares obj against
     * Integer 1.
     */
    private void postMessageDelayed(int what, int arg1, int delay) {
        Message msg = Message.obtain(mHandler, what, Integer.valueOf(arg1));
        mHandler.sendMessageDelayed(msg, delay);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Only an obj equal to 1 restarts the download for MSG_REPLAY, and only while a task is
        // still pending.
        if (message.what == MSG_SWITCH_DOWNLOAD) {
            switchState(STATE_ERROR);

        } else if (message.what == MSG_REPLAY && mDownloadTask != null
                && Integer.valueOf(1).equals(message.obj)) {
            // 错误视图点击重播时重新开始缓存
            mDownloadTask = DownloadManager.startDownload(mVideoKey,
                    mDownloadTask.getUrl(), mDownloadTask.file2, this);
        }

        // Returning false lets the Handler's own handleMessage also run.
        return false;
    }

    /**
     * 重置将播放器停止并隐藏视频弹框。
     */
    private void reset() {
        // The task is released (cancelled or committed) before the keys are cleared. Pending
        // handler messages are dropped so no replay or error switch fires after the popup closes.
        mPlayer.reset(false);
        ViewHelper.ViewUtil.attachView(mRootView, null, null);
        mSeekBar.setProgress(0);
        // Max 1 and progress 0 leave the bar empty until onProgressChanged2 sets the real
        // duration.
        mSeekBar.setMax(1);
        releaseTask();

        mCoverUrl = null;
        mVideoKey = null;

        mHandler.removeCallbacksAndMessages(null);
        ViewHelper.ViewUtil.attachView(mLoadingView, null, null);
        ViewHelper.ViewUtil.attachView(mErrorView, null, null);

        mLastSeekProgress = -1;
        mSecondaryProgress = -1;

        // The player mirror returns to its initial values, so onClick ignores surface taps until
        // the player reports a new state.
        mPlayerState.state = 0;
        mPlayerState.duration = -1;
        mPlayerState.progress = -1;
        mPlayerState.buffered = -1;
    }

    /**
     * 注销监听并释放播放器。
     */
    public void release() {
        // Callbacks are removed and reset() runs before the player is released. mPlayer is null
        // afterward, so this must be the last call on the helper.
        mSurfaceView.getHolder().removeCallback(this);
        NotifyCenter.removeObserver("network_changed", this);
        reset();
        mPlayer.setListener(null);
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * 开始播放视频，可外部调用。
     */
    public void play() {
        // From state 8, playback resumes and then seeks to the last stored position, or to 0 when
        // none is stored (-1). Other playable states simply resume.
        if (mPlayer.isPlayable()) {
            if (mPlayerState.state == 8) {
                mPlayer.resume();
                if (mLastSeekProgress == -1) {
                    mPlayer.seekTo(0);
                } else {
                    mPlayer.seekTo(mLastSeekProgress);
                }

            } else {
                mPlayer.resume();
            }

        } else {
            if (mPendingData != null) {
                bindAndShow(mPendingData);
            }
        }
    }

    /**
     * 暂停播放视频，可外部调用。
     */
    public void pause() {
        // Removes both overlays so only the play button remains over the video.
        mPlayer.pause();

        ViewHelper.ViewUtil.attachView(mLoadingView, null, null);
        ViewHelper.ViewUtil.attachView(mErrorView, null, null);
        mPlayButton.setVisibility(View.VISIBLE);
    }

    /**
     * 取消或提交当前下载任务，并清零重试次数。
     */
    private void releaseTask() {
        if (mDownloadTask != null) {
            // The field is cleared before cancelling. A late onPostDownload for this task then
            // sees task != mDownloadTask and only commits the file.
            final DownloadTask task = mDownloadTask;
            mDownloadTask = null;

            // A task whose retryCount is 2 or 4 is committed instead of cancelled.
            if (task.retryCount != 2 && task.retryCount != 4) {
                task.cancel(true);
                DownloadManager.cancel(task.tag2);

            } else {
                DownloadCallbacks.CommitFileCallback.commitFile(task);
            }
        }

        mRetryCount = 0;
    }

    @Override
    public boolean onPostDownload(DownloadTask task, boolean success) {
        // A successful stale task is only committed. For the current task, file2 is deleted when
        // it exists and differs from getFile(); a failed delete is only logged. The task is then
        // cleared and the file opened.
        if (success) {
            if (task != mDownloadTask) {
                DownloadCallbacks.CommitFileCallback.commitFile(task);

            } else {
                File file = task.file2;
                if (file.exists() && !file.equals(task.getFile()) && file.delete() == false) {
                    logWarning("delete file failed");
                }

                mDownloadTask = null;
                mRetryCount = 0;

                // A player that is already playable reopens with the task's URL as key. Otherwise
                // the file is committed first and opened with mVideoKey.
                if (mPlayer.isPlayable()) {
                    logWarning("switch file");
                    mPlayer.open(task.file2.getAbsolutePath(), task.getUrl(), 1000000, 0);

                } else {
                    DownloadCallbacks.CommitFileCallback.commitFile(task);
                    mPlayer.open(task.file2.getAbsolutePath(), mVideoKey, 1000000, 0);
                }
            }

        } else if (task == mDownloadTask) {
            // Post-increment: with mRetryCount at 299 the check passes and a restart happens
            // (count becomes 300). The next failure fails the check and posts the error view, so
            // there are at most 300 restarts. Failures of stale tasks are ignored.
            if (mRetryCount++ < MAX_RETRY_COUNT) {
                mDownloadTask = DownloadManager.startDownload(mDownloadTask.tag2,
                        mDownloadTask.getUrl(), mDownloadTask.file2, this);

            } else {
                // 重试次数用尽，显示错误视图
                postMessageDelayed(MSG_SWITCH_DOWNLOAD, 0, 0);
                mRetryCount = 0;
            }
        }
        // Reports the download's success flag back to the caller.
        return success;
    }

    /**
     * 显示加载视图，已显示时不重复添加。
     */
    private void showLoading() {
        // The guard keeps an attached loading view from being added twice or having its spinner
        // restarted.
        if (mLoadingView == null || mLoadingView.getParent() == null) {
            // While downloading, the cover stays visible in place of the surface. Without a
            // download (player buffering), the surface remains visible.
            final boolean downloading = mDownloadTask != null;

            mSurfaceView.setVisibility(downloading ? View.INVISIBLE : View.VISIBLE);
            mCoverView.setVisibility(downloading ? View.VISIBLE : View.INVISIBLE);
            if (downloading) {
                mCoverView.init(mCoverUrl, mImageOptions);
            }
            mPlayButton.setVisibility(View.INVISIBLE);

            // Inflated once. The spinner turns 0 to 360 degrees around its own centre, repeats
            // without end, is linear and takes 800 ms per turn.
            if (mLoadingView == null) {
                mLoadingView = LayoutInflater.from(mRootView.getContext()).inflate(
                        R.layout.layout_video_loading, mContainer, false);
                mLoadingView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                ViewHelper.ViewUtil.setClickListener(mLoadingView, R.id.rl_loading, this);

                mRotateImage = (ImageView) mLoadingView.findViewById(R.id.iv_rotate);

                mRotateAnimation = new RotateAnimation(0, 360, 1, 0.5f, 1, 0.5f);
                mRotateAnimation.setRepeatCount(-1);
                mRotateAnimation.setInterpolator(new LinearInterpolator());
                mRotateAnimation.setDuration(800);
            }

            ViewHelper.ViewUtil.attachView(mErrorView, null, null);
            // The loading view is inserted into mContainer so it covers only the video frame.
            ViewHelper.ViewUtil.attachView(mLoadingView, mContainer, null);

            if (mRotateImage != null) {
                mRotateImage.startAnimation(mRotateAnimation);
            }
        }
    }

    /**
     * 用于外部退出非Wifi提示，以及退出全屏视频弹框。
     *
     * @return true表示关闭了弹框，不需要执行后面的逻辑。
     */
    public boolean dismissNetDialog() {
        // Closing order for a back action is the dialog first, then the popup. false means nothing
        // was shown and the caller should continue.
        if (mNetDialogView != null && mNetDialogView.getParent() != null) {
            ViewHelper.ViewUtil.attachView(mNetDialogView, null, null);
            return true;
        }

        if (mRootView != null && mRootView.getParent() != null) {
            reset();
            return true;
        }
        return false;
    }

    /**
     * 判断当前是否正在显示弹框。
     */
    public boolean isShowing() {
        return mRootView != null && mRootView.getParent() != null;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A drag seeks only below the last buffered value. Example: buffer 30000, drag to 45000:
        // no seek, but mLastSeekProgress becomes 45000, so play() from state 8 seeks there. Before
        // the first progress callback mSecondaryProgress is -1 and no drag seeks.
        if (fromUser) {
            // 只允许拖动到已缓存的位置
            if (progress < mSecondaryProgress) {
                mPlayer.seekTo(progress);
            }
            mLastSeekProgress = progress;
            // In state 8 the cover hides so the dragged-to frame area shows.
            if (mPlayerState.state == 8) {
                mSurfaceView.setVisibility(View.VISIBLE);
                mCoverView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void update(Observable observable, Object data) {
        // A helper with no video bound (mVideoKey cleared by reset) ignores network changes.
        if (mVideoKey == null) {
            return;
        }

        int[] result = null;
        // The payload must be an int[]; element 1 holds the network type.
        if (data == null || !(data instanceof int[])) {
            return;

        } else {
            result = (int[]) data;
        }

        int networkType = result[1];
        switch (networkType) {
            // 网络断开
            case 0:
                // Type 0 matters only while downloading: the task is cancelled and the error view
                // shown. Playback from a cached file continues.
                if (mDownloadTask != null) {
                    mDownloadTask.cancel(false);
                    switchState(STATE_ERROR);
                }
                break;

            // 网络重新连接，重新开始缓存
            case 1:
            case 2:
                // Types 1 and 2 restart a pending download with fresh counters. The MSG_REPLAY
                // posted here carries 0, which handleMessage does not treat as a restart.
                if (mDownloadTask != null) {
                    switchState(STATE_LOADING);

                    mRetryCount = 0;
                    mSwitchCount = 0;
                    mDownloadTask = DownloadManager.startDownload(mVideoKey,
                            mDownloadTask.getUrl(), mDownloadTask.file2, this);

                    postMessageDelayed(MSG_REPLAY, 0, 500);
                }
                break;
        }
    }

    /**
     * 显示缓存加载失败视图。
     */
    private void showError() {
        // Inflated once. Its root view gets the click listener, which onClick handles under
        // R.id.ll_error_root.
        if (mErrorView == null) {
            mErrorView = LayoutInflater.from(mRootView.getContext()).inflate(
                    R.layout.layout_video_error, mContainer, false);
            mErrorView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            mErrorView.setOnClickListener(this);
        }

        // The play button and spinner are removed so the error view is the only overlay.
        mPlayButton.setVisibility(View.INVISIBLE);
        ViewHelper.ViewUtil.attachView(mLoadingView, null, null);
        ViewHelper.ViewUtil.attachView(mErrorView, mContainer, null);
        ViewHelper.ViewUtil.stopAnimation(mRotateImage);
    }

    @Override
    public boolean onStateChanged(String videoUrl, int state) {
        // Callbacks without a URL are ignored and leave the mirror unchanged.
        if (videoUrl == null) {
            return false;
        }

        // The mirror is updated before the views so onClick sees the new state.
        mPlayerState.onStateChanged(videoUrl, state);

        switch (state) {
            case 6:
                switchState(STATE_PLAYING);
                break;

            case 7:
                mPlayButton.setVisibility(View.VISIBLE);
                break;

            // Clearing the last seek position makes the next play() restart from 0. The cover
            // image is reloaded over the hidden surface.
            case 8:
                mLastSeekProgress = -1;
                mCoverView.setVisibility(View.VISIBLE);
                mPlayButton.setVisibility(View.VISIBLE);

                mSurfaceView.setVisibility(View.INVISIBLE);
                mCoverView.init(mCoverUrl, mImageOptions);
                break;

            case 9:
                switchState(STATE_LOADING);
                break;

            // 播放失败，有网络且未超过重试次数时重新开始缓存
            case 4:
                // State 4 restarts the download only while retries remain, a task is pending and
                // the network type is not 0; otherwise the error view shows. This path does not
                // increment mRetryCount.
                if (mRetryCount < MAX_RETRY_COUNT && mDownloadTask != null
                        && NetLis.getNetType(DensityUtil.context) != 0) {

                    switchState(STATE_LOADING);
                    mDownloadTask = DownloadManager.startDownload(mDownloadTask.tag2,
                            mDownloadTask.getUrl(), mDownloadTask.file2, this);

                } else {
                    switchState(STATE_ERROR);
                }

                break;
        }

        return false;
    }

    @Override
    public boolean onProgressChanged2(String videoUrl, int progress, int buffer, int duration) {
        // In state 8, a report with progress and buffer both at the duration is skipped, leaving
        // the bar as the completion handling set it.
        if (mPlayerState.state == 8
                && progress == duration && buffer == duration) {
            return false;
        }

        mPlayerState.onProgressChanged2(videoUrl, progress, buffer, duration);

        // A duration of -1 keeps the previous max.
        if (duration != -1 && mSeekBar.getMax() != duration) {
            mSeekBar.setMax(duration);
        }

        if (mSeekBar.getSecondaryProgress() != buffer) {
            mSeekBar.setSecondaryProgress(buffer);
        }

        // Integer division gives whole seconds left. Example: duration 65000, progress 12345 gives
        // 52. The text refreshes only when this number changes.
        int remain = (duration - progress) / 1000;
        if (mLastRemainSeconds != remain) {
            mLastRemainSeconds = remain;
            TimeFormatter.setDurationText(mTimeView, mLastRemainSeconds);
        }

        // Progress equal to the duration puts the bar back at 0.
        if (progress != duration) {
            mSeekBar.setProgress(progress);
        } else {
            mSeekBar.setProgress(0);
        }

        mLastSeekProgress = progress;
        mSecondaryProgress = buffer;

        // While downloading, the player's buffered mark comes from the downloaded size over the
        // total size. A buffer lead of 10000 or less (for example progress 20000, buffer 28000) or
        // exhausted retries pauses playback, cancels the download and shows the error view.
        if (mDownloadTask != null && !mPlayer.isBuffering()) {
            mPlayer.updateBuffered(PlayerConstants.ProgressUtils.ratioToMicros(
                    mDownloadTask.getCurrentSize(), mDownloadTask.getTotalSize()));

            // 缓冲领先不足10秒或重试次数用尽时停止播放并显示错误
            if (buffer - progress <= 10000
                    || mRetryCount >= MAX_RETRY_COUNT) {
                mPlayer.pause();
                mDownloadTask.cancel(false);
                switchState(STATE_ERROR);
                mRetryCount = 0;
                // true tells the player that this update stopped playback.
                return true;
            }
        }

        return false;
    }

    private void logWarning(String message) {
        Log.w("VideoFullViewHelper", message);
    }

    @Override // SurfaceHolder.Callback
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The download is restarted because surfaceDestroyed cancelled it.
        mPlayer.setDisplay(holder);

        if (mDownloadTask != null) {
            mDownloadTask = DownloadManager.startDownload(mVideoKey,
                    mDownloadTask.getUrl(),
                    mDownloadTask.file2, this);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player loses its display here, so it is paused first. A pending download is
        // cancelled and resumes in surfaceCreated.
        mPlayer.pause();
        mPlayer.setDisplay(null);

        if (mDownloadTask != null) {
            mDownloadTask.cancel(false);
        }
    }
}
