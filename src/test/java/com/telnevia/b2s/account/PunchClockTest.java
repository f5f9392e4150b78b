/*
 * Robolectric test that logs in, opens the vacation punch clock (page 6400) directly, checks its
 * two wording lines and its day count, then taps the medal button, which finishes this activity
 * and opens a web page whose URL carries punch=1.
 */
package com.telnevia.b2s.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class PunchClockTest {

    /** The vacation punch clock shows the days counted and the wording lines in order; its medal button opens the medal page. */
    @Test
    public void theMedalButtonOpensTheMedalPage() {
        Screen.login("13800000001");
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 6400).start();
        final Activity card = Screen.follow();
        Screen.await(() -> "每天完成一节课或一次练习即可打卡".equals(Screen.text(card, R.id.mTvCn1)));
        assertEquals("连续打卡赢取星星奖励", Screen.text(card, R.id.mTvCn2));
        // No days are counted for this account yet.
        assertEquals("0", Screen.text(card, R.id.mTvNum));
        Screen.tap(card, R.id.mBtnClock);
        // The tap finishes the card page at once, so no wait is needed before this check.
        assertTrue(card.isFinishing());
        final Activity page = Screen.follow();
        // The medal page is web content, so the test waits for the WebView's URL.
        Screen.await(() -> Screen.webView(page.getWindow().getDecorView()).getUrl().contains("page.html?punch=1"));
    }
}
