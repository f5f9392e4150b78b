/*
 * Holds the book-list screen data. Each ageList item carries its own list of ForAgeRelation
 * categories, while forAge gives plain id and name pairs. The remaining fields are purchase, VIP
 * and share data, including a VipFooter with a title, a button and a jumpUrl. Only ForAgeRelation
 * sets a field initializer.
 */
package com.telnevia.b2s.bean.picbooks;

import java.util.ArrayList;

public class PicBookListBean {
    /**
     * 0：典藏版，1：第一周，2：第二周
     */
    public ArrayList<AgeList> ageList;

    public ArrayList<ForAge> forAge;

    /**
     * 是否购买课程 0 没有 1已购买
     */
    public int isBuy;

    public int currentAge;

    public int currentCategory;

    public ShareAfterCopy shareAfterCopy;

    /**
     * lockStatus弹窗文案类型，果传0，则是未购买文案，传1则是钱已经解锁的未购买文案
     * copy弹窗展示文案
     */
    public ArrayList<ShareCopy> shareCopy;

    public VipFooter vipFooter;

    public int vipStatus;//0未开通1开通中2未续费


    /**
     * Kept as a String here, while PicBookMainBean holds the same-named field as an int.
     */
    public String unlockIngCategory;


    public static class PicBook {
        public String id;
        public String cover;
        public String title;
        public String displayPic;
        public int category;

    }

    public static class VipFooter {

        public String title;
        public String button;
        public String jumpUrl;
    }

    public static class ForAgeRelation {
        public String id;
        public String imageCover;
        public String name;
        public String shareUrl;
        public String price;
        public String ageId; //'0:无，1：Week1, 2: Week2'
        public int isVip;
        //'分类解锁状态，1：（典藏品未解锁）、2（绘本未解锁）'
        public int lockStatus = -100;
        public int isFinish;// 0无1有'
        public int unlocking;
        public int recordNum;
        public int picNum;
        public int index;

        public int jumpType;//1页面，2分享，3选择年龄

        //引导界面使用的参数
        public boolean isEnlarge;
    }

    public static class AgeList {
        public String id;
        public String ageName;
        public int isSelect;
        public int canShare;
        public int finish;
        public int recordNum;
        public int cateNum;
        public int picNum;
        public ArrayList<ForAgeRelation> list;

    }

    public static class ForAge {
        public String id;
        public String ageName;
    }
}
