/*
 * Home screen data built largely from AdBean-based entries: an about section, banners, course
 * info, dialogs, and a hot-course block with two sell lists. It also carries top-level
 * isB2sUserOnly and isBuy flags.
 */
package com.telnevia.b2s.bean.home;

import com.telnevia.b2s.bean.teacher.AdBean;

import java.util.List;

public class HomeListBean {

    public ActiveAboutBean activeAbout;
    public List<AdBean> activeBannerList;
    public List<ActiveCourseInfo> activeCourseInfoList;
    /**
     * Typed with LearnHomeList.Dialog, not the nested Dialog declared below, though both have the
     * same fields.
     */
    public List<LearnHomeList.Dialog> dialog;
    public HotCourse hotCourse;
    public boolean isB2sUserOnly;
    public boolean isBuy;
    public static class ActiveAboutBean {

        public String title;

        public List<ActiveAbout> list;


    }

    /**
     * ActiveAbout and ActiveCourseInfo add nothing to AdBean; they only give each list its own
     * element type.
     */
    public static class ActiveAbout extends AdBean {

    }

    public static class HotCourse {
        public String title;

        public List<SellInfo> sellList;
        public List<B2SSellBean> b2sSellList;


    }

    public static class SellInfo {
        public String price;
        public String originPrice;
        public String toast;
        public String link;
        public String title;
        public String headTitle;
        public String image;
        public boolean isBuy;
    }

    public static class ActiveCourseInfo extends AdBean {

    }

    public static class Dialog {
        public String title;
        public int type;
    }

    /**
     * Adds headTitle and the same two flags as the outer bean to the AdBean fields.
     */
    public static class B2SSellBean extends AdBean  {
        public String headTitle;
        public boolean isBuy;
        public boolean isB2sUserOnly;
    }




}
