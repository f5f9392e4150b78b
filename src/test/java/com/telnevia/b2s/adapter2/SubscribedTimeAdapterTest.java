/*
 * Checks SubscribedTimeAdapter against a page that records its messages. setTimes supplies the
 * slots, and a tap on a slot's mTvClass sends one message to the page. Only setSelectedIndex and
 * clearSelection decide which slot is marked.
 */
package com.telnevia.b2s.adapter2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.lesson.SubscribedBean;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.JsonWrapper;
import app.frame.PageHost;

/**
 * The booking page's time slots: a tap sends the page the slot list's id and the time with its
 * row; only the slot the page then chooses is marked.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribedTimeAdapterTest {

    /**
     * Keeps every onMessage call as its what, arg0 and arg1, so the test can read what a tap sent.
     */
    public static class TestPage extends PageHost {
        final List<Object[]> msgs = new ArrayList<>();

        @Override
        public void onMessage(int what, int arg0, Object arg1) {
            msgs.add(new Object[] {what, arg0, arg1});
        }
    }

    @Test
    public void tapSendsTheTimeWithItsRowAndOnlyTheChosenSlotIsMarked() {
        TestPage page = new TestPage();
        // The 2 is the slot list's id, and it comes back as arg0 of the message.
        SubscribedTimeAdapter adapter = new SubscribedTimeAdapter(page, 2);
        ArrayList<SubscribedBean.TimeBean> times = new ArrayList<>();
        for (String t : new String[] {"14:00", "15:00", "16:00"}) {
            SubscribedBean.TimeBean bean = new SubscribedBean.TimeBean();
            bean.startTime = t;
            times.add(bean);
        }
        adapter.setTimes(times);
        ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());

        TextView third = slot(adapter, 2, parent);
        assertEquals("16:00", third.getText().toString());
        third.performClick();
        // Runs whatever the click posted to the main looper, so the message reaches the page
        // before the messages are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page.msgs.size());
        assertEquals(17203, page.msgs.get(0)[0]);
        assertEquals(2, page.msgs.get(0)[1]);
        // arg1 is the tapped TimeBean as JSON, with its index set to the row (2), which tells the
        // page which slot was tapped.
        SubscribedBean.TimeBean sent = JsonWrapper.fromJson((String) page.msgs.get(0)[2], SubscribedBean.TimeBean.class);
        assertEquals("16:00", sent.startTime);
        assertEquals(2, sent.index);
        // the tap alone marks nothing: the page chooses
        assertMarks(adapter, parent, -1);

        // Feeding the sent index back, as a page would, marks only row 2; clearSelection then
        // unmarks it.
        adapter.setSelectedIndex(sent.index);
        assertMarks(adapter, parent, 2);
        adapter.clearSelection();
        assertMarks(adapter, parent, -1);
    }

    private static TextView slot(SubscribedTimeAdapter adapter, int position, ViewGroup parent) {
        // Each call inflates a fresh row with a null convertView, so the check sees the adapter's
        // current marking.
        return (TextView) adapter.getView(position, null, parent).findViewById(R.id.mTvClass);
    }

    /**
     * Walks every row: the chosen one must have white text on bg_rectangle_blue17, and the rest
     * black text on bg_rectangle_white. A chosen value of -1 matches no row, meaning nothing is
     * marked.
     */
    private static void assertMarks(SubscribedTimeAdapter adapter, ViewGroup parent, int chosen) {
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tv = slot(adapter, i, parent);
            Drawable bg = tv.getBackground();
            assertEquals(i == chosen ? 0xffffffff : 0xff000000, tv.getCurrentTextColor());
            assertEquals(i == chosen ? R.drawable.bg_rectangle_blue17 : R.drawable.bg_rectangle_white,
                    shadowOf(bg).getCreatedFromResId());
        }
    }
}
