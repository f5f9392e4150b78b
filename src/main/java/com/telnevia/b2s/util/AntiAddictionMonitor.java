/*
 * Tracks how long a user spends on the home pages each day and opens AntAddictionAct once the
 * stored daily total reaches limitSeconds. As activity lifecycle callbacks, it starts a 30-second
 * handler timer when a BaseAct resumes and stops it when that activity pauses. Each tick adds the
 * seconds since startTime to the total kept in PrefsStore, writes the result back and reschedules
 * itself. resetDailyIfNewDay clears that total when SyncManager reports a new day. Exempt users
 * never start or stop the timer.
 */
package com.telnevia.b2s.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telnevia.b2s.activity.AntAddictionAct;
import com.telnevia.b2s.activity.HomeAct;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.activity.SecondHorizontalAct;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.config.AppConfig;
import com.telnevia.b2s.net.SyncManager;
import com.gardenor.afast.log.Logger;

import app.frame.BaseAct;
import z.store.ConfigStore.PrefsStore;

/**
 * 监听防沉迷使用时间
 */
public class AntiAddictionMonitor implements Application.ActivityLifecycleCallbacks {
    public static final String PREF_NAME = "AntAddiction";
    public static final String PREF_DATE_KEY = "AntAddiction_date";
    public static final String PREF_MAX_TIME_KEY = "AntAddiction_maxtime";

    public Activity currentActivity;

    public boolean enabled = true;

    public long startTime = 0;
    public long currentTime = 0;

    public BaseAct baseActivity;

    /**
     * Static, so every instance shares one limit in seconds. A value of -1 turns the check off.
     * The constructors reset it through initLimit, and loadMaxTime may replace it on every tick.
     */
    public static long limitSeconds = 60 * 60;

    public AntiAddictionMonitor() {
        initLimit();
    }

    public AntiAddictionMonitor(BaseAct baseActivity) {
        initLimit();
        this.baseActivity = baseActivity;
    }

    private void initLimit() {
        if (AppConfig.DEBUG) {
            limitSeconds = 10 * 60;
        } else {
            limitSeconds = 50 * 60;
        }
    }

    /**
     * Reads the stored maximum in minutes. A stored 0 leaves the current limit alone. Negative
     * values are copied unchanged, so -1 disables the check. In debug, integer division shortens
     * the limit: 45 becomes 45 / 10 * 60 = 240 seconds. Otherwise 45 becomes 2700 seconds.
     */
    private void loadMaxTime() {
        int maxTime = PrefsStore.getInt(PREF_MAX_TIME_KEY, PREF_MAX_TIME_KEY);
        if (maxTime == 0) {
            return;
        }

        if (AppConfig.DEBUG) {
            limitSeconds = maxTime >= 0 ? maxTime / 10 * 60 : maxTime;// 调试模式只有十分之一的时间长度
        } else {
            limitSeconds = maxTime >= 0 ? maxTime * 60 : maxTime;
        }
        if (baseActivity != null) {
            baseActivity._log("MAX_TIME=" + limitSeconds);
        }
    }

    public void start() {
        startTimer();
    }

    public void stop() {
        stopTimer();
    }

    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // The new total is the time since the last start or tick plus the stored total. For
            // example, startTime 1000, now 1030 and stored 600 give dtime 630.
            currentTime = SyncManager.nowSeconds();
            long oldTime = PrefsStore.getInt(PREF_NAME, PREF_NAME);
            int dtime = (int) ((currentTime - startTime) + oldTime);
            Logger.i("dtime=" + dtime);

            loadMaxTime();

            // When the limit is reached off the main pages, nothing is written on this tick. The
            // stored total is only cleared at the point where the page is opened.
            if ((dtime >= limitSeconds) && (limitSeconds != -1)) {
                if (isOnMainPage() && currentActivity != null) {
                    Logger.i("打开防沉迷页面");
                    handler.removeMessages(0);// 先关闭定时器

                    // 再次回到当前页面需要重新计时
                    startTime = SyncManager.nowSeconds();
                    currentActivity.startActivity(new Intent(currentActivity, AntAddictionAct.class));
                    // Zeroing the stored total means the next session counts again from nothing.
                    PrefsStore.putInt(PREF_NAME, PREF_NAME, 0);// 保存时间

                }
            } else {
                PrefsStore.putInt(PREF_NAME, PREF_NAME, dtime);// 保存时间
            }

            // Only what 0 (a timer tick) reschedules. The what 1 message posted by stopTimer saves
            // a final total and ends the timer.
            if (msg.what == 0) {
                startTimer();// 重启定时器
            }
            return false;
        }
    });

    private void startTimer() {
        if (isExempt()) {// 不再执行防沉迷
            return;
        }
        // Resetting startTime at each start means a tick only adds the seconds since the previous
        // write, so no time is counted twice. Removing what 0 first keeps at most one tick
        // pending.
        startTime = SyncManager.nowSeconds();
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 30 * 1000);
    }

    private void stopTimer() {
        if (isExempt()) {// 不再执行防沉迷
            return;
        }
        // The immediate what 1 message saves the seconds since the last tick before the timer goes
        // quiet.
        handler.removeMessages(0);
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    /**
     * 判定当前Activity是否在首页
     */
    public boolean isOnMainPage() {
        // SecondHorizontalAct instances are excluded even when they also match HomeAct or
        // SecondAct.
        return ((currentActivity != null)
                && ((currentActivity instanceof HomeAct) || (currentActivity instanceof SecondAct))
                && !(currentActivity instanceof SecondHorizontalAct));
    }

    /**
     * 隔天使用时长重新计算
     **/
    public static void resetDailyIfNewDay() {
        try {
            // For example, day 19000 against a stored 18999 writes 19000 and zeroes the usage
            // total. Any exception is printed and otherwise ignored.
            int currentDay = SyncManager.currentDay();
            long oldDay = PrefsStore.getInt(PREF_DATE_KEY, PREF_DATE_KEY);
            if (currentDay != oldDay) {
                PrefsStore.putInt(PREF_DATE_KEY, PREF_DATE_KEY, currentDay);
                PrefsStore.putInt(PREF_NAME, PREF_NAME, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 以下情况不执行防沉迷
     * 1、系统外用户
     * 2、老师端
     */
    public boolean isExempt() {
        return (UserBean.isOutSideSystem() || UserBean.isTeacher());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only BaseAct instances become currentActivity. Because onActivityPaused checks for that
        // same activity, pauses of other activities do not stop the timer.
        if (activity instanceof BaseAct) {
            currentActivity = activity;
            startTimer();// 挂起再次唤醒，定时器继续计时
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == currentActivity) {
            currentActivity = null;
            stopTimer();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity arg0, Bundle arg1) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity arg0, Bundle arg1) {
    }

    @Override
    public void onActivityStarted(Activity arg0) {
    }
}
