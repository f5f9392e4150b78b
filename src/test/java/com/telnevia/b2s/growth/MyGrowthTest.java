/*
 * Robolectric tests of the growth page opened over the page host: each test logs in, opens the
 * page through open() and, to share, sets the WeChat share answer before tapping the share and
 * WeChat buttons. The third test wraps the backend's growDetail route so the page gets only the
 * first level, and puts the real route back in a finally block.
 */
package com.telnevia.b2s.growth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import backend.Backend;
import backend.Req;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.BaseAct;
import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class MyGrowthTest {

    /**
     * Runs after every test, passed or failed, so a share answer set in one test does not answer a
     * share in the next.
     */
    @After
    public void closeTheApp() {
        UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN, null);
        Screen.closeAll();
    }

    /** My growth shows the levels and its share button; the button shares a picture of the level. */
    @Test
    public void theShareButtonSharesThePictureOfTheLevel() {
        Screen.login("13800000001");
        final Activity act = open();

        // Set before the share is started, so the WeChat share it leads to comes back as done and
        // shows the success toast.
        UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN, UMShareAPI.SHARE_DONE);
        Screen.tap(act, R.id.tv_share);
        // Gives the share choices 300 ms to show before the WeChat button is tapped.
        Screen.idle(300);
        Screen.tap(act, R.id.tv_wechat);
        assertEquals("分享成功", Screen.toast());
        // The shared image must be a Bitmap, a drawn picture of the level, not just any value
        // under that key.
        assertTrue(UMShareAPI.lastShare(SHARE_MEDIA.WEIXIN).get("image") instanceof Bitmap);
    }

    /** Swiped to the next level, my growth shows that level's name and step. */
    @Test
    public void theNextLevelShowsItsNameAndStep() {
        Screen.login("13800000001");
        final Activity act = open();

        ViewPager levels = (ViewPager) Screen.view(act, R.id.vp_growth_level);
        // Moves one level on with a smooth scroll; the 500 ms idle lets it settle before the texts
        // are looked up, and "青铜 " is matched with its trailing space.
        levels.setCurrentItem(levels.getCurrentItem() + 1, true);
        Screen.idle(500);
        assertNotNull(Screen.withText(levels, "青铜 "));
        assertNotNull(Screen.withText(levels, "一段"));
    }

    /** With fewer levels from the server than the child's level, the page still opens and shares its picture. */
    @Test
    public void fewerLevelsThanTheChildsLevelOpenAndShare() throws ReflectiveOperationException {
        Backend backend = LoopbackApplication.backend;
        final Backend.Api growth = Screen.route("/client/Fighter/growDetail");
        backend.route("/client/Fighter/growDetail", new Backend.Api() {
            @Override
            public Object call(Req r) throws Backend.ApiError {
                JSONObject data = (JSONObject) growth.call(r);
                JSONArray levels = data.getJSONArray("list");
                // Keeps only the first level of the real answer: five levels become one. The list
                // needs at least one entry, or subList(1, 0) throws.
                levels.subList(1, levels.size()).clear();
                return data;
            }
        });
        try {
            Screen.login("13800000001");
            final Activity act = open();

            UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN, UMShareAPI.SHARE_DONE);
            Screen.tap(act, R.id.tv_share);
            Screen.idle(300);
            Screen.tap(act, R.id.tv_wechat);
            assertEquals("分享成功", Screen.toast());
        } finally {
            // Puts the real route back even when an assertion fails, so the backend serves full
            // data again.
            backend.route("/client/Fighter/growDetail", growth);
        }
    }

    /** My growth, as a page over the app's page host, once its levels and share button show. */
    private static Activity open() {
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 12900).start();
        final Activity act = Screen.follow();
        ((BaseAct) act).pushFragment(new MyGrowthFragment(), 2);
        Screen.idle(100);
        Screen.await(() -> act.findViewById(R.id.tv_share).isShown());
        return act;
    }
}
