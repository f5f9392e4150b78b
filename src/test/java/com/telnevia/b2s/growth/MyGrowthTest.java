package com.telnevia.b2s.growth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.BaseAct;
import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class MyGrowthTest {

    @After
    public void closeTheApp() {
        UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN, null);
        Screen.closeAll();
    }

    /** My growth shows the levels and its share button; the button shares a picture of the level. */
    @Test
    public void theShareButtonSharesThePictureOfTheLevel() {
        Screen.login("13800000001");
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 12900).start();
        final Activity act = Screen.follow();
        ((BaseAct) act).pushFragment(new MyGrowthFragment(), 2);
        Screen.idle(100);
        Screen.await(() -> act.findViewById(R.id.tv_share).isShown());

        UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN, UMShareAPI.SHARE_DONE);
        Screen.tap(act, R.id.tv_share);
        Screen.idle(300);
        Screen.tap(act, R.id.tv_wechat);
        assertEquals("分享成功", Screen.toast());
        assertTrue(UMShareAPI.lastShare(SHARE_MEDIA.WEIXIN).get("image") instanceof Bitmap);
    }
}
