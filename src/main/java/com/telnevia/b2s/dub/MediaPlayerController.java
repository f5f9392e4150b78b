/*
 * Plays a video and a separate audio track side by side on two AsyncMediaPlayer instances and
 * keeps them in step. playVideo loads the video through a shared HTTP caching proxy and leaves it
 * paused. playVideoAt or playCached then opens the audio, either from a given path or from a
 * cached .aac file that is downloaded first when absent. Both players report to onStateChanged and
 * onProgressChanged2, which tell them apart by tag, start playback once both are playable, pause
 * the audio when the video stops, and halt at mStopPos or at the end of the audio. shouldPlay
 * records whether the caller wants playback, so readiness callbacks resume the players only when
 * it is set.
 */
package com.telnevia.b2s.dub;

import android.util.Log;
import android.view.SurfaceHolder;

import com.danikula.videocache.HttpProxyCacheServer;
import com.telnevia.b2s.core.StoragePaths;
import app.download.DownloadCallbacks;
import app.download.DownloadManager;
import app.download.DownloadTask;
import app.frame.ViewHelper;
import app.player.CompositeListener;
import app.player.PlaybackState;
import app.player.PlayerConstants;
import z.util.SignUtils;

import java.io.File;

/**
 * Extends CompositeListener so it can receive callbacks from both of its players and also pass
 * them on to its own listeners through super.onStateChanged and notifyStateChanged.
 */
