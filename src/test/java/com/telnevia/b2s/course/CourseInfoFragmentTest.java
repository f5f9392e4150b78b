/*
 * Follows the same flow as the live-lesson test, but in SecondHorizontalAct at page 18500, with
 * small-class course c101 (type 26) passed as JSON under "data". The fresh, logged-in user must
 * see "未预习" before the preview card is tapped.
 */
package com.telnevia.b2s.course;

import android.app.Activity;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondHorizontalAct;
import com.telnevia.b2s.task.TaskInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

/** The course page of a small class (18500, as the timetable opens it): its preview card opens the preview homework. */
@RunWith(RobolectricTestRunner.class)
public class CourseInfoFragmentTest {

    @Test
    public void thePreviewCardOpensItsHomework() {
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondHorizontalAct.class, 18500)
                .put("data", "{\"courseId\":\"c101\",\"courseType\":26}").start();
        final Activity page = Screen.follow();
        Screen.await(() -> "未预习".equals(Screen.text(page, R.id.mTvPreviewDesc)));
        Screen.tap(page, R.id.mRlPreviewCard);
        // Both the page type and the line "你好，朋友" are required, so the homework's content has
        // loaded and not just its fragment.
        Screen.await(() -> Screen.page(page) instanceof TaskInfoFragment && "你好，朋友".equals(Screen.text(page, R.id.mTvCn)));
    }
}
