package com.telnevia.b2s.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordTest {

    @After
    public void closeTheApp() {
        Screen.closeAll();
    }

    /**
     * On a video post a parent takes part: records ten seconds, is asked for a cover, picks one,
     * publishes with a line of text and sees the video under the post.
     */
    @Test
    public void aVideoReplyIsPublished() throws InterruptedException {
        Screen.login(Screen.newUser("13800000001"));
        Screen.aCameraThatRecords(10600);
        Activity act = videoPost();
        Screen.tap(act, R.id.mLlEnter);
        Screen.tap(act, R.id.mRlRecord);
        Thread.sleep(10200);
        Screen.idle(600);
        Screen.tap(act, R.id.mRlRecord);
        Screen.tap(act, R.id.mTvFinish);

        Screen.tap(act, R.id.right);
        assertEquals("请选择封面", Screen.toast());
        Screen.tap(act, R.id.mRlCover);
        Screen.tap(act, R.id.mTvSetCover);
        Screen.type(act, R.id.mEdDetail, "宝贝的第一段英语");
        Screen.tap(act, R.id.right);
        ListView list = (ListView) Screen.view(act, R.id.mLv);
        Screen.await(() -> Screen.page(act) instanceof PostDetailFragment && Screen.scrollTo(list, "宝贝的第一段英语") != null);
    }

    /**
     * Without a camera the recorder closes with a notice; a video under ten seconds is not taken
     * to publishing.
     */
    @Test
    public void noCameraOrAShortVideoGoesNowhere() {
        Screen.login(Screen.newUser("13800000001"));
        ShadowCamera.clearCameraInfo();
        Activity act = videoPost();
        Screen.tap(act, R.id.mLlEnter);
        Screen.await(() -> "请检查摄像头是否使用正常".equals(Screen.toast()));
        assertTrue(Screen.page(act) instanceof PostDetailFragment);

        Screen.aCameraThatRecords(2000);
        Screen.tap(act, R.id.mLlEnter);
        Screen.tap(act, R.id.mRlRecord);
        Screen.tap(act, R.id.mRlRecord);
        Screen.tap(act, R.id.mTvFinish);
        assertTrue(Screen.page(act) instanceof VideoRecordFragment);
        assertEquals(View.VISIBLE, Screen.view(act, R.id.mTvTips).getVisibility());
    }

    /** The video post, opened as the home page's banner opens a post. */
    private static Activity videoPost() {
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 5200).put("id", "102").start();
        Activity act = Screen.follow();
        Screen.view(act, R.id.mLlEnter);
        return act;
    }
}
