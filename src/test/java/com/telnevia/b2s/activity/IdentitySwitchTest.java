package com.telnevia.b2s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.fragment.MainTabFragment;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.register.RegisterInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Accounts;

@RunWith(RobolectricTestRunner.class)
public class IdentitySwitchTest {

    /**
     * A student with a parent identity switches (HomeAct kFID 7900, as the "me" page sends it):
     * logged out, the info page asks the Chinese name (refused while empty), then the account
     * logs in again as its other identity and home shows.
     */
    @Test
    public void aStudentSwitchesToTheParentIdentity() {
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        ActivityController<HomeAct> home = Screen.home(
                new Intent(RuntimeEnvironment.getApplication(), HomeAct.class).putExtra("kFID", 1001));
        HomeAct act = home.get();
        home.newIntent(new Intent(act, HomeAct.class).putExtra("kFID", 7900));
        Screen.idle(500);
        Screen.closeNotices(act);
        assertTrue(Screen.page(act) instanceof RegisterInfoFragment);
        assertFalse(PrefKeys.UserSession.isLoggedIn());
        View info = Screen.page(act).getView();
        assertTrue(info.findViewById(R.id.mEdCn).isShown());

        // without the Chinese name the button does nothing
        ((EditText) info.findViewById(R.id.mEdEn)).setText("Amy Mum");
        info.findViewById(R.id.mTvWoman).performClick();
        int asked = LoopbackApplication.backend.requested().size();
        info.findViewById(R.id.mBtnCom).performClick();
        Screen.idle(500);
        assertEquals(asked, LoopbackApplication.backend.requested().size());

        ((EditText) info.findViewById(R.id.mEdCn)).setText("王妈妈");
        info.findViewById(R.id.mBtnCom).performClick();
        Screen.await(() -> PrefKeys.UserSession.isLoggedIn());
        Screen.await(() -> Screen.page(act) instanceof MainTabFragment);
        Accounts.User user = LoopbackApplication.backend.accounts.byMobile(mobile);
        assertEquals("parent", user.info.getString("role"));
        assertEquals("王妈妈", user.info.getString("realName"));
        assertEquals("parent", PrefKeys.UserSession.getCurrentUser().role);
    }

    /**
     * A teacher who is also a student: her "me" page shows the switch, and 切换为学生身份 (through
     * HomeAct kFID 7900 and the info page) logs the account in again as the student, on the
     * pupils' tabs.
     */
    @Test
    public void aTeacherSwitchesToTheStudentIdentity() {
        String mobile = Screen.newUser("13800000007");
        Screen.login(mobile);
        ActivityController<HomeAct> home = Screen.home(
                new Intent(RuntimeEnvironment.getApplication(), HomeAct.class).putExtra("kFID", 1001));
        HomeAct act = home.get();
        Screen.closeNotices(act);
        Screen.tapText(act, "我的");
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "切换为学生身份") != null);
        Screen.tapText(act, "切换为学生身份");
        Screen.newIntents(home);
        Screen.closeNotices(act);
        View info = Screen.page(act).getView();
        ((EditText) info.findViewById(R.id.mEdCn)).setText("赵老师");
        ((EditText) info.findViewById(R.id.mEdEn)).setText("Ms. Zhao");
        info.findViewById(R.id.mTvWoman).performClick();
        info.findViewById(R.id.mBtnCom).performClick();
        Screen.await(() -> PrefKeys.UserSession.isLoggedIn());
        Screen.await(() -> Screen.page(act) instanceof MainTabFragment);
        assertEquals("student", LoopbackApplication.backend.accounts.byMobile(mobile).info.getString("role"));
        assertEquals("student", PrefKeys.UserSession.getCurrentUser().role);
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "首页") != null);
    }
}
