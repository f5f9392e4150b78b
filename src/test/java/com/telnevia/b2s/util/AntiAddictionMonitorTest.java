/*
 * Checks when AntiAddictionMonitor opens the rest page. The tests write today's used seconds and
 * the limit into PrefsStore, then idle the clock for 30 s with a page open. They use the monitor's
 * own preference names, so the values written are the ones it reads.
 */
package com.telnevia.b2s.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.account.EyeProtectionFragment;
import com.telnevia.b2s.activity.AntAddictionAct;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.fragment.AntAddictionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;
import z.store.ConfigStore.PrefsStore;

/**
 * The anti-addiction monitor AppInitializer registers: once today's time reaches the limit set on
 * the eye-protection page, the rest page opens over the page in use.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiAddictionMonitorTest {

    /**
     * The preference name also serves as its key, as in PrefsStore.putInt(USED, USED, seconds).
     */
    private static final String USED = AntiAddictionMonitor.PREF_NAME;

    private static void usedToday(int seconds) {
        PrefsStore.putInt(USED, USED, seconds);
    }

    /** Twenty minutes used today; the parent picks 20 minutes: the rest page opens within 30 s. */
    @Test
    public void theRestPageOpensAtTheLimit() {
        Screen.login("13800000001");
        // 20 * 60 = 1200 seconds already used, exactly the 20-minute limit picked below, so the
        // next check reaches it.
        usedToday(20 * 60);
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 14900).start();
        Activity act = Screen.follow();
        Screen.tap(act, R.id.mTvEyeProtection);
        assertTrue(Screen.page(act) instanceof EyeProtectionFragment);
        Screen.page(act).getView().findViewById(R.id.mTvTime20).performClick();

        // Thirty seconds of idle time is the window in which the monitor must open the rest page.
        Screen.idle(30000);
        Activity rest = Screen.follow();
        assertTrue(rest instanceof AntAddictionAct);
        assertTrue(Screen.page(rest) instanceof AntAddictionFragment);
        // Opening the rest page resets today's used seconds to 0.
        assertEquals(0L, (long) PrefsStore.getInt(USED, USED));
        Screen.tap(rest, R.id.mBtnAntAddictionOk);
        assertTrue(rest.isFinishing());
    }

    /** Twenty minutes used: for a teacher, under the 50-minute default or with no limit nothing opens. */
    @Test
    public void nothingOpensUnderTheLimit() {
        // A teacher with a limit of 20 and 1200 s used: nothing starts within 30 s.
        Screen.login("13800000002");
        PrefsStore.putInt(AntiAddictionMonitor.PREF_MAX_TIME_KEY, AntiAddictionMonitor.PREF_MAX_TIME_KEY, 20);
        usedToday(20 * 60);
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 13200).start();
        Screen.follow();
        Screen.idle(30000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Screen.login("13800000001");
        // With a limit of 0, the student is held to the default. 1200 s stays under it, and the
        // used time keeps growing, as the check of at least 1200 below shows.
        PrefsStore.putInt(AntiAddictionMonitor.PREF_MAX_TIME_KEY, AntiAddictionMonitor.PREF_MAX_TIME_KEY, 0);
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 14900).start();
        Screen.follow();
        Screen.idle(30000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(PrefsStore.getInt(USED, USED) >= 20 * 60);

        // With -1, another 30 s pass and still nothing opens.
        PrefsStore.putInt(AntiAddictionMonitor.PREF_MAX_TIME_KEY, AntiAddictionMonitor.PREF_MAX_TIME_KEY, -1);
        Screen.idle(30000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
