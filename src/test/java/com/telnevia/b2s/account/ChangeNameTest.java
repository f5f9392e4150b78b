/*
 * Robolectric tests that drive the two account name pages through the Screen helper against the
 * in-process loopback backend, then check both the labels on screen and the account record the
 * backend stored. Each test makes a user with Screen.newUser and logs in before any page opens,
 * because the pages work from the logged-in session.
 */
package com.telnevia.b2s.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class ChangeNameTest {

    /** From the "me" tab a student picks a suggested English name, then types her Chinese name. */
    @Test
    public void theNamesAreChanged() {
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        final Activity act = Screen.meTab();
        final View screen = act.getWindow().getDecorView();
        Screen.tap(act, R.id.rl_user_name);
        Screen.tap(act, R.id.rl_english_name);
        // The suggestions load asynchronously, so the test waits until a view with this label
        // exists before clicking it; clicking at once could hit a null view.
        Screen.await(() -> Screen.withText(screen, "Lily 莉莉") != null);
        Screen.withText(screen, "Lily 莉莉").performClick();
        // Lets pending UI work run before the confirm button is tapped.
        Screen.idle(1000);
        Screen.tap(act, R.id.btn_ok);
        Screen.await(() -> "设置成功".equals(Screen.toast()));
        // Only the English part of the chosen label "Lily 莉莉" is shown.
        assertEquals("Lily", Screen.text(act, R.id.tv_english_name));

        Screen.tap(act, R.id.rl_cn_name);
        // The typed name has a space on each side, and the assertions below expect "王小红" without
        // them, so the value is trimmed before it is shown and saved.
        Screen.type(act, R.id.editTxt_real_name, " 王小红 ");
        Screen.tap(act, R.id.tv_submit);
        Screen.await(() -> "修改成功".equals(Screen.toast()));
        assertEquals("王小红", Screen.text(act, R.id.tv_cn_name));
        // Reads the backend's record directly, so the check covers what the server stored and not
        // only the label.
        assertEquals("Lily", LoopbackApplication.backend.accounts.byMobile(mobile).info.getString("nickName"));
        assertEquals("王小红", LoopbackApplication.backend.accounts.byMobile(mobile).info.getString("realName"));
    }

    /** An empty English name is refused by the page, an empty Chinese name by the server; both names stay. */
    @Test
    public void anEmptyNameIsRefused() {
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        // Counts the settings requests made so far; an equal count after the empty submit shows
        // the page refused it without calling the server.
        long settings = settingRequests();
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 13300).start();
        final Activity act = Screen.follow();
        Screen.tap(act, R.id.rl_english_name);
        ((EditText) Screen.view(act, R.id.editTxt_english_name)).setText("  ");
        Screen.tap(act, R.id.btn_ok);
        assertEquals("请输入您的英文名", Screen.toast());
        assertEquals(settings, settingRequests());
        // Looking up the OK button again checks that the editing page is still in place after the
        // refusal.
        Screen.view(act, R.id.btn_ok);

        act.onBackPressed();
        Screen.idle(1000);
        Screen.tap(act, R.id.rl_cn_name);
        ((EditText) Screen.view(act, R.id.editTxt_real_name)).setText("");
        Screen.tap(act, R.id.tv_submit);
        // Unlike the English name, the empty Chinese name is sent, and the refusal comes back from
        // the server.
        Screen.await(() -> "名字不能为空".equals(Screen.toast()));
        Screen.view(act, R.id.tv_submit);
        // "Amy" and "王小明" are the names the user starts with, so neither name changed.
        assertEquals("Amy", LoopbackApplication.backend.accounts.byMobile(mobile).info.getString("nickName"));
        assertEquals("王小明", LoopbackApplication.backend.accounts.byMobile(mobile).info.getString("realName"));
    }

    private static long settingRequests() {
        return LoopbackApplication.backend.requested().stream().filter(p -> p.endsWith("/center/setting")).count();
    }
}
