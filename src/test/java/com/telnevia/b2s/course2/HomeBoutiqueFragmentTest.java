package com.telnevia.b2s.course2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;
import app.frame.ViewHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    /**
     * The banners play round forward: after the last one the first comes in from the right (its
     * copy, then the first itself), and play goes on to the next.
     */
    @Test
    public void theBannersPlayRoundForward() {
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 13800).start();
        final Activity act = Screen.follow();
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "同步知识点") != null);
        ViewPager pager = act.findViewById(R.id.vp_ad);
        pager.setCurrentItem(2, false);
        final List<Integer> shown = new ArrayList<>();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                shown.add(page);
            }
        });

        Screen.idle(5500);
        Screen.idle(5000);
        assertEquals(Arrays.asList(3, 1, 2), shown);
    }
}
