package com.telnevia.b2s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import classroom.Classroom;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.NodeInfo;
import com.telnevia.talkcore.core.RoomProtocolClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.frame.PageHost;

/**
 * The live class a student has now (Unit 2 Colours, style 9: MultiVideoAct), entered from its
 * course page on the classroom stand-in, with classmates on their own devices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class MultiVideoActTest {

    private final Classroom classroom = LoopbackApplication.classroom;
    private final List<RoomProtocolClient> devices = new ArrayList<>();

    @After
    public void tearDown() {
        for (RoomProtocolClient c : devices) {
            c.shutdown();
        }
    }

    /** A new student's course page of the class, as the course list opens it. */
    private static Activity coursePage() {
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondHorizontalAct.class, 18500)
                .put("data", "{\"courseId\":\"c102\",\"courseType\":23}").start();
        final Activity page = Screen.follow();
        Screen.await(() -> Screen.withText(page.getWindow().getDecorView(), "上课中") != null);
        return page;
    }

    /** Taps the class on the course page (on mobile data: and goes on). */
    private static void tapClass(Activity page) {
        Screen.tap(page, R.id.mRlClass);
        Screen.tap(page, R.id.btn_continue);
    }

    private static Activity enter(Activity page) {
        ShadowToast.reset();
        tapClass(page);
        final Activity act = Screen.follow();
        Screen.closeNotices(act);
        Screen.await(() -> "老师已进入教室，开始上课啦！".equals(Screen.toast()));
        return act;
    }

    /** The class on another device, of this user, once it is in. */
    private ClassInfo device(long uid, String name) {
        final ClassInfo info = new ClassInfo().withUser(uid, name).withClass(9, 70102L);
        RoomProtocolClient c = new RoomProtocolClient();
        c.acServerInfo = info;
        c.init(RuntimeEnvironment.getApplication(), null);
        devices.add(c);
        c.login();
        Screen.await(() -> info.mTea != null);
        return info;
    }

    private static long me() {
        return Long.parseLong(PrefKeys.UserSession.getCurrentUser().uid);
    }

    /** In class: the teacher and classmates show, chat goes both ways, a hand goes up, the student leaves. */
    @Test
    public void attendsTheClass() {
        final Activity act = enter(coursePage());
        final long me = me();
        final ClassInfo lucy = device(2201L, "Lucy");
        Screen.await(() -> lucy.mId2Stu.containsKey(me));
        View screen = act.getWindow().getDecorView();
        assertNotNull(Screen.withText(screen, "Anna"));
        assertNotNull(Screen.withText(screen, "Lucy"));

        long sent = SystemClock.uptimeMillis() / 1000 * 1000;
        devices.get(0).sendTextChat("Hello Amy");
        Screen.await(() -> act.findViewById(R.id.mViewPoint).isShown());
        Screen.tap(act, R.id.mLlMessage);
        TextView line = (TextView) Screen.withText(screen, "Hello Amy");
        View row = (View) line.getParent();
        assertEquals("Lucy", ((TextView) row.findViewById(R.id.mTvName)).getText().toString());
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(new Date(sent)),
                ((TextView) row.findViewById(R.id.mTvDate)).getText().toString());
        Screen.type(act, R.id.mEtText, "Hi Lucy");
        Screen.tap(act, R.id.mBtnCom);
        Screen.await(() -> "Hi Lucy".equals(lucy.mMsgs.getLast().iconPath) && lucy.mMsgs.getLast().rowId == me);
        Screen.tap(act, R.id.mIvMsgClose);

        Screen.tap(act, R.id.mIvHand);
        Screen.await(() -> classroom.handUp(me));

        Screen.tap(act, R.id.mIvBack1);
        Screen.tap(act, R.id.mBtnOk);
        assertTrue(act.isFinishing());
        Screen.await(() -> !lucy.mId2Stu.containsKey(me));
    }

    /**
     * Put out by the teacher, the student may not come back for 10 minutes (the re-entry lock);
     * pushed out by a login on another device, he may.
     */
    @Test
    public void onlyTheTeacherLocksTheClass() {
        Activity page = coursePage();
        final Activity act = enter(page);
        final long me = me();
        device(me, "Amy");
        Screen.await(() -> Screen.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "啊哦，你的账号已在其他设备登录,请重新登录") != null);
        Screen.tap(act, R.id.btn_error_single_btn);
        assertTrue(act.isFinishing());

        final Activity again = enter(page);
        classroom.putOut(me);
        Screen.await(again::isFinishing);
        assertEquals("请10分钟后进入教室", Screen.text(page, R.id.mTvDesc));
        Screen.tap(page, R.id.mBtnOk);
        tapClass(page);
        assertTrue(Screen.text(page, R.id.mTvDesc).matches("请1[01]分钟后进入教室"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
