/*
 * Date and time helpers for display and day arithmetic. The instance method formats a seconds
 * timestamp as relative Chinese text, reusing the shared dateFormat and date fields on each call.
 * The static methods compute day indexes from epoch milliseconds, classify a timestamp as today,
 * tomorrow or yesterday, build countdown text and parse strings by pattern.
 */
package com.telnevia.b2s.util;

import android.text.format.DateFormat;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {
    private static final long DAY_SECONDS = 86400;//60*60*24;
    private static final long HOUR_SECONDS = 3600;
    private static final long MINUTE_SECONDS = 60;

    public static final int HALF_HOUR_MS = 30 * 60 * 1000;//半个小时毫秒数

    public static final long DAY_MILLIS = 86400000;

    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public Date date = new Date();

    public void setRelativeTimeText(TextView textTime, long time) {

        String text = formatRelativeTime(time);
        textTime.setText(text);
    }

    /**
     * time is in epoch seconds, and 604800 is seven days. For example, a delta of 90000 gives
     * "1天前" and 7200 gives "2小时前". A negative delta, meaning a future time, falls through to "刚刚".
     * Seven days or more gives "yyyy-MM-dd HH:mm".
     */
    private String formatRelativeTime(long time) {
        String text;
        long now = System.currentTimeMillis() / 1000;
        long deltaSeconds = now - time;
        try {
            if (deltaSeconds >= 604800) {
                date.setTime(time * 1000);
                text = dateFormat.format(date);
            } else if (deltaSeconds >= DAY_SECONDS) {
                text = (deltaSeconds / DAY_SECONDS) + "天前";
            } else if (deltaSeconds >= HOUR_SECONDS) {
                text = (deltaSeconds / HOUR_SECONDS) + "小时前";
            } else if (deltaSeconds >= MINUTE_SECONDS) {
                text = (deltaSeconds / MINUTE_SECONDS) + "分钟前";
            } else {
                text = "刚刚";
            }
            return text;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 取得当前的天数。
     * <p>
     * 为了时区不同，取结果时以北京时间来算
     */
    public static int getDayIndex() {
        // Adding 8 hours before dividing shifts the day boundary to midnight at UTC+8. For
        // example, 57,600,000 ms plus 28,800,000 equals 86,400,000, which is day index 1.
        return (int) ((System.currentTimeMillis() + 8 * HOUR_SECONDS * 1000) / DAY_MILLIS);
    }

    /**
     * 当前时间（秒）
     */
    public static int getNowSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static void setCountdownText(TextView t, int second) {
        // For example, 125 seconds produces "-02:05". The minutes are not capped, so 3725 produces
        // "-62:05".
        String str = String.format("%02d:%02d", second / 60, second % 60);
        t.setText("-" + str);
    }

    //目标时间是否在半小时内
    public static boolean isWithinHalfHour(long targetTime) {
        long currentTime = System.currentTimeMillis();
        long intervalTime = targetTime - currentTime;
        //目标时间不晚于当前系统时间，并且在半小时以内
        if (intervalTime <= 0 && intervalTime > -HALF_HOUR_MS) {
            return true;
        }
        return false;
    }

    /**
     * 将时间转为时间戳
     *
     * @param dateTime 时间字符串
     * @param pattern  格式
     * @return 毫秒时间戳，解析失败时为0
     */
    public static long parseTime(String dateTime, String pattern) {
        long l = 0;
        // A new formatter is created per call, using the default locale and time zone. A return of
        // 0 cannot be told apart from a real epoch-zero time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        try {
            Date date = simpleDateFormat.parse(dateTime);
            if (date == null) {
                l = 0;
            } else {
                l = date.getTime();
            }
        } catch (Exception e) {
            l = 0;
        }
        return l;
    }

    /**
     * 返回给定时间与今天（本地时区）相隔的天数,忽略时间信息
     * <p>
     * 0=同一天，1=明天，-1=昨天，-1000=其他
     *
     * @param epochSecond 秒级时间戳
     */
    public static int getDayOffset(long epochSecond) {
        TimeZone zone = TimeZone.getDefault();
        // Only the raw offset is used, so daylight saving is ignored. Both values become local day
        // numbers, and a difference outside -1 to 1 collapses to -1000.
        int zonebias = zone.getRawOffset();// 毫秒
        long now = System.currentTimeMillis();
        long today = (now + zonebias) / DAY_MILLIS;
        long t = (epochSecond * 1000 + zonebias) / DAY_MILLIS;
        long offset = t - today;
        if (offset == 0) {
            return 0;
        }
        if (offset == 1) {
            return 1;
        }
        if (offset == -1) {
            return -1;
        }
        return -1000;
    }

    public static String getDayLabel(long epochSecond) {
        int offset = getDayOffset(epochSecond);
        // Tomorrow (offset 1) is not labelled and gets "MM-dd" like any other day.
        if (offset == 0) {
            return "今天";
        }
        if (offset == -1) {
            return "昨天";
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epochSecond * 1000);
        return (String) DateFormat.format("MM-dd", c);
    }

}
