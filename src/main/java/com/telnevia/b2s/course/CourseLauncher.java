/*
 * Routes a chosen course to the screen that opens it and blocks re-entry for a while after a
 * forced leave. enterCourse checks, in order, a video-room flag, a cooldown read from preferences,
 * a one-time role selection step, and finally the course style, which picks the activity.
 * saveForceLeaveTrigger writes the course id and time that the cooldown reads. The lazily created
 * single instance shows the countdown dialog on the given host.
 */
package com.telnevia.b2s.course;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.AIClassAct;
import com.telnevia.b2s.activity.LiveVideoActivity;
import com.telnevia.b2s.activity.MultiAct;
import com.telnevia.b2s.activity.MultiVideoAct;
import com.telnevia.b2s.activity.OpenClassAct;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.PermissionChecker;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.view.CustomButton;

import z.store.ConfigStore;
import app.frame.BaseAct;
import app.frame.JsonWrapper;
import app.frame.PageHost;

/**
 * 课程进入启动器
 */
public class CourseLauncher implements ListConstants {

    public static final int STYLE_MULTI_VIDEO_8 = 8;
    public static final int STYLE_MULTI_VIDEO_9 = 9;
    public static final int STYLE_12 = 12;
    public static final int STYLE_13 = 13;
    public static final int STYLE_14 = 14;
    public static final int STYLE_15 = 15;
    
    public static final int STYLE_LIVE_A = 6;
    public static final int STYLE_23 = 23;
    public static final int STYLE_MULTI_ROOM = 26; // 多人房

    public static final int STYLE_25 = 25;
    public static final int STYLE_AI_CLASS = 28;
    
    public static final int STYLE_20 = 20;

    /**
     * Aliases used by enterCourse and isLiveClassStyle; they hold the same values as
     * STYLE_MULTI_ROOM (26) and STYLE_AI_CLASS (28).
     */
    public static final int STYLE_MULTI_ALT = STYLE_MULTI_ROOM;
    public static final int STYLE_AI_ALT = STYLE_AI_CLASS;

    public static final int DIALOG_BASE_ID = 15900;
    /**
     * Equals 15901; showForceLeaveCountdown shows the dialog under this id, and its OK button
     * dismisses it by the same id.
     */
    public static final int DIALOG_FORCE_LEAVE_ID = DIALOG_BASE_ID + 1;

    private static CourseLauncher instance;

    /**
     * Created on the first call and kept in a static field; only the dialog methods need an
     * instance.
     */
    public static CourseLauncher getInstance() {
        if (null == instance) {
            instance = new CourseLauncher();
        }

        return instance;
    }

    /**
     * 进入课程
     */
    public static void enterCourse(PageHost host, CourseBeans.CourseBean bean) {
        // A null bean or host does nothing.
        if (bean == null || host == null) {
            return;
        }

        // videoRoom为1时直接进入直播视频页
        if (bean.videoRoom == 1) {
            Intent intent = new Intent(host.getContext(), LiveVideoActivity.class);
            intent.putExtra("data", JsonWrapper.toJsonString(bean));
            host.startActivity(intent);
            return;
        }

        // 检查进入教室禁用逻辑
        String lastForceLeaveCourseId = ConfigStore.PrefsStore.getString(KEY_FORCE_LEAVE_TRIGGER, KEY_FORCE_LEAVE_COURSE_ID);
        // The cooldown ends 600 seconds after the stored trigger time, which is narrowed to int. A
        // trigger at 1000 s checked at 1300 s leaves 300 s, shown as 300/60+1 = 6 minutes.
        int remainingTime = (int) (ConfigStore.PrefsStore.getLong(KEY_FORCE_LEAVE_TRIGGER, KEY_FORCE_LEAVE_TIME).intValue() + 600L
                - SyncManager.nowSeconds());
        // Applies only to the course id that was forced out; other courses enter normally.
        if (!TextUtils.isEmpty(lastForceLeaveCourseId) && lastForceLeaveCourseId.equals(bean.courseId) && remainingTime > 0) {
            // 展示“请XX分钟后进入教室”弹框
            getInstance().showForceLeaveCountdown(host, remainingTime);
            return;
        }

        // 选择角色
        if (bean.playRole != null && !bean.playRole.isCheck) {
            // The first entry marks the role step as done and opens ClassRoleFragment with the
            // bean. The next enterCourse call with the same bean finds the flag set, clears it for
            // the following time and goes on to the activity.
            bean.playRole.isCheck = true;
            new PageHost.IntentBuilder(host, new ClassRoleFragment()).put("data", bean).start();
            return;
        } else if (bean.playRole != null) {
            bean.playRole.isCheck = false;
        }

        Intent intent;
        // Styles 8, 9, 26 and 28 pass the bean object itself; every other style passes it to
        // OpenClassAct as a JSON string.
        if (bean.courseStyle == STYLE_MULTI_VIDEO_9 || bean.courseStyle == STYLE_MULTI_VIDEO_8) {
            intent = new Intent(host.getContext(), MultiVideoAct.class);
            intent.putExtra("data", bean);
        } else if (bean.courseStyle == STYLE_MULTI_ALT) {
            // 多人房
            intent = new Intent(host.getContext(), MultiAct.class);
            intent.putExtra("data", bean);
        } else if (bean.courseStyle == STYLE_AI_ALT) {
            // AI小班课
            intent = new Intent(host.getContext(), AIClassAct.class);
            intent.putExtra("data", bean);
        } else {
            intent = new Intent(host.getContext(), OpenClassAct.class);
            intent.putExtra("data", JsonWrapper.toJsonString(bean));
        }
        intent.putExtra("broadId", 1910);
        intent.putExtra("fromWhere", 1900);
        host.startActivity(intent);
    }

