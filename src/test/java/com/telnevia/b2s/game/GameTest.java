package com.telnevia.b2s.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.activity.VideoActivity;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.dub.DubPracticeFragment;
import com.telnevia.b2s.task.TaskPage6800Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * From the game list (its guide tapped away) a student starts a game: its package downloads,
     * the story guide leads to the game's cards, and she dubs the first level. Read one word a
     * line, it fails and wins nothing; dubbed again, it wins the first card, after which the game
     * is shut for the day.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void aCardIsWonByDubbingALevel() {
        Screen.login(Screen.newUser("13800000001"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 7500).put("data", "趣味配音").start();
        final Activity act = Screen.follow();
        final View screen = act.getWindow().getDecorView();
        Screen.await(() -> Screen.withText(screen, "魔法森林") != null);
        Screen.tap(act, R.id.mRlGuide);
        Screen.tap(act, R.id.mRlGuide);
        Screen.tapText(act, "开始");
        Screen.await(() -> Screen.page(act) instanceof GameGuideFragment);
        Screen.idle(2500);
        Screen.tap(act, R.id.rl_next);
        Screen.await(() -> Screen.withText(screen, "立即行动") != null);
        Screen.tap(act, R.id.btn_ok);
        Screen.await(() -> Screen.withText(screen, "第1关 · The Rainy Day") != null);
        Screen.tap(act, R.id.mBtnStartGuide);

        String[] lines = {"It is raining today. ", "Let's play inside. ", "Look, a rainbow! "};
        Screen.speak(1);
        Screen.tap(act, R.id.mBtnStart);
        dub(act, lines);
        Screen.await(() -> Screen.withText(screen, "再来一次") != null);
        Screen.speak(3);
        Screen.tap(act, R.id.mTvAgain);
        dub(act, lines);
        Screen.await(() -> "提交成功".equals(Screen.toast()));
        act.onBackPressed();
        Screen.await(() -> Screen.page(act) instanceof GameInfoFragment);
        Screen.await(() -> "今天的碎片已经收集啦".equals(Screen.text(act, R.id.mTvTitle)));
        GridView cards = (GridView) Screen.view(act, R.id.mGv);
        assertEquals("", ((TextView) cards.getChildAt(0).findViewById(R.id.mTvNum)).getText().toString());
        assertEquals("2", ((TextView) cards.getChildAt(1).findViewById(R.id.mTvNum)).getText().toString());
        Screen.tap(act, R.id.mBtnStartGray);
        assertEquals("今天任务已完成，明天再来吧~", Screen.toast());
    }

    /**
     * The holiday adventure: after its guide a student opens the first stop (its package
     * downloads, its guide leads to its cards), takes the level's test and wins the first card;
     * the map then counts it, the second stop stays shut and the treasure box can't be opened yet.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void aHolidayCardIsWonByATest() {
        final Activity act = firstLevelTest();
        Screen.tap(act, R.id.option_a);
        Screen.tap(act, R.id.tv_test_next);
        Screen.tap(act, R.id.option_b);
        Screen.tap(act, R.id.tv_test_next);
        Screen.await(() -> Screen.page(act) instanceof HolidayGameResultFragment);
        assertEquals("100", Screen.text(act, R.id.mTvAScore));
        Screen.tap(act, R.id.mTvCom);
        Screen.await(() -> Screen.page(act) instanceof GameInfoFragment
                && "今天的碎片已经收集啦".equals(Screen.text(act, R.id.mTvTitle)));

        act.onBackPressed();
        Screen.await(() -> Screen.page(act) instanceof HolidayGameFragment && "1/12".equals(Screen.text(act, R.id.mTvPro1)));
        Screen.tap(act, R.id.mIvCheckPoint2);
        assertEquals("获得地图后再来吧", Screen.toast());
        Screen.tap(act, R.id.mRlCheckPoint5);
        assertEquals("去冒险获得碎片吧", Screen.text(act, R.id.tv_dialog_subtitle));
        assertEquals("1/12", Screen.text(act, R.id.tv_map_piece));
        Screen.tap(act, R.id.btn_open_box);
        assertTrue(Screen.page(act) instanceof AwardDialogFragment);
        Screen.tap(act, R.id.open_iv_dialog_close);
        assertTrue(Screen.page(act) instanceof HolidayGameFragment);
    }

    /** A level's test failed and taken again starts unanswered: its last question asks for an answer again. */
    @Test
    @Config(qualifiers = "h800dp")
    public void aFailedTestTakenAgainStartsUnanswered() {
        final Activity act = firstLevelTest();
        Screen.tap(act, R.id.option_b);
        Screen.tap(act, R.id.tv_test_next);
        Screen.tap(act, R.id.option_a);
        Screen.tap(act, R.id.tv_test_next);
        Screen.await(() -> Screen.page(act) instanceof HolidayGameResultFragment);
        assertEquals("0", Screen.text(act, R.id.mTvAScore));
        Screen.tap(act, R.id.mTvAgain);
        Screen.await(() -> Screen.page(act) instanceof TaskPage6800Fragment);
        Screen.tap(act, R.id.option_a);
        Screen.tap(act, R.id.tv_test_next);
        Screen.tap(act, R.id.tv_test_next);
        assertEquals("请先完成这道题", Screen.toast());
        assertTrue(Screen.page(act) instanceof TaskPage6800Fragment);
    }

    /**
     * A new student opens the holiday adventure, goes through its guide and the first stop's, and
     * starts the level's test.
     */
    private static Activity firstLevelTest() {
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 9600).start();
        final Activity act = Screen.follow();
        final View screen = act.getWindow().getDecorView();
        Screen.tap(act, R.id.mTvNext);
        Screen.tap(act, R.id.mTvStart);
        Screen.await(() -> Screen.withText(screen, "点击地图开始第一关的冒险吧") != null);
        Screen.tap(act, R.id.mRlGuideLayer2);
        Screen.tap(act, R.id.mIvCheckPoint1);
        Screen.await(() -> Screen.withText(screen, "立即行动") != null);
        Screen.tap(act, R.id.btn_ok);
        Screen.await(() -> Screen.withText(screen, "第1关 · 寻找宝箱") != null);
        Screen.tap(act, R.id.mBtnStartGuide);
        Screen.tap(act, R.id.mBtnStart);
        Screen.await(() -> Screen.page(act) instanceof TaskPage6800Fragment);
        return act;
    }

    /**
     * My gift packages: a package lists its picture-book videos; one downloads over mobile data once
     * the student agrees (the download is reported to the server), and tapped again it plays.
     */
    @Test
    public void aGiftVideoDownloadsAndPlays() {
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 16300).start();
        final Activity act = Screen.follow();
        final View screen = act.getWindow().getDecorView();
        Screen.await(() -> Screen.withText(screen, "新人礼包") != null);
        ((View) Screen.withText(screen, "新人礼包").getParent()).findViewById(R.id.mIvPic).performClick();
        Screen.await(() -> Screen.withText(screen, "The Very Busy Bee") != null);
        final View book = (View) Screen.withText(screen, "The Very Busy Bee").getParent();
        book.performClick();
        assertEquals("您正在使用移动网络,继续使用会消耗流量", Screen.text(act, R.id.mTvDesc));
        Screen.tap(act, R.id.btn_continue);
        Screen.await(() -> !book.findViewById(R.id.mPbGame).isShown());
        assertTrue(LoopbackApplication.backend.requested().contains("/client/PictureBook/Gift/downLoad"));
        book.performClick();

        final Activity video = Screen.follow();
        assertTrue(video instanceof VideoActivity);
        assertEquals("The Very Busy Bee", Screen.text(video, R.id.tv_video_left_back));
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) Screen.view(video, R.id.video_surfaceview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback shown : new ArrayList<>(surface.getCallbacks())) {
            shown.surfaceCreated(surface);
        }
        Screen.await(() -> "00:00:06".equals(Screen.text(video, R.id.tv_max_time)));
    }

    /** Dubs each line of the level on the practice page and hands the dub in. */
    private static void dub(Activity act, String... lines) {
        final View screen = act.getWindow().getDecorView();
        for (String line : lines) {
            Screen.await(() -> Screen.page(act) instanceof DubPracticeFragment && Screen.withText(screen, line) != null);
            Screen.tapText(act, line);
            final View row = (View) Screen.withText(screen, line).getParent().getParent();
            Screen.tap(act, R.id.mRlRecord);
            Screen.await(() -> Screen.withText(row, "查看分数") != null);
        }
        Screen.tapText(act, "提交");
    }
}