public class MediaPlayerController extends CompositeListener implements SurfaceHolder.Callback,
        DownloadCallbacks.PostUiCallback, ViewHelper, PlayerConstants {

    /** 视频缓存代理对象 */
    private static HttpProxyCacheServer proxyCache;

    /** 视频播放器对象 */
    private AsyncMediaPlayer player;
    /** 音频播放器对象 */
    private AsyncMediaPlayer audioPlayer;

    /** 当前URL当前播放进度信息 */
    private PlaybackState progress;
    /** 视频显示的界面对象 */
    private SurfaceHolder surfaceHolder;
    /** bindSurface 注册回调的界面对象 */
    private SurfaceHolder boundHolder;
    /** 视频URL */
    private String videoUrl;
    /** 音频URL */
    private String audioUrl;
    /** 当前播放位置 */
    private int currentPosition, mStopPos = -1;
    /** 缓存文件存放地址 */
    private File cacheDir;
    /** 当前位置偏移量，用于左右切换 */
    private int startPosition, seekOffset;
    /** 视频声音开关，为true时音量为1 */
    private boolean soundOn;
    /** 视频是否开始播放 */
    private boolean shouldPlay = false;

    /** 调试信息 */
    public boolean debug = false;

    /**
     * Logs only when debug is true. The tag includes the hash code so that logs from several
     * controllers can be told apart.
     */
    protected void logError(String msg, Throwable e) {
        if (debug) {
            Log.e("MediaPlayerController:" + this.hashCode(), msg);
            if (e != null) {
                e.printStackTrace();
            }
        }
    }

    public MediaPlayerController() {
        player = new AsyncMediaPlayer(DensityUtil.context);
        player.setListener(this);
        audioPlayer = new AsyncMediaPlayer();
        audioPlayer.setListener(this);
        progress = new PlaybackState();
        // 初始化缓存文件路径
        cacheDir = StoragePaths.getVideoDir();
        // The flag is copied at construction, so setting the public debug field afterwards does
        // not change the players' flags.
        player.debug = debug;
        audioPlayer.debug = debug;
    }

    /** 获取视频缓存代理对象 **/
    public static HttpProxyCacheServer getProxy() {
        // Created on first use and shared by every controller. The cache keeps at most 20 files or
        // 100 MB (104,857,600 bytes) in the videoCache directory.
        if (proxyCache == null) {
            proxyCache = new HttpProxyCacheServer.Builder(DensityUtil.context)
                    .cacheDirectory(new File(StoragePaths.getCacheFileDir(), "videoCache"))
                    .maxCacheFilesCount(20).maxCacheSize(100L * 1024 * 1024).build();
        }
        return proxyCache;
    }

    /** 播放视频 **/
    public boolean playVideo(String url, String tag) {
        // Both players are reset and audioUrl is cleared, so late callbacks from the previous pair
        // fall into the ignored branch of onStateChanged.
        player.reset(false);
        audioPlayer.reset(false);
        audioUrl = null; // 重置麦克风音频播放
        // videoUrl keeps the tag rather than the proxied address, and the video's callbacks are
        // matched against this tag.
        videoUrl = tag; // 当前视频URL地址
        url = getProxy().getProxyUrl(url); // 获取代理地址
        boolean ret = player.play(url, tag);
        // Video starts paused. It resumes through startPlayback once audio is ready, or through
        // resume.
        player.pause(); // 开始先暂停
        return ret;
    }

    public void bindSurface(SurfaceHolder holder) {
        boundHolder = holder;
        // Registering as the surface callback lets surfaceCreated and surfaceDestroyed hand the
        // video player its display; release removes the registration.
        holder.addCallback(this);
    }

    /** 暂停播放 **/
    public void pause() {
        shouldPlay = false;
        player.pause();
        audioPlayer.pause();
    }

    /** 继续播放 **/
    public void resume() {
        shouldPlay = true;
        player.resume();
        audioPlayer.resume();
    }

    /** 跳转到指定位置 **/
    public void seekTo(int position) {
        // Both players seek to the same raw position, without the seekOffset that startPlayback
        // adds.
        player.seekTo(position);
        audioPlayer.seekTo(position);
    }

    /** 停止播放 **/
    public void stop() {
        shouldPlay = false;
        player.reset(false);
        audioPlayer.reset(false);
    }

    public void setStopPosition(int position) {
        // onProgressChanged2 checks this value only for audio tags starting with "l". playVideoAt
        // resets it to -1.
        mStopPos = position;
        player.setStopPosition(position);
    }

    /** 释放播放器资源对象 **/
    public void release() {
        if (boundHolder != null) {
            boundHolder.removeCallback(this);
            boundHolder = null;
        }
        surfaceHolder = null;
        player.release();
        audioPlayer.release();
        audioUrl = null;
        clear();
    }

    /** 设置视频声音开关 **/
    public void setVideoSoundOn(boolean on) {
        soundOn = on;
        // While the video is not yet playable, the volume is applied later by startPlayback from
        // soundOn.
        if (player.isPlayable()) {
            player.setVolume(soundOn ? 1.0f : 0);
        }
    }


    private void prepareAndPlay(String path, String url) {
        // The video is held paused while the audio source is replaced.
        player.pause();
        audioPlayer.reset(false);
        // Listeners receive state 1 for the previous audio tag before audioUrl is overwritten.
        if (audioUrl != null) {
            this.notifyStateChanged(audioUrl, 1);
        }
        this.audioUrl = url;
        audioPlayer.open(path, audioUrl, 1000000, 0);

        // If the video is not yet playable, the audio waits paused, and onStateChanged calls
        // startPlayback once the video reports state 5 while the audio is playable.
        if (player.isPlayable()) {
            startPlayback();
        } else {
            audioPlayer.pause();
        }
    }

    /** 启动视屏播放 **/
    private void startPlayback() {
        player.setDisplay(surfaceHolder);
        player.setVolume(soundOn ? 1.0f : 0.0f);
        // Example: with startPosition 2000 and seekOffset 500, the video seeks to 2500 and the
        // audio to 2000. At startPosition 0 the audio is not sought at all.
        player.seekTo(startPosition + seekOffset);// 跳到起始位置加偏移量处
        if (startPosition > 0) {
            audioPlayer.seekTo(startPosition);
        }
        // With shouldPlay false, for instance after pause, both players stay paused at the start
        // point.
        if (shouldPlay) {
            player.resume();
            audioPlayer.resume();
        }
    }

    public void playVideoAt(String path, String url, int position, int seek) {
        this.shouldPlay = true;
        // A negative position is clamped to 0. mStopPos -1 clears any stop set by setStopPosition.
        startPosition = position < 0 ? 0 : position;
        mStopPos = -1;
        this.seekOffset = seek;
        // 准备视频播放
        prepareAndPlay(path, url);
    }

    public void playCached(String name, String tag) {
        this.shouldPlay = true;
        // The file name is the signature of name plus ".aac", so the same name always maps to the
        // same file in the video directory.
        File f = new File(cacheDir, SignUtils.sign(name) + ".aac");
        startPosition = 0;
        this.seekOffset = 0;
        if (f.exists()) {
            prepareAndPlay(f.getAbsolutePath(), tag);
        } else {
            // audioUrl is set to the tag before the download starts, so that onPostUI can match
            // the finished task through tag2.
            audioUrl = tag;
            DownloadManager.startDownload(audioUrl, name, f, this);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        player.setDisplay(holder);// 设置播放界面
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        this.surfaceHolder = null;
        // startPlayback reads surfaceHolder, so until the surface is recreated it passes a null
        // display.
        player.setDisplay(null);
    }

    /**
     * 视频播放状态回调处理
     */
    @Override
    public boolean onStateChanged(String path, int playState) {
        logError("onPlayStateChange:" + path + "," + playState, null);
        if (null == path) {
            return false;
        } else if (path == videoUrl) {// 视频播放状态的回调处理
            // This completes the wait begun in prepareAndPlay: whichever player becomes ready last
            // triggers startPlayback.
            if (playState == 5 && audioPlayer.isPlayable()) {
                startPlayback();
            }
            // 播放状态需要对麦克风音频进行同步
            if (playState == 9) {
                audioPlayer.pause();
            } else if (playState == 6) {
                // On video state 6 the audio resumes only if playback is wanted and the audio is
                // not already in state 6.
                if (shouldPlay && audioPlayer.getState() != 6) {
                    audioPlayer.resume();
                }
            } else if (playState == 4) {
                audioPlayer.pause();
            } else if (playState == 8) {
                audioPlayer.pause();
            }
            // Clearing videoUrl on state 1 or 4 makes later callbacks from this video fall into
            // the ignored branch.
            if (playState == 1 || playState == 4) {
                videoUrl = null;
            }

            // Video states go out through super.onStateChanged without touching progress.
            // getPlayState and getCurrentUrl therefore reflect the audio only.
            super.onStateChanged(path, playState);
        } else if (path.equals(audioUrl)) { // 麦克风音频播放状态的回调处理
            progress.onStateChanged(path, playState);
            super.notifyStateChanged(path, playState);
            if (playState == 1 || playState == 4) {
                audioUrl = null;
            }
        } else {
            // A late state of a source already replaced leaves the new ones playing.
            return true;
        }

        // 任一播放器进入状态1或4时暂停两个播放器
        if (playState == 1 || playState == 4) {
            audioPlayer.pause();
            player.pause();
        }

        return true;
    }

    @Override
    public boolean onProgressChanged2(String path, int mCurrentPosition, int mTotalTime, int realPosition) {
        if (null == path) {
            return false;
        } else if (path.equals(videoUrl)) {
            // The position is logged only when it changes.
            if (currentPosition != mCurrentPosition) {
                logError("cur=" + mCurrentPosition + ",buf="
                        + mTotalTime + ",total=" + realPosition + ",mStopPos=" + mStopPos, null);
            }
            currentPosition = mCurrentPosition;
            super.onProgressChanged2(path, mCurrentPosition, mTotalTime, realPosition);
        } else if (path.equals(audioUrl)) {
            // 左边是，到达停止位置
            boolean left = path.startsWith("l") && mStopPos != -1 && mCurrentPosition >= mStopPos;
            // 右边是，等于结束位置
            boolean righta = path.startsWith("r") && mCurrentPosition == realPosition;
            // Example: for a tag starting with "l" and mStopPos 3000, progress at 3000 triggers
            // the stop; for a tag starting with "r", progress equal to realPosition triggers it.
            // Both players then pause, the video rewinds to startPosition + seekOffset, and
            // mStopPos returns to -1 so the stop fires only once.
            if (left || righta) {
                mStopPos = -1;
                player.pause();
                audioPlayer.pause();
                player.seekTo(startPosition + seekOffset);
            }
            progress.onProgressChanged2(path, mCurrentPosition, mTotalTime, realPosition);
            super.notifyProgressChanged(path, mCurrentPosition, mTotalTime, realPosition);
        }

        return true;
    }

    public int getPlayState() {
        return progress.state;
    }

    public String getCurrentUrl() {
        return progress.url;
    }

    @Override
    public boolean onPostDownload(DownloadTask task, boolean success) {
        if (success) {
            // A failed download commits nothing and returns false.
            DownloadCallbacks.CommitFileCallback.commitFile(task);
        }
        return success;
    }

    @Override
    public boolean onPostUI(DownloadTask task, boolean success) {
        // Only a task whose tag2 is the object still held in audioUrl is acted on. After another
        // play call replaces audioUrl, a late result is dropped.
        if (audioUrl == task.tag2) {
            if (success) {
                // 准备视频播放
                prepareAndPlay(task.file2.getAbsolutePath(), audioUrl);
            } else {
                // A failed download is reported as audio state 4, which clears audioUrl and pauses
                // both players through onStateChanged.
                onStateChanged(audioUrl, 4);
            }
        }
        return false;
    }
}
