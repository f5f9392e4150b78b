/*
 * Holds a paged list of CourseBeans.CourseBean together with two nested text holders, ChoseBean
 * and UnChooseBean, whose fields are all Strings or String lists; the class has no methods.
 */
package com.telnevia.b2s.bean.lesson;

import com.telnevia.b2s.bean.CourseBeans;

import java.util.ArrayList;

/**
 * 公开课状态
 */
public class Lesson1v4Bean {
    public int currentPageNum;
    public int choseStatus;
    public int totalPageNum;
    public int pageSize;
    public ArrayList<CourseBeans.CourseBean> list1V4;
    /**
     * 查看已选择公开课的 课程时间 和 课程列表
     */
    public ChoseBean chosed;
    /**
     * 查看顶部公开课信息说明
     */
    public UnChooseBean unChosed;

    public static class ChoseBean {
        public String joinWeChatGroup;
        /**
         * A list of Strings rather than one String, unlike its sibling fields.
         */
        public ArrayList<String> howAttendClass;
        public String codeTitle;
        public String codeInfo;
        public String moreCourseInfo;
        public String codePic;
    }

    public static class UnChooseBean{
        public String info;
        public String choseClassTime;
        public String service;
        public String help;
        public String nonsupport;
        public String support;
    }
}
