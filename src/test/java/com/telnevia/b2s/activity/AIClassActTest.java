package com.telnevia.b2s.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.talkcore.core.TalkController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class AIClassActTest {

    /**
     * A student enters the AI class running now from its course page: the recorded class plays on
     * from where it is, with the classmates; the teacher comes in and the stars she gives the
     * recorded student come to him. He leaves.
     */
    @Test
    public void theRecordedClassPlaysOn() {
        Screen.login(Screen.newUser("13800000001"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 15700)
                .put("data", "{\"courseId\":\"c110\",\"courseType\":28}").start();
        final Activity page = Screen.follow();
        Screen.await(() -> Screen.withText(page.getWindow().getDecorView(), "正在上课") != null);
        Screen.tap(page, R.id.mBtnEnter);
        Screen.tap(page, R.id.btn_continue);
        final Activity act = Screen.follow();
        final View screen = act.getWindow().getDecorView();
        Screen.await(() -> Screen.withText(screen, "老师还未到") != null);
        assertNotNull(Screen.withText(screen, "Lucy"));

        // the courseware page has loaded (Robolectric has no web engine to load it)
        WebView courseware = (WebView) ((ViewGroup) TalkController.getInstance().getH5Controller().getView()).getChildAt(0);
        shadowOf(courseware).getWebViewClient().onPageFinished(courseware, shadowOf(courseware).getLastLoadedUrl());
        Screen.await(() -> Screen.withText(screen, "老师还未到") == null);
        final View me = (View) Screen.withText(screen, "Amy").getParent();
        Screen.await(() -> "1".equals(((TextView) me.findViewById(R.id.mTvStar)).getText().toString()));

        act.onBackPressed();
        Screen.tap(act, R.id.mBtnOk);
        assertTrue(act.isFinishing());
    }

    /**
     * The network drops as the student enters: the class tells him so, and back still asks
     * whether to leave the classroom, and leaves.
     */
    @Test
    public void offlineBackStillAsksToLeave() {
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 15700)
                .put("data", "{\"courseId\":\"c110\",\"courseType\":28}").start();
        final Activity page = Screen.follow();
        Screen.await(() -> Screen.withText(page.getWindow().getDecorView(), "正在上课") != null);
        Screen.tap(page, R.id.mBtnEnter);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Screen.tap(page, R.id.btn_continue);
        final Activity act = Screen.follow();
        assertNotNull(Screen.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "网络连接断开，请检查您的网络"));

        act.onBackPressed();
        assertNotNull(Screen.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "你确定要离开教室吗"));
        Screen.tap(act, R.id.mBtnOk);
        assertTrue(act.isFinishing());
    }
}
