package com.telnevia.b2s.fragment;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class MessageListTest {

    /** A student opens the message list as the home page does and sees the stand-in's messages. */
    @Test
    public void theMessagesShow() {
        Screen.login("13800000001");
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 2400).start();
        final Activity act = Screen.follow();
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "暑期英语阅读挑战开始啦") != null);
        assertNotNull(Screen.withText(act.getWindow().getDecorView(), "李老师布置了新的作业"));
    }
}
