/*
 * Checks that a failed page of a book's recording list keeps the rows already shown, and that a
 * failed tab shows its empty notice. The test swaps the backend's getUserRecords route for a
 * wrapper. The wrapper fails page 2 and the "new" category, and passes other calls to the saved
 * handler with totalPage forced to 2. It opens page 9100 for book 101 and scrolls until a second
 * page is requested, then restores the route in finally; closeAll runs after each test.
 */
package com.telnevia.b2s.picbook;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import backend.Backend;
import backend.Req;

import com.alibaba.fastjson.JSONObject;
import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.frame.PageHost;

import java.util.Collections;

/** A book's page (9100, as a push opens it) and the other children's recordings it lists. */
@RunWith(RobolectricTestRunner.class)
public class PicBookDetailFragmentTest {

    @After
    public void closeTheApp() {
        Screen.closeAll();
    }

    /** A finger moving up the list from its lower part to its upper part, as to see more rows. */
    private static void scrollUp(View list) {
        // The drag goes from 80% to 20% of the list's height in ten moves 20 ms apart. For a
        // height of 1000 that is 800 down to 200, 60 px per move.
        long t = SystemClock.uptimeMillis();
        float from = list.getHeight() * 0.8f;
        float to = list.getHeight() * 0.2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, from, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 200, from + (to - from) * i / 10, 0));
        }
        // Three moves that hold at the end position, 100 ms apart, come before the finger lifts at
        // t + 600.
        for (int i = 1; i <= 3; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 + i * 100, MotionEvent.ACTION_MOVE, 200, to, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 200, to, 0));
        Screen.idle(100);
    }

    private static int pagesAsked() {
        // Counts how often the backend's request log holds the records path.
        return Collections.frequency(LoopbackApplication.backend.requested(), "/client/PictureBook/getUserRecords");
    }

    /**
     * The recordings' second page fails to come: those shown stay; the newest tab's list fails:
     * the list shows its empty notice.
     */
    @Test
    public void aFailedRecordListKeepsTheRecordingsShown() throws ReflectiveOperationException {
        Backend backend = LoopbackApplication.backend;
        // The handler in place now is kept so the wrapper can delegate to it and finally can put
        // it back.
        final Backend.Api records = Screen.route("/client/PictureBook/getUserRecords");
        backend.route("/client/PictureBook/getUserRecords", new Backend.Api() {
            @Override
            public Object call(Req r) throws Backend.ApiError {
                // Page 2, or any request for the "new" category, fails with the general error and
                // a busy message.
                if (r.page() > 1 || "new".equals(r.str("category"))) {
                    throw new Backend.ApiError(Backend.GENERAL_ERROR, "服务器繁忙");
                }
                JSONObject page = (JSONObject) records.call(r);
                // A totalPage of 2 tells the list that a second page exists, so scrolling to the
                // bottom asks for it.
                page.put("totalPage", 2);
                return page;
            }
        });
        try {
            Screen.login(Screen.newUser("13800000001"));
            new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 9100).put("id", "101").start();
            final Activity act = Screen.follow();
            Screen.await(() -> PicBookListFragmentTest.shown(act, "Tom"));
            final ListView list = (ListView) Screen.view(act, R.id.lv_picbook_detail);
            // The list's footerContent field is read by reflection to watch the load-more footer.
            final View loadingMore = ReflectionHelpers.getField(list, "footerContent");
            final int asked = pagesAsked();
            // The test scrolls at most ten times and stops as soon as one more records request has
            // been logged.
            for (int i = 0; i < 10 && pagesAsked() == asked; i++) {
                scrollUp(list);
            }
            // The load has ended once the footer or the list is no longer visible.
            Screen.await(() -> loadingMore.getVisibility() != View.VISIBLE || list.getVisibility() != View.VISIBLE);
            assertNotNull(Screen.scrollTo(list, "Tom"));

            Screen.tap(act, R.id.rl_new);
            // After the newest tab is tapped, its failed request should leave the empty notice's
            // error picture in the page.
            Screen.view(act, R.id.riv_error_pic);
        } finally {
            // The backend is shared through LoopbackApplication, so the route is restored even
            // when an assertion fails.
            backend.route("/client/PictureBook/getUserRecords", records);
        }
    }
}
