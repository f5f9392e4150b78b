package com.telnevia.b2s.livehistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Class history: the history button on the timetable's title row opens the past lessons, marked
 * done or missed, and a missed lesson opens its history detail.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveHistoryTest {

    @Test
    public void theHistoryListsPastLessonsAndOpensOne() {
        Screen.login(Screen.newUser("13800000001"));
        Activity home = Screen.home();
        View screen = home.getWindow().getDecorView();
        Screen.tap(home, R.id.mRlHistory);
        Screen.await(() -> Screen.withText(screen, "Open Class: Story Time") != null);
        assertNotNull(Screen.withText(screen, "完成"));

        Screen.tapText(home, "Open Class: Story Time");
        Activity detail = Screen.follow();
        Screen.await(() -> "缺席".equals(Screen.text(detail, R.id.mTvStateDesc)));
        assertEquals("上课历史详情", Screen.text(detail, R.id.tv_title));
        assertEquals("Open Class: Story Time", Screen.text(detail, R.id.mTvTitle));
    }
}
