/*
 * Drives the course page (page 3600 in SecondAct, with isPush set to 1) through its evaluation. A
 * shared helper opens a course and waits for its title. One test evaluates held lesson c104 and
 * checks the stars back on the course page. The other shows that tapping the same tip on running
 * lesson c106 leaves the course page in place.
 */
package com.telnevia.b2s.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

/**
 * Course evaluation: the course page of a lesson held (as the after-class notice opens it) offers
 * the evaluation; a submit without stars is refused; stars, a reason and words are sent, and the
 * course page then shows the stars given. A lesson still running offers none.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseEvaluateFragmentTest {

    /**
     * Returns the followed activity only after the title matches, so callers can tap without
     * waiting for the course to load.
     */
    private static Activity coursePage(String courseId, int courseType, String title) {
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 3600)
                .put("courId", courseId).put("courType", courseType).put("isPush", 1).start();
        Activity page = Screen.follow();
        Screen.await(() -> title.equals(Screen.text(page, R.id.tv_cour_title)));
        return page;
    }

    @Test
    public void aHeldLessonIsEvaluatedAndShowsItsStars() {
        Screen.login(Screen.newUser("13800000001"));
        Activity page = coursePage("c104", 20, "Unit 4 Fruit");
        Screen.tap(page, R.id.tv_enter_class_tips);
        Screen.await(() -> Screen.page(page) instanceof CourseEvaluateFragment);
        assertEquals("Unit 4 Fruit", Screen.text(page, R.id.tv_cour_title));
        Screen.tap(page, R.id.btn_submit);
        Screen.await(() -> "请选择星级".equals(Screen.toast()));

        ((ViewGroup) Screen.view(page, R.id.rb_satisfaction)).getChildAt(3).performClick();
        Screen.idle(500);
        assertEquals("满意", Screen.text(page, R.id.tv_satisfaction_level));
        Screen.tapText(page, "课堂有趣");
        Screen.type(page, R.id.edit_evaluate_content, "Anna is great");
        Screen.tap(page, R.id.btn_submit);
        Screen.await(() -> Screen.withText(page.getWindow().getDecorView(), "感谢你的评价") != null);

        page.onBackPressed();
        Screen.await(() -> Screen.page(page) instanceof CourseManagerFragment
                && "4".equals(Screen.text(page, R.id.tv_enter_class_tips)));
    }

    @Test
    public void aLessonStillRunningOffersNoEvaluation() {
        Screen.login(Screen.newUser("13800000001"));
        Activity page = coursePage("c106", 1, "Video Lesson: Numbers");
        Screen.tap(page, R.id.tv_enter_class_tips);
        // Checked right after the tap with no wait, since the page must not change at all.
        assertTrue(Screen.page(page) instanceof CourseManagerFragment);
    }
}
