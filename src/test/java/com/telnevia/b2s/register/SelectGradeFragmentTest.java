/*
 * Drives the grade-selection page for a newly logged-in user. The user picks cells in the grid
 * inside each row of the page's list, through choose. The test checks that Done sends nothing and
 * keeps the page open while one row is unchosen, and that the final picks reach the loopback
 * backend's account record.
 */
package com.telnevia.b2s.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;

import backend.Accounts;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.LoopbackApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

import java.util.Collections;

/** An outside-school user picks the child's grade and the grade English began in. */
@RunWith(RobolectricTestRunner.class)
public class SelectGradeFragmentTest {

    /** The choice in row group of the page's list. */
    private static void choose(Activity act, int group, int choice) {
        ListView groups = (ListView) Screen.view(act, R.id.mLv);
        // Each list row holds its own grid, so the row index selects which setting is being
        // answered.
        GridView grid = (GridView) groups.getChildAt(group).findViewById(R.id.mGvClass);
        grid.performItemClick(grid.getChildAt(choice), choice, choice);
        Screen.idle(100);
    }

    /** Done does nothing until each setting has a choice; then the choices reach the server. */
    @Test
    public void theChosenGradesAreSaved() throws Exception {
        String mobile = Screen.newUser("13800000003");
        Screen.login(mobile);
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 14300).start();
        Activity act = Screen.follow();
        // The backend's requested() list holds paths, so the full URL is cut down to the part from
        // "/client/" onward.
        String submit = ApiUrls.SET_HAWO_GRADE_URL.substring(ApiUrls.SET_HAWO_GRADE_URL.indexOf("/client/"));
        // Any earlier submits are counted first, so the check after the first tap compares against
        // this baseline rather than zero.
        int sent = Collections.frequency(LoopbackApplication.backend.requested(), submit);

        choose(act, 0, 2);
        Screen.tap(act, R.id.mBtnOk);
        // Gives a submit made off the main thread time to arrive before the count is compared
        // again.
        Thread.sleep(300);
        Screen.idle(100);
        assertEquals(sent, Collections.frequency(LoopbackApplication.backend.requested(), submit));
        assertFalse(act.isFinishing());

        choose(act, 1, 1);
        Screen.tap(act, R.id.mBtnOk);
        // The page finishing is taken as the sign that the save went through.
        Screen.await(() -> act.isFinishing());
        Accounts.User user = LoopbackApplication.backend.accounts.byMobile(mobile);
        // Cell 2 of the first row is expected to save grade 3, and cell 1 of the second row
        // gradeStart 1.
        assertEquals(3, user.info.getIntValue("grade"));
        assertEquals("三年级", user.info.getString("gradeName"));
        assertEquals(1, user.info.getIntValue("gradeStart"));
    }
}
