/*
 * Holds the main screen data. forAge pairs an int id with an age label, and forAgeRelation lists
 * AgeRelationBean packages, each with its PictureBookBean books. Share texts come from the nested
 * ShareDialogBean and ShareBean types, shaped like ShareCopy and ShareAfterCopy.
 */
package com.telnevia.b2s.bean.picbooks;

import java.util.ArrayList;

public class PicBookMainBean {
    public ArrayList<AgeBean> forAge;
    public ArrayList<AgeRelationBean> forAgeRelation;
    public int currentAge;
    public int currentCategory;
    public int unlockIngCategory;
    public int isBuy;
    public ArrayList<ShareDialogBean> shareCopy;
    public ShareBean shareAfterCopy;
    public static class ShareBean {
        public String title;
        public String subTitle;
    }

    public static class ShareDialogBean {
        public int lockStatus; //lockStatus弹窗文案类型，果传0，则是未购买文案，传1则是钱已经解锁的未购买文案
        public String copy; //页面内容
    }

    public static class AgeRelationBean {
        /**
         * Ids are ints here, where PicBookListBean's ForAgeRelation keeps them as Strings.
         */
        public int id;
        public int ageId;
        public String name; // 包名
        public String shareUrl;
        public String price;
        public String imageCover;
        public int lockStatus;
        public ArrayList<PictureBookBean> lists;  // Object 里面字段对于 礼包跳转到 列表上的课程
    }

    public static class AgeBean{
        public int id;
        public String age;
    }
}
