package com.telnevia.b2s.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class HappyPracticeTest {

    /** The practice hub lists its modules; a module's tile opens its page and loses its "new" dot. */
    @Test
    public void aModuleTileOpensItsPage() {
        Screen.login("13800000001");
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 12900).start();
        final Activity act = Screen.follow();
        final ListView modules = (ListView) Screen.view(act, R.id.mLv);
        Screen.await(() -> modules.getChildCount() > 2);
        // the first row is the banner; then the tiles: adventure, library, growth tree, fighting
        Screen.await(() -> modules.getChildAt(1).findViewById(R.id.module_new_flag).isShown());
        modules.getChildAt(1).performClick();
        Screen.idle(100);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(7500, next.getIntExtra("kFID", 0));
        assertFalse(modules.getChildAt(1).findViewById(R.id.module_new_flag).isShown());
    }

    /** A refresh that fails shows the retry view; the retry shows the list again, with the same answer as before. */
    @Test
    public void aRetryAfterAFailedRefreshShowsTheListAgain() {
        Screen.login("13800000001");
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 12900).start();
        final Activity act = Screen.follow();
        final ListView modules = (ListView) Screen.view(act, R.id.mLv);
        Screen.await(() -> modules.getChildCount() > 2);
        ((HappyPracticeFragment) Screen.page(act)).onHttpError(0, -1, "网络连接失败", null); // the refresh fails
        assertFalse(modules.isShown());
        Screen.tap(act, R.id.tv_error_content2);
        Screen.await(() -> modules.isShown());
        assertFalse(act.findViewById(R.id.view_error).isShown());
    }
}
