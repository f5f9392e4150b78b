package com.telnevia.b2s.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.text.Spanned;
import android.widget.ListView;
import android.widget.TextView;

import backend.TaskApi;

import com.alibaba.fastjson.JSONObject;
import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.view.ClickableUnderlineSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a screen tall enough to show the whole homework and exercise books
public class QuickExerciseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TaskApi tasks = TaskApi.of(LoopbackApplication.backend);
    private String uid;

    @Before
    public void setUp() {
        // the task cache is kept on the device in one table that outlives an application (an earlier test's answers): none yet
        z.data.Session.getDatabase().execSQL("DROP TABLE IF EXISTS task_cache");
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        uid = LoopbackApplication.backend.accounts.byMobile(mobile).id;
    }

    /** Opens a quick exercise from the homework book and starts it (past its first-time guide). */
    private Activity exercise(final String name) {
        new PageHost.IntentBuilder(app, SecondAct.class, 2000).start();
        final Activity book = Screen.follow();
        Screen.await(() -> Screen.withText(book.getWindow().getDecorView(), name) != null);
        Screen.tapText(book, name);
        final Activity act = Screen.follow();
        Screen.await(() -> act.findViewById(R.id.ll_info).isShown());
        Screen.tap(act, R.id.mBtnDown);
        Dialog guide = ShadowDialog.getLatestDialog();
        if (guide != null && guide.isShowing() && guide.findViewById(R.id.mBtnDlg) != null) {
            Screen.tap(act, R.id.mBtnDlg);
        }
        return act;
    }

    private static void handIn(final Activity act, int button) {
        Screen.tap(act, button);
        Screen.await(() -> Screen.page(act) instanceof WxResultFragment);
        assertEquals("太棒了，练习完成啦！", Screen.text(act, R.id.mTvDesc));
    }

    /**
     * A pupil (who has bought, so the paid fill-in opens) fills the blanks, matches the lines,
     * orders the words and reads the sentence aloud; each answer reaches the backend, marked, and
     * the result page shows.
     */
    @Test
    public void theQuickExercisesAreDoneAndHandedIn() {
        TaskApi.PAID_USERS.add(uid);
        Activity act = exercise("选词填空");
        Screen.tapText(act, "apple");
        Screen.tapText(act, "banana");
        handIn(act, R.id.mBtnCom);
        assertEquals("{\"score\":100,\"user\":\"apple,banana\"}", tasks.answer(uid, "w201").toJSONString());

        act = exercise("图片连线");
        ListView pictures = (ListView) Screen.view(act, R.id.lv_pic);
        String[] words = {"cat", "dog", "bird"}; // what the pictures show, top to bottom
        for (int i = 0; i < words.length; i++) {
            pictures.performItemClick(pictures.getChildAt(i), i, i);
            Screen.tapText(act, words[i]);
        }
        handIn(act, R.id.btn_submit);
        assertEquals(100, tasks.answer(uid, "w202").getIntValue("score"));

        act = exercise("连词成句");
        for (String word : "I have a cat".split(" ")) {
            Screen.tapText(act, word);
        }
        handIn(act, R.id.mBtnCom);
        assertEquals("{\"score\":100,\"user\":\"I,have,a,cat\"}", tasks.answer(uid, "w203").toJSONString());

        Screen.speak(4);
        final Activity reading = exercise("跟读句子"); // the sentence's dictionary downloaded, the reading opens
        Screen.await(() -> Screen.page(reading) instanceof WxReadFragment);
        Screen.tap(reading, R.id.mRlRec);
        Screen.await(() -> reading.findViewById(R.id.mRlPLay).isShown()); // the take ends by itself, scored
        handIn(reading, R.id.mBtnCom);
        JSONObject read = tasks.answer(uid, "w204");
        assertTrue(read.toJSONString(), read.getIntValue("score") > 84 && read.getString("user").equals("3,3,3,3"));
    }

    /** For a pupil who has not bought, the paid fill-in asks to buy from the homework book and the exercise book. */
    @Test
    public void aPaidExerciseStaysShutWhenNotBought() {
        new PageHost.IntentBuilder(app, SecondAct.class, 2000).start();
        final Activity book = Screen.follow();
        Screen.await(() -> Screen.withText(book.getWindow().getDecorView(), "选词填空") != null);
        Screen.tapText(book, "选词填空");
        assertTrue(Screen.view(book, R.id.mBtnBuy).isShown());
        assertNull(shadowOf(app).getNextStartedActivity());
        Screen.tap(book, R.id.mIvDlgClose);

        new PageHost.IntentBuilder(app, SecondAct.class, 6500).start();
        final Activity exercises = Screen.follow();
        Screen.await(() -> Screen.withText(exercises.getWindow().getDecorView(), "选词填空") != null);
        Screen.tapText(exercises, "选词填空");
        assertTrue(Screen.view(exercises, R.id.mBtnBuy).isShown());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** An exercise not finished is not handed in: the match with lines missing, the reading before any take. */
    @Test
    public void anUnfinishedExerciseIsNotHandedIn() {
        Activity act = exercise("图片连线");
        ListView pictures = (ListView) Screen.view(act, R.id.lv_pic);
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        Screen.tapText(act, "cat");
        Screen.tap(act, R.id.btn_submit);
        assertEquals("还有题目没有完成，完成后再提交吧", Screen.toast());

        final Activity reading = exercise("跟读句子");
        Screen.await(() -> Screen.page(reading) instanceof WxReadFragment);
        Screen.tap(reading, R.id.mBtn);
        assertEquals("还有题目没有完成，完成后再提交吧", Screen.toast());
        assertNull(tasks.answer(uid, "w202"));
        assertNull(tasks.answer(uid, "w204"));
    }

    /** The fill-in and the word order, a blank left, are not handed in: the grey 提交 over the green one says so. */
    @Test
    public void anUnfinishedFillInOrWordOrderIsNotHandedIn() {
        TaskApi.PAID_USERS.add(uid);
        Activity act = exercise("选词填空");
        Screen.tapText(act, "apple");
        Screen.tap(act, R.id.mBtn);
        assertEquals("还有题目没有完成，完成后再提交吧", Screen.toast());

        act = exercise("连词成句");
        for (String word : "I have a".split(" ")) {
            Screen.tapText(act, word);
        }
        Screen.tap(act, R.id.mBtn);
        assertEquals("还有题目没有完成，完成后再提交吧", Screen.toast());
        assertNull(tasks.answer(uid, "w201"));
        assertNull(tasks.answer(uid, "w203"));
    }

    /** A handed-in word order, opened again, shows its words in their blanks. */
    @Test
    public void aReopenedWordOrderShowsItsWords() {
        Activity act = exercise("连词成句");
        for (String word : "I have a cat".split(" ")) {
            Screen.tapText(act, word);
        }
        handIn(act, R.id.mBtnCom);

        act = exercise("连词成句");
        Spanned sentence = (Spanned) ((TextView) Screen.view(act, R.id.mTvSe)).getText();
        StringBuilder blanks = new StringBuilder();
        for (ClickableUnderlineSpan blank : sentence.getSpans(0, sentence.length(), ClickableUnderlineSpan.class)) {
            blanks.append(blanks.length() > 0 ? "," : "").append(blank.label);
        }
        assertEquals("I,have,a,cat", blanks.toString());
    }
}
