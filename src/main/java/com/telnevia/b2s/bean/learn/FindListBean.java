/*
 * Holds two lists and no logic: LearnHomeList entries under courseList and AdBean items under
 * followStudyList.
 */
package com.telnevia.b2s.bean.learn;

import com.telnevia.b2s.bean.home.LearnHomeList;
import com.telnevia.b2s.bean.teacher.AdBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 探索
 *
 */
public class FindListBean {
    public List<LearnHomeList.LearnHomeBean> courseList;
    public ArrayList<AdBean> followStudyList;
}
