/*
 * Robolectric tests of the star and red-flag pages, both shown by RedFlagFragment and opened
 * directly by page id after a fresh user logs in. The second test takes the network away with
 * Robolectric's ConnectivityManager shadow to reach the error view, then puts it back and retries.
 * Each test pops its pages when it ends.
 */
package com.telnevia.b2s.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.BaseAct;
import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class RedFlagFragmentTest {

    /**
     * The stars on the me page open the star page with the same count; the red-flag page shows
     * the flags, and with no homework set this week no button to ask the teacher for one.
     */
    @Test
    public void theStarsAndTheRedFlagsShow() {
        Screen.login(Screen.newUser("13800000001"));
        // Page 14900 is the me page.
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 14900).start();
        final Activity me = Screen.follow();
        // The star row appears only once the account data has loaded.
        Screen.await(() -> me.findViewById(R.id.rl_star).isShown());
        assertEquals("128", Screen.text(me, R.id.tv_star));
        Screen.tap(me, R.id.rl_star);
        // The star count opens the same fragment class as the red flags.
        assertTrue(Screen.page(me) instanceof RedFlagFragment);
        Screen.await(() -> Screen.withText(Screen.page(me).getView(), "一共得到128颗星星 \u2014") != null);
        ((BaseAct) me).popAll();

        // The extra type 1 opens the red-flag page.
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 8300).put("type", 1).start();
        final Activity flags = Screen.follow();
        Screen.await(() -> Screen.withText(flags.getWindow().getDecorView(), "一共得到3个小红旗 \u2014") != null);
        // With no homework set this week, the bottom tip says so and no ask-for-a-flag button is
        // shown.
        assertEquals("老师本周还没有布置练习", Screen.text(flags, R.id.tv_tips_bottom));
        assertFalse(flags.findViewById(R.id.btn_ask_for_flag).isShown());
        ((BaseAct) flags).popAll();
    }

    /** Opened without a connection the page offers a retry; once the connection is back the retry shows the flags. */
    @Test
    @SuppressWarnings("deprecation")
    public void theRetryShowsTheRedFlags() {
        Screen.login(Screen.newUser("13800000001"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored before the retry.
        NetworkInfo was = cm.getActiveNetworkInfo();
        // No active network makes the page see itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 8300).put("type", 1).start();
        final Activity flags = Screen.follow();
        // The error text is there at once, with no wait, since no request is attempted.
        assertEquals("网络连接失败", Screen.text(flags, R.id.mTvNetError));

        // The connection must be back before the retry, or the retry would fail again.
        shadowOf(cm).setActiveNetworkInfo(was);
        Screen.tap(flags, R.id.mRlNetError);
        Screen.await(() -> Screen.withText(flags.getWindow().getDecorView(), "一共得到3个小红旗 \u2014") != null);
        ((BaseAct) flags).popAll();
    }
}
