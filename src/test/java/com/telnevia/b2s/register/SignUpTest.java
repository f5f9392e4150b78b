package com.telnevia.b2s.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import backend.Accounts;
import backend.Backend;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.HomeAct;
import com.telnevia.b2s.bean.register.Register;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.core.MainApplication;
import com.telnevia.b2s.fragment.PermissionDialogFragment;
import com.telnevia.b2s.home.store.PrefKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

/**
 * Signing up as a new user does: from the guide's free sign-up (a parent's mobile, the code sent
 * to it, then password, English name and gender), or on the login page with the code sent to a
 * number that has no account.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private final Backend backend = LoopbackApplication.backend;

    /** The guide, as the splash opens it for a user not logged in, with its permission notice closed. */
    static Activity guide() {
        MainApplication.getInstance().initComponent();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HomeAct.class).putExtra("kFID", 1001);
        Activity act = Robolectric.buildActivity(HomeAct.class, start).setup().get();
        Screen.idle(100);
        Screen.tap(act, R.id.mBtnPermissionConfirmCancel);
        return act;
    }

    static String wrong(String code) {
        return "000000".equals(code) ? "111111" : "000000";
    }

    @Test
    public void aParentSignsUpFromTheGuide() {
        final String mobile = Screen.freeMobile();
        final Activity act = guide();
        Screen.tap(act, R.id.mBtnReg);
        Screen.type(act, R.id.mEdPhone, mobile);
        Screen.tap(act, R.id.mTvTime);
        Screen.await(() -> backend.accounts.lastCode(mobile) != null);
        Screen.type(act, R.id.mEdCode, backend.accounts.lastCode(mobile));
        Screen.tap(act, R.id.mBtnNext);

        Screen.await(() -> Screen.page(act) instanceof RegisterInfoFragment);
        Screen.type(act, R.id.mEdPw, "654321");
        Screen.type(act, R.id.mEdEn, "Anna");
        Screen.tap(act, R.id.mTvWoman);
        Screen.tap(act, R.id.mBtnCom);

        Screen.await(() -> PrefKeys.UserSession.isLoggedIn());
        Accounts.User user = backend.accounts.byMobile(mobile);
        assertEquals("Anna", user.info.getString("nickName"));
        assertEquals("654321", user.password);
        // no class: an outside-school account, which home asks for the child's grade
        assertEquals("hawo_user", user.info.getString("role"));
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "选择你的年级") != null);
    }

    /** A wrong code is refused; a number that has an account goes to the login page, filled in. */
    @Test
    public void aWrongCodeOrARegisteredNumberIsRefused() {
        final String mobile = Screen.newUser("13800000001");
        final Activity act = guide();
        Screen.tap(act, R.id.mBtnReg);
        Screen.type(act, R.id.mEdPhone, mobile);
        Screen.tap(act, R.id.mTvTime);
        Screen.await(() -> backend.accounts.lastCode(mobile) != null);
        String code = backend.accounts.lastCode(mobile);
        Screen.type(act, R.id.mEdCode, wrong(code));
        Screen.tap(act, R.id.mBtnNext);
        Screen.await(() -> "验证码错误".equals(Screen.toast()));
        assertTrue(Screen.page(act) instanceof RegisterMobileFragment);

        Screen.type(act, R.id.mEdCode, code);
        Screen.tap(act, R.id.mBtnNext);
        // the login page opens, its first notice over it
        Screen.await(() -> Screen.page(act) instanceof PermissionDialogFragment);
        assertEquals("该手机号已注册，请使用密码登录", Screen.toast());
        Screen.tap(act, R.id.mBtnPermissionConfirmCancel);
        assertTrue(Screen.page(act) instanceof LoginFragment);
        assertEquals(mobile, Screen.text(act, R.id.editTxt_nickName));
    }

    /** A number without an account signs up on the login page by the code sent to it; a wrong code is refused. */
    @Test
    public void aNewNumberSignsUpByCode() {
        final String mobile = Screen.freeMobile();
        final Activity act = guide();
        Screen.tap(act, R.id.mBtnLogin);
        Screen.tap(act, R.id.mBtnPermissionConfirmCancel);
        Screen.type(act, R.id.editTxt_nickName, mobile);
        Screen.tap(act, R.id.mCbCompliance);
        Screen.tap(act, R.id.mBtnLogin);
        Screen.await(() -> Screen.page(act) instanceof CheckMobileFragment);
        String code = backend.accounts.lastCode(mobile);

        Screen.type(act, R.id.mCodeInputView, wrong(code));
        Screen.await(() -> "验证码错误".equals(Screen.toast()));
        assertFalse(PrefKeys.UserSession.isLoggedIn());
        assertNull(backend.accounts.byMobile(mobile));

        Screen.type(act, R.id.mCodeInputView, code);
        Screen.await(() -> PrefKeys.UserSession.isLoggedIn());
        assertEquals("hawo_user", backend.accounts.byMobile(mobile).info.getString("role"));
    }

    /** The code page of the sign-up by other ways, given the sign-up with the number, sends the code there and takes it. */
    @Test
    public void theOtherWaysSignUpSendsTheCodeToItsNumber() {
        final String mobile = Screen.freeMobile();
        final Activity act = guide();
        Register register = new Register();
        register.phoneNum = mobile;
        new PageHost.IntentBuilder((PageHost) Screen.page(act), new CheckMobileFragment())
                .put("type", CheckMobileFragment.TYPE_OTHER_REGISTER).put("data", register).start();
        Screen.await(() -> backend.accounts.lastCode(mobile) != null);
        assertEquals(mobile, Screen.text(act, R.id.mTvPhone));
        Screen.type(act, R.id.mCodeInputView, backend.accounts.lastCode(mobile));
        Screen.await(() -> Screen.page(act) instanceof RegisterInfoFragment);
    }
}
