/*
 * Plays one looping background track at a time through MediaPlayerManager, picking a raw resource
 * by track type. Callers get the shared instance, start a track with playBgm, and end it with
 * stopBgm or releaseBgm. The started flag blocks repeat starts and lets onFinished replay a track
 * when it ends. The box, task and growth-result types hand back to their screen's main loop once
 * they finish.
 */
package com.telnevia.b2s.game;

import android.media.MediaPlayer;

import com.telnevia.b2s.R;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.telnevia.b2s.view.MediaPlayerManager.PlayerCallback;

import app.frame.ViewHelper;

/**
 * 背景播放音乐
 */
public class BgmPlayer implements PlayerCallback, ViewHelper {

    /**
     * Track type ids passed to playBgm; loadAndPlay maps each one to a raw resource, and
     * onFinished uses them to pick the next track.
     */
    public static final int BGM_GAME = 0;       // 游戏页
    public static final int BGM_HOLIDAY = 1;    // 假期游戏
    public static final int BGM_RESERVED_2 = 2; // 备用
    public static final int BGM_RESERVED_3 = 3; // 备用
    public static final int BGM_ACTIVITY = 4;   // 活动页
    public static final int BGM_GET_BOX = 5;    // 活动页获得宝箱
    public static final int BGM_GET_TASK = 6;   // 活动页获得任务
    public static final int BGM_GROW = 7;      // 成长页
    public static final int BGM_GROW_SUCCESS = 8;      // 成长结果成功
    public static final int BGM_GROW_FAIL = 9;      // 成长结果失败

    private static BgmPlayer instance;

    /**
     * Type last loaded by playBgm or onFinished; onFinished reads it to decide what plays next.
     */
    private int currentBgm = 0;
    /**
     * True from a playBgm call until the next stopBgm or releaseBgm.
     */
    private boolean started = false;

    public static BgmPlayer getInstance() {
        if (instance == null) {
            instance = new BgmPlayer();
        }

        return instance;
    }

    public void playGameBgm() {
        playBgm(BGM_GAME);
    }

    /**
     * Returns at once if already started. If MediaPlayerManager is already playing, nothing is
     * loaded and currentBgm is kept, yet started still becomes true, so later playBgm calls do
     * nothing until stopBgm or releaseBgm.
     */
    public void playBgm(int bgmType) {
        if (started) {
            return;
        }
        if (!MediaPlayerManager.isPlaying()) {
            currentBgm = bgmType;
            loadAndPlay(bgmType);
        }
        started = true;
    }

    /**
     * Passing this as the callback makes onFinished run when the resource ends, which is how
     * tracks loop.
     */
    private void loadAndPlay(int bgmType) {
        int bgmResId = 0;
        if (bgmType == BGM_GAME) {
            bgmResId = R.raw.bg_game;
        } else if (bgmType == BGM_HOLIDAY) {
            bgmResId = R.raw.holidaygame_bg;
        } else if (bgmType == BGM_RESERVED_2) {
        } else if (bgmType == BGM_RESERVED_3) {
        } else if (bgmType == BGM_ACTIVITY) {
            bgmResId = R.raw.activity_bg;
        } else if (bgmType == BGM_GET_BOX) {
            bgmResId = R.raw.activity_get_box;
        } else if (bgmType == BGM_GET_TASK) {
            bgmResId = R.raw.activity_get_task;
        } else if(bgmType == BGM_GROW){
            bgmResId = R.raw.grow_bg;
        }else if(bgmType == BGM_GROW_SUCCESS){
            bgmResId = R.raw.grow_result_success;
        }else if(bgmType == BGM_GROW_FAIL){
            bgmResId = R.raw.grow_result_fail;
        }

        MediaPlayerManager.playResource(DensityUtil.context, bgmResId, this);
    }

    /**
     * Clearing started before pausing keeps onFinished from loading a track again.
     */
    public void stopBgm() {
        started = false;
        MediaPlayerManager.pause();
    }

    public void releaseBgm() {
        started = false;
        MediaPlayerManager.stopSilently(true);
    }

    /**
     * Acts only while started: task and box types go back to the activity loop, growth results go
     * back to the growth loop, and other types restart.
     */
    @Override
    public void onFinished(Object filePath, int hashcode) {
        if (started) {
            if (currentBgm == BGM_GET_TASK || currentBgm == BGM_GET_BOX) {
                currentBgm = BGM_ACTIVITY;
                loadAndPlay(BGM_ACTIVITY);
            }
            if(currentBgm == BGM_GROW_SUCCESS || currentBgm == BGM_GROW_FAIL){
                currentBgm = BGM_GROW;
                loadAndPlay(BGM_GROW);
            }else{
                loadAndPlay(currentBgm);
            }
        }
    }

    @Override
    public void onStarted(MediaPlayer player, Object msg) {

    }
}
