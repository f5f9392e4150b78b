/*
 * Logs in a fresh user, opens page 15700 in SecondAct with the lesson passed as a JSON string
 * under "data", and follows the started activity. Once the preview status reads "未预习", it taps the
 * preview and waits for the homework page.
 */
package com.telnevia.b2s.course;

import android.app.Activity;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.task.TaskInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

/** The course page of a live lesson (15700, as the timetable opens it): its preview homework opens on the homework page. */
@RunWith(RobolectricTestRunner.class)
public class CourseDetailFragmentTest {

    @Test
    public void thePreviewOpensItsHomework() {
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 15700)
                .put("data", "{\"courseId\":\"c105\",\"courseType\":6}").start();
        final Activity page = Screen.follow();
        // The status text is awaited first so that the tap comes after the course has loaded.
        Screen.await(() -> "未预习".equals(Screen.text(page, R.id.mTvPreviewDesc)));
        Screen.tap(page, R.id.mTvPreview);
        Screen.await(() -> Screen.page(page) instanceof TaskInfoFragment && "动物".equals(Screen.text(page, R.id.mTvCn)));
    }
}
