package com.telnevia.b2s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alibaba.fastjson.JSON;
import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoActivityTest {

    /**
     * The video class running now, entered from its course page as the course list opens it: its
     * video plays; the student leaves.
     */
    @Test
    public void theVideoClassPlays() {
        final Activity act = theVideoClass(0, new ArrayList<ShadowMediaPlayer>());
        surface(act, true);
        Screen.await(() -> !act.findViewById(R.id.rl_loading).isShown());
        assertEquals("正在连接中请稍候...", Screen.toast());

        Screen.tap(act, R.id.iv_video_left_back);
        assertFalse(act.isFinishing());
        Screen.tap(act, R.id.mBtnOk);
        assertTrue(act.isFinishing());
    }

    /**
     * The video class entered with the connection gone: the network notice shows; closed, back
     * asks whether to leave, and the student leaves.
     */
    @Test
    @SuppressWarnings("deprecation")
    public void backAfterTheNetworkNoticeAsksToLeave() {
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 3600)
                .put("courId", "c106").put("courType", 1).put("textBookId", "tb6").start();
        final Activity page = Screen.follow();
        Screen.await(() -> Screen.withText(page.getWindow().getDecorView(), "正在上课") != null);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo was = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            Screen.tapText(page, "正在上课");
            final Activity act = Screen.follow();
            Screen.tap(act, R.id.mBtnNetErrorCancel);

            act.onBackPressed();
            Screen.tap(act, R.id.mBtnOk);
            assertTrue(act.isFinishing());
        } finally {
            shadowOf(cm).setActiveNetworkInfo(was);
        }
    }

    /** The video class taken down by the system, not through the leave dialog: its player is released. */
    @Test
    public void theVideoClassGoneReleasesItsPlayer() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        final Activity act = theVideoClass(0, players);
        surface(act, true);
        Screen.await(() -> !act.findViewById(R.id.rl_loading).isShown());

        surface(act, false);
        Screen.gone(act);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    /** Home pressed while the video still loads, then back: no connection error, the video plays. */
    @Test
    public void homeWhileLoadingThenBackPlays() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        final Activity act = theVideoClass(1000, players);
        surface(act, true);
        Screen.idle(100);
        surface(act, false);
        Screen.idle(100);

        surface(act, true);
        Screen.await(() -> !act.findViewById(R.id.rl_loading).isShown());
        assertFalse("the connection error shows", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
    }

    /**
     * The video class running now, opened from its course page on mobile data (the student goes on); its video
     * (Robolectric decodes no media: a minute of 640x360, prepared after preparing ms) is played by
     * players that, as on a device, fail on a call their state does not allow, and are added to players.
     */
    private static Activity theVideoClass(int preparing, final List<ShadowMediaPlayer> players) {
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 3600)
                .put("courId", "c106").put("courType", 1).put("textBookId", "tb6").start();
        final Activity page = Screen.follow();
        Screen.await(() -> Screen.withText(page.getWindow().getDecorView(), "正在上课") != null);
        Screen.tapText(page, "正在上课");
        Activity act = Screen.follow();
        // on mobile data: go on
        Screen.tap(act, R.id.btn_continue);

        String video = JSON.parseObject(act.getIntent().getStringExtra("data")).getString("videoPath");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(60000, preparing));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        return act;
    }

    /** The screen's video surface is made (the screen shows) or taken away (it goes to the background). */
    private static void surface(Activity act, boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) act.findViewById(R.id.video_surfaceview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : surface.getCallbacks()) {
            if (created) {
                c.surfaceCreated(surface);
            } else {
                c.surfaceDestroyed(surface);
            }
        }
    }
}
