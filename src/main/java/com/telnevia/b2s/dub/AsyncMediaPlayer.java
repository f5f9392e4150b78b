/*
 * Wraps one android MediaPlayer behind a main-looper Handler and an integer state, so playback
 * control, seeking and progress reporting all run as messages on the main thread. play or open
 * resets the player, sets the source and prepares it asynchronously. onPrepared then starts or
 * holds playback and begins a self-rescheduling MSG_UPDATE_PROGRESS loop that feeds the
 * PlaybackListener. MediaPlayer callbacks move the state between 1 and 9, and each change reaches
 * the listener through a delayed MSG_STATE_CHANGED message. Errors all pass through MSG_ERROR,
 * which resets the player and reports state 4, while buffer progress is kept in millionths of the
 * duration.
 */
package com.telnevia.b2s.dub;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import app.frame.ViewHelper;
import app.player.PlayerConstants;

/**
 * mediaplayer异步处理
 */
public class AsyncMediaPlayer extends Handler implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, PlayerConstants {
    protected static final int MSG_START = 10100;
    protected static final int MSG_UPDATE_PROGRESS = 10101;
    protected static final int MSG_ERROR = 10102;
    protected static final int MSG_STATE_CHANGED = 10103;
    public boolean debug = false;

    /**
     * Writes only when debug is set; each line carries this instance's hash and starts with the
     * current state and tag, so output from several players can be told apart.
     */
    protected void log(String msg, Throwable t) {
        if (debug) {
            Log.e("AsynMediaPlayer:" + super.hashCode(), state + "[" + tag + "]" + msg);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Milliseconds between progress updates; updateProgress may shorten a single tick so that it
     * lands on the stop position.
     */
    public int updateInterval = 200;

    private Context context;
    private MediaPlayer mediaPlayer = null;
    // 对应的状态
    protected int state = 0;
    /**
     * Position of the seek currently in flight, or -1 when there is none; while it is set, new
     * seeks are queued in pendingSeek and progress updates are postponed.
     */
    protected int seekTarget = -1;
    /**
     * Latest seek requested while another was in flight, or -1; only the most recent request is
     * kept.
     */
    protected int pendingSeek = -1;
    // 数据地址，和标识
    protected String url, tag;
    /**
     * Set when buffering ends while the player is not playing; updateProgress clears it and
     * reports state 6 once isPlaying turns true.
     */
    private boolean buffering = false;

    // 准备就绪后是否自动开始播放
    private boolean playWhenReady = true;
    // 当前视频已缓冲到的点， 表示为
    // getDuration()*bufferedPosition/1000000
    protected int bufferedPosition = 0;
    // 当前播放的视频文件的总时长
    protected int duration = -1;
    // 播放监听
    protected PlaybackListener listener;
    // open的起始播放点，就绪时跳转
    private int startPosition = 0;

    /**
     * Plays through the application context kept by DensityUtil.
     */
    public AsyncMediaPlayer() {
        this(ViewHelper.DensityUtil.context);
    }

    public AsyncMediaPlayer(Context context) {
        // Binding to the main looper makes handleMessage, and so every listener call, run on the
        // main thread whichever thread builds the player.
        super(Looper.getMainLooper());
        this.context = context;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * 更新播放监听
     * 
     * @param listener
     */
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * 更新用于显示video的holder
     * 
     * @param sh
     */
    public void setDisplay(SurfaceHolder sh) {
        mediaPlayer.setDisplay(sh);
    }

    /**
     * 设置音量
     * 
     * @param volume
     *            0-1.0f
     */
    public void setVolume(float volume) {
        // Volume only reaches MediaPlayer in states 5 to 9, the ones isPlayable accepts; calls in
        // any other state are dropped.
        switch (state) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            mediaPlayer.setVolume(volume, volume);
            break;
        }
    }

    public void updateBuffered(int bufferedPosition) {
        // The value only rises, so a lower later report, such as a buffering percent after open
        // passed a higher figure, cannot move the buffered point back.
        if (bufferedPosition > this.bufferedPosition) {
            this.bufferedPosition = bufferedPosition;
        }
    }

    public boolean isFullyBuffered() {
        // 1000000 millionths means the whole duration is buffered.
        return bufferedPosition >= 1000000;
    }

    /**
     * Whether playback waits for data (state 9, from MEDIA_INFO_BUFFERING_START until it goes on).
     */
    public boolean isBuffering() {
        return state == 9;
    }

    public int getState() {
        return state;
    }

    /**
     * 取视频总时长，不可播放状态返回-1
     * 
     * @return
     */
    public int getDuration() {
        return isPlayable() ? duration : -1;
    }

    /**
     * 获取当前视频播放的时间点，不可播放状态返回-1
     * 
     * @return
     */
    public int getCurrentPosition() {
        return isPlayable() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * 取保存播放的时间点，因buffer机制不能保证保存时间点是当前时间点
     * 
     * @return
     */
    public int getPosition() {
        // Returns a resume point two seconds behind the buffered edge, unless the source is fully
        // buffered or the duration is unknown. Example: bufferedPosition 500000 and duration 60000
        // give 60000*500000/1000000 = 30000, minus 2000 = 28000.
        int d = getDuration();
        if (d < 1 || bufferedPosition == 1000000) {
            return d;
        }

        // The long cast keeps bufferedPosition times duration from overflowing int, since the
        // product can reach a million times the duration in ms.
        return (int) (((long) bufferedPosition * d / 1000000) - 2000);
    }

    public void reset(boolean notify) {
        // A player already in state 1 is not reset again, but the fields below are still cleared
        // on every call.
        if (state != 1) {
            mediaPlayer.reset();

            // notify chooses between reporting state 1 to the listener and setting it silently, as
            // the error path and release do.
            if (notify) {
                setState(1);
            } else {
                state = 1;
            }
        }

        url = tag = null;
        pendingSeek = seekTarget = -1;
        bufferedPosition = 0;
        duration = -1;
        startPosition = 0;
    }

    /**
     * 暂停播放，播放状态才处理
     */
    public void pause() {
        log("pause:" + state, null);
        switch (state) {
        case 6:
        case 9:
            try {
                mediaPlayer.pause();
                setState(7);
            } catch (Exception e) {
                log("pause", e);
            }

            break;

        // While preparing there is nothing to pause yet, so the request is remembered and
        // onPrepared holds playback at state 5 instead of starting it.
        case 3:
            playWhenReady = false;
            break;
        }
    }

    /**
     * 
     * 当前只能播放才处理
     */
    public void resume() {
        log("resume:" + state, null);
        switch (state) {
        case 5:
        case 7:
        case 8:
        case 9:
            mediaPlayer.start();
            setState(6);
            break;
        // While preparing, turns back on the auto start that pause may have cleared.
        case 3:
            playWhenReady = true;
            break;
        }
    }

    protected void setState(int state) {
        this.state = state;
        // Replacing any pending MSG_STATE_CHANGED and delaying it 20 ms means rapid changes
        // coalesce, and the listener sees only the last state set within that window.
        replaceEvent(MSG_STATE_CHANGED, state, 0, tag, 20);
    }

    /**
     * 播放视频
     * 
     * @param path
     */
    public boolean play(String path, String extras) {
        // reset(true) leaves state 1 and clears tag, startPosition and the buffered point, so url
        // and tag have to be set after it.
        reset(true);
        this.url = path;
        this.tag = extras;
        try {
            Uri uri = Uri.parse(url);
            // A local file counts as fully buffered at once, so play returns true for it and its
            // end is treated as a completion.
            if ("file".equals(uri.getScheme())) {
                bufferedPosition = 1000000;
            }
            mediaPlayer.setDataSource(context, uri);
            // Only a failure from state 2 onward posts MSG_ERROR below; one thrown before this
            // line leaves state 1, so play just returns false.
            state = 2;
            playWhenReady = true;// 默认到了就绪状态开始播放
            mediaPlayer.prepareAsync();
            state = 3;

            return bufferedPosition == 1000000;
        } catch (Exception e) {
            log("play", e);
            if (state != 1) {
                replaceEvent(MSG_ERROR, 0, 0, tag, 0);
            }
        }
        return false;

    }

    /**
     * Like play, but the source counts as buffered up to buffered (0..1000000, 1000000 for a
     * local file, whose end is then a completion and not an error), and playback starts at
     * startMs once prepared.
     */
    public void open(String path, String extras, int buffered, int startMs) {
        // play clears startPosition and the buffered point, so both are applied afterwards;
        // updateBuffered cannot lower the full value play sets for a file URI.
        play(path, extras);
        updateBuffered(buffered);
        startPosition = startMs;
    }

    /**
     * 跳转到指定时间点
     * 
     * @param pos
     */
    public boolean seekTo(int pos) {
        // Before the player is prepared, seeks are refused and return false.
        switch (state) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            break;
        default:
            return false;
        }
        log("seek:" + pos + ",in=" + seekTarget, null);

        // Clamps into 0..duration: -50 becomes 0, and 90000 with a duration of 60000 becomes
        // 60000.
        pos = Math.min((pos < 0) ? 0 : pos, duration);
        // With a seek in flight the target is only queued for onSeekComplete to issue, so a burst
        // of seeks collapses to the newest one.
        if (seekTarget > -1) {
            pendingSeek = pos;
        } else {
            try {
                pendingSeek = -1;
                // 要判断当前播放到的时间等于要seek的时间
                int currentPostion = mediaPlayer.getCurrentPosition();
                // Seeking to the current position is skipped but still reported as success.
                if (currentPostion == pos) {
                    return true;
                }

                seekTarget = pos;
                mediaPlayer.seekTo(pos);
            } catch (Exception e) {
                // On failure the in-flight marker is cleared so later seeks and progress updates
                // are not held back.
                seekTarget = -1;
                log("seek", e);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        log("onSeekComplete:" + seekTarget + "," + mp.getCurrentPosition() + ",next" + pendingSeek, null);
        // Promotes the queued seek, if any, to the one in flight and issues it.
        seekTarget = pendingSeek;
        pendingSeek = -1;

        if (seekTarget > -1) {
            try {
                mp.seekTo(seekTarget);
            } catch (Exception e) {
                log("onSeekComplete", e);
            }

            seekTarget = -1;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        log("onError:" + what + "," + extra, null);
        // Returning true marks the error as handled, which keeps MediaPlayer from also calling
        // onCompletion.
        replaceEvent(MSG_ERROR, 0, 0, tag, 0);
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        log("onCompletion:" + bufferedPosition + ",1000000", null);
        // Reaching the end counts as completion only when the whole source was buffered; the final
        // progress tick is posted at once so the listener gets the full duration.
        if (bufferedPosition >= 1000000) {
            postEventDelayed(MSG_UPDATE_PROGRESS, 0);
            setState(8);
        } else {
            log("onCompletion:<100%", null);
            replaceEvent(MSG_ERROR, 0, 0, tag, 0);
        }
    }

    protected void postEvent(int what, int arg1, int arg2, Object obj, int delay) {
        // Messages come from the Handler's pool and reach handleMessage after delay ms.
        Message m = obtainMessage();
        m.what = what;
        m.arg1 = arg1;
        m.arg2 = arg2;
        m.obj = obj;
        sendMessageDelayed(m, delay);
    }

    protected void replaceEvent(int what, int arg1, int arg2, Object obj, int delay) {
        // Removing pending messages of the same what first keeps at most one of each kind queued,
        // which is what stops the progress loop from multiplying.
        removeMessages(what);
        postEvent(what, arg1, arg2, obj, delay);
    }

    protected void postEventDelayed(int what, int delay) {
        replaceEvent(what, 0, 0, null, delay);
    }

    /**
     * 当前是否已处于可以播放的状态哦
     * 
     * @return
     */
    public boolean isPlayable() {
        switch (state) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            return true;
        default:
            return false;
        }
    }

    private int stopPosition = -1;

    /**
     * 设置播放到某一时间点时需要暂停
     * 
     * @param pos
     */
    public void setStopPosition(int pos) {
        // A position in ms at which updateProgress pauses playback; -1 turns it off.
        stopPosition = pos;
    }

    /**
     * 反复调用来更新进度哦
     */
    protected void updateProgress() {
        // Outside states 5 to 9 the loop is not rescheduled here and stops.
        if (!isPlayable()) {
            return;
        }
        // Here a buffering pause that ended while not playing is turned back into state 6 once
        // playback actually runs.
        if (buffering) {
            // 缓冲完毕
            if (mediaPlayer.isPlaying()) {
                buffering = false;
                setState(6);
            }
        }
        // seek未完成时稍后再更新
        if (seekTarget > -1) {
            // Polls every 20 ms while a seek is in flight, so the listener never gets a position
            // from before the seek.
            postEventDelayed(MSG_UPDATE_PROGRESS, 20);
            return;
        }
        int updateInterval = this.updateInterval;

        int currentPosition = 0;
        // In state 8 the position is pinned to the duration.
        if (state == 8) {
            currentPosition = duration;
        } else {
            currentPosition = mediaPlayer.getCurrentPosition();
        }
        // 到达停止点时暂停
        if (stopPosition != -1) {
            // One-shot: pauses once playback reaches the stop point, then clears it. Example: stop
            // 5000, position 4900, interval 200 shortens the next tick to 100 ms.
            if (stopPosition <= currentPosition) {
                stopPosition = -1;
                mediaPlayer.pause();
                setState(7);
            } else if (stopPosition - currentPosition < updateInterval) {
                updateInterval = stopPosition - currentPosition;
            }
        }
        postEventDelayed(MSG_UPDATE_PROGRESS, updateInterval);
        // 播放监听不应该影响播放进度的更新
        int duration = this.duration;
        if (listener != null) {
            currentPosition = (state == 8) ? duration : currentPosition;
            // Example: bufferedPosition 250000 and duration 80000 give 20000, which the next step
            // raises to a current position of 30000.
            int bufferedPos = bufferedPosition >= 1000000 ? duration
                    : (int) ((long) bufferedPosition * duration / 1000000);
            // 缓冲点不小于当前播放点
            bufferedPos = bufferedPos < currentPosition ? currentPosition : bufferedPos;
            listener.onProgressChanged2(tag, currentPosition, bufferedPos, duration);
        }

    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_UPDATE_PROGRESS:
            updateProgress();
            break;

        case MSG_ERROR:
            // reset(false) clears tag, so the state 4 report uses the tag carried in msg.obj,
            // taken when the error was posted.
            reset(false);
            replaceEvent(MSG_STATE_CHANGED, 4, 0, msg.obj, 20);
            break;

        case MSG_STATE_CHANGED:
            if (listener != null) {
                listener.onStateChanged((String) msg.obj, msg.arg1);
            }
            break;
        }
    }

    /**
     * 回收资源
     */
    public void release() {
        // A second call does nothing because mediaPlayer is set to null;
        // removeCallbacksAndMessages(null) drops queued progress, error and state messages so none
        // fires after release.
        if (mediaPlayer != null) {
            reset(false);
            removeCallbacksAndMessages(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // percent 0..100 maps to millionths: 45 becomes 450000.
        updateBuffered(percent * 10000);

        log("onBufferingUpdate:" + percent, null);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        log("onInfo:" + what + "," + extra, null);
        // Buffering start reports state 9; buffering end reports 6 when already playing, and
        // otherwise leaves that to updateProgress through the buffering flag.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            buffering = false;
            setState(9);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            if (mp.isPlaying()) {
                buffering = false;
                setState(6);
            } else {
                buffering = true;
            }
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The duration is read even if the player left state 3 in the meantime; only a player
        // still in state 3 moves to 5, and one reset to 1 is not started.
        duration = mediaPlayer.getDuration();
        if (state == 3) {
            state = 5;
        }
        switch (state) {
        case 5:
        case 6:
        case 8:
        case 9:
            // seekTo accepts only states 5 to 9, which is why the state is moved first;
            // startPosition is cleared so it applies once.
            if (startPosition > 0) {
                seekTo(startPosition);
                startPosition = 0;
            }
            // Playback starts even when playWhenReady is false and is paused right away, landing
            // in state 5; the progress loop starts 100 ms later either way.
            mediaPlayer.start();
            if (playWhenReady) {
                setState(6);
            } else {
                mediaPlayer.pause();
                setState(5);
            }
            postEventDelayed(MSG_UPDATE_PROGRESS, 100);
            break;
        }
    }
}
