package com.telnevia.b2s.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import backend.Backend;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.core.MainApplication;
import com.telnevia.b2s.home.store.PrefKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

/**
 * The quick sign-up page (14400): the mobile and password it is opened with ("ac", "pw"), the
 * code it sends to the mobile; the new outside-school account logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckCodeFragmentTest {

    private final Backend backend = LoopbackApplication.backend;

    private static Activity open(String mobile) {
        MainApplication.getInstance().initComponent();
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 14400)
                .put("ac", mobile).put("pw", "654321").start();
        return Screen.follow();
    }

    /** A wrong code is refused; the right one makes the account and logs in. */
    @Test
    public void aNewNumberSignsUp() {
        final String mobile = Screen.freeMobile();
        Activity act = open(mobile);
        Screen.tap(act, R.id.mBtnTime);
        Screen.await(() -> "获取验证码成功".equals(Screen.toast()));

        Screen.type(act, R.id.mEdCode, SignUpTest.wrong(backend.accounts.lastCode(mobile)));
        Screen.tap(act, R.id.mBtnNext);
        Screen.await(() -> "验证码错误".equals(Screen.toast()));
        assertNull(backend.accounts.byMobile(mobile));

        Screen.type(act, R.id.mEdCode, backend.accounts.lastCode(mobile));
        Screen.tap(act, R.id.mBtnNext);
        Screen.await(() -> PrefKeys.UserSession.isLoggedIn());
        assertEquals("hawo_user", backend.accounts.byMobile(mobile).info.getString("role"));
        assertEquals("654321", backend.accounts.byMobile(mobile).password);
    }

    /** A number that has an account gets no code. */
    @Test
    public void aRegisteredNumberIsRefused() {
        final String mobile = Screen.newUser("13800000003");
        Activity act = open(mobile);
        Screen.tap(act, R.id.mBtnTime);
        Screen.await(() -> "该手机号已注册，请直接登录".equals(Screen.toast()));
        assertNull(backend.accounts.lastCode(mobile));
        assertFalse(PrefKeys.UserSession.isLoggedIn());
    }
}
