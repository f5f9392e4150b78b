package com.telnevia.b2s.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.course.MultiGuideFragment;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import backend.Backend;
import backend.Req;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The timetable tab's trial offer (an outside-school child with a grade): it opens once the
 * course is shared, the booking page books a slot, and the lesson then shows in the timetable.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialBookingTest {

    @After
    public void tearDown() {
        UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN_CIRCLE, null);
    }

    /** Waits for the timetable's offer, closing the class guide as a person does if it shows over it. */
    private static void offer(Activity act, ListView list) {
        Screen.await(() -> {
            if (Screen.page(act) instanceof MultiGuideFragment) {
                Screen.tap(act, R.id.mRlRoot);
            }
            return Screen.scrollTo(list, "限时预约") != null;
        });
    }

    private static String outsideChild() {
        String mobile = Screen.newUser("13800000003");
        LoopbackApplication.backend.accounts.byMobile(mobile).info.put("grade", 1);
        Screen.login(mobile);
        return mobile;
    }

    /** Books tomorrow's 10:00 slot on the booking page; answers the page. */
    private static Activity book(Activity page) {
        Screen.await(() -> ((RecyclerView) Screen.view(page, R.id.mRecyclerView)).getChildCount() > 1);
        RecyclerView days = (RecyclerView) Screen.view(page, R.id.mRecyclerView);
        days.getChildAt(1).performClick();
        Screen.idle(100);
        Screen.withText(Screen.view(page, R.id.mGvMorning), "10:00").performClick();
        Screen.idle(100);
        Screen.tap(page, R.id.mBtnOk);
        return page;
    }

    @Test
    public void theSharedOfferBooksALessonThatShowsInTheTimetable() {
        outsideChild();
        Activity act = Screen.home();
        ListView list = (ListView) Screen.view(act, R.id.mLvForeign);
        offer(act, list);

        Screen.await(() -> Screen.scrollTo(list, "限时预约") != null);
        Screen.scrollTo(list, "限时预约").performClick();
        Screen.idle(100);
        UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN_CIRCLE, UMShareAPI.SHARE_DONE);
        Screen.tap(act, R.id.mBtnShare);
        Screen.await(() -> "课程分享成功".equals(Screen.toast()));

        Screen.scrollTo(list, "立即预约").performClick();
        Screen.idle(100);
        Activity page = Screen.follow();
        book(page);
        Screen.await(page::isFinishing);

        // back on the timetable: the lesson booked, the offer gone
        Screen.comeBack(act);
        Screen.await(() -> Screen.scrollTo(list, "体验课：Hello English") != null);
        View row = (View) Screen.scrollTo(list, "体验课：Hello English").getParent();
        assertEquals("10:00 - 10:30", ((TextView) row.findViewById(R.id.mTvTime)).getText().toString());
        assertNull(Screen.scrollTo(list, "立即预约"));
    }

    @Test
    public void theOfferStaysShutUntilSharedAndASecondBookingIsRefused() {
        outsideChild();
        Activity act = Screen.home();
        ListView list = (ListView) Screen.view(act, R.id.mLvForeign);
        offer(act, list);

        // the share backed out of: no booking page, the offer still to share
        UMShareAPI.setShareAnswer(SHARE_MEDIA.WEIXIN_CIRCLE, UMShareAPI.SHARE_CANCELLED);
        Screen.await(() -> Screen.scrollTo(list, "限时预约") != null);
        Screen.scrollTo(list, "限时预约").performClick();
        Screen.idle(100);
        Screen.tap(act, R.id.mBtnShare);
        Screen.await(() -> "取消分享".equals(Screen.toast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNotNull(Screen.scrollTo(list, "限时预约"));

        // the booking page as the offer opens it: no time chosen is refused, then a booking is
        // made, and a second one is refused
        SecondAct.gotoFrag(act, 17200, "data", "tb9");
        Activity page = Screen.follow();
        Screen.await(() -> ((RecyclerView) Screen.view(page, R.id.mRecyclerView)).getChildCount() > 1);
        Screen.tap(page, R.id.mBtnOk);
        assertEquals("请选择上课时间后再确定", Screen.toast());
        book(page);
        Screen.await(page::isFinishing);

        SecondAct.gotoFrag(act, 17200, "data", "tb9");
        Activity again = book(Screen.follow());
        Screen.await(() -> ShadowDialog.getLatestDialog().isShowing()
                && Screen.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "您已经预约过体验课了") != null);
        assertFalse(again.isFinishing());
    }

    /** A booking page whose answer came without its data shows that no time is free, and stays open. */
    @Test
    public void anAnswerWithoutDataShowsNoTimes() throws ReflectiveOperationException {
        outsideChild();
        Backend backend = LoopbackApplication.backend;
        Backend.Api appoint = Screen.route("/client/Page/courseAppoint");
        backend.route("/client/Page/courseAppoint", new Backend.Api() {
            @Override
            public Object call(Req r) {
                return null;
            }
        });
        try {
            SecondAct.gotoFrag(Screen.home(), 17200, "data", "tb9");
            Activity page = Screen.follow();
            Screen.await(() -> Screen.view(page, R.id.mLlEmpty).isShown());
            assertFalse(page.isFinishing());
        } finally {
            backend.route("/client/Page/courseAppoint", appoint);
        }
    }
}
