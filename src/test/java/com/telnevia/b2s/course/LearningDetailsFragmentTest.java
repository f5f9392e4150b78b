/*
 * Logs in a new student and writes the class's time, answer and message counts into the
 * "k_class_record" preferences, under keys ending in the appointment id. It then sends event 17403
 * with that id and waits for the report on the home activity. Stars are read straight from the
 * loopback backend's account info before and after tapping share, and each test scripts the
 * share's outcome for WEIXIN_CIRCLE.
 */
package com.telnevia.b2s.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.core.LoopbackApplication;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.frame.EventCenter;
import z.store.ConfigStore.PrefsStore;

/**
 * The after-class report: leaving a class near its end (the classroom sends 17403 with the
 * appointment and has kept the class's counts) brings the report over the timetable; sharing it
 * gives the class's stars, a share backed out of gives none.
 */
@RunWith(RobolectricTestRunner.class)
public class LearningDetailsFragmentTest {

    @After
    public void tearDown() {
        // Clears the scripted share answer so that a result set by one test does not carry into
        // the next.
        UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN_CIRCLE, null);
    }

    /** The timetable of a new student who has just left lesson c102 after 25 minutes, 3 answers and 5 talks. */
    private static Activity leaveClass(String mobile) {
        Screen.login(mobile);
        // The appointment id is built from the lesson and the account's backend id, so each new
        // user gets its own preference keys.
        String appointId = "a102u" + LoopbackApplication.backend.accounts.byMobile(mobile).id;
        Activity home = Screen.home();
        // Stored in seconds: 1500 / 60 gives the "25" minutes the report shows.
        PrefsStore.putInt("k_class_record", "k_class_time" + appointId, 1500);
        PrefsStore.putInt("k_class_record", "k_record_class_answer" + appointId, 3);
        PrefsStore.putInt("k_class_record", "k_record_class_MSG" + appointId, 5);
        // Sent only after the counts are stored, so the report finds them when it opens.
        EventCenter.send(17403, 0, appointId);
        Screen.await(() -> Screen.page(home) instanceof LearningDetailsFragment);
        return home;
    }

    private static int stars(String mobile) {
        return LoopbackApplication.backend.accounts.byMobile(mobile).info.getJSONObject("stat").getIntValue("star");
    }

    @Test
    public void theReportSharedGivesTheClassStars() {
        String mobile = Screen.newUser("13800000001");
        Activity home = leaveClass(mobile);
        assertEquals("25", Screen.text(home, R.id.mTvClassTime));
        assertEquals("3", Screen.text(home, R.id.mTvClassAnswerNum));
        assertEquals("5", Screen.text(home, R.id.mTvClassInteraction));
        int before = stars(mobile);

        UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN_CIRCLE, UMShareAPI.SHARE_DONE);
        Screen.tap(home, R.id.mBtnShare);
        Screen.await(() -> Screen.page(home) instanceof AfterClassStarFragment);
        // The share adds exactly 3 stars, both on the star page and in the account.
        assertEquals("+3星星", Screen.text(home, R.id.mTvStarSum));
        assertEquals(before + 3, stars(mobile));
    }

    @Test
    public void aShareBackedOutOfGivesNoStars() {
        String mobile = Screen.newUser("13800000001");
        Activity home = leaveClass(mobile);
        int before = stars(mobile);

        UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN_CIRCLE, UMShareAPI.SHARE_CANCELLED);
        Screen.tap(home, R.id.mBtnShare);
        Screen.await(() -> "取消分享".equals(Screen.toast()));
        Screen.idle(500);
        assertTrue(Screen.page(home) instanceof LearningDetailsFragment);
        assertEquals(before, stars(mobile));
    }
}
