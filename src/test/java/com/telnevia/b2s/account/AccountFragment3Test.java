/*
 * Robolectric test that opens page 14900 in SecondAct for a logged-in user whose backend info
 * carries one extra tab. It then brings the activity back to the front twice and checks that the
 * extra row still appears exactly once. Screen helpers drive the app and wait for conditions. The
 * loopback backend's request log shows that each resume really fetched the user info again.
 * AccountFragmentTest reuses the two static helpers.
 */
package com.telnevia.b2s.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class AccountFragment3Test {

    /**
     * Closing every screen after each test keeps one test's activities out of the next.
     */
    @After
    public void closeTheApp() {
        Screen.closeAll();
    }

    /** How many texts under v read name (the account pages' rows). */
    static int rowsNamed(View v, String name) {
        // A TextView counts as one hit only when its whole text equals name, and it is never
        // searched further.
        if (v instanceof TextView) {
            return name.equals(((TextView) v).getText().toString()) ? 1 : 0;
        }
        int n = 0;
        // A view that is neither a TextView nor a ViewGroup skips the loop and counts 0; groups
        // are walked depth-first, so nested rows count too.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += rowsNamed(((ViewGroup) v).getChildAt(i), name);
        }
        return n;
    }

    /** How many times the user's account info was asked for. */
    static long infoAsked() {
        // The backend log only grows, so callers take this count before an action and then wait
        // for it to rise.
        return LoopbackApplication.backend.requested().stream().filter(p -> p.endsWith("/center/info")).count();
    }

    /** The me page shown again (each time it reloads the user) lists the server's extra rows once. */
    @Test
    public void extraRowsAreListedOnceAfterResumes() {
        String mobile = Screen.newUser("13800000001");
        LoopbackApplication.backend.accounts.byMobile(mobile).info.put("extTabs",
                JSON.parseArray("[{\"name\":\"学习报告\",\"tag\":\"新\",\"url\":\"\"}]"));
        Screen.login(mobile);
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 14900).start();
        final Activity act = Screen.follow();
        Screen.await(() -> Screen.page(act) instanceof AccountFragment3 && rowsNamed(Screen.page(act).getView(), "学习报告") > 0);
        for (int i = 0; i < 2; i++) {
            // Taking the count before each comeBack and waiting for a larger one proves the resume
            // fetched the info again, which gives a duplicate row the chance to appear.
            final long asked = infoAsked();
            Screen.comeBack(act);
            Screen.await(() -> infoAsked() > asked);
            // The idle time lets the reloaded info reach the list before the next round or the
            // final count.
            Screen.idle(500);
        }
        assertEquals(1, rowsNamed(Screen.page(act).getView(), "学习报告"));
    }
}
