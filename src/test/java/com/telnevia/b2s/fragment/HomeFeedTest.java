package com.telnevia.b2s.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.VideoActivity;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.forum.PostDetailFragment;
import com.telnevia.b2s.home.data.AccountMsgStore;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.picbook.PicBookListFragment;
import com.telnevia.b2s.register.SelectGradeFragment;

import backend.AccountApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home tab (NewLessonFragment2): banners, course entries, hot courses, about, the message dot. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    private final String base = LoopbackApplication.backend.base();

    /** Logs in and opens the home tab as a person does from the tabs the app starts on. */
    private static Activity homeTab(String mobile) {
        Screen.login(mobile);
        final Activity act = Screen.home();
        Screen.tapText(act, "首页");
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "同步课") != null);
        return act;
    }

    /** Taps the banner shown after swiping to this page (1 is the first). */
    private static void tapBanner(Activity act, int page) {
        ViewPager pager = act.findViewById(R.id.vp_ad);
        pager.setCurrentItem(page, false);
        Screen.idle(100);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View shown = pager.getChildAt(i);
            if (shown.getLeft() == pager.getScrollX()) {
                shown.findViewById(R.id.gifview_banner).performClick();
                Screen.idle(100);
                return;
            }
        }
        throw new AssertionError("no banner " + page);
    }

    /** The page the tap opened in a new activity, once it shows this text. */
    private static Activity opened(Class<?> page, final String shows) {
        final Activity act = Screen.follow();
        assertEquals(page, Screen.page(act).getClass());
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), shows) != null);
        return act;
    }

    /**
     * Each entry of the home feed opens its page: the banners an activity's web page, the picture
     * books and a parents' post; the course entries a web page and a video; the hot course for
     * school pupils and the about entry their web pages.
     */
    @Test
    public void eachEntryOpensItsPage() {
        Activity home = homeTab(Screen.newUser("13800000001"));
        tapBanner(home, 1);
        Activity web = opened(WebFragment.class, "暑期阅读挑战");
        assertTrue(Screen.loadedUrl(web).startsWith(base + "/wapnew/Activity/summerReading?"));
        tapBanner(home, 2);
        opened(PicBookListFragment.class, "沿着绘本之路，一本一本读下去吧~");
        tapBanner(home, 3);
        opened(PostDetailFragment.class, "每日一句：Good morning!");

        Screen.tapText(home, "同步课");
        web = opened(WebFragment.class, "同步课");
        assertTrue(Screen.loadedUrl(web).startsWith(base + "/wapnew/Course/sync?"));
        Screen.tapText(home, "精品小班课");
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(base + "/files/dub/clip.mp4", video.getStringExtra("videoUrl"));

        ListView feed = home.findViewById(R.id.lv_course_list);
        Screen.scrollTo(feed, "VIP 年卡");
        Screen.tapText(home, "VIP 年卡");
        web = opened(WebFragment.class, "VIP 年卡");
        assertTrue(Screen.loadedUrl(web).startsWith(base + "/wapnew/Pay/vip?"));
        Screen.scrollTo(feed, "学习方法");
        Screen.tapText(home, "学习方法");
        web = opened(WebFragment.class, "学习方法");
        assertTrue(Screen.loadedUrl(web).startsWith(base + "/wapnew/Introduce/method?"));
    }

    /**
     * The message icon carries a dot while a message is unread: none once all are read, and again
     * when a new one comes (the tab, tapped again, reloads).
     */
    @Test
    public void theMessageDotShowsWhileAMessageIsUnread() {
        z.data.Session.getDatabase().delete(AccountMsgStore.TABLE_NAME, null, null);
        String mobile = Screen.newUser("13800000001");
        Activity home = homeTab(mobile);
        Screen.await(() -> home.findViewById(R.id.iv_msg_unread).getVisibility() == View.VISIBLE);

        Screen.tap(home, R.id.rl_msg);
        Activity list = Screen.follow();
        ListView messages = list.findViewById(R.id.lv_msg_list);
        Screen.await(() -> messages.getCount() > 3);
        for (int i = 0; i < messages.getCount(); i++) {
            if (messages.getItemAtPosition(i) != null) {
                messages.performItemClick(null, i, i);
                Screen.idle(100);
                list.onBackPressed();
                Screen.idle(500);
            }
        }
        list.finish();
        Screen.tapText(home, "首页");
        Screen.await(() -> home.findViewById(R.id.iv_msg_unread).getVisibility() != View.VISIBLE);

        String uid = LoopbackApplication.backend.accounts.byMobile(mobile).id;
        AccountApi.of(LoopbackApplication.backend).addMessage(uid, 6, "新的单词游戏", new JSONObject());
        Screen.tapText(home, "首页");
        Screen.await(() -> home.findViewById(R.id.iv_msg_unread).getVisibility() == View.VISIBLE);
    }

    /**
     * A course for sale asks a pupil without a grade for the grade first; with a grade it asks for
     * the parent (the parent gate) before the course's page.
     */
    @Test
    public void aCourseForSaleAsksForTheGradeThenTheParent() {
        Activity home = homeTab(Screen.newUser("13800000001"));
        Screen.scrollTo((ListView) home.findViewById(R.id.lv_course_list), "自然拼读 30 讲");
        Screen.tapText(home, "自然拼读 30 讲");
        assertEquals(SelectGradeFragment.class, Screen.page(home).getClass());

        String mobile = Screen.newUser("13800000001");
        LoopbackApplication.backend.accounts.byMobile(mobile).info.put("grade", 2);
        home = homeTab(mobile);
        Screen.scrollTo((ListView) home.findViewById(R.id.lv_course_list), "自然拼读 30 讲");
        Screen.tapText(home, "自然拼读 30 讲");
        assertEquals(ParentModeFragment.class, Screen.page(home).getClass());
    }
}
