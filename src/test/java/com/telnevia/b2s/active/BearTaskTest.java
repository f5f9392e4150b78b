package com.telnevia.b2s.active;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.Accounts;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.HomeAct;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.fragment.TaskFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
public class BearTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static int stars(Accounts.User u) {
        return u.info.getJSONObject("stat").getIntValue("star");
    }

    /** The text of this view on the page on top (the award dialog over the list). */
    private static String onTop(Activity act, int id) {
        return ((TextView) Screen.page(act).getView().findViewById(id)).getText().toString();
    }

    private static long awardsAsked() {
        return LoopbackApplication.backend.requested().stream().filter(p -> p.endsWith("/StudentTask/receiveAward")).count();
    }

    /**
     * A student who practised this week opens the big-bear tasks from the home page, takes the
     * practice task's activity and opens the first treasure box; the class home gives the class's
     * award for its place, shows him in the class ranking and his class in the school ranking, and
     * the class record holds what he did.
     */
    @Test
    public void aStudentTakesTheTaskAndBoxAwards() {
        String mobile = Screen.newUser("13800000001");
        Accounts.User kid = LoopbackApplication.backend.accounts.byMobile(mobile);
        final String name = "学生" + mobile.substring(7);
        kid.info.put("realName", name);
        Screen.post(mobile, "/client/Homework/uploadQuiz", "", "h101", "star", "3");
        Screen.login(mobile);
        HomeAct home = Screen.home(new Intent(app, HomeAct.class).putExtra("kFID", 1001)).get();
        Screen.closeNotices(home);
        Screen.tap(home, R.id.mRlActive);
        final Activity act = Screen.follow();

        Screen.tapRow(act, R.id.mLv, "完成一次练习");
        Screen.await(() -> Screen.withText(Screen.page(act).getView(), "领取成功") != null);
        assertEquals("10", onTop(act, R.id.mTvDesc));
        Screen.tap(act, R.id.mBtnConfirm);
        Screen.await(() -> "10".equals(Screen.text(act, R.id.mTvActiveNum)));
        int before = stars(kid);
        Screen.tap(act, R.id.rl_box1);
        Screen.await(() -> Screen.withText(Screen.page(act).getView(), "领取成功") != null);
        assertEquals("2", onTop(act, R.id.mTvDesc));
        assertEquals(before + 2, stars(kid));
        Screen.tap(act, R.id.mBtnConfirm);
        Screen.await(() -> Screen.view(act, R.id.mIvDone1).isShown());

        Screen.tap(act, R.id.rl_bottom);
        Screen.await(() -> Screen.page(act) instanceof ActiveTaskDialog);
        int beforeClass = stars(kid);
        Screen.tap(act, R.id.mBtnReceive);
        Screen.await(() -> Screen.withText(Screen.page(act).getView(), "领取成功") != null);
        assertTrue(stars(kid) > beforeClass);
        act.onBackPressed();
        Screen.await(() -> name.equals(Screen.text(act, R.id.tv_bottom_class)));
        assertEquals("10", Screen.text(act, R.id.tv_bottom_active));
        Screen.tap(act, R.id.tv_type_school);
        Screen.await(() -> "晨星实验小学".equals(Screen.text(act, R.id.tv_bottom_school)));

        Screen.tap(act, R.id.rl_active_num);
        Screen.await(() -> Screen.row(act, R.id.lv_active_record, name) != null);
        StringBuilder records = new StringBuilder();
        ViewGroup list = (ViewGroup) Screen.view(act, R.id.lv_active_record);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView desc = (TextView) list.getChildAt(i).findViewById(R.id.tv_des);
            records.append(desc == null ? "" : desc.getText()).append('\n');
        }
        assertTrue(records.toString(), records.toString().contains(" 完成任务：完成一次练习\n"));
        assertTrue(records.toString().contains(" 打开了第1个宝箱\n"));
    }

    /**
     * A class with no activity yet: its record shows the summary and the empty row, and the list
     * is told of both rows (here on a further page, as load-more asks for it).
     */
    @Test
    public void aRecordWithNoActivityShowsTheEmptyRow() {
        String mobile = Screen.newUser("13800000001");
        LoopbackApplication.backend.accounts.byMobile(mobile).info.put("classId", "9" + mobile);
        Screen.login(mobile);
        new PageHost.IntentBuilder(app, SecondAct.class, ActiveRecordFragment.ACTIVE_RECORD_ID).start();
        final Activity act = Screen.follow();
        final ListView list = (ListView) Screen.view(act, R.id.lv_active_record);
        Screen.await(() -> Screen.withText(list, "暂时没有数据") != null);
        final ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        final int[] told = {-1};
        rows.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0] = rows.getCount();
            }
        });
        ((ActiveRecordFragment) Screen.page(act)).onLoadMore();
        Screen.await(() -> told[0] != -1);
        assertEquals(2, told[0]);
    }

    /**
     * A task not yet done opens the page to do it and a box not yet reached stays shut, without
     * asking for an award; a box opened already says so and asks for nothing.
     */
    @Test
    public void awardsComeOnlyWhenEarnedAndOnce() {
        String mobile = Screen.newUser("13800000001");
        Screen.login(mobile);
        new PageHost.IntentBuilder(app, SecondAct.class, 12100).put("kEntryFrag", "bear_guardian").start();
        final Activity act = Screen.follow();
        Screen.await(() -> Screen.withText(act.getWindow().getDecorView(), "完成一次练习") != null);
        long asked = awardsAsked();
        Screen.tap(act, R.id.rl_box1);
        Screen.tapRow(act, R.id.mLv, "完成一次练习");
        assertTrue(Screen.page(Screen.follow()) instanceof TaskFragment);
        assertEquals(asked, awardsAsked());

        Screen.post(mobile, "/client/Homework/uploadQuiz", "", "h101", "star", "3");
        Screen.post(mobile, "/client/StudentTask/receiveAward", "taskType", "2", "category", "4", "taskId", "at1");
        Screen.post(mobile, "/client/StudentTask/receiveAward", "taskType", "1", "category", "1");
        new PageHost.IntentBuilder(app, SecondAct.class, 12100).put("kEntryFrag", "bear_guardian").start();
        final Activity again = Screen.follow();
        Screen.await(() -> Screen.view(again, R.id.mIvDone1).isShown());
        asked = awardsAsked();
        Screen.tap(again, R.id.rl_box1);
        assertEquals("宝箱奖励已领取", Screen.toast());
        assertEquals(asked, awardsAsked());
    }
}
