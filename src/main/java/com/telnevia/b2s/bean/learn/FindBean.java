/*
 * Holds one page of courses, pairing paging counters with a list of CourseBeans.CourseBean and the
 * selected LearnHomeList tab; it has no logic.
 */
package com.telnevia.b2s.bean.learn;

import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.home.LearnHomeList;

import java.util.ArrayList;

/**
 * 探索
 *
 */
public class FindBean {

    public int isBuy;
    public LearnHomeList.LearnHomeBean selectClassTab;
    public int curPage;
    public int pageSize;
    public int totalPage;
    public ArrayList<CourseBeans.CourseBean> courseList;
}
