package com.telnevia.b2s.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.VideoActivity;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.forum.PostDetailFragment;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.picbook.PicBookListFragment;
import com.telnevia.b2s.register.SelectGradeFragment;
import com.telnevia.b2s.view.PullRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The home tab (NewLessonFragment2): banners, course entries, hot courses, about, the popups. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    private final String base = LoopbackApplication.backend.base();

    /** Logs in and opens the home tab from the tabs the app starts on, once its feed is shown. */
    private static Activity homeTab(String mobile) {
        Screen.login(mobile);
        final Activity act = Screen.homeTab("首页");
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "同步课") != null);
        return act;
    }

    /** Swipes the banners to this page (1 is the first) and taps the banner shown. */
    private static void tapBanner(Activity act, int page) {
        ViewPager pager = act.findViewById(R.id.vp_ad);
        pager.setCurrentItem(page, false);
        Screen.idle(100);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View shown = pager.getChildAt(i);
            if (shown.getLeft() - pager.getPaddingLeft() == pager.getScrollX()) {
                shown.findViewById(R.id.gifview_banner).performClick();
                Screen.idle(100);
                return;
            }
        }
        throw new AssertionError("no banner " + page);
    }

    /**
     * A pupil opens the home tab: the banners, the course entries, the hot courses and about
     * show, the message icon carries the unread dot; the first banner opens its activity's web
     * page.
     */
    @Test
    public void aBannerOpensItsPage() {
        Activity home = homeTab(Screen.newUser("13800000001"));
        Screen.await(() -> home.findViewById(R.id.iv_msg_unread).getVisibility() == View.VISIBLE);
        ListView feed = home.findViewById(R.id.lv_course_list);
        Screen.scrollTo(feed, "自然拼读 30 讲");
        Screen.scrollTo(feed, "学习方法");
        feed.setSelection(0);
        Screen.idle(100);

        tapBanner(home, 1);
        Activity web = Screen.opened(WebFragment.class, "暑期阅读挑战");
        assertTrue(Screen.loadedUrl(web).startsWith(base + "/wapnew/Activity/summerReading?"));
    }

    /**
     * Each other entry opens its page: the banners the picture books and a parents' post; the
     * course entries a web page and a video; the VIP course and the about entry their web pages.
     */
    @Test
    public void eachEntryOpensItsPage() {
        Activity home = homeTab(Screen.newUser("13800000001"));
        tapBanner(home, 2);
        Screen.opened(PicBookListFragment.class, "沿着绘本之路，一本一本读下去吧~");
        tapBanner(home, 3);
        Screen.opened(PostDetailFragment.class, "每日一句：Good morning!");

        Screen.tapText(home, "同步课");
        Activity web = Screen.opened(WebFragment.class, "同步课");
        assertTrue(Screen.loadedUrl(web).startsWith(base + "/wapnew/Course/sync?"));
        Screen.tapText(home, "精品小班课");
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(base + "/files/dub/clip.mp4", video.getStringExtra("videoUrl"));

        ListView feed = home.findViewById(R.id.lv_course_list);
        Screen.scrollTo(feed, "VIP 年卡");
        Screen.tapText(home, "VIP 年卡");
        web = Screen.opened(WebFragment.class, "VIP 年卡");
        assertTrue(Screen.loadedUrl(web).startsWith(base + "/wapnew/Pay/vip?"));
        Screen.scrollTo(feed, "学习方法");
        Screen.tapText(home, "学习方法");
        web = Screen.opened(WebFragment.class, "学习方法");
        assertTrue(Screen.loadedUrl(web).startsWith(base + "/wapnew/Introduce/method?"));
    }

    /**
     * The small-class video of the course entries, home pressed while it still loads (its players
     * fail, as a device's, on a call their state does not allow), then back: no error, it plays; the
     * system closing the screen then releases its player.
     */
    @Test
    public void homeWhileTheVideoLoadsThenBackPlaysAndClosingReleasesIt() {
        Activity home = homeTab(Screen.newUser("13800000001"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/files/dub/clip.mp4"), new ShadowMediaPlayer.MediaInfo(6000, 1000));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        Screen.tapText(home, "精品小班课");
        final VideoActivity video = (VideoActivity) Screen.follow();
        SurfaceHolder surface = shadowOf((SurfaceView) video.findViewById(R.id.video_surfaceview)).getFakeSurfaceHolder();
        video.surfaceCreated(surface);
        Screen.idle(100);
        video.surfaceDestroyed(surface);
        Screen.idle(100);
        assertEquals("音频加载中请稍候...", Screen.toast());

        video.surfaceCreated(surface);
        Screen.await(() -> !video.findViewById(R.id.rl_loading).isShown());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());

        Screen.gone(video);
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
    }

    /**
     * The popup the home data carries for this pupil (type 1, share for a book) shows over the
     * home tab with its title: the close button closes it; the next time, 看绘本 closes it and
     * opens the picture books.
     */
    @Test
    public void theHomePopupLeadsToThePictureBooks() {
        Activity home = homeTab("13800000006");
        assertEquals("分享给好友，立即得绘本", Screen.text(home, R.id.tv_sub_title));
        Screen.tap(home, R.id.share_close_iv);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Screen.closeAll();
        home = homeTab("13800000006");
        Screen.tap(home, R.id.mBtnPicBook);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Screen.opened(PicBookListFragment.class, "沿着绘本之路，一本一本读下去吧~");
    }

    /** Taps the course for sale in the hot courses. */
    private static void tapCourseForSale(Activity home) {
        Screen.scrollTo((ListView) home.findViewById(R.id.lv_course_list), "自然拼读 30 讲");
        Screen.tapText(home, "自然拼读 30 讲");
    }

    /** A course for sale asks a pupil without a grade for the grade first. */
    @Test
    public void aCourseForSaleAsksForTheGradeFirst() {
        Activity home = homeTab(Screen.newUser("13800000001"));
        tapCourseForSale(home);
        assertEquals(SelectGradeFragment.class, Screen.page(home).getClass());
    }

    /** With a grade, a course for sale asks for the parent (the parent gate) before its page. */
    @Test
    public void aCourseForSaleAsksForTheParent() {
        String mobile = Screen.newUser("13800000001");
        LoopbackApplication.backend.accounts.byMobile(mobile).info.put("grade", 2);
        Activity home = homeTab(mobile);
        tapCourseForSale(home);
        assertEquals(ParentModeFragment.class, Screen.page(home).getClass());
    }

    /**
     * A pushed popup shows over the home tab: the parents' group, closed, leaves the tab; the
     * course advert's picture opens its web page.
     */
    @Test
    public void aPushedPopupShowsOverTheHomeTab() {
        final Activity home = homeTab(Screen.newUser("13800000001"));
        Screen.push("{\"t\":5,\"codeUrl\":\"" + base + "/files/home/about_1.png\",\"title\":\"家长群\",\"timeStamp\":\"1\","
                + "\"shareUrl\":\"" + base + "/wapnew/group\"}", "t1");
        Screen.await(() -> Screen.page(home) instanceof HomePopupFragment);
        Screen.view(home, R.id.btn_join_group);
        Screen.tap(home, R.id.iv_invitation_dialog_close);
        assertEquals(MainTabFragment.class, Screen.page(home).getClass());

        Screen.push("{\"t\":9,\"codeUrl\":\"" + base + "/files/home/sell_1.png\",\"timeStamp\":\"1\",\"shareUrl\":\""
                + base + "/wapnew/Pay/course?id=s1\"}", "t1");
        Screen.await(() -> Screen.page(home) instanceof HomePopupFragment);
        Screen.tap(home, R.id.iv_purchase);
        assertEquals(WebFragment.class, Screen.page(home).getClass());
        assertTrue(Screen.loadedUrl(home).startsWith(base + "/wapnew/Pay/course?id=s1"));
    }

    /** A pull offline tells the pupil so; once back online, the next pull reloads the feed. */
    @Test
    public void aPullOfflineLeavesTheNextPullWorking() {
        Activity home = homeTab(Screen.newUser("13800000001"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        PullRefreshListView feed = home.findViewById(R.id.lv_course_list);
        feed.startRefresh();
        Screen.idle(100);
        assertEquals("网络异常，请检查你的网络状况", Screen.toast());

        shadowOf(cm).setActiveNetworkInfo(online);
        final int asked = homeAsked();
        feed.startRefresh();
        Screen.await(() -> homeAsked() > asked);
    }

    private static int homeAsked() {
        return Collections.frequency(LoopbackApplication.backend.requested(), "/client/Page/index");
    }
}
