/*
 * A category of homework entries with its title and status text, plus a teacher holding an avatar
 * and a url.
 */
package com.telnevia.b2s.bean.teacherhomework;

import java.util.ArrayList;

/**
 * description: 分类数据
 */

public class HomeworkClassifyCollectionBean {

    public String statusTxt;
    public String title;
    public int category;
    public HomeworkTeacher teacher;

    public ArrayList<HomeworkBean> list;

    public static class HomeworkTeacher {
        public String avatar;
        public String url;
    }

}
