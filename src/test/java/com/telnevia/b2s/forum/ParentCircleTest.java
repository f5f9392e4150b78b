/*
 * Drives the app as the teacher account "13800000002" from the home activity, through the forum
 * entry of the "我的" tab, to the list of all posts and then one post's detail. Each screen is
 * checked by a text that must appear on it. Screen.await or Screen.follow runs before the next
 * screen is read, since each step loads asynchronously or opens a new activity. The @After hook
 * closes every screen so the next test starts fresh.
 */
package com.telnevia.b2s.forum;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.HomeAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParentCircleTest {

    @After
    public void closeTheApp() {
        Screen.closeAll();
    }

    /**
     * A teacher opens the parents' forum from the "me" tab: the hot posts show; "全部" lists all
     * posts, and a post opens with its text.
     */
    @Test
    public void theListsAndAPostAreRead() {
        Screen.login("13800000002");
        final HomeAct home = Screen.home(new Intent(RuntimeEnvironment.getApplication(), HomeAct.class).putExtra("kFID", 1001)).get();
        Screen.closeNotices(home);
        Screen.tapText(home, "我的");
        Screen.tap(home, R.id.rl_forum);
        Screen.await(() -> Screen.withText(home.getWindow().getDecorView(), "精品课：自然拼读第一课") != null);
        // The "全部" entry is a row of the hot-post list, so it is scrolled into view before the
        // click; the click opens a new activity, which Screen.follow then returns.
        Screen.scrollTo((ListView) Screen.view(home, R.id.mLv), "全部").performClick();

        Activity all = Screen.follow();
        Screen.await(() -> "全部帖子".equals(Screen.text(all, R.id.tv_title)));
        // scrollTo returns the text view holding the title, or null when no row shows it, which is
        // why the assert comes before the click on its parent.
        View post = Screen.scrollTo((ListView) Screen.view(all, R.id.mLv), "睡前故事时间");
        assertNotNull(post);
        ((View) post.getParent()).performClick();

        Activity detail = Screen.follow();
        Screen.await(() -> Screen.withText(detail.getWindow().getDecorView(), "你们家的睡前故事是怎么安排的？") != null);
    }
}
