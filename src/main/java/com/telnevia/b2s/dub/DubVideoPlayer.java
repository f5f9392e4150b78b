/*
 * Plays a dub video in the page header, either a remote video with a separate cached audio track,
 * a single video from bindDetail, or a local AAC file. bindData and bindDetail store the cover and
 * URLs, start playback, fit the surface view to the video's aspect ratio and then call
 * onStateChanged with 9 to show the cover. The controller reports back through onStateChanged and
 * onProgressChanged2, which move the UI between idle, playing and error and drive the seek bar and
 * time labels. Taps on the container, cover, error and loading views pause, resume or restart.
 * release must be the last call because it drops the controller.
 */
package com.telnevia.b2s.dub;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.dub.DubDetail;
import com.telnevia.b2s.bean.dub.DubDetailBean;
import com.telnevia.b2s.bean.dub.UserDubDetail;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.TimeFormatter;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;
import app.ext.frame.NotifyCenter;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.player.PlaybackState;
import app.player.PlayerConstants;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class DubVideoPlayer implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        ListConstants, Observer, PlayerConstants.PlaybackListener {
    /**
     * UI states kept in currentState. They are separate from the numeric states in
     * mediaController.state.
     */
    private static final int STATE_IDLE = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_ERROR = 3;

    private PageHost page;
    private MediaPlayerController mediaController;
    private FrameLayout container;
    private RecycleImageView coverView;
    private SurfaceView surfaceView;
    /**
     * UI state set only by setState; resume reads it to decide whether to show loading.
     */
    private int currentState;
    private ImageView playButton;
    /**
     * Last whole second written to nowText, so the label is redrawn once per second rather than on
     * every progress callback.
     */
    private int lastSecond;
    private String coverUrl;
    private String videoUrl;
    private CustomTextView nowText;
    private CustomTextView totalText;
    private SeekBar seekBar;
    private View controlLayout;
    private View loadingView;
    private RotateAnimation rotateAnimation;
    private ImageView rotateImage;
    private View errorView;
    /**
     * Mirrors every progress report; its state is read by resume and by the network observer.
     */
    private PlaybackState playStats = new PlaybackState();
    private String audioUrl;
    /**
     * 0 after bindData, where video and a separate audio track are needed; 1 after bindDetail,
     * where startPlayback only resumes the already started video.
     */
    private int sourceMode = 0;
    /**
     * Only passed to setVideoSoundOn; it does not start or block playback.
     */
    private boolean autoPlay = true;
    /**
     * 视频标题
     */
    private final View titleView;
    private View headView;
    private String pageName;
    private DisplayImageOptions coverOptions;

    /**
     * This object listens to the controller's callbacks, the surface holder reports to the
     * controller, the close button goes to the page, and network_changed notifications arrive
     * through update until release removes the observer.
     */
    public DubVideoPlayer(PageHost page, View view) {
        this.page = page;
        mediaController = new MediaPlayerController();
        mediaController.put(this, this);

        container = (FrameLayout) view.findViewById(R.id.fl_container);
        container.setOnClickListener(this);
        coverView = (RecycleImageView) view.findViewById(R.id.riv_cover);

        surfaceView = (SurfaceView) view.findViewById(R.id.sv_video);
        playButton = (ImageView) view.findViewById(R.id.iv_play);
        nowText = (CustomTextView) view.findViewById(R.id.tv_now);
        totalText = (CustomTextView) view.findViewById(R.id.tv_total);
        ViewUtil.setClickListener(view, R.id.iv_close, page);

        surfaceView.getHolder().addCallback(mediaController);
        coverView.setOnClickListener(this);
        seekBar = (SeekBar) view.findViewById(R.id.sb);
        seekBar.setOnSeekBarChangeListener(this);
        controlLayout = view.findViewById(R.id.ll_control);
        titleView = view.findViewById(R.id.tv_dub_title);
        headView = view.findViewById(R.id.v_head);
        coverOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_black, 0, 0, 0, 0);
        NotifyCenter.addObserver("network_changed", this);
    }

    public DubVideoPlayer setPageName(String pageName) {
        this.pageName = pageName;
        return this;
    }

    public DubVideoPlayer setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    /**
     * 是否没有视频资源
     */
    public boolean hasNoUrl() {
        // True only when both the video and the audio URL are empty.
        return TextUtils.isEmpty(videoUrl) && TextUtils.isEmpty(audioUrl);
    }

    /**
     * A null bean leaves earlier data unchanged; otherwise the video starts at once and sourceMode
     * 1 makes later startPlayback calls resume it.
     */
    public void bindDetail(DubDetailBean bean) {
        if (bean == null) {
            return;
        }
        coverUrl = bean.videoCover;
        videoUrl = bean.videoUrl;
        mediaController.playVideo(videoUrl, "dubvideo");
        sourceMode = 1;
        adjustVideoSize(bean.videoWidth, bean.videoHeight);
        // Forces the idle UI, showing the cover over the starting video.
        onStateChanged("dubvideo", 9);
    }

    /**
     * 播放本地配音文件
     */
    public void playFile(File aacFile) {
        // Plays the file under the aac tag, which onStateChanged and onProgressChanged2 ignore
        // except for state 4.
        mediaController.setVideoSoundOn(autoPlay);
        mediaController.playVideoAt(aacFile.getAbsolutePath(), "aac", 0, 0);
    }

    /**
     * For any other type the URLs and cover stay as before, and the zero size makes
     * adjustVideoSize return without resizing.
     */
    public void bindData(Object dataBean) {
        int vw = 0, vh = 0;
        if (dataBean instanceof DubDetail) {
            DubDetail detail = (DubDetail) dataBean;
            coverUrl = detail.videoCover;
            TimeFormatter.setSignedDurationText(nowText, 0, false);
            TimeFormatter.setSignedDurationText(totalText, detail.playSeconds, false);
            vw = detail.videoWidth;
            vh = detail.videoHeight;
            videoUrl = detail.videoUrl;
            audioUrl = detail.audioUrl;
        } else if (dataBean instanceof UserDubDetail) {
            UserDubDetail detail = (UserDubDetail) dataBean;
            coverUrl = detail.videoCover;
            TimeFormatter.setSignedDurationText(nowText, 0, false);
            TimeFormatter.setSignedDurationText(totalText, detail.playSeconds, false);
            vw = detail.videoWidth;
            vh = detail.videoHeight;
            videoUrl = detail.videoUrl;
            audioUrl = detail.audioUrl;
        }
        startPlayback();
        adjustVideoSize(vw, vh);
        onStateChanged("dubvideo", 9);
    }

    /**
     * Fits the video into a box as wide as the screen and 210dp high while keeping its ratio. For
     * a 1080px screen with 210dp at 630px the box ratio is about 1.714; a 1920x1080 video gives
     * 1920 > 1851, so width 1080 and height 607. A 640x480 video gives 640 < 823, so height 630
     * and width 840.
     */
    private void adjustVideoSize(int vw, int vh) {
        if (vw == 0 || vh == 0) {
            return;
        }
        int borderHeight = DensityUtil.dpToPx(210f);
        int borderWidth = DensityUtil.screenWidth;
        float borderRate = borderWidth / (borderHeight * 1f);
        float videoRate = vw / (vh * 1f);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        if (vw > vh * borderRate) {
            p.width = borderWidth;
            p.height = (int) (borderWidth / videoRate);
        } else {
            p.height = borderHeight;
            p.width = (int) (borderHeight * videoRate);
        }
        surfaceView.setLayoutParams(p);
    }

    /**
     * 开始播放或恢复播放
     */
    private void startPlayback() {
        // Mode 0 needs both URLs; if either is empty it only logs them. The video starts before
        // the cached audio so both tracks are prepared together.
        if (sourceMode == 1) {
            resume();
        } else if (TextUtils.isEmpty(audioUrl) || TextUtils.isEmpty(videoUrl)) {
            page.log("mAudioUrl >>> " + audioUrl + ", mVideoUrl >>>" + videoUrl);
        } else {
            mediaController.playVideo(videoUrl, "dubvideo");
            mediaController.setVideoSoundOn(autoPlay);
            mediaController.playCached(audioUrl, "aac");
        }
    }

    /**
     * Every branch sets currentState; idle and playing detach the error view, while error attaches
     * it through showError.
     */
    private void setState(int state) {
        currentState = state;
        switch (state) {
            case STATE_IDLE:
                ViewUtil.attachView(errorView, null, null);
                showLoading(false);
                surfaceView.setVisibility(View.INVISIBLE);
                controlLayout.setVisibility(View.INVISIBLE);
                titleView.setVisibility(View.INVISIBLE);
                headView.setVisibility(View.INVISIBLE);
                coverView.setVisibility(View.VISIBLE);
                coverView.init(coverUrl, coverOptions);
                break;

            case STATE_PLAYING:
                ViewUtil.attachView(errorView, null, null);
                hideLoading();
                ViewUtil.stopAnimation(rotateImage);
                coverView.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.INVISIBLE);
                surfaceView.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.VISIBLE);
                controlLayout.setVisibility(View.VISIBLE);
                headView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                break;

            case STATE_ERROR:
                hideLoading();
                controlLayout.setVisibility(View.INVISIBLE);
                titleView.setVisibility(View.INVISIBLE);
                headView.setVisibility(View.INVISIBLE);
                showError();
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_container:
                // 暂停、播放按钮
                switch (mediaController.state.state) {
                    // Controller states 6 and 9 pause, 7 and 8 resume, 2 restarts through
                    // startPlayback; any other state ignores the tap.
                    case 6:
                    case 9:
                        // 点击暂停
                        Logger2.onEvent(pageName, "暂停点击");
                        pause();
                        break;

                    case 7:
                    case 8:
                        // 继续播放
                        Logger2.onEvent(pageName, "继续播放点击");
                        resume();
                        break;

                    case 2:
                        // 重新开始播放
                        Logger2.onEvent(pageName, "继续播放点击");
                        startPlayback();
                        break;
                }
                break;

            case R.id.riv_cover:
                // 点击封面播放
                if (!TextUtils.isEmpty(videoUrl) && (!TextUtils.isEmpty(audioUrl) || sourceMode != 0)) {
                    if (mediaController.state.state == 7) {
                        mediaController.resume();
                    } else {
                        setState(STATE_IDLE);
                        startPlayback();
                    }
                } else {
                    setState(STATE_ERROR);
                }
                break;

            case R.id.ll_error_root:
                startPlayback();
                break;

            // Tapping the loading overlay pauses playback and shows the play button, matching
            // pause().
            case R.id.rl_loading:
                mediaController.pause();
                hideLoading();
                ViewUtil.attachView(errorView, null, null);
                playButton.setVisibility(View.VISIBLE);
                controlLayout.setVisibility(View.INVISIBLE);
                titleView.setVisibility(View.INVISIBLE);
                headView.setVisibility(View.INVISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * 停止播放
     */
    private void stopPlayer() {
        mediaController.stop();
    }

    /**
     * 关闭播放器，释放资源
     */
    public void release() {
        // The surface callback is removed before the controller stops and is released; the field
        // is null afterwards, so no other method may run after this.
        surfaceView.getHolder().removeCallback(mediaController);
        stopPlayer();
        mediaController.release();
        mediaController = null;
        NotifyCenter.removeObserver("network_changed", this);
    }

    /**
     * 恢复播放
     */
    public void resume() {
        mediaController.resume();
        // Loading appears only while the UI is idle and the last reported state is not 7.
        if (currentState == STATE_IDLE && playStats.state != 7) {
            showLoading(true);
        }
        controlLayout.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * 暂停播放器
     */
    public void pause() {
        mediaController.pause();
        hideLoading();
        ViewUtil.attachView(errorView, null, null);
        playButton.setVisibility(View.VISIBLE);
        headView.setVisibility(View.INVISIBLE);
        controlLayout.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.INVISIBLE);
    }

    /**
     * The spinner view and its endless, linear, centred 800ms rotation are built once and reused;
     * the play button is hidden on each call.
     */
    private void showLoading(boolean show) {
        playButton.setVisibility(View.INVISIBLE);
        if (!show && loadingView != null && loadingView.getParent() != null) {
            return;
        }
        if (loadingView == null) {
            loadingView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_video_loading, container, false);
            loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ViewUtil.setClickListener(loadingView, R.id.rl_loading, this);
            rotateImage = (ImageView) loadingView.findViewById(R.id.iv_rotate);
            rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setRepeatCount(-1);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setDuration(800l);
        }
        ViewUtil.attachView(errorView, null, null);
        ViewUtil.attachView(loadingView, container, null);
        if (rotateImage != null) {
            rotateImage.startAnimation(rotateAnimation);
        }
    }

    private void hideLoading() {
        // The animation is cancelled only when the spinner is attached; detaching runs on every
        // call.
        if (loadingView != null && loadingView.getParent() != null) {
            rotateAnimation.cancel();
            rotateAnimation.reset();
        }
        ViewUtil.attachView(loadingView, null, null);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; progress is in the same milliseconds as the max set from
        // totalDuration. In state 8 the surface is shown again over the cover.
        if (fromUser) {
            Logger2.onEvent(pageName, "进度条拖动");
            mediaController.seekTo(progress);
            if (mediaController.state.state == 8) {
                surfaceView.setVisibility(View.VISIBLE);
                coverView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The error view is inflated once with its retry text hidden, and its own click listener is
     * this object.
     */
    private void showError() {
        if (errorView == null) {
            errorView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_video_error, container, false);
            ViewUtil.setVisibility(errorView, R.id.tv_retry, View.GONE);
            errorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            errorView.setOnClickListener(this);
        }
        playButton.setVisibility(View.INVISIBLE);
        hideLoading();
        ViewUtil.attachView(errorView, container, null);
        ViewUtil.stopAnimation(rotateImage);
    }

    /**
     * 播放状态改变
     */
    @Override
    public boolean onStateChanged(String tag, int state) {
        // State 4 pauses and shows the error for any tag, even null; other states change the UI
        // only for the dubvideo tag, so the audio track cannot.
        if (state == 4) {
            mediaController.pause();
            setState(STATE_ERROR);
        }
        if (tag == null) {
            return false;
        }
        if (tag.equals("dubvideo")) {
            switch (state) {
                case 6:
                    setState(STATE_PLAYING);
                    break;

                case 7:
                    playButton.setVisibility(View.VISIBLE);
                    break;

                case 8:
                    showReplay();
                    break;

                case 9:
                    setState(STATE_IDLE);
                    break;
            }
        }
        return false;
    }

    /**
     * 显示重播控件
     */
    private void showReplay() {
        // Seeking to 0 after the pause makes the next resume start from the beginning while the
        // cover and play button are shown.
        mediaController.pause();
        coverView.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        surfaceView.setVisibility(View.INVISIBLE);
        coverView.init(coverUrl, coverOptions);
        controlLayout.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        headView.setVisibility(View.INVISIBLE);
        mediaController.seekTo(0);
    }

    @Override
    public boolean onProgressChanged2(String tag, int progress, int bufferProgress,
                                      int totalDuration) {
        // playStats is updated before any early return so it tracks every tag.
        playStats.onProgressChanged2(tag, progress, bufferProgress, totalDuration);
        if (page == null) {
            return false;
        }
        // In state 8 a report with progress and buffer both at the total is ignored, so the bar
        // keeps its position.
        if (mediaController.state.state == 8) {
            if (progress == totalDuration && bufferProgress == totalDuration) {
                return false;
            }
        }
        if (tag == null) {
            return false;
        }
        if (tag.equals("dubvideo")) {
            // A total of -1 leaves the max unchanged.
            if (totalDuration != -1 && seekBar.getMax() != totalDuration) {
                seekBar.setMax(totalDuration);
            }
            if (seekBar.getSecondaryProgress() != bufferProgress) {
                seekBar.setSecondaryProgress(bufferProgress);
            }
            // The total label is filled here only if empty; bindData normally sets it from
            // playSeconds first.
            if (TextUtils.isEmpty(totalText.getText())) {
                TimeFormatter.setSignedDurationText(totalText, totalDuration / 1000, false);
            }
            // Milliseconds become whole seconds: 65400 gives 65.
            int now = progress / 1000;
            if (lastSecond != now) {
                lastSecond = now;
                TimeFormatter.setSignedDurationText(nowText, lastSecond, false);
            }
            // Progress equal to the total resets the bar to 0 instead of leaving it full.
            if (progress != totalDuration) {
                seekBar.setProgress(progress);
            } else {
                seekBar.setProgress(0);
            }
        }
        return false;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only int arrays of at least two entries count; a second entry of 0 while playStats is in
        // state 9 or 1 stops playback and shows the error view.
        if (data != null && data instanceof int[]) {
            int[] array = (int[]) data;
            if (array.length < 2) {
                return;
            }
            switch (array[1]) {
                case 0:
                    if (playStats.state == 9 || playStats.state == 1) {
                        mediaController.stop();
                        showError();
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
