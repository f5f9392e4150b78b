package app.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.telnevia.b2s.R;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A page's share (Logger2.share): the platform's answer reaches the page as message 103, and only
 * a platform that took the share answers 1 (the pages unlock books and grant stars on it).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareFlowTest {

    @After
    public void tearDown() {
        UMShareAPI.setShareAnswer(SHARE_MEDIA.QQ, null);
        UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN_CIRCLE, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @Test
    public void onlyAPlatformThatTookTheShareAnswersSuccess() {
        PageMessagingTest.TestAct act = Robolectric.buildActivity(PageMessagingTest.TestAct.class).setup().get();
        PageMessagingTest.TestPage page = new PageMessagingTest.TestPage();
        act.pushFragment(page, 0);
        idle();

        // No platform app on the device: failed, with the page's toast for it.
        Logger2.share(page, 3).setUrl("http://127.0.0.1/book").setExtras("ok", "back", "failed")
                .shareTo(SHARE_MEDIA.WEIXIN);
        // The user backs out in the platform's app.
        UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN_CIRCLE, UMShareAPI.SHARE_CANCELLED);
        Logger2.share(page, 3).shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
        idle();
        assertEquals(2, page.msgs.size());
        assertEquals(103, page.msgs.get(0)[0]);
        assertEquals(-1, page.msgs.get(0)[1]);
        assertEquals("failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, page.msgs.get(1)[1]);

        // Picked in the dialog (the two-platform layout has no WeChat button), then shared.
        UMShareAPI.setShareAnswer(SHARE_MEDIA.QQ, UMShareAPI.SHARE_DONE);
        Logger2.share(page, 3).setUrl("http://127.0.0.1/book")
                .setDialogLayout(R.layout.dialog_share_circle_qq).show();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNull(dialog.findViewById(R.id.tv_wechat));
        dialog.findViewById(R.id.tv_qq).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(3, page.msgs.size());
        assertEquals(1, page.msgs.get(2)[1]);
        assertEquals(SHARE_MEDIA.QQ, page.msgs.get(2)[2]);
        assertEquals("http://127.0.0.1/book", UMShareAPI.lastShare(SHARE_MEDIA.QQ).get("url"));
    }
}
