package com.telnevia.b2s.classtask2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondHorizontalAct;
import com.telnevia.b2s.core.LoopbackApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

/**
 * The preview exercises of a booked lesson, opened from its course page: the words, sentences and
 * dialogue are gone through to their last item (a section left before that asks first), the
 * preview is recorded and the course page shows it done.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassTaskFragmentTest {

    @Test
    public void thePreviewGoneThroughShowsDoneOnTheCoursePage() {
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        String appointId = "a102u" + LoopbackApplication.backend.accounts.byMobile(mobile).id;
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondHorizontalAct.class, 18500)
                .put("data", "{\"courseId\":\"c102\",\"appointId\":\"" + appointId + "\",\"courseType\":23}").start();
        Activity course = Screen.follow();
        // The course page first shows 未预习, "not previewed".
        Screen.await(() -> "未预习".equals(Screen.text(course, R.id.mTvPreviewDesc)));
        Screen.tap(course, R.id.mTvPreview);
        Activity task = Screen.follow();
        Screen.await(() -> Screen.view(task, R.id.mLlWord).isShown());

        Screen.tap(task, R.id.mLlWord);
        // Two steps right reach the word section's last item, so leaving it asks nothing.
        Screen.tap(task, R.id.mIvRight);
        Screen.tap(task, R.id.mIvRight);
        task.onBackPressed();
        Screen.idle(500);
        Screen.tap(task, R.id.mLlSentence);
        // Leaving the sentence section at its first item brings up a confirmation. Its question,
        // searched for from the dialog's root view, reads "the preview isn't finished yet, sure
        // you want to leave?"
        task.onBackPressed();
        Screen.idle(500);
        assertTrue(Screen.withText(Screen.view(task, R.id.mBtnCancel).getRootView(), "预习还没有完成，确定要离开吗？") != null);
        // Cancel keeps the section open. One step right then reaches its last item, page 2/2, so
        // the next back press closes the section without asking.
        Screen.tap(task, R.id.mBtnCancel);
        Screen.tap(task, R.id.mIvRight);
        assertEquals("2/2", Screen.text(task, R.id.mTvPage));
        task.onBackPressed();
        Screen.idle(500);
        Screen.tap(task, R.id.mLlTalk);
        // The dialogue section is gone through by tapping the line ·Amy before leaving it.
        Screen.tapText(task, "·Amy");
        task.onBackPressed();
        // Once every section is done, the title reports that the student's preview record was
        // added, 成功 meaning success.
        Screen.await(() -> "添加学员预习完成记录 >>> 成功".equals(Screen.text(task, R.id.tv_title)));

        task.onBackPressed();
        // comeBack returns to the course page, whose description must change to 已完成, "done".
        Screen.comeBack(course);
        Screen.await(() -> "已完成".equals(Screen.text(course, R.id.mTvPreviewDesc)));
    }
}
