/*
 * Opens the open-class list (page 14500) and waits for one listed title as a sign that the list
 * has loaded. It then taps another course and checks the detail page's title, header, teacher and
 * core words before trying the enter button.
 */
package com.telnevia.b2s.course2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

/**
 * The course list of open classes (opened as the discovery feed opens it) leads to a course's
 * detail page; the classroom of a course not started yet stays shut.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenClassFragmentTest {

    @Test
    public void aListedCourseOpensItsDetailAndItsClassroomStaysShut() {
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 14500).start();
        Activity list = Screen.follow();
        Screen.await(() -> Screen.withText(list.getWindow().getDecorView(), "公开课：Christmas Songs") != null);

        Screen.tapText(list, "公开课：Happy Halloween");
        Activity detail = Screen.follow();
        Screen.await(() -> "公开课：Happy Halloween".equals(Screen.text(detail, R.id.mTvTitle)));
        assertEquals("课程详情", Screen.text(detail, R.id.tv_title));
        assertEquals("Anna", Screen.text(detail, R.id.mTvTeaName));
        assertEquals("cat, bird", Screen.text(detail, R.id.mTvCoreWordsDesc));

        // The button's label is checked before the tap, since only a course that has not started
        // must stay shut.
        assertEquals("课程未开始", Screen.text(detail, R.id.mBtnEnter));
        Screen.tap(detail, R.id.mBtnEnter);
        // Null means no activity start is pending after the tap, so the classroom was never
        // launched.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
