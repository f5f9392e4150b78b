/*
 * Robolectric tests of closing an account: settings, the delete notice, the compliance tick, then
 * an SMS code to the masked mobile, after which the backend records closeApplyStatus 1 and the app
 * returns to the consent screen. Codes are read from the loopback backend with lastCode, so each
 * test waits until a code has been sent before typing it. One test changes the mobile first on the
 * account security page, and one covers the refusals.
 */
package com.telnevia.b2s.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import backend.Accounts;
import backend.Backend;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.PrivacyAgreementAct;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.register.CheckMobileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

/** Deleting the account: settings, the notice, the masked mobile, a code to it, then the consent screen again. */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest {

    /**
     * The application's backend, read by the tests for account records and for the codes it has
     * sent.
     */
    private final Backend backend = LoopbackApplication.backend;

    /** From the "me" tab a student applies to close her account and the app starts over at the consent screen. */
    @Test
    public void theAccountIsClosed() {
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        final Activity act = Screen.meTab();
        Screen.tap(act, R.id.mTvSetting);
        Screen.tap(act, R.id.mRlDelAccount);
        Screen.tap(act, R.id.mBtnDelete);
        Screen.await(() -> Screen.page(act) instanceof com.telnevia.b2s.register.DeleteAccountFragment);
        // The mask keeps the first three digits and everything from index 7 on, so 13800000001
        // shows as 138****0001.
        assertEquals(mobile.substring(0, 3) + "****" + mobile.substring(7), Screen.text(act, R.id.mTvPhone));
        Screen.tap(act, R.id.mCbCompliance);
        Screen.tap(act, R.id.mBtnNext);
        // Both must hold before typing: the code page is on top and a code has been issued; typing
        // earlier would reach no input.
        Screen.await(() -> Screen.page(act) instanceof CheckMobileFragment && backend.accounts.lastCode(mobile) != null);
        // No submit tap follows, so entering the full code is what submits it.
        Screen.type(act, R.id.mCodeInputView, backend.accounts.lastCode(mobile));

        // A closeApplyStatus of 1 marks a pending close application on the server.
        Screen.await(() -> backend.accounts.byMobile(mobile).info.getIntValue("closeApplyStatus") == 1);
        Screen.await(act::isFinishing);
        // The next activity started after the finished one is expected to be the consent screen.
        Activity consent = Screen.follow();
        assertTrue(consent instanceof PrivacyAgreementAct);
        Screen.view(consent, R.id.mBtnAgree);
        // The session ends once the account is closed.
        Screen.await(() -> !PrefKeys.UserSession.isLoggedIn());
    }

    /** After the mobile was changed (account security), the delete page shows the new number and closes the account with the code sent to it. */
    @Test
    public void theAccountIsClosedAfterTheMobileChanged() {
        final String mobile = Screen.newUser("13800000001");
        // Keeps the record itself, so the final status check does not look the account up by the
        // old mobile.
        Accounts.User user = backend.accounts.byMobile(mobile);
        Screen.login(mobile);
        // Page 17000 is the account security page, opened directly.
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 17000).start();
        final Activity security = Screen.follow();
        Screen.tap(security, R.id.mBtnMobileChange);
        // The first code goes to the current mobile before a new number can be entered.
        Screen.await(() -> backend.accounts.lastCode(mobile) != null);
        Screen.type(security, R.id.mCodeInputView, backend.accounts.lastCode(mobile));
        Screen.await(() -> Screen.page(security) instanceof ChangeNewMobileFragment);
        final String next = Screen.freeMobile();
        // The new number goes into the field with the id editTxt_nickName.
        Screen.type(security, R.id.editTxt_nickName, next);
        Screen.tap(security, R.id.mBtnLogin);
        Screen.await(() -> backend.accounts.lastCode(next) != null);
        Screen.type(security, R.id.mCodeInputView, backend.accounts.lastCode(next));
        final String masked = next.substring(0, 3) + "****" + next.substring(7);
        // Waiting for the masked new number confirms the change finished before the delete page
        // opens.
        Screen.await(() -> masked.equals(Screen.text(security, R.id.mTvMobile)));

        // Page 2300 is the settings page, opened directly.
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 2300).start();
        final Activity act = Screen.follow();
        Screen.tap(act, R.id.mRlDelAccount);
        Screen.tap(act, R.id.mBtnDelete);
        Screen.await(() -> Screen.page(act) instanceof com.telnevia.b2s.register.DeleteAccountFragment);
        assertEquals(masked, Screen.text(act, R.id.mTvPhone));
        Screen.tap(act, R.id.mCbCompliance);
        Screen.tap(act, R.id.mBtnNext);
        // The delete code now goes to the new number.
        Screen.await(() -> backend.accounts.lastCode(next) != null);
        Screen.type(act, R.id.mCodeInputView, backend.accounts.lastCode(next));
        Screen.await(() -> user.info.getIntValue("closeApplyStatus") == 1);
    }

    /** No code is sent before the notice is agreed to; a wrong code closes nothing; a pending application shuts the button. */
    @Test
    public void theAccountStaysWithoutAgreementOrTheCode() {
        final String mobile = Screen.newUser("13800000001");
        Accounts.User user = backend.accounts.byMobile(mobile);
        Screen.login(mobile);
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 2300).start();
        final Activity act = Screen.follow();
        Screen.tap(act, R.id.mRlDelAccount);
        Screen.tap(act, R.id.mBtnDelete);
        Screen.await(() -> Screen.page(act) instanceof com.telnevia.b2s.register.DeleteAccountFragment);
        // Next without the tick opens a dialog titled "请勾选并同意" instead of sending a code.
        Screen.tap(act, R.id.mBtnNext);
        assertEquals("请勾选并同意", Screen.text(act, R.id.mTvTitle));
        Screen.tap(act, R.id.btn_common_ok);
        assertNull(backend.accounts.lastCode(mobile));

        Screen.tap(act, R.id.mCbCompliance);
        Screen.tap(act, R.id.mBtnNext);
        Screen.await(() -> backend.accounts.lastCode(mobile) != null);
        // Picks a code sure to differ from the one sent: "000000", or "111111" if "000000" was
        // sent.
        Screen.type(act, R.id.mCodeInputView, "000000".equals(backend.accounts.lastCode(mobile)) ? "111111" : "000000");
        Screen.await(() -> "验证码错误".equals(Screen.toast()));
        assertFalse(user.info.containsKey("closeApplyStatus"));
        assertTrue(PrefKeys.UserSession.isLoggedIn());

        // Marks the application as pending on the server; logging in again loads that flag into
        // UserBean before the settings page reads it.
        user.info.put("closeApplyStatus", 1);
        Screen.login(mobile);
        Screen.await(() -> com.telnevia.b2s.bean.UserBean.getCloseApplyStatus());
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 2300).start();
        final Activity again = Screen.follow();
        Screen.tap(again, R.id.mRlDelAccount);
        assertEquals("正在注销中", Screen.text(again, R.id.mBtnDelete));
        // With an application pending, the delete button changes its text and cannot be clicked.
        assertFalse(Screen.view(again, R.id.mBtnDelete).isClickable());
    }
}
