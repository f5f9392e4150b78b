/*
 * Logs in, opens the practice book in SecondAct, follows its 学习报告 entry to the report list, and
 * taps the 第4周学习周报 row. The test expects a WebFragment whose WebView URL contains report=lr3.
 */
package com.telnevia.b2s.task;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.pay.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class LearnReportTest {

    /** From the practice book a student opens her learning reports and reads the newest as a web page. */
    @Test
    public void aLearningReportOpensAsItsPage() {
        Screen.login("13800000001");
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 6500).start();
        final Activity book = Screen.follow();
        Screen.await(() -> Screen.withText(book.getWindow().getDecorView(), "学习报告") != null);
        Screen.tapText(book, "学习报告");
        final Activity act = Screen.follow();
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "第4周学习周报") != null);
        ListView reports = (ListView) Screen.view(act, R.id.lv_learn_report);
        View row = Screen.withText(reports, "第4周学习周报");
        // withText may find a text view nested inside the row, so this climbs to the ListView's
        // direct child, the view that getPositionForView and performItemClick need.
        while (row.getParent() != reports) {
            row = (View) row.getParent();
        }
        reports.performItemClick(row, reports.getPositionForView(row), 0);
        Screen.await(() -> Screen.page(act) instanceof WebFragment);
        // Awaited because the WebView is given its URL only after the page is attached.
        Screen.await(() -> Screen.webView(act.getWindow().getDecorView()).getUrl().contains("report=lr3"));
    }
}
