/*
 * Learning home page data: banners, dialogs and course entries. Each entry may hold a list of
 * daily sub-items and a full GameItemBean next to its own display strings.
 */
package com.telnevia.b2s.bean.home;

import com.telnevia.b2s.bean.game.GameItemBean;
import com.telnevia.b2s.bean.teacher.AdBean;

import java.util.List;

public class LearnHomeList {

    public List<AdBean> bannerList;

    public List<Dialog> dialog;
    public  List<LearnHomeBean> courseList;

    /**
     * Same fields as HomeListBean.Dialog; HomeListBean's dialog list is typed with this one.
     */
    public static class Dialog {
        public String title;
        public int type;
    }

    public static class LearnHomeBean {

        public String cover;
        public String title;
        public String courseTitle;
        public String courseTime;
        public int type;
        public String background;
        public String endTitle;
        public String video;
        public int moreEnter;
        public String link;
        public List<DailyInfo> subList;
        /**
         * Embeds the whole game entry, so a course item carries every GameItemBean field.
         */
        public GameItemBean game;

    }

    /**
     * A lighter sub-item with a title, background, extendId string and an int type.
     */
    public static class DailyInfo {

        public String title;
        public String background;
        public String extendId;
        public int type;


    }

}