    /**
     * Returns true when there is no host or when the request throws. Otherwise it returns the
     * result of requesting permission group 4 for the host's activity, whose cast to BaseAct
     * failing also lands in the catch.
     */
    private static boolean checkPermission(PageHost host) {
        if (host == null) {
            return true;
        }
        PermissionUtil permUtil;
        permUtil = PermissionUtil.getInstance();
        try {
            return permUtil.setActivity((BaseAct) host.getActivity()).requestPermissionGroup(4);
        } catch (Exception exception) {
            exception.printStackTrace();
            return true;
        }
    }

    /**
     * 检查课程是否可以进入
     */
    public static boolean checkCourseEnter(PageHost host, CourseBeans.CourseBean bean) {
        // A fresh checker is cancelled and then asked whether the course can be entered; its
        // result is returned as is.
        PermissionChecker checker = new PermissionChecker();
        checker.cancel();
        return checker.checkPermission(host, -2147482646, bean);
    }

    public static void onCourseSelected(final PageHost host, int isSelected, Object result) {
        // Only a selection result of 1 carrying a CourseBean enters the course; exceptions from
        // enterCourse are printed and not rethrown.
        if (isSelected != 1) {
            return;
        }
        if (!(result instanceof CourseBeans.CourseBean)){
            return;
        }
        try {
            enterCourse(host, (CourseBeans.CourseBean) result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Preference store name and keys; the course id key and time key use the store name as a
     * prefix.
     */
    private static String KEY_FORCE_LEAVE_TRIGGER = "MSG_FORCE_LEAVE_TEACHER_TRIGGER";
    private static String KEY_FORCE_LEAVE_COURSE_ID = KEY_FORCE_LEAVE_TRIGGER + "_COURSEID";
    private static String KEY_FORCE_LEAVE_TIME = KEY_FORCE_LEAVE_TRIGGER + "_TIME";

    public static void saveForceLeaveTrigger(Message msg, String courseId) {
        // Only arg1 equal to 1 records a trigger; the time is in seconds from SyncManager, the
        // same clock enterCourse compares against.
        if (msg.arg1 == 1) {
            // 保存课程id和触发时间
            ConfigStore.PrefsStore.putString(KEY_FORCE_LEAVE_TRIGGER, KEY_FORCE_LEAVE_COURSE_ID, courseId);
            ConfigStore.PrefsStore.putLong(KEY_FORCE_LEAVE_TRIGGER, KEY_FORCE_LEAVE_TIME, SyncManager.nowSeconds());
        }
    }

    public void showForceLeaveDialog(final PageHost host) {
        // A countdown of 540 seconds shows as 540/60+1 = 10 minutes.
        showForceLeaveCountdown(host, 540);
    }

    public void showForceLeaveCountdown(final PageHost host, int countdown) {
        // create view
        // The view is inflated on every call from the current host. The click listener is set
        // so it closes the dialog on the current host.
        View forceLeaveDialogView = View.inflate(host.getContext(), R.layout.dialog_force_exit, null);
        TextView tvDesc = (TextView) forceLeaveDialogView.findViewById(R.id.mTvDesc);
        CustomButton btnOk = (CustomButton) forceLeaveDialogView.findViewById(R.id.mBtnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.dismissDialog(DIALOG_FORCE_LEAVE_ID);
            }
        });
        // Integer division rounds down and one minute is added, so 59 s shows 1 minute and 60 s
        // shows 2.
        tvDesc.setText("请" + (countdown / 60 + 1) + "分钟后进入教室");
        // show dialog
        host.showDialog(DIALOG_FORCE_LEAVE_ID, forceLeaveDialogView, true, R.style.NormalDialog);
    }

    /**
     * @param courseStyle
     * @return
     */
    public static boolean isLiveClassStyle(int courseStyle) {
        // True only for styles 6, 23, 26, 20 and 28.
        return courseStyle == STYLE_LIVE_A
                || courseStyle == STYLE_23
                || courseStyle == STYLE_MULTI_ALT
                || courseStyle == STYLE_20
                || courseStyle == STYLE_AI_ALT;
    }
    private static int forceLeaveCount;
}
