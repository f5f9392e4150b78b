/*
 * Repeats AccountFragment3Test's duplicate-row check on page 2200, reusing its rowsNamed and
 * infoAsked helpers. Here the reload comes from sending event 5103 through EventCenter rather than
 * from resuming the activity.
 */
package com.telnevia.b2s.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.EventCenter;
import app.frame.PageHost;

/** The account page (2200). */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    @After
    public void closeTheApp() {
        Screen.closeAll();
    }

    /**
     * The account page reloads the user after a purchase (the pay manager's 5103) and still lists
     * the server's extra rows once.
     */
    @Test
    public void extraRowsAreListedOnceAfterAReload() {
        String mobile = Screen.newUser("13800000001");
        LoopbackApplication.backend.accounts.byMobile(mobile).info.put("extTabs",
                JSON.parseArray("[{\"name\":\"学习报告\",\"tag\":\"新\",\"url\":\"\"}]"));
        Screen.login(mobile);
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 2200).start();
        final Activity act = Screen.follow();
        // Waiting for the row first means the initial info load is done, so the snapshot below
        // counts only later requests.
        Screen.await(() -> Screen.page(act) instanceof AccountFragment && AccountFragment3Test.rowsNamed(Screen.page(act).getView(), "学习报告") > 0);
        final long asked = AccountFragment3Test.infoAsked();
        // The event carries 0 and no payload; the following wait for a higher info count confirms
        // that the page answered it by fetching the user again.
        EventCenter.send(5103, 0, null);
        Screen.await(() -> AccountFragment3Test.infoAsked() > asked);
        // The extra idle time lets the fetched rows be added, twice if the old ones were kept,
        // before the count is taken.
        Screen.idle(500);
        assertEquals(1, AccountFragment3Test.rowsNamed(Screen.page(act).getView(), "学习报告"));
    }
}
