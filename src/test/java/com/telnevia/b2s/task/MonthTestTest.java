package com.telnevia.b2s.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.HomeAct;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.task.NewStudentsTestBean;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.view.ClickableUnderlineSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;
import z.cache.DiskCache;

@RunWith(RobolectricTestRunner.class)
public class MonthTestTest {

    /**
     * From the foreign-teacher tab's "do exercises" a student opens the monthly tests, reads a
     * test's notice, answers its questions (a word order left and come back to keeps its words) and
     * sees her report; the test then shows its score and opens its report.
     */
    @Test
    public void aMonthlyTestEndsInItsReport() {
        Screen.login(Screen.newUser("13800000001"));
        HomeAct home = Screen.home(new Intent(RuntimeEnvironment.getApplication(), HomeAct.class).putExtra("kFID", 1001)).get();
        Screen.closeNotices(home);
        Screen.tap(home, R.id.mRlTask);
        final Activity book = Screen.follow();
        Screen.await(() -> Screen.withText(book.getWindow().getDecorView(), "月考测评") != null);
        Screen.tapText(book, "月考测评");
        final Activity act = Screen.follow();
        openTest(act, "九月月测");
        answerTheSeptemberTest(act);
        // left by 上一题 and come back to, the word order shows its words in their blanks
        press(act, R.id.tv_test_prev);
        press(act, R.id.tv_test_next);
        assertEquals("7/7", Screen.text(act, R.id.tv_test_progress));
        Spanned sentence = (Spanned) ((TextView) Screen.view(act, R.id.mTvSe)).getText();
        StringBuilder blanks = new StringBuilder();
        for (ClickableUnderlineSpan blank : sentence.getSpans(0, sentence.length(), ClickableUnderlineSpan.class)) {
            blanks.append(blanks.length() > 0 ? "," : "").append(blank.label);
        }
        assertEquals("I,like,apples", blanks.toString());
        press(act, R.id.tv_test_next);
        Screen.await(() -> "九月月测100".equals(Screen.text(act, R.id.tv_title1)));

        act.onBackPressed();
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "得分: 100分") != null);
        openTest(act, "九月月测");
        Screen.await(() -> "九月月测100".equals(Screen.text(act, R.id.tv_title1)));
    }

    /**
     * The monthly tests opened offline show the network error; back online, a test handed in
     * meanwhile reloads them and the list shows over the error, with the test's score.
     */
    @Test
    public void aTestHandedInBringsTheListBackAfterAnError() {
        Screen.login(Screen.newUser("13800000001"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 6600).start();
        final Activity list = Screen.follow();
        assertFalse(list.findViewById(R.id.lv_month_test).isShown());
        shadowOf(cm).setActiveNetworkInfo(online);

        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 6700).put("id", "e1").put("type", 1).start();
        final Activity act = Screen.follow();
        answerTheSeptemberTest(act);
        press(act, R.id.tv_test_next);
        Screen.await(() -> "九月月测100".equals(Screen.text(act, R.id.tv_title1)));
        act.finish();
        Screen.gone(act);
        Screen.comeBack(list);
        Screen.await(() -> Screen.withText(list.getWindow().getDecorView(), "得分: 100分") != null);
        assertTrue(Screen.withText(list.getWindow().getDecorView(), "得分: 100分").isShown());
    }

    /** A question left unanswered holds the test at that question. */
    @Test
    public void anUnansweredQuestionHoldsTheTest() {
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 6600).start();
        final Activity act = Screen.follow();
        openTest(act, "十月月测");
        Screen.await(() -> Screen.view(act, R.id.btn_start_test).isShown());
        Screen.tap(act, R.id.btn_start_test);
        Screen.await(() -> "1/3".equals(Screen.text(act, R.id.tv_test_progress)));
        press(act, R.id.tv_test_next);
        assertEquals("请先完成这道题", Screen.toast());
        assertEquals("1/3", Screen.text(act, R.id.tv_test_progress));
    }

    /** In the new pupils' test a word of the sort-into-groups question is dragged into its group. */
    @Test
    public void aWordIsDraggedIntoItsGroup() {
        Screen.login(Screen.newUser("13800000001"));
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 6700).put("id", "n1").put("type", 2).start();
        final Activity act = Screen.follow();
        Screen.await(() -> Screen.view(act, R.id.btn_start_test).isShown());
        Screen.tap(act, R.id.btn_start_test);
        Screen.await(() -> "1/3".equals(Screen.text(act, R.id.tv_test_progress)));
        for (int answer : new int[] {R.id.option_a, R.id.option_a}) {
            press(act, answer);
            press(act, R.id.tv_test_next);
        }
        View root = act.getWindow().getDecorView();
        View animals = (View) Screen.withText(root, "动物").getParent();
        drag(root, Screen.withText(root, "cat"), animals);
        ViewGroup box = (ViewGroup) animals.findViewById(R.id.mFlCa);
        assertEquals("cat", ((TextView) box.getChildAt(0)).getText().toString());
    }

    /**
     * In the October test's oral question a pupil who reads weakly three times is shown the right
     * option (A) chosen for her.
     */
    @Test
    public void anOralQuestionReadWeaklyThriceShowsTheRightOption() {
        Screen.login(Screen.newUser("13800000001"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 6600).start();
        Activity list = Screen.follow();
        openTest(list, "十月月测");
        Screen.await(() -> Screen.view(list, R.id.btn_start_test).isShown());
        Screen.tap(list, R.id.btn_start_test);
        Screen.await(() -> "1/3".equals(Screen.text(list, R.id.tv_test_progress)));
        // the test's oral question alone, from the test the download left
        DiskCache cache = new DiskCache(StoragePaths.getAppraisalCacheUserDir(), "e2appraisalCache", true);
        cache.open();
        NewStudentsTestBean test = cache.get("appraisalData", NewStudentsTestBean.class);
        test.list.subList(0, 2).clear();
        cache.put("appraisalData", test);
        cache.close();
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 6800).put("id", "e2").put("type", 1).start();
        final Activity act = Screen.follow();
        Screen.await(() -> "1/1".equals(Screen.text(act, R.id.tv_test_progress)));

        // one word of four each time: too weak to score
        Screen.speak(1);
        for (int take = 0; take < 3; take++) {
            Screen.tap(act, take == 0 ? R.id.mLlRec : R.id.mTvReRec);
            Screen.await(() -> Screen.view(act, R.id.mLlReRec).isShown());
            Screen.idle(500);
        }
        ListView options = (ListView) Screen.view(act, R.id.mLv);
        assertTrue(options.getAdapter().getView(0, null, options).findViewById(R.id.mTvAns).isSelected());
        assertFalse(options.getAdapter().getView(1, null, options).findViewById(R.id.mTvAns).isSelected());
    }

    /** Starts the September test shown and answers its seven questions right, the word order last; not yet handed in. */
    private static void answerTheSeptemberTest(Activity act) {
        Screen.await(() -> Screen.view(act, R.id.btn_start_test).isShown());
        Screen.tap(act, R.id.btn_start_test);
        Screen.await(() -> "1/7".equals(Screen.text(act, R.id.tv_test_progress)));
        for (int answer : new int[] {R.id.option_a, R.id.option_a, R.id.tv_true, R.id.option_a, R.id.option_b, R.id.tv_false}) {
            press(act, answer);
            press(act, R.id.tv_test_next);
        }
        for (String word : new String[] {"I", "like", "apples"}) {
            Screen.withText(act.getWindow().getDecorView(), word).performClick();
            Screen.idle(100);
        }
    }

    /** A finger pressed on from's middle, moved over the screen in ten steps and let go over to's middle. */
    private static void drag(View root, View from, View to) {
        float[] a = middle(from);
        float[] b = middle(to);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float k = Math.min(i, 10) / 10f;
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, 0);
            root.dispatchTouchEvent(e);
            e.recycle();
            Screen.idle(20);
        }
    }

    private static float[] middle(View v) {
        int[] p = new int[2];
        v.getLocationInWindow(p);
        return new float[] {p[0] + v.getWidth() / 2f, p[1] + v.getHeight() / 2f};
    }

    private static void openTest(final Activity act, final String name) {
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), name) != null);
        ListView tests = (ListView) Screen.view(act, R.id.lv_month_test);
        View row = Screen.withText(tests, name);
        while (row.getParent() != tests) {
            row = (View) row.getParent();
        }
        tests.performItemClick(row, tests.getPositionForView(row), 0);
        Screen.idle(100);
    }

    private static void press(Activity act, int id) {
        Screen.view(act, id).performClick();
        Screen.idle(100);
    }
}
