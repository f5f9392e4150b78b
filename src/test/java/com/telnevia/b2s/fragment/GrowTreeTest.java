package com.telnevia.b2s.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.rank.AchieveStarBean;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.rank.AchieveTreeFragment;
import com.telnevia.b2s.rank.LevelIntroductionFragment;
import com.telnevia.b2s.view.PullRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class GrowTreeTest {

    @After
    public void closeTheApp() {
        Screen.closeAll();
    }

    /** The grow tree (2100, the discovery page's daily item opens it), past the level-up notice a tree shows first. */
    static Activity openTree() {
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 2100).start();
        final Activity act = Screen.follow();
        Screen.await(() -> shown(act, "成长树升级啦"));
        Screen.tapText(act, "关闭");
        Screen.idle(1100);
        return act;
    }

    static boolean shown(Activity act, String text) {
        return Screen.withText(act.getWindow().getDecorView(), text) != null;
    }

    /**
     * A child named name and the user (logged in), classmates in a class of their own, so that the
     * rank list holds the two of them; the classmate's mobile.
     */
    static String classmate(String name) {
        String friend = Screen.newUser("13800000001");
        String me = Screen.newUser("13800000001");
        LoopbackApplication.backend.accounts.byMobile(friend).info.put("realName", name);
        LoopbackApplication.backend.accounts.byMobile(friend).info.put("classId", "c" + friend);
        LoopbackApplication.backend.accounts.byMobile(me).info.put("classId", "c" + friend);
        Screen.login(me);
        return friend;
    }

    /** A classmate's tree, opened from the tree page's rank list. */
    static Activity classmate(Activity tree, String name) {
        View row = Screen.scrollTo((AbsListView) Screen.view(tree, R.id.lv_rank_list), name);
        assertNotNull(row);
        Screen.tapRow(tree, name);
        final Activity act = Screen.follow();
        assertTrue(Screen.page(act) instanceof AchieveTreeFragment);
        Screen.await(() -> name.equals(Screen.text(act, R.id.mTvName)));
        return act;
    }

    /**
     * A child picks the ripe fruit of its own tree (its stars go up and the level page shows them),
     * waters a classmate's tree and takes a share of its fruit; the classmate then sees who came on
     * its own tree and in its list of stars.
     */
    @Test
    public void fruitPickedStarsGivenAndReceived() {
        String friend = classmate("林小树");
        final Activity act = openTree();
        Screen.await(() -> "128/150".equals(Screen.text(act, R.id.mTvExp)));
        Screen.tapText(act, "作业果");
        Screen.await(() -> "138/150".equals(Screen.text(act, R.id.mTvExp)));
        Screen.tap(act, R.id.rl_level_root);
        assertTrue(Screen.page(act) instanceof LevelIntroductionFragment);
        Screen.await(() -> shown(act, "138/150") && shown(act, "怎样升级？"));
        act.onBackPressed();
        Screen.idle(1100);

        final Activity theirs = classmate(act, "林小树");
        assertEquals("128/150", Screen.text(theirs, R.id.mTvExp));
        Screen.tap(theirs, R.id.mIvWater);
        Screen.await(() -> "133/150".equals(Screen.text(theirs, R.id.mTvExp)));
        Screen.tapText(theirs, "作业果");
        Screen.await(() -> "+2".equals(Screen.text(theirs, R.id.mTvFruit)) && shown(theirs, "8"));

        Screen.login(friend);
        final Activity mine = openTree();
        Screen.await(() -> "1人赠送".equals(Screen.text(mine, R.id.tv_give_count)));
        Screen.tap(mine, R.id.tv_give_count);
        final Activity stars = Screen.follow();
        Screen.await(() -> shown(stars, "王小明") && shown(stars, "x5") && shown(stars, "x2"));
    }

    /**
     * On a classmate's tree: a second watering the same day, a second pick of the same fruit and a
     * fruit not yet ripe are refused, and the tree keeps its stars.
     */
    @Test
    public void wateringAndPickingAreRationed() {
        classmate("林小叶");
        final Activity theirs = classmate(openTree(), "林小叶");
        Screen.tap(theirs, R.id.mIvWater);
        Screen.await(() -> "133/150".equals(Screen.text(theirs, R.id.mTvExp)));
        Screen.tap(theirs, R.id.mIvWater);
        assertEquals("今天已经给TA浇过水了，去帮帮别人吧", Screen.toast());

        Screen.tapText(theirs, "上课果");
        Screen.await(() -> "+1".equals(Screen.text(theirs, R.id.mTvFruit)) && shown(theirs, "5"));
        Screen.tapText(theirs, "上课果");
        assertEquals("亲~不多了，给小主留一点吧", Screen.toast());
        Screen.tapText(theirs, "绘本果");
        assertTrue(Screen.toast(), Screen.toast().endsWith("分钟后才能摘取哦"));
        Screen.idle(1000);
        assertEquals("133/150", Screen.text(theirs, R.id.mTvExp));
        assertTrue(shown(theirs, "5"));
    }

    /** Requests for another child's tree so far. */
    private static long treesAsked() {
        return LoopbackApplication.backend.requested().stream().filter(p -> p.endsWith("/GrowTree/their")).count();
    }

    /** The star records the tree's list shows. */
    private static int records(Activity act) {
        ListView list = (ListView) Screen.view(act, R.id.mLvStar);
        int n = 0;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof AchieveStarBean.StarDesc) {
                n++;
            }
        }
        return n;
    }

    /** After a watering and a pick on a classmate's tree, its reloaded list holds each once. */
    @Test
    public void aPickedTreeListsEachRecordOnce() {
        classmate("林小果");
        final Activity theirs = classmate(openTree(), "林小果");
        Screen.tap(theirs, R.id.mIvWater);
        Screen.await(() -> "133/150".equals(Screen.text(theirs, R.id.mTvExp)));
        final long asked = treesAsked();
        Screen.tapText(theirs, "上课果");
        Screen.await(() -> treesAsked() > asked && !ShadowDialog.getLatestDialog().isShowing());
        Screen.idle(1000);
        assertEquals(2, records(theirs));
    }

    /** A pull on a classmate's tree reloads it. */
    @Test
    public void aPullReloadsTheTree() {
        classmate("林小枝");
        final Activity theirs = classmate(openTree(), "林小枝");
        final long asked = treesAsked();
        ((PullRefreshListView) Screen.view(theirs, R.id.mLvStar)).startRefresh();
        Screen.await(() -> treesAsked() > asked);
    }
}
