/*
 * Holds a practice home page: a list of practice modules, each with a type, cover, name and report
 * time, and a list of banners with category, cover, title and URL.
 */
package com.telnevia.b2s.bean;

import java.util.ArrayList;

public class HappyPracticeBean {

    public ArrayList<PracticeModuleBean> list;
    public ArrayList<Banner> banner;

    /**
     * Banner and PracticeModuleBean share cover and title or name fields but are separate types.
     */
    public static class Banner {
        public int category;
        public String cover;
        public String title;
        public String url;
    }

    public static class PracticeModuleBean {
        public int type;
        public String cover;
        public String name;
        public String reportUpTime;
    }
}
