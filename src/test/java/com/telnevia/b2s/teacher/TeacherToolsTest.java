package com.telnevia.b2s.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import backend.Accounts;
import backend.Backend;
import backend.DubApi;
import backend.Req;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.HomeAct;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.course.CourseManagerFragment;
import com.telnevia.b2s.task.TaskInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class TeacherToolsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A student of class 一年级(2)班 under a name of his own; when done, he has done task tt1's homework. */
    private static Accounts.User student(boolean done) {
        String mobile = Screen.newUser("13800000005");
        Accounts.User kid = LoopbackApplication.backend.accounts.byMobile(mobile);
        kid.info.put("realName", "学生" + mobile.substring(7));
        if (done) {
            Screen.post(mobile, "/client/Homework/uploadQuiz", "", "h103", "star", "4");
            Screen.post(mobile, "/client/Homework/uploadWeixinAnswer", "homeworkId", "w205", "answer", "blue");
        }
        return kid;
    }

    private static String name(Accounts.User u) {
        return u.info.getString("realName");
    }

    /** The homework column (done or not) of the student's row on the check page. */
    private static TextView done(Activity act, Accounts.User kid) {
        return (TextView) Screen.row(act, R.id.mLvDesc, name(kid)).findViewById(R.id.mTvType3);
    }

    /**
     * From the class page of the teacher's home, a teacher assigns a task (布置作业), then checks
     * it: the student who did the work shows done and gets a red flag, the rest are reminded, the
     * check is kept; the student's work and the task's content show; so do the reports (学习报告)
     * and, from the page's message, the lesson's attendance.
     */
    @Test
    public void aTeacherAssignsChecksAndRewards() {
        String teacher = Screen.newUser("13800000002");
        Accounts.User kid = student(true);
        Screen.login(teacher);
        final HomeAct home = Screen.home(new Intent(app, HomeAct.class).putExtra("kFID", 1001)).get();
        Screen.closeNotices(home);
        Screen.await(() -> Screen.withText(home.getWindow().getDecorView(), "布置作业") != null);
        Screen.tapText(home, "布置作业");
        final Activity act = Screen.follow();
        Screen.tapRow(act, R.id.mLvTask, "Unit 4 Fruit");
        Screen.await(() -> Screen.view(act, R.id.mBtnMake).isShown());
        Screen.tap(act, R.id.mBtnMake);
        Screen.await(() -> "布置成功".equals(Screen.text(act, R.id.mTvTitle)));
        Screen.tap(act, R.id.mIvDlgClose);
        act.onBackPressed();
        Screen.await(() -> Screen.withText(Screen.row(act, R.id.mLvTask, "Unit 4 Fruit"), "未检查") != null);

        Screen.tapRow(act, R.id.mLvTask, "Unit 4 Fruit");
        Screen.await(() -> Screen.view(act, R.id.mTvCheck).isShown());
        Screen.tapText(act, "一年级(2)班");
        Screen.await(() -> "已完成".contentEquals(done(act, kid).getText()));
        Screen.row(act, R.id.mLvDesc, name(kid)).findViewById(R.id.mLlFlag).performClick();
        Screen.await(() -> DubApi.redFlags.contains("tt1:" + kid.id));
        Screen.await(() -> "1".contentEquals(((TextView) Screen.row(act, R.id.mLvDesc, name(kid)).findViewById(R.id.mTvFlag)).getText()));
        Screen.tap(act, R.id.mTvNotify);
        Screen.await(() -> "已提醒".equals(Screen.text(act, R.id.mTvNotify)));
        Screen.tap(act, R.id.mTvCheck);
        Screen.await(() -> "已检查".equals(Screen.text(act, R.id.mTvCheck)));

        done(act, kid).performClick();
        Screen.await(() -> Screen.withText(Screen.page(act).getView(), name(kid) + "的练习") != null);
        Screen.await(() -> Screen.withText(Screen.row(act, R.id.lv_homework, "颜色填空"), "答对") != null);
        act.onBackPressed();
        Screen.idle(1000);
        Screen.tap(act, R.id.right);
        Screen.await(() -> Screen.withText(Screen.page(act).getView(), "微信练习：颜色填空") != null);

        Screen.tapText(home, "学习报告");
        final Activity reports = Screen.follow();
        Screen.tapRow(reports, R.id.mLv, "第4周学习周报");
        Activity report = Screen.follow();
        assertTrue(Screen.webView(report.getWindow().getDecorView()).getUrl().contains("report=r3"));

        Screen.tapRow(home, R.id.lv_class_msg, "Unit 4 Fruit 课程出席情况    ");
        final Activity attend = Screen.follow();
        Screen.await(() -> Screen.withText(attend.getWindow().getDecorView(), "一年级(2)班") != null);
        Screen.tapText(attend, "一年级(2)班");
        Screen.await(() -> Screen.row(attend, R.id.mLvDesc, name(kid)) != null);
        Screen.tap(attend, R.id.mTvAttended);
        assertNull(Screen.withText(attend.getWindow().getDecorView(), name(kid)));
    }

    /**
     * The check page's rules: a task not yet assigned opens nothing to check; checking before any
     * flag is given asks first (已完成 checks); a flag goes once to a student; a student who
     * neither came nor did the work gets none, and his unfinished work opens nothing.
     */
    @Test
    public void aFlagGoesOnceAndOnlyForWork() {
        String teacher = Screen.newUser("13800000002");
        Accounts.User kid = student(true);
        Accounts.User absent = student(false);
        Screen.login(teacher);
        new PageHost.IntentBuilder(app, SecondAct.class, 8400).put("id", "tt2").start();
        final Activity none = Screen.follow();
        Screen.await(() -> Screen.view(none, R.id.mRlNetError).isShown());
        assertFalse(none.findViewById(R.id.mLlBottom).isShown());

        Screen.post(teacher, "/client/Teacher/doAssign", "taskId", "tt1");
        new PageHost.IntentBuilder(app, SecondAct.class, 8400).put("id", "tt1").start();
        final Activity act = Screen.follow();
        Screen.await(() -> Screen.view(act, R.id.mTvCheck).isShown());
        Screen.tapText(act, "一年级(2)班");
        Screen.tap(act, R.id.mTvCheck);
        assertEquals("您还没有给表现优秀的学生奖励过小红旗", Screen.text(act, R.id.mTvContent));
        Screen.tap(act, R.id.mBtnCancel);
        Screen.await(() -> "已检查".equals(Screen.text(act, R.id.mTvCheck)));

        Screen.await(() -> "已完成".contentEquals(done(act, kid).getText()));
        Screen.row(act, R.id.mLvDesc, name(kid)).findViewById(R.id.mLlFlag).performClick();
        Screen.await(() -> DubApi.redFlags.contains("tt1:" + kid.id));
        long sent = LoopbackApplication.backend.requested().stream().filter(p -> p.endsWith("/rewardRedFlagByTeacher")).count();
        Screen.row(act, R.id.mLvDesc, name(kid)).findViewById(R.id.mLlFlag).performClick();
        Screen.idle(1000);
        assertEquals("您已奖励过小红旗", Screen.toast());
        assertEquals(sent, LoopbackApplication.backend.requested().stream().filter(p -> p.endsWith("/rewardRedFlagByTeacher")).count());

        assertEquals("未完成", done(act, absent).getText().toString());
        assertFalse(Screen.row(act, R.id.mLvDesc, name(absent)).findViewById(R.id.mLlFlag).isShown());
        done(act, absent).performClick();
        Screen.idle(1000);
        assertTrue(Screen.page(act) instanceof TeacherWorkFragment);
    }

    /**
     * The homework page a teacher opened from the row with this title shows the homework (cn), and
     * downloaded, its lesson starts at its first word.
     */
    private static void opensHomework(Activity act, String title, String cn, String firstWord) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        Screen.tapRow(act, R.id.mLv, title);
        Screen.await(() -> Screen.page(act) instanceof TaskInfoFragment && cn.equals(Screen.text(act, R.id.mTvCn)));
        Screen.tap(act, R.id.mBtnDown);
        Screen.await(() -> act.findViewById(R.id.mBtnExe).isShown());
        Screen.tap(act, R.id.mBtnExe);
        assertEquals(firstWord, Screen.text(act, R.id.mTvEn));
    }

    /** On the assign page (7900, as the task list opens a task not yet assigned), a homework of the plan opens. */
    @Test
    public void aPlanHomeworkOpensTheHomework() {
        Screen.login(Screen.newUser("13800000002"));
        new PageHost.IntentBuilder(app, SecondAct.class, 7900).put("id", "tt1").put("type", 1).put("data", "0").start();
        opensHomework(Screen.follow(), "课前预习：Animals", "动物", "cat ");
    }

    /** Assigning a task (立即布置) tells the server the classes the page lists, joined by commas. */
    @Test
    public void anAssignNamesTheListedClasses() throws ReflectiveOperationException {
        Screen.login(Screen.newUser("13800000002"));
        final Backend backend = LoopbackApplication.backend;
        final Backend.Api assign = Screen.route("/client/Teacher/doAssign");
        final Map<String, String> sent = new HashMap<String, String>();
        backend.route("/client/Teacher/doAssign", new Backend.Api() {
            @Override
            public Object call(Req r) throws Backend.ApiError {
                sent.putAll(r.params);
                return assign.call(r);
            }
        });
        try {
            new PageHost.IntentBuilder(app, SecondAct.class, 7900).put("id", "tt1").put("type", 1).put("data", "0").start();
            final Activity act = Screen.follow();
            Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "一年级(2)班") != null);
            Screen.tap(act, R.id.mBtnMake);
            Screen.await(() -> "布置成功".equals(Screen.text(act, R.id.mTvTitle)));
            assertEquals("501,502", sent.get(""));
        } finally {
            backend.route("/client/Teacher/doAssign", assign);
        }
    }

    /** On a task's content (8500, as the check page's 练习内容 opens it), a homework opens. */
    @Test
    public void aContentHomeworkOpensTheHomework() {
        Screen.login(Screen.newUser("13800000002"));
        new PageHost.IntentBuilder(app, SecondAct.class, 8500).put("id", "tt2").put("data", 2).start();
        opensHomework(Screen.follow(), "提升练习：Fruit", "水果", "apple ");
    }

    /** On a task's practice content, the lesson row opens the lesson's page. */
    @Test
    public void aContentLessonOpensTheLesson() {
        Screen.login(Screen.newUser("13800000002"));
        new PageHost.IntentBuilder(app, SecondAct.class, 8500).put("id", "tt2").put("data", 2).start();
        final Activity act = Screen.follow();
        Screen.tapRow(act, R.id.mLv, "Unit 2 Colours");
        Screen.await(() -> Screen.page(act) instanceof CourseManagerFragment && "Unit 2 Colours".equals(Screen.text(act, R.id.tv_cour_title)));
    }
}
