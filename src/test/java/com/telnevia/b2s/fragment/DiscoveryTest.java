package com.telnevia.b2s.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.course2.SelectBoutiqueFragment;
import com.telnevia.b2s.forum.PostListFragment;
import com.telnevia.b2s.game.GameGuideFragment;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.picbook.PicBookListFragment;
import com.telnevia.b2s.view.PullRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The discovery tab (FindFragment) and its tiles. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    /** Logs in and opens the discovery tab from the tabs the app starts on, once its tiles show. */
    private static Activity discovery() {
        Screen.login(Screen.newUser("13800000001"));
        final Activity act = Screen.homeTab("发现");
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "趣配音") != null);
        return act;
    }

    /** The dubbing game's tile downloads the game's package and opens the game with its story. */
    @Test
    public void theDubbingTileOpensItsGame() {
        final Activity act = discovery();
        Screen.tapText(act, "魔法森林");
        Screen.await(() -> Screen.page(act) instanceof GameGuideFragment);
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(),
                "魔法森林里的12张魔法卡片被风吹散了，只有完成配音挑战才能把它们找回来。") != null);
    }

    /**
     * Each other tile opens its page: the follow-reading banner its web page, the boutique
     * picture the class choice, the dubbing's "more" the game list, the daily reading's post the
     * posts of its topic, the picture-book tile the picture books.
     */
    @Test
    public void eachTileOpensItsPage() {
        Activity act = discovery();
        Screen.tapText(act, "跟读打卡");
        Activity web = Screen.opened(WebFragment.class, "跟读打卡");
        assertEquals(LoopbackApplication.backend.base() + "/wapnew/Activity/follow", Screen.loadedUrl(web));
        Screen.tap(act, R.id.mIvBoutique);
        Screen.opened(SelectBoutiqueFragment.class, "选择上课时间");
        Screen.tapText(act, "查看更多");
        Screen.opened(GameListFragment.class, "海底探险");

        ListView tiles = act.findViewById(R.id.mLvFind);
        Screen.scrollTo(tiles, "每日一句");
        Screen.tapText(act, "每日一句");
        Screen.opened(PostListFragment.class, "每日一句：How are you?");
        Screen.scrollTo(tiles, "绘本馆");
        Screen.tapText(act, "绘本馆");
        Screen.opened(PicBookListFragment.class, "沿着绘本之路，一本一本读下去吧~");
    }

    /** A pull to refresh made without a connection ends; once the connection is back a pull refreshes the tiles. */
    @Test
    @SuppressWarnings("deprecation")
    public void aPullOfflineEndsAndALaterPullRefreshes() {
        Activity act = discovery();
        PullRefreshListView tiles = act.findViewById(R.id.mLvFind);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo was = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        tiles.startRefresh();
        Screen.idle(500);
        shadowOf(cm).setActiveNetworkInfo(was);

        final int asked = discoveryAsked();
        tiles.startRefresh();
        Screen.await(() -> discoveryAsked() == asked + 1);
    }

    private static int discoveryAsked() {
        return Collections.frequency(LoopbackApplication.backend.requested(), "/client/Page/discovery");
    }
}
