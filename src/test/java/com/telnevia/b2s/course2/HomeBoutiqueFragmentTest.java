package com.telnevia.b2s.course2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;
import app.frame.ViewHelper;

/** The selected-courses page (opened as the discovery's course row opens it). */
@RunWith(RobolectricTestRunner.class)
public class HomeBoutiqueFragmentTest {

    /** The banner row above the courses shows its picture at its full height. */
    @Test
    public void theBannerTakesItsRoomAboveTheCourses() {
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 13800).start();
        final Activity act = Screen.follow();
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "同步知识点") != null);

        assertEquals(ViewHelper.DensityUtil.dpToPx(160), Screen.view(act, R.id.gifview_banner).getHeight());
    }
}
