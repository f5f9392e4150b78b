package com.telnevia.b2s.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.GetuiPayloadAct;
import com.telnevia.b2s.activity.SplashActivity;
import com.telnevia.b2s.forum.CommentInfoFragment;
import com.telnevia.b2s.fragment.MainTabFragment;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.task.TaskInfoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Push messages: the push service hands a message to GetuiReceiver, LocalService shows it, and
 * tapping it opens the message's page; GetuiPayloadAct opens the page of the payload it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // as HomeAct does at start
        PushManager.getInstance().registerPushIntentService(app, GetuiReceiver.class);
    }

    private List<Notification> push(String payload) {
        Screen.push(payload, "task1");
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The user taps the notification: the activity it opens. */
    private static Activity tapped(Notification notification) throws Exception {
        notification.contentIntent.send();
        Screen.serve();
        return Screen.follow();
    }

    private void open(String payload) {
        Activity act = Robolectric.buildActivity(GetuiPayloadAct.class,
                new Intent(app, GetuiPayloadAct.class).putExtra(GetuiPayloadAct.kPayload, payload)).setup().get();
        assertTrue(act.isFinishing());
    }

    /** An activity message (type 1): shown with its title; tapped, its page opens under 活动. */
    @Test
    public void aPushOpensItsPage() throws Exception {
        Screen.login("13800000001");
        List<Notification> shown = push("{\"t\":1,\"url\":\"http://www.school.example/act/7\",\"title\":\"暑期挑战赛开始啦\"}");
        assertEquals(1, shown.size());
        assertEquals("暑期挑战赛开始啦", shadowOf(shown.get(0)).getContentText());

        Activity act = tapped(shown.get(0));
        assertTrue(Screen.page(act) instanceof WebFragment);
        assertEquals("活动", ((TextView) Screen.page(act).getView().findViewById(R.id.tv_title)).getText().toString());
        assertEquals("http://www.school.example/act/7", act.getIntent().getStringExtra("url"));
    }

    /** A reply to a parent's comment (type 7): tapped, the comment's page opens showing the comment. */
    @Test
    public void aCommentPushOpensTheComment() throws Exception {
        Screen.login("13800000001");
        List<Notification> shown = push("{\"t\":7,\"commentId\":\"5001\",\"reviewUid\":\"2003\",\"title\":\"有人回复了你的评论\"}");
        assertEquals(1, shown.size());

        final Activity act = tapped(shown.get(0));
        assertTrue(Screen.page(act) instanceof CommentInfoFragment);
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "Good morning! 宝贝说得很开心") != null);
    }

    /** A homework push (type 3): tapped, the homework's page opens showing that homework. */
    @Test
    public void aHomeworkPushOpensTheHomework() throws Exception {
        Screen.login("13800000001");
        List<Notification> shown = push("{\"t\":3,\"homeWorkId\":\"h104\",\"title\":\"老师布置了新的作业\"}");
        assertEquals(1, shown.size());

        final Activity act = tapped(shown.get(0));
        assertTrue(Screen.page(act) instanceof TaskInfoFragment);
        Screen.await(() -> "水果".equals(Screen.text(act, R.id.mTvCn)));
    }

    /** Type 12 opens the home: HomeAct (-1800) goes home through its running self (1800). */
    @Test
    public void type12GoesHome() {
        Screen.login("13800000001");
        open("{\"t\":12}");
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(-1800, home.getIntExtra("kFID", 0));
        // HomeAct is singleTask: the running one gets the intent it starts
        MainTabFragment tabs = (MainTabFragment) Screen.home(home).get().getSupportFragmentManager()
                .findFragmentByTag(MainTabFragment.class.getName());
        assertNotNull(tabs);
        assertTrue(tabs.isAdded());
    }

    /** Logged out, a message opens the splash; an unknown type or a payload without one opens nothing. */
    @Test
    public void aMessageWithoutPageOpensNothing() {
        open("{\"t\":1,\"url\":\"http://www.school.example/act/7\"}");
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Screen.login("13800000001");
        assertTrue(push("{\"t\":99,\"title\":\"?\"}").isEmpty());
        open("{\"t\":99}");
        open("{\"url\":\"http://www.school.example/act/7\"}");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
