/*
 * Each test builds a TestAct, pushes TestPage instances into it, advances the paused main looper,
 * and then checks the lists the pages and the activity filled. A page's timers are messages it
 * sends itself with a delay and removes by what, and activity actions work the same way through
 * commitAction and removeActionById. Events reach only the pages registered for them, and a page's
 * sendEvent also reaches the activity through onActMsg, with the sender passed as from.
 */
package app.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Messages between pages and their activity: timers, events, outward sends, and pages started
 * through IntentBuilder.
 */
@RunWith(RobolectricTestRunner.class)
public class PageMessagingTest {

    /**
     * Uses a bare FrameLayout as content and stores its generated id in mCntId; it records every
     * onActMsg and handleAction call instead of acting on it.
     */
    public static class TestAct extends BaseAct {
        final List<Object[]> actMsgs = new ArrayList<>();
        final List<Integer> actions = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            content.setId(View.generateViewId());
            setContentView(content);
            mCntId = content.getId();
        }

        @Override
        public int onActMsg(int msg, Object from, int arg0, Object arg1) {
            actMsgs.add(new Object[] {msg, from, arg0, arg1});
            return 1;
        }

        @Override
        public void handleAction(int action, int arg1, Object obj) {
            actions.add(action);
        }
    }

    public static class TestPage extends PageHost {
        final List<Object[]> msgs = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Builds the view once and hands back the same rootView on every later call.
            if (rootView == null) {
                rootView = new FrameLayout(inflater.getContext());
            }
            return rootView;
        }

        @Override
        public void onMessage(int what, int arg0, Object arg1) {
            msgs.add(new Object[] {what, arg0, arg1});
        }
    }

    private TestAct act;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(TestAct.class).setup().get();
    }

    /**
     * The mode goes straight to pushFragment, and idle(0) runs whatever that posted to the main
     * looper, so the page is in place before the test continues.
     */
    private TestPage push(int mode) {
        TestPage page = new TestPage();
        act.pushFragment(page, mode);
        idle(0);
        return page;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void timersArriveAfterTheirDelayUnlessCancelled() {
        TestPage page = push(0);
        TestPage other = push(3);
        page.sendMessage(1, 5, "x", 1000);
        page.sendMessage(2, 0, null, 1000);
        page.sendMessage(2, 0, null, 1500);
        // Drops both what-2 messages, the one due at 1000 ms and the one due at 1500 ms.
        page.removeMessages(2);
        page.sendMessage(3, 0, null, 0);
        act.commitAction(9, 0, null, 500);
        act.commitAction(10, 0, null, 500);
        act.removeActionById(10);

        // Only the zero-delay message 3 is due at time 0.
        idle(0);
        assertEquals(1, page.msgs.size());
        assertEquals(3, page.msgs.get(0)[0]);

        idle(999);
        assertEquals(1, page.msgs.size());
        idle(1);
        assertEquals(2, page.msgs.size());
        assertEquals(1, page.msgs.get(1)[0]);
        assertEquals(5, page.msgs.get(1)[1]);
        assertEquals("x", page.msgs.get(1)[2]);

        // The clock now stands at 2000 ms, past the 1500 ms message, so its absence shows the
        // removal held; action 9, due at 500 ms, ran and action 10 did not.
        idle(1000);
        assertEquals(2, page.msgs.size());
        assertTrue(other.msgs.isEmpty());
        assertEquals(List.of(9), act.actions);
        assertTrue(act.actMsgs.isEmpty());
    }

    @Test
    public void eventsReachRegisteredPagesAndTheActivityHearsOutwardSends() {
        TestPage listener = push(0);
        TestPage sender = push(2);
        TestPage leaver = push(3);
        listener.registerEvent(2701);
        leaver.registerEvent(2701);
        leaver.removeEvent(2701);

        // sender itself is not registered, so among the pages only listener hears the event, and
        // the activity gets the send with sender as from.
        sender.sendEvent(2701, 4, "d");
        idle(0);

        assertEquals(1, listener.msgs.size());
        assertEquals(2701, listener.msgs.get(0)[0]);
        assertEquals(4, listener.msgs.get(0)[1]);
        assertEquals("d", listener.msgs.get(0)[2]);
        assertTrue(sender.msgs.isEmpty());
        assertTrue(leaver.msgs.isEmpty());
        assertEquals(1, act.actMsgs.size());
        assertEquals(2701, act.actMsgs.get(0)[0]);
        assertSame(sender, act.actMsgs.get(0)[1]);
        assertEquals(4, act.actMsgs.get(0)[2]);

        // A closed page hears nothing more.
        listener.close(false);
        idle(0);
        EventCenter.send(2701, 0, null);
        idle(0);
        assertEquals(1, listener.msgs.size());
    }

    @Test
    public void intentBuilderExtrasReachTheStartedPageOrActivity() {
        TestPage host = push(0);
        TestPage page = new TestPage();
        // Each put becomes an argument of the started page under its key, with the value's type
        // kept as String, int or boolean.
        new PageHost.IntentBuilder(host, page).put("id", "7").put("type", 2).put("vip", true).start();
        idle(0);

        assertTrue(page.isAdded());
        assertEquals("7", page.getArguments().getString("id"));
        assertEquals(2, page.getArguments().getInt("type"));
        assertTrue(page.getArguments().getBoolean("vip"));
        // Starting a page on top of host hides host.
        assertTrue(host.isHidden());

        // Closing the top page shows the one under it; closing the last closes the activity.
        page.close(true);
        idle(0);
        assertFalse(page.isAdded());
        assertFalse(host.isHidden());
        assertFalse(act.isFinishing());
        host.close(true);
        idle(0);
        assertTrue(act.isFinishing());

        // The activity form starts TestAct through an Intent whose kFID extra carries the given
        // 5100, alongside the put extras.
        new PageHost.IntentBuilder(act, TestAct.class, 5100).put("url", "u").start();
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(TestAct.class.getName(), started.getComponent().getClassName());
        assertEquals(5100, started.getIntExtra("kFID", 0));
        assertEquals("u", started.getStringExtra("url"));
    }
}
