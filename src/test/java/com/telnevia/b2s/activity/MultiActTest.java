package com.telnevia.b2s.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import classroom.Classroom;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.home.store.PrefKeys;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.frame.PageHost;

/**
 * The small class (Unit 1 Hello, Friends!, style 26: MultiAct), entered from its course page on the
 * classroom stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class MultiActTest {

    private final Classroom classroom = LoopbackApplication.classroom;

    @After
    public void closeTheApp() {
        Screen.closeAll();
    }

    /** In class: no loading stays over it, a chat line shows, a hand goes up, the student leaves. */
    @Test
    public void attendsTheClass() {
        final Activity act = enterBeforeTheStart("13800000005");
        final View screen = act.getWindow().getDecorView();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Screen.tap(act, R.id.mLlMessage);
        Screen.type(act, R.id.mEtText, "Hello teacher");
        Screen.tap(act, R.id.mBtnCom);
        assertNotNull(Screen.withText(screen, "Hello teacher"));
        Screen.tap(act, R.id.mIvMsgClose);

        final long me = Long.parseLong(PrefKeys.UserSession.getCurrentUser().uid);
        Screen.tap(act, R.id.mIvHand);
        Screen.await(() -> classroom.handUp(me));

        Screen.tap(act, R.id.mIvBack1);
        Screen.tap(act, R.id.mBtnOk);
        assertTrue(act.isFinishing());
    }

    /** Entered before the start and kept past it: the teacher's tile no longer says 未到上课时间. */
    @Test
    public void theStartEndsTheWait() {
        final View screen = enterBeforeTheStart("13800000004").getWindow().getDecorView();
        Screen.idle(6 * 60 * 1000);
        assertNull(Screen.withText(screen, "未到上课时间"));
    }

    /** The class c101 entered from its course page, before its start, with the teacher Anna shown. */
    private static Activity enterBeforeTheStart(String likeMobile) {
        Screen.login(Screen.newUser(likeMobile));
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondHorizontalAct.class, 18500)
                .put("data", "{\"courseId\":\"c101\",\"courseType\":26}").start();
        final Activity page = Screen.follow();
        Screen.await(() -> Screen.withText(page.getWindow().getDecorView(), "未开始") != null);
        Screen.tap(page, R.id.mRlClass);
        Screen.tap(page, R.id.btn_continue);
        final Activity act = Screen.follow();
        Screen.closeNotices(act);
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "Anna") != null);
        return act;
    }
}
