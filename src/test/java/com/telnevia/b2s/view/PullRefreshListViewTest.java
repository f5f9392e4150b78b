/*
 * Drives PullRefreshListView with synthetic drags over a 60-row list in an 800-px-tall window,
 * counting onRefresh and onLoadMore calls. drag() moves the finger in ten steps, rests it for
 * three samples so the lift carries no fling, and lifts it. It then idles the main looper so
 * posted work finishes before the assertions.
 */
package com.telnevia.b2s.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PullRefreshListViewTest {
    private PullRefreshListView list;
    private int refreshes;
    private int loads;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new PullRefreshListView(activity);
        List<String> rows = new ArrayList<>();
        // Sixty rows are far more than 800 px show, so several drags are needed to reach the end.
        for (int i = 0; i < 60; i++) {
            rows.add("row " + i);
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        list.setPullRefreshListener(new PullRefreshListView.PullRefreshListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }

            @Override
            public void onLoadMore() {
                loads++;
            }
        });
        // A fixed 480 by 800 size gives the layout definite geometry for the touch positions.
        activity.setContentView(list, new ViewGroup.LayoutParams(480, 800));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger moving from fromY to toY, resting there before it lifts (no fling). */
    private void drag(float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 200,
                    fromY + (toY - fromY) * i / 10, 0));
        }
        // Three samples at toY, 100 ms apart, bring the velocity at lift to near zero, so the list
        // stops where the finger leaves it.
        for (int i = 1; i <= 3; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 + i * 100, MotionEvent.ACTION_MOVE, 200, toY, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 200, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPullPastTheHeaderRefreshesOnceUntilTheRefreshIsStopped() {
        // A 50-px pull springs back, while the 400-px pulls below go past the header and refresh.
        drag(50, 100);
        assertEquals("a short pull springs back", 0, refreshes);

        drag(50, 450);
        assertEquals(1, refreshes);
        // A pull while a refresh is still running does not fire; stopRefresh re-arms it.
        drag(50, 450);
        assertEquals("no second refresh while one runs", 1, refreshes);

        list.stopRefresh(null);
        drag(50, 450);
        assertEquals(2, refreshes);

        list.stopRefresh(null);
        // With refresh turned off, a full pull no longer refreshes.
        list.setCanRefresh(false);
        drag(50, 450);
        assertEquals(2, refreshes);
        assertEquals("pulling never loads more", 0, loads);
    }

    @Test
    public void scrollingToTheEndLoadsMoreOnceUntilTheLoadIsStopped() {
        // Each drag moves 600 px upward; the first does not reach the end, and eight more bring
        // exactly one load.
        drag(700, 100);
        assertEquals("the end is not reached yet", 0, loads);
        for (int i = 0; i < 8; i++) {
            drag(700, 100);
        }
        assertEquals(1, loads);

        // stopLoadMore re-arms loading, so the next drag at the end loads again.
        list.stopLoadMore();
        drag(700, 100);
        assertEquals(2, loads);

        // the page that came back was the last one
        list.setCanLoadMore(false);
        // With loading turned off, reaching the end loads nothing.
        drag(700, 100);
        assertEquals(2, loads);
        assertEquals(0, refreshes);
    }
}
