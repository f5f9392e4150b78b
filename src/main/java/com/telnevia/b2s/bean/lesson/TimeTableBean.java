package com.telnevia.b2s.bean.lesson;

import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.teacher.AdBean;

import java.util.ArrayList;

/**
 * 成长课时间表
 */
public class TimeTableBean {


    /**
     * 弹窗文案（一对一）
     */
    public String toast;

    /**
     * 分类
     * 1、今日课程；
     * 2、一对一课程；
     * 3、延伸课
     */
    public int category;

    /**
     * link : 跳转链接
     * pic : 装饰图标
     * 如：pic就是立即预约三个字
     */
    public String link;
    public String pic;

    /**
     * list and activityList stay null until assigned.
     */
    public ArrayList<CourseBeans.CourseBean> list;
    public ArrayList<AdBean> activityList;

    /**
     * serverTime is a long; an int would overflow for values above 2147483647.
     */
    public long serverTime;


}
