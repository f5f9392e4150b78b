/*
 * Pins DateTimeUtils' relative labels, countdown, parsing and day arithmetic under the fixed
 * default zone Asia/Shanghai, and tearDown restores the previous zone. Expected full dates are
 * built with SimpleDateFormat in that same zone, so they match whatever day the tests run on.
 */
package com.telnevia.b2s.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {

    /**
     * Holds the zone that was in place before each test so that tearDown can put it back.
     */
    private TimeZone savedZone;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Formats the moment secondsAgo in the past through setRelativeTimeText and returns the label
     * it sets.
     */
    private String relative(long secondsAgo) {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        new DateTimeUtils().setRelativeTimeText(view, DateTimeUtils.getNowSeconds() - secondsAgo);
        return view.getText().toString();
    }

    @Test
    public void relativeTimeStepsFromJustNowToFullDate() {
        // The steps: 10 s is "刚刚", 125 s counts as 2 whole minutes, 3 h 5 s as 3 hours, and 6 days
        // 5 s as 6 days. At exactly 7 days the label turns into a full date.
        assertEquals("刚刚", relative(10));
        assertEquals("2分钟前", relative(125));
        assertEquals("3小时前", relative(3 * 3600 + 5));
        assertEquals("6天前", relative(6 * 86400 + 5));
        long weekAgo = DateTimeUtils.getNowSeconds() - 7 * 86400;
        String expected = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(weekAgo * 1000));
        assertEquals(expected, relative(7 * 86400));
    }

    @Test
    public void countdownIsMinutesAndSecondsWithMinus() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // 90 s is 1 min 30 s, shown as "-01:30"; 5 s is shown as "-00:05", so both fields are
        // padded to two digits.
        DateTimeUtils.setCountdownText(view, 90);
        assertEquals("-01:30", view.getText().toString());
        DateTimeUtils.setCountdownText(view, 5);
        assertEquals("-00:05", view.getText().toString());
    }

    @Test
    public void withinHalfHourOnlyForPastTimesUnderThirtyMinutes() {
        long now = System.currentTimeMillis();
        // Ten minutes ago is inside the window, but one minute ahead is outside, so the window
        // only looks back; 31 minutes ago is outside too.
        assertTrue(DateTimeUtils.isWithinHalfHour(now - 10 * 60 * 1000));
        assertFalse(DateTimeUtils.isWithinHalfHour(now + 60 * 1000));
        assertFalse(DateTimeUtils.isWithinHalfHour(now - 31 * 60 * 1000));
    }

    @Test
    public void parseTimeGivesMillisOrZero() {
        // 2020-01-02 03:04 at UTC+8 is 2020-01-01 19:04 UTC
        assertEquals(1577905440000L, DateTimeUtils.parseTime("2020-01-02 03:04", "yyyy-MM-dd HH:mm"));
        // Text that does not parse gives 0 and no exception.
        assertEquals(0L, DateTimeUtils.parseTime("not a date", "yyyy-MM-dd HH:mm"));
    }

    @Test
    public void dayOffsetAndLabel() {
        long now = DateTimeUtils.getNowSeconds();
        assertEquals(0, DateTimeUtils.getDayOffset(now));
        assertEquals(-1, DateTimeUtils.getDayOffset(now - 86400));
        assertEquals(1, DateTimeUtils.getDayOffset(now + 86400));
        // Any offset outside -1 to 1 comes back as -1000, both 3 days back and 2 days ahead.
        assertEquals(-1000, DateTimeUtils.getDayOffset(now - 3 * 86400));
        assertEquals(-1000, DateTimeUtils.getDayOffset(now + 2 * 86400));

        // Today and yesterday get words of their own.
        assertEquals("今天", DateTimeUtils.getDayLabel(now));
        assertEquals("昨天", DateTimeUtils.getDayLabel(now - 86400));
        // tomorrow has no word of its own
        String tomorrow = new SimpleDateFormat("MM-dd").format(new Date((now + 86400) * 1000));
        assertEquals(tomorrow, DateTimeUtils.getDayLabel(now + 86400));
    }
}
