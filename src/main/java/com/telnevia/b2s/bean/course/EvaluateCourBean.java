/*
 * Holds course evaluation data with its star options and reason tags. The outer class and both
 * nested classes implement Serializable, and ArrayList is serializable too. The whole object, with
 * its StarBean and ReasonTagBean lists, can therefore go through Java serialization as one graph.
 */
package com.telnevia.b2s.bean.course;

import java.io.Serializable;
import java.util.ArrayList;

public class EvaluateCourBean implements Serializable {
    public ArrayList<StarBean> starList;
    public String picUrl;
    public String courseId;//课程id
    public String title;//标题
    public String starNum;//领取的星数
    public int courseType;//课程类型  1 原版  2 绘本  3 课件 4 AI课
    public long startTime;//课程开始时间
    public long endTime;//课程结束时间

    public static class StarBean implements Serializable {
        public String tagInfo;//小星星评价
        public String info;//评价内容
        public String num;//一颗或两颗星星
        public ArrayList<ReasonTagBean> tagList;
    }

    public static class ReasonTagBean implements Serializable {
        public String tagName;
        public int tagId;
    }

}
