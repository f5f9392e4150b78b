/*
 * Logs in the teacher account, which is not created by this test, and opens the home page with
 * kFID 1001. It checks that two of the student tab labels are missing. It then taps each teacher
 * tab and finds its page by tag among the home page's child fragments. The shown helper fails with
 * the tag as its message when the page is missing or hidden.
 */
package com.telnevia.b2s.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.telnevia.b2s.Screen;
import com.telnevia.b2s.account.AccountFragment2;
import com.telnevia.b2s.activity.HomeAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TeacherTabsTest {

    /** A teacher's home has the teacher's three tabs, class management open; each tab shows its page. */
    @Test
    public void aTeacherSeesTheTeacherTabs() {
        Screen.login("13800000002");
        final HomeAct act = Screen.home(
                new Intent(RuntimeEnvironment.getApplication(), HomeAct.class).putExtra("kFID", 1001)).get();
        Screen.closeNotices(act);
        final View screen = act.getWindow().getDecorView();
        assertNull(Screen.withText(screen, "首页"));
        assertNull(Screen.withText(screen, "发现"));
        // The tab pages are children of the current page, so lookups use its child manager and not
        // the activity's.
        FragmentManager tabs = Screen.page(act).getChildFragmentManager();
        assertTrue(shown(tabs, "班级管理") instanceof TeacherClassFragment);
        // The class page fills in after it is shown, so the test waits for its text.
        Screen.await(() -> Screen.withText(screen, "最新动态") != null);

        Screen.tapText(act, "学英语");
        assertTrue(shown(tabs, "学英语") instanceof LessonFragment);
        Screen.idle(1000);
        Screen.tapText(act, "我的");
        assertTrue(shown(tabs, "我的") instanceof AccountFragment2);
        Screen.await(() -> Screen.withText(screen, "Ms. Lee") != null);
    }

    /**
     * Returns the page only when it exists and is visible, so each tab check proves the right page
     * is the one in front.
     */
    private static Fragment shown(FragmentManager tabs, String tag) {
        Fragment page = tabs.findFragmentByTag(tag);
        assertNotNull(tag, page);
        assertTrue(tag, page.isVisible());
        return page;
    }
}
