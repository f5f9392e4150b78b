package com.telnevia.b2s.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.HomeAct;
import com.telnevia.b2s.activity.SecondAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {

    @After
    public void closeTheApp() {
        Screen.closeAll();
    }

    /**
     * A parent opens the forum's post from the home page's banner and likes a comment; the post,
     * opened again, shows the like the server kept.
     */
    @Test
    public void aCommentIsLiked() {
        Screen.login(Screen.newUser("13800000001"));
        HomeAct home = Screen.home(new Intent(RuntimeEnvironment.getApplication(), HomeAct.class).putExtra("kFID", 1001)).get();
        Screen.closeNotices(home);
        Screen.tapText(home, "首页");
        ViewPager banners = (ViewPager) Screen.view(home, R.id.vp_ad);
        Screen.await(() -> banners.getAdapter().getCount() == 5);
        banners.setCurrentItem(3);
        Screen.tap(home, R.id.gifview_banner);

        Activity post = Screen.follow();
        ListView list = (ListView) Screen.view(post, R.id.mLv);
        row(list, "坚持打卡第三天").findViewById(R.id.mLlPraise).performClick();
        Screen.await(() -> "1".equals(praise(row(list, "坚持打卡第三天"))));

        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 5200).put("id", "101").start();
        Activity again = Screen.follow();
        assertEquals("1", praise(row((ListView) Screen.view(again, R.id.mLv), "坚持打卡第三天")));
    }

    /** A teacher may read posts but neither comment on one nor take part in a video post. */
    @Test
    public void aTeacherMayNotCommentOrTakePart() {
        Screen.login("13800000002");
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 5200).put("id", "103").start();
        Activity post = Screen.follow();
        row((ListView) Screen.view(post, R.id.mLv), "推荐分级读物，从最简单的开始").findViewById(R.id.mLlCom).performClick();
        Screen.idle(1000);
        assertEquals("老师暂不能回复", Screen.toast());
        assertTrue(Screen.page(post) instanceof PostDetailFragment);

        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 5200).put("id", "102").start();
        Activity video = Screen.follow();
        Screen.tap(video, R.id.mLlEnter);
        assertEquals("老师暂不能提交作品", Screen.toast());
        assertTrue(Screen.page(video) instanceof PostDetailFragment);
    }

    /** The comment row of the post's list that shows this text, once it shows. */
    static View row(ListView list, String text) {
        Screen.await(() -> Screen.scrollTo(list, text) != null);
        View v = Screen.scrollTo(list, text);
        while (v.getId() != R.id.mRlReplyRoot) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static String praise(View row) {
        View count = row.findViewById(R.id.mTvPraiseNum);
        return count.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) count).getText()) : "";
    }
}
