/*
 * Snapshot of growth progress: main and sub grading names, int counters such as honor and
 * curIndex, and a list of big levels. Nested dialog data covers a daily box, a popup with every
 * sub grading name, a promotion award, and two counted items.
 */
package com.telnevia.b2s.bean.growth;

import java.util.ArrayList;

public class GrowBean {


    public String mainDanGrading;
    public String subDanGrading;
    public int category;
    public int useFight;
    public int honor;
    public int toNumPromote;
    public int curIndex;
    public ArrayList<BigLevelBean> list;
    public DailyGrowthBox dailyGrowthBox;
    public PopBox popBox;
    public PromoteAward promoteAward;
    /**
     * shield and strength share the DlgDesc shape, which is a title, copy text and an int count.
     */
    public DlgDesc shield;
    public DlgDesc strength;

    public static class PopBox {
        public ArrayList<String> allSubDanGrading;
        public String copy;
        public String perAward;
    }

    public static class PromoteAward {
        public int isReceivedStar;
        public String title;
        public String subtitle;
        public String award;
    }

    public static class DailyGrowthBox {
        public String title;
        public String openedTitle;
        public String copy;
        public int type;

        public String award;
    }

    public static class DlgDesc {
        public String title;
        public String copy;
        public int num;
    }

    /**
     * Has the same fields as MyGrowthBean.BigLevelBean plus award; the two are separate types, so
     * neither can be passed where the other is expected.
     */
    public static class BigLevelBean {
        public int category;
        public String mainDanGrading;
        public int isAchieved;
        public String curDanGrading;
        public int status;
        public int honor;
        public String currentAward;
        public String totalAward;
        public String award;
    }
}
