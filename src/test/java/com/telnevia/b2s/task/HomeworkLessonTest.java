package com.telnevia.b2s.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.home.data.SentenceStore;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.frame.PageHost;
import backend.Backend;
import backend.Req;
import z.data.Session;

@RunWith(RobolectricTestRunner.class)
public class HomeworkLessonTest {
    private String mobile;

    @Before
    public void setUp() {
        mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        // the storage and microphone allowed when the app asked
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
    }

    /** The homework book (as the exercise book's tab opens it) opens a lesson, downloaded. */
    private static Activity lesson(String name) {
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 2000).start();
        final Activity book = Screen.follow();
        Screen.await(() -> Screen.withText(book.getWindow().getDecorView(), name) != null);
        Screen.tapText(book, name);
        final Activity act = Screen.follow();
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "下载练习") != null);
        Screen.tap(act, R.id.mBtnDown);
        Screen.await(() -> act.findViewById(R.id.mBtnExe).isShown());
        return act;
    }

    /** The homework's page, as a homework message opens it, once it shows the homework's name. */
    private static Activity homework(String id, String name) {
        new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 4300).put("", id).start();
        final Activity act = Screen.follow();
        Screen.await(() -> name.equals(Screen.text(act, R.id.mTvCn)));
        return act;
    }

    /**
     * A pupil reads the lesson's first word aloud and gets it scored (three stars of 18), takes the
     * lesson's test, sees the result and shares it: the share reaches the backend.
     */
    @Test
    public void aLessonIsReadAloudTestedAndShared() {
        Screen.speak(1);
        final Activity act = lesson("你好，朋友");
        Screen.tap(act, R.id.mBtnExe);
        assertEquals("hello ", Screen.text(act, R.id.mTvEn));
        Screen.tap(act, R.id.mRlRec);
        final View ring = act.findViewById(R.id.mPbRec);
        assertTrue(ring.isShown());
        Screen.await(() -> !ring.isShown()); // the take ends by itself and is scored
        Screen.tap(act, R.id.left);
        Screen.tap(act, R.id.mBtnOk); // leave before the last word
        assertEquals("318", Screen.text(act, R.id.mTvCur)); // stars won, stars in all
        assertEquals("", Screen.text(act, R.id.tv_title)); // the stars are not written into the title

        Screen.tap(act, R.id.mBtnTest);
        for (int i = 0; i < 4; i++) { // four words, a picture picked for each
            Screen.tap(act, R.id.mIvPic1);
        }
        Screen.idle(1000);
        assertTrue(Screen.page(act) instanceof TaskResultFragment);
        assertEquals("4个", Screen.text(act, R.id.mTvWordNum));
        assertEquals("2个", Screen.text(act, R.id.mTvSentenceNum));

        UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN, UMShareAPI.SHARE_DONE);
        Screen.tap(act, R.id.mRlShare);
        Screen.tap(act, R.id.tv_wechat);
        assertEquals("分享成功", Screen.toast());
        assertNotNull(UMShareAPI.lastShare(SHARE_MEDIA.WEIXIN));
        Screen.await(() -> !act.findViewById(R.id.mTvShareStar).isShown()); // the backend took the share
        assertTrue(LoopbackApplication.backend.requested().contains("/client/Homework/share"));
    }

    /**
     * The lesson's test taken on another device won 4 stars; each word then read aloud for three
     * stars adds them to the lesson's stars.
     */
    @Test
    public void wordsReadAfterTheTestAddTheirStars() {
        Screen.post(mobile, "/client/Homework/uploadQuiz", "", "h101", "star", "4", "answers", "[]");
        Screen.speak(1);
        final Activity act = lesson("你好，朋友");
        Screen.tap(act, R.id.mBtnExe);
        for (int i = 0; i < 2; i++) { // hello, then friend
            Screen.tap(act, R.id.mRlRec);
            final View ring = act.findViewById(R.id.mPbRec);
            Screen.await(() -> !ring.isShown());
            Screen.tap(act, R.id.mIvNext);
        }
        Screen.tap(act, R.id.left);
        Screen.tap(act, R.id.mBtnOk);
        assertEquals("1018", Screen.text(act, R.id.mTvCur)); // 4 of the test, 3 and 3 read; 18 in all
    }

    /**
     * Opened again, the lesson shows what was stored while its page asks the server; 下载练习 is
     * tapped, the answer puts the button back, and a second tap while the package still comes
     * says so instead of starting the download once more.
     */
    @Test
    public void aSecondTapWhileTheLessonDownloadsStartsItNotAgain() throws ReflectiveOperationException {
        Activity first = homework("h101", "你好，朋友");
        first.finish();
        Screen.gone(first);
        Backend backend = LoopbackApplication.backend;
        final Backend.Api detail = Screen.route("/client/Homework/getHomeworkDetail");
        final CountDownLatch answer = new CountDownLatch(1);
        backend.route("/client/Homework/getHomeworkDetail", new Backend.Api() {
            @Override
            public Object call(Req r) throws Backend.ApiError {
                try {
                    answer.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return detail.call(r);
            }
        });
        try {
            backend.stallNextFile("task_h101_", 1000);
            final Activity act = homework("h101", "你好，朋友");
            Screen.tap(act, R.id.mBtnDown);
            answer.countDown();
            Screen.await(() -> act.findViewById(R.id.mBtnDown).isShown());
            Screen.tap(act, R.id.mBtnDown);
            assertEquals("已有任务在下载,请等待", Screen.toast());
        } finally {
            backend.route("/client/Homework/getHomeworkDetail", detail);
        }
    }

    /**
     * A homework's page that could not load (the server busy) stays open, offering to try again,
     * while a lesson opened after it is read aloud for stars.
     */
    @Test
    public void aHomeworkNotLoadedOutlivesStarsWonInAnother() throws ReflectiveOperationException {
        Backend backend = LoopbackApplication.backend;
        final Backend.Api detail = Screen.failing("/client/Homework/getHomeworkDetail");
        final Activity failed;
        try {
            new PageHost.IntentBuilder(RuntimeEnvironment.getApplication(), SecondAct.class, 4300).put("", "h104").start();
            failed = Screen.follow();
            Screen.await(() -> failed.findViewById(R.id.mRlNetError) != null);
        } finally {
            backend.route("/client/Homework/getHomeworkDetail", detail);
        }
        Screen.speak(1);
        final Activity act = lesson("你好，朋友");
        Screen.tap(act, R.id.mBtnExe);
        Screen.tap(act, R.id.mRlRec);
        final View ring = act.findViewById(R.id.mPbRec);
        Screen.await(() -> !ring.isShown());
        assertTrue(Screen.view(failed, R.id.mRlNetError).isShown());
    }

    /** A lesson of two words: on the second the way back shows, and back on the first the way on. */
    @Test
    public void aTwoWordLessonGoesBackAndForth() {
        final Activity act = lesson("你好，朋友");
        // the lesson as stored holds its first two words only
        Session.getDatabase().delete(SentenceStore.TABLE_NAME, "task_id=? AND sent_order>2", new String[]{"h101"});
        Screen.tap(act, R.id.mBtnExe);
        Screen.tap(act, R.id.mIvNext);
        Screen.idle(1000);
        assertEquals("friend ", Screen.text(act, R.id.mTvEn));
        assertTrue(act.findViewById(R.id.mIvPre).isShown());
        Screen.tap(act, R.id.mIvPre);
        Screen.idle(1000);
        assertEquals("hello ", Screen.text(act, R.id.mTvEn));
        assertTrue(act.findViewById(R.id.mIvNext).isShown());
    }

    /** A paid lesson for a pupil who has not bought: past the free first word, play and record ask to buy. */
    @Test
    public void aPaidLessonStaysShutPastItsFirstWord() {
        final Activity act = lesson("颜色");
        Screen.tap(act, R.id.mBtnExe);
        Screen.tap(act, R.id.mIvNext);
        Screen.idle(1000);
        assertEquals("blue ", Screen.text(act, R.id.mTvEn));
        Screen.tap(act, R.id.mRlRec);
        assertTrue(Screen.view(act, R.id.mBtnDlgBuy).isShown());
        assertFalse(act.findViewById(R.id.mPbRec).isShown()); // no recording
        Screen.tap(act, R.id.mBtnCancel);
        Screen.tap(act, R.id.mRlPLay);
        assertTrue(Screen.view(act, R.id.mBtnDlgBuy).isShown());
    }
}
