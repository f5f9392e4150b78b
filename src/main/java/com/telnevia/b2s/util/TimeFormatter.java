/*
 * Formatting helpers for display. They turn epoch-second timestamps into relative or absolute
 * Chinese labels, show second counts as mm:ss with an optional minus sign, show millisecond counts
 * as hh:mm:ss, and parse or format strings by pattern. The instance methods reuse the shared
 * dateFormat, date and a lazily created calendar on each call. The static helpers create a new
 * formatter on each call.
 */
package com.telnevia.b2s.util;

import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {
    private static final long YEAR_SECONDS = 31536000;//60*60*24*365;
    private static final long DAY_SECONDS = 86400;//60*60*24;
    private static final long HOUR_SECONDS = 3600;
    private static final long MINUTE_SECONDS = 60;

    public static final int HALF_HOUR_MS = 30 * 60 * 1000;//半个小时毫秒数

    public SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
    public Date date = new Date();

    public void setRelativeTimeText(TextView textTime, long time) {

        String text = null;
        text = formatRelativeTime(time);
        textTime.setText(text);
    }

    /**
     * Seven days or more shows "MM月dd日 HH:mm" with no year. Shorter spans become day, hour or
     * minute counts. A future time falls through to "刚刚".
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
     * Created on the first setSmartDateText call and reused afterwards, in the default time zone.
     */
    private Calendar calendar;

    public void setSmartDateText(TextView tvDate, long time) {
        if (null == calendar) {
            calendar = Calendar.getInstance();
        }
        calendar.setTimeInMillis(time * 1000);
        long now = System.currentTimeMillis() / 1000;
        long deltaSeconds = now - time;
        String dateString;
        // For example, a delta of 40,000,000 seconds exceeds the 31,536,000-second year and shows
        // yyyy-MM-dd. A delta of 700,000 shows only month and day. Shorter spans fall through to
        // the relative labels.
        if (deltaSeconds >= YEAR_SECONDS) {
            dateString = String.format(Locale.getDefault(), "%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        } else if (deltaSeconds >= 604800) {
            dateString = String.format(Locale.getDefault(), "%02d月%02d日", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        } else if (deltaSeconds >= DAY_SECONDS) {
            dateString = (deltaSeconds / DAY_SECONDS) + "天前";
        } else if (deltaSeconds >= HOUR_SECONDS) {
            dateString = (deltaSeconds / HOUR_SECONDS) + "小时前";
        } else if (deltaSeconds >= MINUTE_SECONDS) {
            dateString = (deltaSeconds / MINUTE_SECONDS) + "分钟前";
        } else {
            dateString = "刚刚";
        }
        tvDate.setText(dateString);
    }

    /**
     * 格式化区间时间段
     *
     * @param startTimeInSeconds 开始时间（秒）
     * @param endTimeInSeconds   结束时间（秒）
     */
    public String formatRange(long startTimeInSeconds, long endTimeInSeconds) {
        // The start is formatted here in the default locale. The end is formatted by
        // AppUtils.formatTime from milliseconds, and the two are joined with "-".
        Date stratDate = new Date(startTimeInSeconds * 1000);
        SimpleDateFormat first = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        String formatStartDate = first.format(stratDate);
        String formatEndDate = AppUtils.formatTime(endTimeInSeconds * 1000);
        return formatStartDate + "-" + formatEndDate;
    }

    /**
     * @param tv
     * @param durationInSeconds 传入的时间单位为秒
     */
    public static void setDurationText(TextView tv, int durationInSeconds) {
        // Always prefixes a minus sign.
        setSignedDurationText(tv, durationInSeconds, true);
    }

    public static void setSignedDurationText(TextView tv, int durationInSeconds, boolean negative) {
        // For example, 75 gives "01:15". The minutes are not capped, so 3725 gives "62:05".
        String str = String.format("%02d:%02d", durationInSeconds / 60, durationInSeconds % 60);
        if (negative) {
            str = '-' + str;
        }
        tv.setText(str);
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
        // A new formatter is used per call. Unparseable input returns 0, which is the same value
        // as epoch zero.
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
     * 将毫秒时间戳按格式转为字符串
     *
     * @param date    毫秒时间戳
     * @param pattern 格式
     */
    public static String formatTime(long date, String pattern) {
        Date date1 = new Date();
        date1.setTime(date);
        // Formats in the default time zone and locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        return simpleDateFormat.format(date1);
    }


    /**
     * Description：多少毫秒转为 “hh"mm":ss"
     * ex;3800000==>> "01:03:20"
     *
     * @param ms 多少毫秒
     * @return "hh"mm":ss" 字符串
     */
    public static String formatDuration(long ms) {
        StringBuffer sb = new StringBuffer();
        long ss = 1000;
        long mi = ss * 60;
        long hh = mi * 60;
        // For example, 3,800,000 ms gives hour 1, minute 63 % 60 = 3 and second 3800 % 60 = 20.
        // Hours are not wrapped, so 90,000,000 ms gives "25:00:00".
        long hour = (ms) / hh;
        long minute = ((ms) / mi) % 60;
        long second = ((ms) / ss) % 60;

        String strHour = hour < 10 ? "0" + hour : "" + hour;// 小时
        String strMinute = minute < 10 ? "0" + minute : "" + minute;// 分钟
        String strSecond = second < 10 ? "0" + second : "" + second;// 秒
        sb.append(strHour + ":");
        sb.append(strMinute + ":");
        sb.append(strSecond);
        return sb.toString();
    }

    /**
     * 取总毫秒数中秒的部分（0-59）
     *
     * @param ms 总毫秒数
     */
    public static long getSecondsPart(long ms) {
        long ss = 1000;
        long mi = ss * 60;
        long hh = mi * 60;
        long hour = (ms) / hh;
        long minute = ((ms) / mi) % 60;
        // For example, 3,800,000 ms gives 3800 % 60 = 20.
        long second = (ms / 1000) % 60;

        return second;
    }

}
