package com.telnevia.b2s.picbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import backend.BookApi;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.fragment.ParentModeFragment;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

import java.util.Collections;

/**
 * The picture-book library (13900, as the discovery page opens it): series open by sharing them,
 * VIP series only for members, and a claimed series' album opens its unlocked books.
 */
@RunWith(RobolectricTestRunner.class)
public class PicBookListFragmentTest {

    static boolean shown(Activity act, String text) {
        return Screen.withText(act.getWindow().getDecorView(), text) != null;
    }

    /** The library of a logged-in user, its first-visit guide closed. */
    private static Activity library(String mobile) {
        Screen.login(mobile);
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 13900).start();
        final Activity act = Screen.follow();
        if (shown(act, "我知道了")) {
            Screen.tapText(act, "我知道了");
        }
        Screen.await(() -> shown(act, "Hello Friends"));
        return act;
    }

    private static int claims() {
        return Collections.frequency(LoopbackApplication.backend.requested(), "/client/PictureBook/pictureBookShare");
    }

    /**
     * A new user shares a series to claim it, opens its album (a locked book there offers the
     * share and opens nothing) and its first book, whose page lists other children's recordings.
     */
    @Test
    public void aSharedSeriesOpensItsAlbumAndFirstBook() {
        final Activity lib = library(Screen.newUser("13800000001"));
        Screen.tapText(lib, "Hello Friends");
        UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN, UMShareAPI.SHARE_DONE);
        try {
            Screen.tap(lib, R.id.wx_ll);
            Screen.await(() -> "绘本领取成功".equals(Screen.toast()));
        } finally {
            UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN, null);
        }
        Screen.tapText(lib, "Hello Friends");
        final Activity album = Screen.follow();
        Screen.await(() -> shown(album, "我知道了"));
        Screen.tapText(album, "我知道了");
        Screen.await(() -> shown(album, "My Red Ball"));

        Screen.tapText(album, "My Red Ball");
        assertEquals("分享立即得绘本", Screen.text(album, R.id.share_tip_tv));
        Screen.tap(album, R.id.share_close_iv);
        assertTrue(Screen.page(album) instanceof PictureBookFragment);

        Screen.tapText(album, "Hello, Sam");
        Screen.await(() -> shown(album, "Tom"));
        assertTrue(Screen.page(album) instanceof PicBookDetailFragment);
        assertEquals("Hello, Sam", Screen.text(album, R.id.tv_title));
    }

    /**
     * Unpaid, a VIP series offers VIP (through the parent gate) and opens nothing; a series whose
     * share failed stays unclaimed; a VIP member opens the VIP series.
     */
    @Test
    public void vipAndUnsharedSeriesStayLocked() {
        String mobile = Screen.newUser("13800000001");
        final Activity lib = library(mobile);
        Screen.tapText(lib, "Colours All Around");
        assertEquals("升级VIP会员，全场绘本免费读", Screen.text(lib, R.id.share_tip_tv));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        Screen.tap(lib, R.id.mTvDlgVIP);
        assertTrue(Screen.page(lib) instanceof ParentModeFragment);
        lib.onBackPressed();
        Screen.idle(1100);

        int claims = claims();
        Screen.tapText(lib, "Hello Friends");
        Screen.tap(lib, R.id.wx_ll);
        assertEquals("分享失败", Screen.toast());
        assertEquals(claims, claims());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        String uid = LoopbackApplication.backend.accounts.byMobile(mobile).id;
        BookApi.vipUsers.add(uid);
        try {
            final Activity vipLib = library(mobile);
            Screen.tapText(vipLib, "Colours All Around");
            final Activity album = Screen.follow();
            Screen.await(() -> shown(album, "我知道了"));
            Screen.tapText(album, "我知道了");
            Screen.await(() -> shown(album, "Blue Sky"));
        } finally {
            BookApi.vipUsers.remove(uid);
        }
    }
}
