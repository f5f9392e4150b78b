/*
 * Holds slot-booking data: teacher details, a level code kept as a String, morning and afternoon
 * lists of nested TimeBean slots, a DateBean list and AdBean activities, with no logic.
 */
package com.telnevia.b2s.bean.lesson;

import com.telnevia.b2s.bean.teacher.AdBean;

import java.util.ArrayList;

/**
 * 已经预约过课程返回数据
 *
 */
public class SubscribedBean {
    /**
     * 老师id
     */
    public String teacherId;
    /**
     * 老师头像
     */
    public String teaPic;
    /**
     * 老师名字
     */
    public String teacherName;
    /**
     * 中间标题title
     */
    public String title;
    /**
     * 当前学生等级，0：普通学员，1：黄金学员，2：大师级学员，3：状元级学员
     */
    public String userLevel;

    /**
     * 上午
     */
    public ArrayList<TimeBean> morningList;
    /**
     * 下午
     */
    public ArrayList<TimeBean> afternoonList;
    /**
     * 时间
     */
    public ArrayList<DateBean> dateList;
    /**
     * 活动相关
     */
    public ArrayList<AdBean> activityList;


    public static class TimeBean {
        public int index;
        public String startTime;
        public String endTime;
        public int enable;//是否预约过可用，0:不可用（已经预约过）

    }

    public static class DateBean {
        /**
         * Three separate date strings are kept; the class does not derive one from another.
         */
        public String dateS;
        public String dateM;
        public String dateL;
        public String week;
        /**
         * An int flag rather than a boolean.
         */
        public int isToday;//是否是今天

    }


}
