/*
 * Walks a student through logging out and back in under Robolectric, using only the app's own
 * screens and the loopback backend. The session token is read before logout so the server side can
 * be checked afterwards. The first half reaches the settings page from the home page's tabs and
 * confirms the logout. The second half logs in again from the guide and waits for the main tabs.
 */
package com.telnevia.b2s.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.HomeAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.register.GuideFragment;
import com.telnevia.b2s.register.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import z.store.ConfigStore;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /**
     * A student logs out from the settings page (HomeAct kFID 1100): the server ends the session
     * and the guide shows; logging in there again leads home.
     */
    @Test
    public void logoutShowsTheGuideAndLoggingInAgainLeadsHome() {
        // Screen.newUser returns the mobile number it registered, and the same number is typed
        // into the login form later.
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        // The token has to be read before logout, which ends the session; it is used at the wait
        // that checks the server has dropped it.
        String token = new ConfigStore.ConfigKey(PrefKeys.USER_INFO_STORE).getString(PrefKeys.TOKEN);
        ActivityController<HomeAct> home = Screen.home(
                new Intent(RuntimeEnvironment.getApplication(), HomeAct.class).putExtra("kFID", 1001));
        final HomeAct act = home.get();
        Screen.closeNotices(act);
        Screen.tapText(act, "我的");
        Screen.tap(act, R.id.mTvSetting);
        assertTrue(Screen.page(act) instanceof SettingFragment);
        Screen.tap(act, R.id.btn_login_out);
        assertEquals("确定退出吗？", Screen.text(act, R.id.mTvTitle));
        Screen.tap(act, R.id.mBtnOk);
        // The guide check below depends on this step running after the confirm tap and before the
        // page is read.
        Screen.newIntents(home);
        Screen.closeNotices(act);
        assertFalse(PrefKeys.UserSession.isLoggedIn());
        assertTrue(Screen.page(act) instanceof GuideFragment);
        // The server's side of the logout is polled rather than asserted once; it passes when no
        // account holds the old token.
        Screen.await(() -> LoopbackApplication.backend.accounts.byToken(token) == null);

        Screen.tap(act, R.id.mBtnLogin);
        Screen.closeNotices(act);
        assertTrue(Screen.page(act) instanceof LoginFragment);
        View login = Screen.page(act).getView();
        // The password fields are filled only after this tap, so it must come first.
        login.findViewById(R.id.mTvChange).performClick();
        ((EditText) login.findViewById(R.id.editTxt_nickName)).setText(mobile);
        ((EditText) login.findViewById(R.id.editTxt_password)).setText("123456");
        // The compliance box is ticked last, before the pause and the login tap.
        login.findViewById(R.id.mCbCompliance).performClick();
        Screen.idle(1000);
        login.findViewById(R.id.mBtnLogin).performClick();
        // The tap returns before the main tabs show, so the test waits for them.
        Screen.await(() -> Screen.page(act) instanceof MainTabFragment);
        assertTrue(PrefKeys.UserSession.isLoggedIn());
        // Passes only if no view in the window still shows this text once the main tabs are up.
        assertNull(Screen.withText(act.getWindow().getDecorView(), "直接登录"));
    }
}
