package com.telnevia.b2s.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import backend.Backend;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.core.LoopbackApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A forgotten password, from the login page's password mode: the code sent to the mobile, then a
 * new password typed twice.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    private final Backend backend = LoopbackApplication.backend;

    /** The login page in password mode with the mobile typed, as the guide's login opens it. */
    private static Activity loginWithPassword(String mobile) {
        Activity act = SignUpTest.guide();
        Screen.tap(act, R.id.mBtnLogin);
        Screen.tap(act, R.id.mBtnPermissionConfirmCancel);
        Screen.tap(act, R.id.mTvChange);
        Screen.type(act, R.id.editTxt_nickName, mobile);
        return act;
    }

    /** Too short or mismatched passwords are refused; two equal ones replace the password. */
    @Test
    public void aForgottenPasswordIsReplaced() {
        final String mobile = Screen.newUser("13800000005");
        final Activity act = loginWithPassword(mobile);
        Screen.tap(act, R.id.mTvFindPassword);
        Screen.await(() -> Screen.page(act) instanceof CheckMobileFragment);
        Screen.type(act, R.id.mCodeInputView, backend.accounts.lastCode(mobile));
        Screen.await(() -> Screen.page(act) instanceof SetNewPasswordFragment);

        Screen.type(act, R.id.editTxt_password, "12345");
        Screen.type(act, R.id.editTxt_password_again, "12345");
        Screen.tap(act, R.id.mBtnConfirm);
        assertEquals("请输入6位及以上的数字或字母", Screen.toast());
        Screen.type(act, R.id.editTxt_password_again, "654320");
        Screen.type(act, R.id.editTxt_password, "654321");
        Screen.tap(act, R.id.mBtnConfirm);
        assertEquals("两次密码输入不一致，请重新输入", Screen.toast());
        assertEquals("123456", backend.accounts.byMobile(mobile).password);

        Screen.type(act, R.id.editTxt_password_again, "654321");
        Screen.tap(act, R.id.mBtnConfirm);
        Screen.await(() -> Screen.page(act) instanceof LoginFragment);
        assertEquals("密码修改成功，请重新登录", Screen.toast());
        assertEquals("654321", backend.accounts.byMobile(mobile).password);
    }

    /** A number without an account gets no code; a wrong code is refused and the page stays. */
    @Test
    public void anUnknownNumberOrAWrongCodeIsRefused() {
        final Activity act = loginWithPassword(Screen.freeMobile());
        Screen.tap(act, R.id.mTvFindPassword);
        Screen.await(() -> "该手机号尚未注册".equals(Screen.toast()));
        assertTrue(Screen.page(act) instanceof LoginFragment);

        final String mobile = Screen.newUser("13800000005");
        Screen.type(act, R.id.editTxt_nickName, mobile);
        Screen.tap(act, R.id.mTvFindPassword);
        Screen.await(() -> Screen.page(act) instanceof CheckMobileFragment);
        Screen.type(act, R.id.mCodeInputView, SignUpTest.wrong(backend.accounts.lastCode(mobile)));
        Screen.await(() -> "验证码错误".equals(Screen.toast()));
        assertTrue(Screen.page(act) instanceof CheckMobileFragment);
    }
}
