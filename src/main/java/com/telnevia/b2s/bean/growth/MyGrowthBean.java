/*
 * Lists big growth levels and an info block holding sub grading names and an int lightCategory.
 */
package com.telnevia.b2s.bean.growth;

import java.util.ArrayList;

public class MyGrowthBean {


    public ArrayList<BigLevelBean> list;
    public InfoBean info;

    public static class InfoBean {

        public ArrayList<String> subDanGrading;
        public int lightCategory;
    }

    /**
     * Same fields as GrowBean.BigLevelBean except for award, which this type lacks.
     */
    public static class BigLevelBean {
        public int category;
        public int isAchieved;
        public String mainDanGrading;
        public int status;
        public String curDanGrading;
        public int honor;
        public String currentAward;
        public String totalAward;

    }
}
